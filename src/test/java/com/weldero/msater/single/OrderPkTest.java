package com.weldero.msater.single;

import static org.junit.Assert.assertTrue;

import com.weldero.msater.activity.HomeActivity;
import com.weldero.msater.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: a bid's PK page, from its row in my orders: the bids while it runs, then won or lost after the result push. */
@RunWith(RobolectricTestRunner.class)
public class OrderPkTest {

    @Test
    public void pkPageShowsTheBidsThenWhetherTheBidWon() {
        Player p = Player.loggedIn("13800000001");
        Rows.bid(p, "客厅插座不通电", "100");       // alone: wins
        Rows.bid(p, "厨房水管漏水", "130");         // 李师傅 bid 120 before: loses (lowest price wins)

        Rows.tap(p, Rows.ORDERS, "list_order_state", "厨房水管漏水", "正在pk");
        p.sees("PK结果", "已有2位师傅抢单，等待客户选择", "李师傅", "初步报价¥120", "张师傅", "初步报价¥130");
        p.back();

        String push = "cn.jpush.android.intent.NOTIFICATION_RECEIVED", news = "cn.jpush.android.EXTRA={\"type\":\"8\"}";
        backend.Backend.passTime(901);             // the customer's choice on 厨房水管漏水, outside the app
        p.broadcast(push, news);
        Rows.tap(p, Rows.ORDERS, "list_order_state", "厨房水管漏水", "pk失败");
        p.sees("order_pk_result: PK失败");
        p.back();
        Rows.tap(p, Rows.ORDERS, "list_order_state", "客厅插座不通电", "正在pk").back();   // a PK runs 30 minutes
        backend.Backend.passTime(900);
        p.broadcast(push, news);
        Rows.tap(p, Rows.ORDERS, "list_order_state", "客厅插座不通电", "pk成功");
        p.sees("order_pk_result: PK成功");

        p.tap("order_pk_detail");                  // to my ongoing orders: the won order, to be visited
        assertTrue(p.top() instanceof HomeActivity);
        assertTrue(Rows.text(p, Rows.ORDERS, 0).contains("客厅插座不通电") && Rows.text(p, Rows.ORDERS, 0).contains("待前往"));
        // the next start's ticker: the latest won order first
        new Player().launch().sees("恭喜张师傅成功接单：客厅插座不通电");
    }
}
