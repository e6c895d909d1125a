/*
 * Checks the "mine" drawer's summary for a logged-in member and for a logged-out user, and that
 * its entries open their pages, or the login when logged out.
 */
package com.weldero.msater.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MineDrawerTest {

    @Test
    public void theDrawerSumsUpTheMemberAndOpensItsEntries() {
        Player p = Drawer.open("13800000001");
        assertEquals("张师傅", p.text("mine_nick"));
        // evaluations 5, 4, 5; one order paid (502)
        assertEquals("4.7分", p.text("mine_star_num"));
        assertEquals("1单", p.text("mine_order_num"));
        assertEquals("1次", p.text("mine_complaints"));

        // an entry (the other entries' tests open theirs)
        p.tap("mine_wallet_layout");
        assertEquals("我的钱包", p.text("title_bar_other_title"));
    }

    @Test
    public void loggedOutTheDrawerOffersTheLogIn() {
        Player p = Drawer.open(null);
        assertEquals("立即登入", p.text("mine_nick"));
        // Logged out, the balance shows zero.
        assertEquals("0.00元", p.text("mine_balance_value"));

        p.tap("mine_wallet_layout");
        assertEquals("请先登入", p.toast());
        assertTrue(p.top() instanceof LoginActivity);
        // The name line opens the login as well.
        p.back().tap("mine_login");
        assertTrue(p.top() instanceof LoginActivity);
    }
}
