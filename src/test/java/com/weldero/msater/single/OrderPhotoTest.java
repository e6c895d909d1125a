package com.weldero.msater.single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.weldero.msater.activity.HomeActivity;
import com.weldero.msater.activity.ImagePhotoActivity;
import com.weldero.msater.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: an order's photos, opened from the hall at the one tapped, swiped through, closed with a tap. */
@RunWith(RobolectricTestRunner.class)
public class OrderPhotoTest {

    @Test
    public void tappedPhotoOpensAndSwipes() {
        Player p = Player.started();
        // 客厅插座不通电 has two photos side by side; a finger taps the second
        p.touch("single_image_layout", 1, 0.5f, 0.5f);
        assertTrue(p.top() instanceof ImagePhotoActivity);
        assertEquals("2/2", p.text("image_photo_index"));

        ViewPager pager = (ViewPager) p.view("image_photo_pager");
        pager.setCurrentItem(0);
        p.settle();
        assertEquals("1/2", p.text("image_photo_index"));

        p.touch("image_photo_pager", 0.5f, 0.5f);
        assertTrue(p.top() instanceof HomeActivity);
    }
}
