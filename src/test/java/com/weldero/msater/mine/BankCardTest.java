/*
 * Binds a bank card from the wallet and checks where a withdrawal then goes. The first test walks
 * the card form's field errors, a camera scan that recognises nothing, a successful bind that
 * returns to the wallet, and the withdrawal screen showing the new card. The second checks that
 * the withdrawal screen needs a method chosen, and that choosing an unbound WeChat account opens
 * the binding page with a six-digit code.
 */
package com.weldero.msater.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.weldero.msater.ocrhelper.CameraActivity;
import com.weldero.msater.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BankCardTest {

    @Test
    public void bindABankCardAndWithdrawToIt() {
        Player p = Drawer.open("13800000001").tap("mine_wallet_layout").tap("balance_bind_bank");
        assertEquals("绑定银行卡", p.text("title_bar_other_title"));
        // The holder name is filled in from the member.
        assertEquals("张伟", p.text("bank_card_name"));

        p.tap("bank_card_sure");
        assertEquals("请输入银行卡号码", p.error("bank_card_id"));
        // Twelve digits are rejected as a wrong length.
        p.type("bank_card_id", "622848040256").tap("bank_card_sure");
        assertEquals("银行卡号码位数输入错误", p.error("bank_card_id"));
        // Clearing the name gives its own field error.
        p.type("bank_card_name", "").tap("bank_card_sure");
        assertEquals("请输入持卡人姓名", p.error("bank_card_name"));

        // the photo goes to the OCR stand-in, which recognises nothing
        p.tap("bank_card_id_take");
        assertTrue(p.top() instanceof CameraActivity);
        p.tap("camera_take_picture");
        p.sees("message: 扫描失败");
        p.answer("确定");

        p.type("bank_card_name", "张伟").type("bank_card_id", "6228480402564890018");
        // The number is shown in groups of four, so 19 digits become 4+4+4+4+3.
        assertEquals("6228 4804 0256 4890 018", p.text("bank_card_id"));
        p.tap("bank_card_sure");
        assertEquals("绑定银行卡号成功", p.toast());
        assertEquals("我的钱包", p.text("title_bar_other_title"));

        p.tap("balance_sure").tap("zhifu_choose02").tap("zhifu_sure");
        assertEquals("农业银行", p.text("with_drawal_bank_card_name"));
        // Only the last four digits, 0018, are shown.
        assertEquals("尾号0018借记卡", p.text("with_drawal_bank_card_id"));
    }

    @Test
    public void withdrawingToAnUnboundWeChatShowsTheCodeToSend() {
        Player p = Drawer.open("13800000001").tap("mine_wallet_layout").tap("balance_sure");
        p.tap("zhifu_sure");
        assertEquals("请选择提现方式", p.toast());

        p.tap("zhifu_choose01").tap("zhifu_sure");
        assertEquals("未绑定微信号", p.toast());
        assertEquals("绑定微信号", p.text("title_bar_other_title"));
        String code = p.text("band_wxopenid_code");
        // code is passed as the message so a failure shows the text.
        assertTrue(code, code.matches("您的识别码：\\d{6}"));
        p.tap("band_wxopenid_code");
        // Tapping the code shows a code again in the same six-digit form.
        assertTrue(p.text("band_wxopenid_code").matches("您的识别码：\\d{6}"));
    }
}
