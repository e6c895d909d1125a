/*
 * Exercises the sign-up and password-reset screens through one Player field, p, which login() sets
 * and which code(), left() and the @After close() all use, so each test calls login() first.
 * code() requests an SMS code and types it back with both password fields but leaves the submit
 * tap to the caller, so each test can pick the error it checks. member() and call() post forms
 * straight to the backend to see what a flow stored, and qr() renders a QR image that the camera
 * step reads as a scan.
 */
package com.weldero.msater.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import cn.smssdk.SMSSDK;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.weldero.msater.activity.HomeActivity;
import com.weldero.msater.activity.login.CorporateIdentityJoinActivity;
import com.weldero.msater.activity.login.JoinActivity;
import com.weldero.msater.activity.login.JoinActivityTest;
import com.weldero.msater.activity.login.RegistedActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.start.Player;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.SignUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** Sign up (with who invited you), reset the password, and the wait before another SMS code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterTest {
    /**
     * Stays null until login() runs; close() then does nothing.
     */
    private Player p;

    /** Leaves no screen that listens for SMS events behind for the next test. */
    @After
    public void close() {
        // Finishes the top activity one at a time, and settle() after each lets the next activity
        // come to the top before the check repeats.
        while (p != null && !(p.top() instanceof HomeActivity)) {
            p.top().finish();
            p.settle();
        }
    }

    private Player login() {
        // Assigns the field as well as returning it, so the helpers act on the same Player.
        return p = Player.started().tap("state_item_layout03");
    }

    /**
     * The send button is tapped before Player.sms(phone) is read, because the code only exists
     * once it has been sent.
     */
    private Player code(String phone, String password, String again) {
        p.type("registed_phone_num", phone).tap("registed_code");
        return p.type("registed_code_text", Player.sms(phone))
                .type("registed_password", password).type("registed_password_again", again);
    }

    /** The stand-in's member for a phone (getMember by phone, as the invite-code field asks it). */
    static JSONObject member(String phone) throws Exception {
        // user_id "0" together with a phone looks the member up by that phone.
        return call(Api.getMemberUrl, "user_id", "0", "phone", phone).getJSONObject("data");
    }

    /**
     * kv is read as name, value pairs: an odd count throws at kv[i + 1], and a repeated name keeps
     * its last value.
     */
    static JSONObject call(String url, String... kv) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) params.put(kv[i], kv[i + 1]);
        // "x&timestamp=0" is appended to the url, and the reply is parsed as JSON.
        return new JSONObject(Api.postForm(params, "UTF-8", url + "x&timestamp=0"));
    }

    @Test
    public void registerOnboardAndLogInByItself() throws Exception {
        login().tap("login_registed").tap("registed_choose_personal");
        assertEquals("注册账号", p.text("registed_title"));
        // Six matching letters pass both password checks, so this registration succeeds.
        code("13900000009", "abcdef", "abcdef").tap("registed_sure");
        assertEquals("注册成功，请填写资料", p.toast());
        assertTrue(p.top() instanceof JoinActivity);

        // onboarding: the profile, the two ID photos, a skill and the agreement; BACK on the done screen is RESULT_OK
        JoinActivityTest.pickNanshan(p.grant("CAMERA").type("join_name", "王五").type("join_card_id", "44030519900101123X"))
                .type("join_address_detail", "科技园南区一号路").tap("join_next");
        // Both ID photos come from the camera screen, and the confirm dialog accepts them.
        p.tap("join_image1").tap("camera_take_picture").tap("join_image2").tap("camera_take_picture").tap("join_next").answer("确定");
        // Row 2 of the skill grid picks a skill, and the service tip ticks the agreement before
        // the last step.
        p.tap("join_service_layout").row("list_order_perference_gridview", 2).tap("skills_sure").tap("join_service_tip").tap("join_next");
        p.back();
        assertEquals("登入成功", p.toast());
        assertTrue(p.top() instanceof HomeActivity);
        // The newly registered phone is now the current user, with no separate login step.
        assertEquals("13900000009", BaseApplication.currentUser.getPhoneNum());
    }

    @Test
    public void registerMistakesAndTheCompanyBranch() throws Exception {
        login().tap("login_registed").tap("registed_choose_company");
        p.tap("registed_code");
        // An empty phone number is caught as a field error before any request is made.
        assertEquals("账号不能为空", p.error("registed_phone_num"));
        p.type("registed_phone_num", "13800000001").tap("registed_code");
        // A phone that is already registered is refused before any code is sent.
        assertEquals("该手机号码已注册", p.toast());

        // "abcde" fails the six-character rule before the two fields are compared.
        code("13900000008", "abcde", "abcde").tap("registed_sure");
        assertEquals("密码不能小于6位", p.toast());
        // Only the first field changes, so the confirmation still holds "abcde" and the two now
        // differ.
        p.type("registed_password", "abcdef").tap("registed_sure");
        assertEquals("两次密码输入不一致", p.toast());
        String good = SMSSDK.lastCode("13900000008");
        // Types a code sure to be wrong: if the real code is "1111" it types "2222", otherwise
        // "1111".
        p.type("registed_password_again", "abcdef").type("registed_code_text", good.equals("1111") ? "2222" : "1111")
                .tap("registed_sure");
        assertEquals("验证码输入错误", p.toast());

        p.type("registed_code_text", good).tap("registed_sure");
        assertTrue(p.top() instanceof CorporateIdentityJoinActivity);
        // The company branch stores is_company "1" for the new member.
        assertEquals("1", member("13900000008").getString("is_company"));
    }

    @Test
    public void inviterByPhoneOrByQrCode() throws Exception {
        login().tap("login_registed").tap("registed_choose_personal");
        p.type("registed_yaoqin_code", "13900000001");
        // The referrer line updates as the invite code is typed, with no submit; an unregistered
        // number finds nobody.
        assertEquals("推荐人：查询不到信息，请重新填写邀请码", p.text("registed_tuijian_name"));
        p.type("registed_yaoqin_code", "13800000001");
        assertEquals("推荐人：张师傅", p.text("registed_tuijian_name"));

        // the scanner sees a QR code; a code whose md5 prefix is wrong is refused
        p.grant("CAMERA").tap("registed_qc").photo(qr("00000000000000000000000000000000" + "3"));
        assertEquals("暂无此项", p.toast());
        // The accepted payload is the md5 of the salt, "invitation" and the id 3, followed by that
        // id; the app resolves it to phone 13800000003 and returns to RegistedActivity.
        p.tap("registed_qc").photo(qr(SignUtils.md5("YOUR_SIGN_SALTinvitation3") + "3"));
        assertTrue(p.top() instanceof RegistedActivity);
        assertEquals("13800000003", p.text("registed_yaoqin_code"));
        assertEquals("推荐人：李师傅", p.text("registed_tuijian_name"));

        // tj_cont is read before registering, so the check below holds whatever the seeded count
        // is.
        String before = member("13800000003").getString("tj_cont");
        code("13900000007", "abcdef", "abcdef").tap("registed_sure");
        assertTrue(p.top() instanceof JoinActivity);
        // Registering with this inviter raises its count by exactly one.
        assertEquals(Integer.parseInt(before) + 1, member("13800000003").getInt("tj_cont"));
    }

    private static String qr(String text) throws Exception {
        File file = File.createTempFile("invite", ".png");
        // Encodes the text as a 240 by 240 QR matrix, one cell for each bitmap pixel.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap b = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        // Set cells are painted opaque black and all others opaque white.
        for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // photo() takes the file path rather than the bitmap.
        return file.getPath();
    }

    @Test
    public void resetForgottenPasswordThenLogInWithTheNewOne() throws Exception {
        login().tap("login_forget");
        assertEquals("找回密码", p.text("registed_title"));
        p.type("registed_phone_num", "13900000001").tap("registed_code");
        // The reset flow refuses an unregistered number with its own wording.
        assertEquals("该号码未注册", p.toast());

        // Resetting 13800000003 to 654321 logs in directly and lands on HomeActivity.
        code("13800000003", "654321", "654321").tap("registed_sure");
        assertTrue(p.top() instanceof HomeActivity);
        assertEquals("登入成功", p.toast());
        assertEquals("13800000003", BaseApplication.currentUser.getPhoneNum());
        // The old password 123456 is now refused by the login endpoint with code "405".
        assertEquals("405", call(Api.memberLoginUrl, "phone", "13800000003", "password", "123456").getString("code"));
    }

    @Test
    public void aNewCodeOnlyAfterSixtySeconds() throws Exception {
        login().tap("login_registed").tap("registed_choose_personal");
        p.type("registed_phone_num", "13900000006").tap("registed_code");
        int left = left();
        // The button counts down from 60, so the first reading lies between 51 and 60; left is
        // passed as the message so a failure shows it.
        assertTrue(left + "", left > 50 && left <= 60);
        // the counting button is not clickable: a second tap sends no second code
        int sent = ShadowLog.getLogsForTag("SMSSDK").size();
        assertFalse(p.tap("registed_code").view("registed_code").isClickable());
        assertEquals(sent, ShadowLog.getLogsForTag("SMSSDK").size());

        // the wait holds on a register screen opened again, and the service that the app started counts it down
        p.tap("registed_back").tap("login_registed").tap("registed_choose_personal").pass(2);
        // A lower reading on the reopened screen shows the countdown carried on rather than
        // starting again.
        assertTrue(left() < left);
        p.pass(60);
        // After 60 more seconds the button shows its label again.
        assertEquals("获取验证码", p.text("registed_code"));
        p.type("registed_phone_num", "13900000006").tap("registed_code");
        // The new tap sends exactly one more code.
        assertEquals(sent + 1, ShadowLog.getLogsForTag("SMSSDK").size());
    }

    private int left() {
        // A label such as "57s" has every "s" removed and parses to 57.
        return Integer.parseInt(p.text("registed_code").replace("s", ""));
    }
}
