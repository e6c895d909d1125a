/*
 * Checks the message tab and the screens below it: a logged-out tab that sends a pull to the
 * login, the order-message list opened from the first row, and one order's notifications opened
 * from a list row. The title bar badge counts unread entries and is checked before and after
 * reading or deleting, so each test relies on the seeded member's two unread order messages and
 * two unread chat entries.
 */
package com.weldero.msater.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.weldero.msater.activity.HomeActivity;
import com.weldero.msater.activity.control.ContainerActivityO;
import com.weldero.msater.activity.control.ContainerActivityT;
import com.weldero.msater.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The message centre on the home screen's third tab, the order-message list and one order's notifications. */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {

    @Test
    public void loggedOutTheMessageTabIsEmptyAndAPullAsksForTheLogIn() {
        Player.backend();
        // Launches without logging in, so the tab has nothing to show.
        Player p = new Player().launch().tap("state_item_layout04");
        assertTrue(p.screen().contains("暂无消息"));
        // true pulls down and false pulls up, here and below.
        p.pull("msg_refresh", true);
        assertEquals("请先登入", p.toast());
        assertTrue(p.top() instanceof com.weldero.msater.activity.login.LoginActivity);
    }

    @Test
    public void readingAnOrderShowsItsNotificationsAndTheBadgeFollows() {
        Player p = Player.loggedIn("13800000001").tap("state_item_layout04").sees("title_bar_title: 消息中心");
        // 2 unread order messages (one per order) and 2 unread chat entries
        p.sees("list_msg_title: 订单消息提醒", "list_msg_remark: 抢单成功：洗衣机不脱水", "list_msg_title: 反馈消息查看");
        assertEquals("4", p.text("title_bar_repair_tip"));

        // Row 1 of the message list is the order-message summary.
        p.row("msg_refresh", 1);
        assertTrue(p.top() instanceof ContainerActivityO);
        String list = p.screen();
        assertTrue(list, list.contains("订单消息列表") && list.contains("list_msg_title: 洗衣机不脱水")
                && list.contains("list_msg_title: 马桶水箱漏水") && list.contains("list_msg_remark: 客户已支付¥110.00"));
        // the unread badge of a row is its count, not the order's area
        assertTrue(list, list.contains("list_msg_tip: 1") && !list.contains("2177"));

        // Row 1 of the order list is the washing-machine order, announced as a won order.
        p.row("order_msg_listview", 1);
        assertTrue(p.top() instanceof ContainerActivityT);
        p.sees("order_pay_tip_type: 抢单成功", "装修项目：洗衣机不脱水", "地址：广东省深圳市南山区南海大道2163号", "预计收入：110元",
                "订单编号：DG20240531107");

        p.back();
        // split with -1 keeps trailing empty pieces, so the piece count minus one is the number of
        // badges left; reading one order leaves one.
        assertEquals(1, p.screen().split("list_msg_tip", -1).length - 1);
        // the other order tells its payment
        p.row("order_msg_listview", 2).sees("order_pay_tip_type: 订单已支付", "订单DG20240527108已支付¥110");
        p.back().back();
        assertTrue(p.top() instanceof HomeActivity);
        // Reading both orders' messages takes the badge from 4 to 2, leaving the two chat entries.
        assertEquals("2", p.text("title_bar_repair_tip"));
    }

    @Test
    public void deletingAnOrdersMessagesAsksFirstAndLeavesTheOthers() {
        Player p = Player.loggedIn("13800000001").tap("state_item_layout04").row("msg_refresh", 1);
        // A long press on row 2 asks first, and "删除" confirms the delete.
        p.press("order_msg_listview", 2).answer("删除");
        assertEquals("删除成功", p.toast());
        assertFalse(p.screen().contains("马桶水箱漏水"));

        // a pull-down reads page 1 again from the stand-in, a pull-up finds no more
        p.pull("order_msg_listview", true);
        assertTrue(p.screen().contains("洗衣机不脱水") && !p.screen().contains("马桶水箱漏水"));
        p.pull("order_msg_listview", false);
        assertEquals("暂无更多信息", p.toast());
        assertTrue(p.screen().contains("洗衣机不脱水"));

        // offline, a pull only says so and stops
        p.network(false);
        // Triggers the pull directly on the list while offline.
        PullToRefreshBase<?> list2 = (PullToRefreshBase<?>) p.view("order_msg_listview");
        list2.pullDown();
        p.settle();
        assertEquals("请检查网络连接", p.toast());
        // The refresh indicator is stopped, not left spinning.
        assertFalse(list2.isRefreshing());

        p.back();
        // Deleting one order's unread message takes the badge from 4 to 3.
        assertEquals("3", p.text("title_bar_repair_tip"));
    }
}
