/*
 * Drives the launched app through a Player to check the home screen. The first test expects the
 * hall text on screen and a log-in redirect from the second tab. It then expects a back press that
 * lands on tab index 1, a second back that only warns with a toast, and the title-bar button
 * opening the drawer at the start edge. The second test turns the network off and removes the
 * mobile network entry, then expects a tap and a back press to still leave HomeActivity on top.
 */
package com.weldero.msater.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.weldero.msater.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherOpensOnTheHallWithTheStandInsOrders() {
        Player player = Player.started();
        assertTrue(player.top() instanceof HomeActivity);
        String screen = player.screen();
        // The screen dump is passed as the assertion message, so a failure prints what was
        // visible.
        assertTrue(screen, screen.contains("抢单大厅"));

        // the second tab needs a log-in: logged out, it opens LoginActivity over the home screen
        player.tap("state_item_layout03");
        assertTrue(player.top() instanceof com.weldero.msater.activity.login.LoginActivity);
        player.back();
        assertEquals(1, ((ViewPager) player.view("home_viewpager")).getCurrentItem());
        // The toast asks for a second press to exit, so this back press keeps HomeActivity open.
        assertEquals("再按一次退出程序", player.back().toast());

        player.tap("title_bar_mine");
        DrawerLayout drawer = (DrawerLayout) player.view("home_drawer");
        assertTrue(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void resumesOfflineOnATabletWithoutMobileData() {
        Player player = Player.started().network(false);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting the mobile-type entry to null models a device with no mobile network, on top of
        // network(false) above.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        player.tap("state_item_layout03").back();
        assertTrue(player.top() instanceof HomeActivity);
    }
}
