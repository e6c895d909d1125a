/*
 * Tests that moving the device to another city offers a switch dialog, and that the hall and
 * preference screen follow the answer. Each test starts the app in Shenzhen through Player, moves
 * it with Player.locate, then reads the hall and preference lists through Rows.
 */
package com.weldero.msater.single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.weldero.msater.mine.StarRatingTest;
import com.weldero.msater.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the device's location, the city switch dialog, and the hall following the city. */
@RunWith(RobolectricTestRunner.class)
public class HallCityTest {

    @Test
    public void relocatingInAnotherCityOffersTheSwitchAndTheHallFollows() throws Exception {
        Player p = Player.loggedIn("13800000001").tap("state_item_layout02");
        // The move comes after start-up, so only a relocation triggered later sees Hangzhou.
        Player.locate(30.2741, 120.1551, "杭州市");

        p.tap("title_bar_location_layout");
        p.sees("蓝鲸定位到您在杭州，是否切换");
        // Cancelling has to leave the title city and the hall's first row unchanged.
        p.answer("取消");
        assertEquals("【深圳市】", p.text("title_bar_location_text"));
        assertTrue(Rows.text(p, Rows.HALL, 0).contains("客厅插座不通电"));

        p.tap("title_bar_location_layout").answer("切换到杭州");
        assertEquals("【杭州市】", p.text("title_bar_location_text"));
        assertEquals(1, Rows.count(p, Rows.HALL));
        assertTrue(Rows.text(p, Rows.HALL, 0).contains("书房灯不亮"));
        // the stand-in keeps the master's new city (updUserInfo)
        assertEquals("330100", StarRatingTest.member("1").getString("city"));
    }

    @Test
    public void thePreferenceScreenRelocatesToo() {
        Player p = Player.started().tap("single_choose");
        Player.locate(30.66, 104.06, "成都市");
        // The last three preference groups are city, area and sort, so count minus 3 is the city
        // row; with the five groups in HallFilterTest that is row 2.
        int cityGroup = Rows.count(p, Rows.PREFS) - 3;
        // 重新定位
        ((AdapterView<?>) Rows.row(p, Rows.PREFS, cityGroup).findViewById(Rows.id("list_order_perference_gridview"))).performItemClick(null, 1, 1);
        // settle() lets the relocation finish before the dialog text is checked.
        p.settle().sees("示例应用定位到您在成都，是否切换");
        p.answer("切换到成都");
        assertTrue(Rows.text(p, Rows.PREFS, cityGroup).contains("成都市"));
        // The area row comes right after the city row, so cityGroup + 1 holds Chengdu's areas.
        assertTrue(Rows.text(p, Rows.PREFS, cityGroup + 1).contains("锦江区"));
        p.answer("锦江区");   // kept as the hall's area
        p.tap("order_preference_complete");
        assertEquals("【成都市】", p.text("title_bar_location_text"));
        assertEquals(0, Rows.count(p, Rows.HALL));    // no order of Shenzhen or Hangzhou
    }

    @Test
    public void switchingToACityOutsideTheRegionListKeepsTheChosenArea() {
        Player p = Player.started().tap("single_choose").answer("南山区").tap("order_preference_complete");
        // Three rows is the hall's baseline for Nanshan, which the last assertion compares
        // against.
        assertEquals(3, Rows.count(p, Rows.HALL));   // the open orders in Nanshan
        Player.locate(22.3193, 114.1694, "香港");
        p.tap("title_bar_location_layout").answer("切换到香港");
        // the hall asks for the chosen area still, and its loading ends
        assertFalse(((PullToRefreshBase<?>) p.view(Rows.HALL)).isRefreshing());
        // The count still matches the Nanshan baseline, so the request kept the chosen area after
        // the switch.
        assertEquals(3, Rows.count(p, Rows.HALL));
    }
}
