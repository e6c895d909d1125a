/*
 * Covers the deposit page for two seeded members. One has orders in PK and none to finish, so it
 * may ask for its 300 yuan deposit back after a warning and then starts paying it again through
 * WeChat, which never completes here. The other has an unfinished order, so the refund dialog only
 * explains why and gives a single way out.
 */
package com.weldero.msater.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.weldero.msater.activity.HomeActivity;
import com.weldero.msater.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DepositTest {

    @Test
    public void askForTheDepositBackThenPayItThroughWeChat() {
        // 13800000003 has two orders in PK and none to finish
        Player p = Drawer.open("13800000003").tap("mine_certification");
        assertEquals("已获得专属师傅会员特权", p.text("pay_margin_tip"));
        assertEquals("已交300元押金，可享有专属特权", p.text("pay_margin_count"));

        p.tap("pay_margin_back");
        // The warning counts that member's two orders in PK.
        assertEquals("您还有2个订单处于PK中退还保证金成功后会影响抢单成功概率，是否仍然退保证金？", p.text("dialog_new_margin_title"));
        p.answer("退保证金");
        assertEquals("保证金", p.text("title_bar_other_title"));
        assertEquals("¥300.00", p.text("margin_money"));
        p.tap("margin_sure");
        // Confirming the refund returns to the home screen.
        assertTrue(p.top() instanceof HomeActivity);

        p.tap("mine_certification");
        assertEquals("立即开启专属师傅会员特权", p.text("pay_margin_tip"));
        p.tap("pay_margin_sure");
        assertEquals("是否跳转到微信，支付300.00元保证金？", p.text("dialog_margin_title"));
        p.answer("支付保证金");
        // The loading dialog is the last step, since no WeChat payment completes.
        assertEquals("支付中...", p.text("loading_process_dialog_text"));

        // no WeChat app here: the deposit stays unpaid
        p.back().back().tap("mine_certification");
        assertEquals("立即开启专属师傅会员特权", p.text("pay_margin_tip"));
    }

    @Test
    public void anUnfinishedOrderHoldsTheDepositBack() {
        Player p = Drawer.open("13800000001").tap("mine_certification").tap("pay_margin_back");
        assertEquals("您还有1个订单暂未完成，请先完成订单后，再提交退还保证金申请！", p.text("dialog_new_margin_title"));
        // With the negative button gone, the dialog offers one choice only.
        assertEquals(View.GONE, p.view("dialog_new_margin_negativeButton").getVisibility());
        p.answer("不退了");
        // That choice closes the dialog and leaves the deposit as it was.
        assertEquals(null, p.dialog());
        assertEquals("已获得专属师傅会员特权", p.text("pay_margin_tip"));
    }
}
