/*
 * Exercises the customer-service chat that the title-bar repair button opens. Small helpers unwrap
 * the ListView inside the pull-to-refresh widget, count its adapter rows, and scroll to a row
 * before the screen is dumped. The tests read the history at both ends, refuse an empty message
 * and send feedback that grows the list. They also check the unread badge, which row opens the
 * complaint page, the logged-out redirect, a reload driven by a push, and what shows when the
 * backend is stopped.
 */
package com.weldero.msater.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.weldero.msater.activity.control.ContainerActivityO;
import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The customer-service chat: reading, feedback, the complaint row, the badge and the reload on order news. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderActivityTest {

    private static ListView list(Player p) {
        // getRefreshableView returns the ListView that the pull-to-refresh wrapper holds, which is
        // where the chat rows live.
        return ((PullToRefreshBase<ListView>) p.view("work_order_refresh")).getRefreshableView();
    }

    private static int rows(Player p) {
        // Counts through the adapter rather than child views, so rows scrolled off screen are
        // included.
        return list(p).getAdapter().getCount();
    }

    private static String at(Player p, int row) {
        list(p).setSelection(row);
        // settle lets pending work run before screen() reads the views, so the dump reflects the
        // row just selected.
        return p.settle().screen();
    }

    @Test
    public void chatShowsTheHistoryAndFeedbackReachesTheService() {
        Player p = Player.loggedIn("13800000001");
        p.tap("title_bar_repair");
        assertTrue(p.top() instanceof WorkOrderActivity);
        // The last index is where a sent message ends up (checked below); index 0 is the top of
        // the history.
        String chat = at(p, rows(p) - 1);
        assertTrue(chat, chat.contains("work_order_state_type: 钱款已入账") && chat.contains("订单编号：DG20240527108"));
        assertTrue(chat, chat.contains("work_order_system_msg_title: 新手任务上线啦"));
        chat = at(p, 0);
        assertTrue(chat, chat.contains("客服小帆") && chat.contains("亲，您的反馈是我们前进的动力:)"));
        assertTrue(chat, chat.contains("work_order_state_type: 客户投诉") && chat.contains("订单编号：DG20240520003"));

        // empty: nothing is sent
        int before = rows(p);
        p.tap("work_order_sure");
        // An empty content field leaves the row count unchanged.
        assertEquals(before, rows(p));

        p.type("work_order_content", "师傅端能否增加夜间模式").tap("work_order_sure");
        // One send grows the list by two rows, and the typed text lands in the last one.
        assertEquals(before + 2, rows(p));
        assertTrue(at(p, rows(p) - 1).contains("师傅端能否增加夜间模式"));

        // the chat read, the badge keeps the 2 unread order messages; the service keeps the feedback
        p.back();
        assertEquals("2", p.text("title_bar_repair_tip"));
        p.tap("title_bar_repair");
        chat = at(p, rows(p) - 1);
        assertTrue(chat, chat.contains("师傅端能否增加夜间模式"));

        // the complaint row opens the complaints page, the other rows nothing
        p.row("work_order_refresh", 2);
        assertTrue(p.top() instanceof ContainerActivityO);
        assertTrue(p.screen().contains("被投诉"));
        p.back();
        p.row("work_order_refresh", 3);
        assertTrue(p.top() instanceof WorkOrderActivity);
    }

    @Test
    public void loggedOutTheRepairButtonAsksForTheLogIn() {
        // Starting the backend and a fresh Player without loggedIn leaves the app logged out.
        Player.backend();
        Player p = new Player().launch().tap("title_bar_repair");
        assertEquals("请先登入", p.toast());
        assertTrue(p.top() instanceof LoginActivity);
    }

    @Test
    public void anOpenChatReloadsWhenAPushTellsOfOrders() {
        // member 3 is in two PKs; once they end the service adds the results to the chat
        Player p = Player.loggedIn("13800000003").tap("novice_task_cancel").tap("title_bar_repair");
        assertFalse(p.screen().contains("pk成功"));
        // Moving the backend clock an hour forward ends the PKs before the push arrives.
        backend.Backend.passTime(3600);
        // The push extra carries type 9, the type this test expects to make an open chat reload.
        p.broadcast("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "cn.jpush.android.EXTRA={\"type\":\"9\"}");
        assertTrue(p.top() instanceof WorkOrderActivity);
        p.sees("work_order_state_type: pk成功");
    }

    @Test
    public void theCachedChatShowsOrderNumbersUntilTheServiceAnswers() {
        Player p = Player.loggedIn("13800000001");
        // With the backend stopped, the fetch fails with a parse-failure toast, yet the order
        // number still shows from data kept on the device.
        backend.Backend.stop();
        p.tap("title_bar_repair");
        assertEquals("数据解析失败", p.toast());
        p.sees("订单编号：DG20240527108");
    }
}
