/*
 * Robolectric tests of a logged-in master's order tab. They cover the rows and their states,
 * filtering from the title bar, opening an order's detail, calling the customer, withdrawing a
 * bid, deleting finished orders and cancelling an accepted order. Each test logs in the same
 * seeded member and then drives the screen through the Orders helpers. Those helpers index rows
 * after the list's header views and call settle after each click, so a row number here is the
 * visible order position. One test swaps the backend seed through a system property, which it sets
 * only around the login.
 */
package com.weldero.msater.order;

import static com.weldero.msater.order.Orders.filter;
import static com.weldero.msater.order.Orders.rows;
import static com.weldero.msater.order.Orders.tap;
import static com.weldero.msater.order.Orders.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.weldero.msater.activity.HomeActivity;
import com.weldero.msater.activity.control.ContainerActivityT;
import com.weldero.msater.start.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MyOrdersTest {

    @Test
    public void listsMyOrdersByStateAndFiltersThemFromTheTitleBar() {
        Player p = Player.loggedIn("13800000001");
        // rows() subtracts the header views from the adapter count, so 4 counts only order rows:
        // two work orders and two bid rows.
        assertEquals("two work orders and the two bids that won them", 4, rows(p));
        assertEquals("待前往", text(p, 0, "list_order_state"));
        assertEquals("110.00", text(p, 0, "list_order_money"));
        assertEquals("已完成", text(p, 1, "list_order_state"));
        assertEquals("pk成功", text(p, 3, "list_order_state"));

        // filter() opens the title-bar type menu and picks one entry, and the list then holds only
        // that kind, so the count falls from 4 to 1.
        filter(p, "order_type_complete");
        assertEquals(1, rows(p));
        assertEquals("订单号    DG20240527108", text(p, 0, "list_order_num"));
        filter(p, "order_type_ongoing");
        assertEquals(1, rows(p));
        assertEquals("待前往", text(p, 0, "list_order_state"));
        filter(p, "order_type_cancel");
        assertEquals(0, rows(p));
        // With zero rows the empty-list animation view is visible instead.
        assertEquals(View.VISIBLE, p.view("order_animation").getVisibility());

        // The filter is reset to all first, so the counts below are checked against the full four
        // rows.
        filter(p, "order_type_all");
        PullToRefreshBase<?> pull = (PullToRefreshBase<?>) p.view("order_refresh");
        // Pulling with false asks for a further page; the server has none, so the four rows must
        // stay rather than be cleared.
        p.pull("order_refresh", false);
        assertEquals("a page with nothing more keeps the list", 4, rows(p));
        assertTrue(pull.pullDown());
        // settle runs the pending work so the refresh started by the pull has finished before the
        // count and the refreshing flag are checked.
        p.settle();
        assertEquals(4, rows(p));
        assertTrue("the pull ends", !pull.isRefreshing());
    }

    @Test
    public void showsAnOrderInProgressAndACompletedOne() {
        Player p = Player.loggedIn("13800000001");
        // The call button only opens a confirm dialog, and the positive button starts a dial
        // intent. Robolectric's shadow application records that intent instead of launching it.
        tap(p, 0, "order_call_phone");
        assertEquals("是否要拨打电话？", p.text("delete_title"));
        p.view("delete_positiveButton").performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000107", dial.getDataString());

        // Tapping the state label of row 0 opens the order's detail inside the container activity.
        tap(p, 0, "list_order_state");
        assertTrue(p.top() instanceof ContainerActivityT);
        assertEquals("洗衣机不脱水", p.text("order_detail_title"));
        assertEquals("110", p.text("order_detail_count"));
        assertEquals("2", p.text("order_detail_distance"));
        p.back();

        // a finished order opened as a row has nothing to cancel
        tap(p, 1, "list_order_layout").tap("title_bar_other_control");
        assertEquals("该订单不可取消", p.toast());
        p.back();

        // The completed order's detail shows both sides' comments and its price split: ¥90.00 +
        // ¥20.00 = ¥110.00.
        tap(p, 1, "list_order_state");
        assertEquals("师傅很准时，修得很好", p.text("order_detail_order_kehu_comment"));
        assertEquals("非常满意，无可挑剔", p.text("order_detail_order_kehu_star_type"));
        assertEquals("[好评]客户很友好", p.text("order_detail_order_shifu_comment"));
        assertEquals("¥90.00", p.text("order_detail_order_price1"));
        assertEquals("¥20.00", p.text("order_detail_order_price2"));
        assertEquals("¥110.00", p.text("order_detail_order_price3"));
    }

    @Test
    public void aCompletedOrderWithoutAnExtraPriceShowsItsTotal() throws Exception {
        // The seed file is read relative to the working directory.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/backend/seed.json")), StandardCharsets.UTF_8));
        // Setting the string "null" on the second entry of sorders removes the extra amount. The
        // detail then shows ¥0.00 as the extra and ¥90.00 as the total, instead of 90 + 20 = 110.
        seed.getJSONArray("sorders").getJSONObject(1).put("price1", "null");
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        // The property is set only for the login and cleared right after it, so later tests in the
        // same JVM get the default seed.
        System.setProperty("backend.seed", file.getPath());
        Player p = Player.loggedIn("13800000001");
        System.clearProperty("backend.seed");
        tap(p, 1, "list_order_state");
        assertEquals("¥0.00", p.text("order_detail_order_price2"));
        assertEquals("¥90.00", p.text("order_detail_order_price3"));
    }

    @Test
    public void withdrawsABidAndDeletesFinishedOrders() {
        Player p = Player.loggedIn("13800000001");
        // This bids 100 on a hall order with the first time option. The bid adds a row at the top
        // of my orders, so there are five rows until one is deleted.
        p.tap("state_item_layout02").tap("single_grab_single").tap("grab_order_sure")
                .type("dialog_ready_single_price", "100").tap("dialog_ready_single_time_layout01").tap("dialog_ready_single_sure").answer("确定");

        // On a bid row the cancel button first withdraws the bid and leaves the row in place. A
        // second tap on the same button asks to delete the row.
        tap(p, 0, "list_order_cancle").answer("确定");
        assertEquals("取消PK成功", p.toast());
        assertEquals("pk取消", text(p, 0, "list_order_state"));
        tap(p, 0, "list_order_cancle");
        assertEquals("是否确定删除该订单？（删除后不可恢复）", p.text("delete_title"));
        p.answer("确定");
        assertEquals("删除成功", p.toast());
        assertEquals(4, rows(p));

        // After the delete, row 1 is the completed order; deleting it leaves three rows and an
        // empty "complete" filter.
        tap(p, 1, "list_order_cancle").answer("确定");
        assertEquals(3, rows(p));
        assertEquals("待前往", text(p, 0, "list_order_state"));
        filter(p, "order_type_complete");
        assertEquals(0, rows(p));
    }

    @Test
    public void cancelsAnAcceptedOrderWithAReason() {
        Player p = Player.loggedIn("13800000001");
        // Submitting with no reason picked is refused with a toast.
        tap(p, 0, "list_order_cancle").tap("order_detail_sure_cancle");
        assertEquals("请选择取消订单的原因", p.toast());

        p.tap("cancle_order_layout2").type("order_detail_edit", "客户改期");
        // The counter tracks the typed note: four characters gives 4/100.
        assertEquals("取消订单说明：（4/100字）", p.text("order_detail_edit_count"));
        p.tap("order_detail_sure_cancle").answer("确定");
        // The cancellation costs 100 coins, which is why the mine page shows 160 below.
        assertEquals("订单取消成功  叮咣币-100", p.text("dialog_order_cancel_title"));
        p.answer("dialog_order_cancel_layout");
        assertTrue(p.top() instanceof HomeActivity);
        assertEquals("已取消", text(p, 0, "list_order_state"));
        assertEquals("删除订单", text(p, 0, "list_order_cancle"));

        p.tap("title_bar_mine");
        assertEquals("160", p.text("mine_coin_value"));
        p.tap("mine_order_layout");
        assertEquals("1", p.text("history_order_count_all"));
        assertEquals("1", p.text("history_order_count_cancle"));
        // sees() checks lines of the screen dump: the cancelled order, and the completed one with
        // its title and ¥90.00.
        p.sees("list_history_order_type: 已取消", "list_history_order_type: 已完成\n  list_history_order_title: 马桶水箱漏水",
                "list_history_order_count: ¥90.00");
    }
}
