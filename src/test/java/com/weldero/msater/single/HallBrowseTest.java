package com.weldero.msater.single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the hall's open orders, pulled up for more and down to refresh; logged out, then logged in. */
@RunWith(RobolectricTestRunner.class)
public class HallBrowseTest {

    @Test
    public void pullUpForMorePullDownToRefreshThenLogIn() {
        Player p = Player.started();
        assertEquals(5, Rows.count(p, Rows.HALL));   // the first page: the open orders, newest first
        assertTrue(Rows.text(p, Rows.HALL, 0).contains("客厅插座不通电"));

        p.pull(Rows.HALL, false);
        assertEquals(8, Rows.count(p, Rows.HALL));   // the ended orders follow
        assertTrue(Rows.text(p, Rows.HALL, 5).contains("全屋电路检修"));
        p.pull(Rows.HALL, false);
        assertEquals("没有更多订单了", p.toast());
        assertEquals(8, Rows.count(p, Rows.HALL));

        backend.Backend.passTime(901);             // order 102's PK ends outside the app
        p.pull(Rows.HALL, true);
        assertEquals(5, Rows.count(p, Rows.HALL));
        assertTrue(Rows.text(p, Rows.HALL, 4).contains("厨房水管漏水"));

        // logged out, grabbing asks for a log-in first
        Rows.tap(p, Rows.HALL, "single_grab_single", "客厅插座不通电");
        assertEquals("请先登入", p.toast());
        assertTrue(p.top() instanceof LoginActivity);
        p.type("login_phone_num", "13800000001").type("login_password", "123456").tap("login_sure").tap("state_item_layout02");
        // logged in, the hall knows the master's skills: 防盗门换锁芯 needs one they lack
        Rows.tap(p, Rows.HALL, "single_grab_single", "防盗门换锁芯");
        p.sees("抱歉，您没有该项技能");
    }
}
