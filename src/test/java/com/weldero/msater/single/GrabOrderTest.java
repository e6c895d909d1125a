/*
 * Robolectric tests of grabbing a hall order as different seeded masters. hallAs logs in,
 * dismisses the novice pop-up when one shows and opens the hall, and the Rows helpers find hall
 * and order rows by title. The tests check the detail drawer and the bid dialog's checks, which
 * report a missing time before a missing price. They also check that a placed bid ends on page 1
 * of the home pager and leaves the hall. The refusal cases cover an order taken during the bid, a
 * profile under review and an unpaid deposit.
 */
package com.weldero.msater.single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.SlidingDrawer;

import com.weldero.msater.activity.HomeActivity;
import com.weldero.msater.activity.control.ContainerActivityS;
import com.weldero.msater.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: grabbing an order: the grab page, its gates, the bid dialog and its checks, success and failure. */
@RunWith(RobolectricTestRunner.class)
public class GrabOrderTest {

    /** The hall, logged in (a new master closes the novice-task pop-up first). */
    private static Player hallAs(String phone) {
        Player p = Player.loggedIn(phone);
        // Only some masters get a pop-up on login, so the cancel tap is made only when a dialog is
        // present.
        return (p.dialog() != null ? p.tap("novice_task_cancel") : p).tap("state_item_layout02");
    }

    @Test
    public void bidFromTheHallLandsAmongMyOrders() {
        Player p = hallAs("13800000001");
        Rows.tap(p, Rows.HALL, "single_grab_single", "客厅插座不通电");
        ((SlidingDrawer) p.view("grab_order_show")).open();
        p.settle();
        p.sees("grab_order_count: ¥150", "grab_order_distance: 2", "grab_order_time: 24小时内", "grab_order_address: 高新南七道18号",
                "grab_order_note: 备注：客厅两个插座没电，空开正常");

        // Confirming empty is refused for the missing time first; once a time is picked, it is
        // refused for the missing price.
        p.tap("grab_order_sure").tap("dialog_ready_single_sure");
        assertEquals("请选择最快上门时间", p.toast());
        p.tap("dialog_ready_single_time_layout02").tap("dialog_ready_single_sure");
        assertEquals("请输入价格", p.toast());
        p.type("dialog_ready_single_price", "100").tap("dialog_ready_single_sure");
        p.sees("订单正在PK中，预计30分钟后结束");

        p.answer("确定");
        assertTrue(p.top() instanceof HomeActivity);
        assertEquals(1, ((ViewPager) p.view("home_viewpager")).getCurrentItem());   // my orders
        String mine = Rows.text(p, Rows.ORDERS, 0);
        assertTrue(mine, mine.contains("客厅插座不通电") && mine.contains("正在pk") && mine.contains("100.00"));
        // The order the master bid on must no longer appear in any hall row.
        for (int n = 0; n < Rows.count(p, Rows.HALL); n++)
            assertFalse(Rows.text(p, Rows.HALL, n).contains("客厅插座不通电"));
    }

    @Test
    public void orderTakenWhileBiddingShowsTheFailureAndTheHallRefreshes() {
        Player p = hallAs("13800000001");
        Rows.tap(p, Rows.HALL, "single_grab_single", "厨房水管漏水").tap("grab_order_sure");
        backend.Backend.passTime(901);              // meanwhile the PK on it ends
        // The bid is sent after the PK has ended, so it is refused with the taken-order dialog.
        p.tap("dialog_ready_single_mianyi").tap("dialog_ready_single_time_layout01").tap("dialog_ready_single_sure");
        p.sees("抱歉，该订单已被抢，请重新选择");
        p.answer("我知道了");
        assertTrue(p.top() instanceof HomeActivity);
        // Opening the same hall row again now reports the order as ended.
        Rows.tap(p, Rows.HALL, "single_grab_single", "厨房水管漏水");
        p.sees("抱歉，这是已结束的订单");
    }

    @Test
    public void profileUnderReviewCannotGrab() {
        Player p = hallAs("13800000008");
        Rows.tap(p, Rows.HALL, "single_grab_single", "客厅插座不通电").tap("grab_order_sure");
        assertEquals("您的信息处于审核中，暂无法接单", p.toast());
        // The review gate shows only a toast and opens no dialog.
        assertEquals(null, p.dialog());
    }

    @Test
    public void unpaidDepositLeadsToTheDepositPage() {
        Player p = hallAs("13800000005");
        Rows.tap(p, Rows.HALL, "single_grab_single", "客厅插座不通电").tap("grab_order_sure");
        p.sees("请先进入个人页面支付保证金，方可进行抢单");
        // Following the deposit dialog opens the deposit page in ContainerActivityS.
        p.answer("前往");
        assertTrue(p.top() instanceof ContainerActivityS);
    }
}
