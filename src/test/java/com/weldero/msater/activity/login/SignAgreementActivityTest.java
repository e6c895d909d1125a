/*
 * Tests the e-contract for approved members who have not signed yet, one personal and one company.
 * signIn grants both storage permissions up front, while the company test grants them only after
 * seeing the refusal. The personal test goes from settings through the intro and the web pages,
 * then a drawn signature and an SMS code dialog. It ends with the PDF download and checks that the
 * settings entry now opens a different container. The company test reaches signing from a grab
 * order and leaves early so the grab waits, then signs and sees the grab dialog again.
 */
package com.weldero.msater.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.weldero.msater.activity.control.ContainerActivityO;
import com.weldero.msater.activity.control.ContainerActivityS;
import com.weldero.msater.dialog.ObtainCodeDialog;
import com.weldero.msater.dialog.ReadySingleDialog;
import com.weldero.msater.start.Player;
import com.weldero.msater.utils.net.SignUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The e-contract, for approved members who have not signed yet: 13800000071 (personal), 13800000073 (company). */
@RunWith(RobolectricTestRunner.class)
public class SignAgreementActivityTest {

    private static Player signIn(String phone) {
        return Player.loggedIn(phone).grant("WRITE_EXTERNAL_STORAGE", "READ_EXTERNAL_STORAGE");
    }

    @Test
    public void masterSignsFromPersonalSettingsAndOpensTheSignedPdf() throws Exception {
        Player p = signIn("13800000071");
        p.tap("novice_task_cancel").tap("title_bar_mine").tap("mine_login").tap("person_sign_agree");
        assertEquals("赵敏", p.text("sign_agreement_name"));
        p.tap("sign_agreement_next");
        // Player reports a web view's text as its loaded URL, so this checks which page the second
        // step shows.
        assertEquals("http://www.contract-app.example/index.php/index/upShowPic", p.text("sign_agreement_webview"));
        p.tap("sign_agreement_next").tap("sign_agreement_sure_click");
        assertEquals("请绘制签名", p.toast());
        p.draw("sign_agreement_drawview");
        // Toasts are reset so the check below cannot pass on the toast raised before the drawing.
        ShadowToast.reset();
        // Redo clears the drawing, so confirming right after is refused as if nothing were drawn.
        p.tap("sign_agreement_redo_click").tap("sign_agreement_sure_click");
        assertEquals("请绘制签名", p.toast());

        // the signature goes up (sort=hetong), the contract with it shows and the code is sent
        p.draw("sign_agreement_drawview");
        p.tap("sign_agreement_sure_click");
        assertTrue(p.dialog() instanceof ObtainCodeDialog);
        // After the signature upload, the web view moves to this member's preview page and the
        // code dialog opens.
        assertEquals("http://www.contract-app.example/contract/71/preview.html", p.text("sign_agreement_webview"));
        p.tap("dialog_obtain_code_sure");
        assertEquals("请输入验证码", p.toast());
        // A wrong code is refused; the right one is read below with Player.sms for the member's
        // phone.
        p.type("dialog_obtain_code_edit", "000000").tap("dialog_obtain_code_sure");
        assertEquals("验证码错误", p.toast());
        p.tap("sign_agreement_next").type("dialog_obtain_code_edit", Player.sms("13800000071"))
                .tap("dialog_obtain_code_sure");
        assertEquals("签署成功", p.text("sign_agreement_tip"));

        p.tap("sign_agreement_next");
        assertEquals("协议已下载到Download文件夹", p.toast());
        assertEquals("打开协议", p.text("sign_agreement_next"));
        p.view("sign_agreement_next").performClick();
        // The started intent is read from the application shadow to inspect how the downloaded PDF
        // is opened.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/pdf", open.getType());
        // The file name is the last segment of the intent's data URI, looked up under
        // SignUtils.DOWNLOAD_DIR.
        File pdf = new File(SignUtils.DOWNLOAD_DIR, open.getData().getLastPathSegment());
        // ISO-8859-1 maps each byte to one char, so the check sees the raw PDF header bytes.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));

        // signed: the settings now open the agreement page instead
        p.tap("sign_agreement_finish");
        assertTrue(p.top() instanceof ContainerActivityO);
        p.tap("person_sign_agree");
        // ContainerActivityS on top shows that, once signed, the settings entry leads elsewhere.
        assertTrue(p.top() instanceof ContainerActivityS);
    }

    @Test
    public void companySignsWhenGrabbingAndTheGrabGoesOn() {
        Player p = Player.loggedIn("13800000073");
        p.back().tap("state_item_layout02").tap("single_grab_single").tap("grab_order_sure");
        // The grab confirm is tried before storage is granted, which gets the SD-card refusal.
        assertEquals("无访问SD卡权限，请先设置，否则无法抢单", p.toast());
        p.grant("WRITE_EXTERNAL_STORAGE", "READ_EXTERNAL_STORAGE").tap("grab_order_sure");
        // With storage granted, the grab is stopped again for the unsigned contract and the
        // signing page opens with the company name.
        assertEquals("请先签署师傅版电子协议", p.toast());
        assertEquals("深圳市安家维修服务有限公司", p.text("sign_agreement_name"));
        // leaving before the end: no RESULT_OK, the grab waits
        p.tap("sign_agreement_finish").answer("确定");
        assertTrue(p.top() instanceof ContainerActivityO);
        // No dialog after leaving early means the grab does not resume without a signature.
        assertNull(p.dialog());

        p.tap("grab_order_sure").tap("sign_agreement_next");
        // For the company, the first next already loads its agreement page, and no signature is
        // drawn before the code.
        assertEquals("http://www.contract-app.example/contract/73/agreement.html", p.text("sign_agreement_webview"));
        p.tap("sign_agreement_next").type("dialog_obtain_code_edit", Player.sms("13800000073"))
                .tap("dialog_obtain_code_sure").tap("sign_agreement_next");
        p.tap("sign_agreement_next").back();
        // Once signing completes and the page is left, the grab's ReadySingleDialog shows again.
        assertTrue(p.dialog() instanceof ReadySingleDialog);
    }
}
