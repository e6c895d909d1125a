/*
 * Covers the wallet of member 13800000001 with its seeded balance of 520.00: the detail list and
 * its paging, withdrawals to the bound card, a request that finishes after its screen is left, and
 * the limits on the amount typed. Each withdrawal takes the same path of balance_sure, the
 * bank-card choice and confirm before the amount is entered.
 */
package com.weldero.msater.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.weldero.msater.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @Test
    public void theWalletShowsTheBalanceAndItsMovementsPageByPage() {
        Player p = Drawer.open("13800000001").tap("mine_wallet_layout");
        // The integer part is shown with its dot, and the decimals in a separate view.
        assertEquals("520.", p.text("balance_count"));
        assertEquals("00", p.text("balance_count_decimal"));

        p.tap("title_bar_other_control");
        assertEquals("钱包明细", p.text("title_bar_other_title"));
        assertEquals(2, Drawer.rows(p, "balance_detail_refresh"));
        // Two movements: a 50.00 withdrawal and a 110.00 order income.
        p.sees("余额提现", "-50.00", "订单收入", "+110.00");

        // the second page is empty: the code's toast, and the first page stays
        p.pull("balance_detail_refresh", false);
        // The empty page only toasts, keeping the two rows.
        assertEquals("暂无数据", p.toast());
        assertEquals(2, Drawer.rows(p, "balance_detail_refresh"));

        // a push without the payment state leaves the wallet open
        p.back().broadcast("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "cn.jpush.android.EXTRA={\"type\":\"13\"}");
        assertEquals("我的钱包", p.text("title_bar_other_title"));
        assertEquals("520.", p.text("balance_count"));
    }

    @Test
    public void aWithdrawalToTheBankCardLowersTheBalance() {
        Player p = Drawer.open("13800000001").tap("mine_wallet_layout")
                .tap("balance_sure").tap("zhifu_choose02").tap("zhifu_sure");
        assertEquals("余额提现", p.text("title_bar_other_title"));
        assertEquals("工商银行", p.text("with_drawal_bank_card_name"));
        assertEquals("尾号0123借记卡", p.text("with_drawal_bank_card_id"));
        // The withdrawable amount is the full balance.
        assertEquals("可提余额  520.00元", p.text("with_drawal_total_count"));

        p.tap("with_drawal_sure");
        assertEquals("请输入金额", p.error("with_drawal_count"));

        p.type("with_drawal_count", "100")
                .tap("with_drawal_sure");
        assertEquals("提现申请提交成功(预计到账时间1~7天)", p.text("dialog_sure_pay_title"));
        p.answer("确定").back();
        // 520 - 100 leaves 420.
        assertEquals("420.", p.text("balance_count"));
        p.tap("title_bar_other_control");
        assertTrue(p.screen().contains("-100.00"));

        // a second request replaces the pending one
        p.back().tap("balance_sure").tap("zhifu_choose02").tap("zhifu_sure").type("with_drawal_count", "50").tap("with_drawal_sure");
        // A second request replaces the pending one instead of adding to it.
        assertEquals("提现申请提交成功(预计到账时间1~7天),已覆盖之前提现申请", p.text("dialog_sure_pay_title"));
        p.answer("确定").back();
        // The pending 100 is replaced by 50, so 520 - 50 leaves 470.
        assertEquals("470.", p.text("balance_count"));
    }

    @Test
    public void aWithdrawalLeftWhileItIsSentStillGoesThrough() {
        Player p = Drawer.open("13800000001").tap("mine_wallet_layout")
                .tap("balance_sure").tap("zhifu_choose02").tap("zhifu_sure").type("with_drawal_count", "100");
        // hold(true) keeps the request from finishing while both screens are left, and hold(false)
        // lets it complete.
        p.hold(true).tap("with_drawal_sure").back().back().hold(false);
        p.back().tap("mine_wallet_layout");
        // The request still went through: 520 - 100 = 420.
        assertEquals("420.", p.text("balance_count"));
    }

    @Test
    public void theAmountIsHeldBetweenThirtyYuanAndTheBalance() {
        Player p = Drawer.open("13800000001").tap("mine_wallet_layout")
                .tap("balance_sure").tap("zhifu_choose02").tap("zhifu_sure");
        p.type("with_drawal_count", "600");
        // An amount above the balance is cut down to 520.00.
        assertEquals("520.00", p.text("with_drawal_count"));
        p.type("with_drawal_count", "12.345");
        // Only two decimals are kept, so 12.345 becomes 12.34.
        assertEquals("12.34", p.text("with_drawal_count"));
        p.tap("with_drawal_sure");
        // 12.34 is under the 30 yuan minimum.
        assertEquals("提现金额不能小于30元", p.toast());

        // all of it; then the wallet has nothing left to withdraw
        p.tap("with_drawal_all").tap("with_drawal_sure").answer("确定").back();
        // Withdrawing everything leaves a zero balance, shown as "0.".
        assertEquals("0.", p.text("balance_count"));
        p.tap("balance_sure");
        // With nothing left, withdrawal is refused at the wallet page.
        assertEquals("余额不足，无法提现", p.toast());
    }
}
