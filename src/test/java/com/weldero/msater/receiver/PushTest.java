/*
 * Robolectric tests that broadcast JPush, Xiaomi MiPush and Huawei HMS intents into the app. They
 * check what is spoken, whether the hall list reloads, which home pager page shows and the posted
 * notification. spoken() reads the log lines tagged SpeechSynthesizer, and page() reads the home
 * pager index. secondInHall scrolls the hall list and parses the Player's text dump of the screen.
 * Backend.passTime ends PKs before a push so that the reload has something new to show.
 */
package com.weldero.msater.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.view.ViewPager;

import com.weldero.msater.activity.HomeActivity;
import com.weldero.msater.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.URLEncoder;

/** Pushes of the three channels: what arrives is spoken and refreshes the open screens; a tap opens the page it names. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Action names the tests broadcast. Each extra is given as a key=value string, and the JSON
     * payload sits in the channel's own key.
     */
    private static final String JPUSH_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    private static final String JPUSH_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    private static final String MIPUSH = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    /**
     * toString of the log list is used so that contains() can look for the spoken phrase anywhere
     * in the logged entries.
     */
    private static String spoken() {
        return ShadowLog.getLogsForTag("SpeechSynthesizer").toString();
    }

    private static int page(Player p) {
        return ((ViewPager) p.view("home_viewpager")).getCurrentItem();
    }

    /** The title of the hall's second order, as the list shows it scrolled there. */
    private static String secondInHall(Player p) {
        ((com.handmark.pulltorefresh.library.PullToRefreshListView) p.view("single_refresh")).getRefreshableView().setSelection(2);
        // After scrolling to position 2 and settling, the first screen line starting with
        // "single_title: " is taken. Its first 14 characters are that prefix, so "single_title:
        // 厨房水管漏水" yields 厨房水管漏水.
        for (String line : p.settle().screen().split("\n")) {
            if (line.trim().startsWith("single_title: ")) {
                return line.trim().substring(14);
            }
        }
        // null when no hall title is on screen.
        return null;
    }

    @Test
    public void anOrderNewsPushIsSpokenAndRefreshesTheHallAndTheOrders() {
        Player p = Player.loggedIn("13800000001").tap("state_item_layout02");
        assertEquals("厨房水管漏水", secondInHall(p));
        // the PKs on 厨房水管漏水 and 空调不制冷 end: another master has them
        backend.Backend.passTime(3600);
        // The type-8 payload's speak text is spoken, and the hall reloads so its second order is
        // now a different one.
        p.broadcast(JPUSH_RECEIVED, "cn.jpush.android.EXTRA={\"type\":\"8\",\"speak\":\"您参与的订单已被抢走\"}");
        assertTrue(spoken(), spoken().contains("您参与的订单已被抢走"));
        assertEquals("防盗门换锁芯", secondInHall(p));
    }

    @Test
    public void tappingAJPushNotificationBringsTheHomeScreenForwardOnThePageItNames() {
        Player p = Player.loggedIn("13800000001").tap("title_bar_repair");
        // Opening a JPush notification of type 3 brings the home screen forward on page 1; type 5
        // opens the withdrawal page.
        p.broadcast(JPUSH_OPENED, "cn.jpush.android.EXTRA={\"type\":\"3\"}");
        assertTrue(p.top() instanceof HomeActivity);
        assertEquals(1, page(p));
        // type 5: the withdrawal page
        p.broadcast(JPUSH_OPENED, "cn.jpush.android.EXTRA={\"type\":\"5\"}");
        p.sees("余额提现");
    }

    @Test
    public void withNoScreenAliveATappedNotificationStartsTheAppFromItsLauncher() {
        // Only the backend is started, so no screen is alive. The tapped notification launches the
        // app and lands on home, and type 5 is then refused because nobody is logged in.
        Player.backend();
        Player p = new Player().broadcast(JPUSH_OPENED, "cn.jpush.android.EXTRA={\"type\":\"6\"}");
        assertTrue(p.top() instanceof HomeActivity);
        p.broadcast(JPUSH_OPENED, "cn.jpush.android.EXTRA={\"type\":\"5\"}");
        assertEquals("您还未登入", p.toast());
    }

    @Test
    public void aMiPushNotificationIsShownAndItsTapClosesTheDrawerOnTheHall() {
        Player p = Player.loggedIn("13800000001").tap("title_bar_mine");
        // The MiPush message with event=arrived is spoken and posts a notification titled with the
        // title extra.
        p.broadcast(MIPUSH, "event=arrived", "title=订单提醒", "content={\"type\":\"4\",\"speak\":\"大厅有新订单\"}");
        assertTrue(spoken().contains("大厅有新订单"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The test takes the first notification the NotificationManager shadow recorded.
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("订单提醒", shadowOf(shown).getContentTitle().toString());
        try {
            // send() throws a checked exception, which is wrapped as AssertionError so the test
            // fails with the cause.
            shown.contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        p.settle();
        assertTrue(p.top() instanceof HomeActivity);
        assertEquals(0, page(p));
        // Tapping the drawer tab opened the drawer, and the notification's intent must close it.
        assertFalse(((android.support.v4.widget.DrawerLayout) p.view("home_drawer")).isDrawerOpen(android.view.Gravity.START));
    }

    @Test
    public void hmsMessagesAndTheirTapsReachTheSameScreens() throws Exception {
        Player p = Player.loggedIn("13800000001").tap("state_item_layout02");
        backend.Backend.passTime(3600);
        // HMS carries its payload in msg_data, and it refreshes the hall like the JPush case.
        p.broadcast("com.huawei.android.push.intent.RECEIVE", "msg_data={\"type\":\"10\",\"speak\":\"订单状态有变化\"}");
        assertTrue(spoken().contains("订单状态有变化"));
        assertEquals("防盗门换锁芯", secondInHall(p));

        // The click payload is a JSON array whose season field holds URL-encoded JSON; type 3
        // again selects page 1.
        String season = URLEncoder.encode("{\"type\":\"3\"}", "UTF-8");
        p.broadcast("com.huawei.android.push.intent.CLICK", "pushMsg=[{\"season\":\"" + season + "\"}]");
        assertEquals(1, page(p));
    }
}
