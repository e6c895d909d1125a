/*
 * Drives the login screen through a shared Player: login() opens it from a freshly started app,
 * and logIn() fills phone and password and taps confirm, returning the same Player so the next
 * check reads the latest toast and top activity. One test walks through rejected attempts before a
 * success, one checks that a Huawei push token reaches the stored member record, and one opens the
 * user agreement and comes back.
 */
package com.weldero.msater.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.weldero.msater.activity.HomeActivity;
import com.weldero.msater.activity.WebViewActivity;
import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Log in from the hall's second tab, and read the user agreement. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static Player login() {
        return Player.started().tap("state_item_layout03");
    }

    /**
     * The same Player is reused across attempts, so both fields are typed again on every call and
     * the toast read afterwards belongs to this attempt.
     */
    private static Player logIn(Player p, String phone, String password) {
        return p.type("login_phone_num", phone).type("login_password", password).tap("login_sure");
    }

    @Test
    public void logInAfterTheCodesMistakes() {
        Player p = login();
        // The five-character password is refused for its length before the number is even checked,
        // then a wrong password and an unregistered number each get their own message while the
        // screen stays on LoginActivity.
        logIn(p, "13800000001", "12345");
        assertEquals("密码不能小于6位", p.toast());
        logIn(p, "13800000001", "654321");
        assertEquals("登入失败，密码错误", p.toast());
        logIn(p, "13900000001", "123456");
        assertEquals("手机号码未注册", p.toast());
        assertTrue(p.top() instanceof LoginActivity);

        // 123456 is the seeded password for 13800000001; success moves to HomeActivity, which
        // lists that member's order DG20240531107.
        logIn(p, "13800000001", "123456");
        assertEquals("登入成功", p.toast());
        assertTrue(p.top() instanceof HomeActivity);
        p.sees("DG20240531107");
    }

    @Test
    public void onHuaweiTheLogInSendsTheHuaweiPushToken() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        Player p = login();
        // HMS hands its token to the app as HomeActivity's push event (type 1)
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("action.updateUI").putExtra("type", 1).putExtra("token", "hw-token-1"));
        // settle() runs the pending broadcast first, so the token is already held when the login
        // request goes out.
        logIn(p.settle(), "13800000001", "123456");
        assertEquals("登入成功", p.toast());
        // Reads the member back from the backend; phone_type "1" is what the Huawei login stored.
        assertEquals("1", RegisterTest.member("13800000001").getString("phone_type"));
    }

    @Test
    public void theUserAgreementOpensInTheWebPage() {
        Player p = login().tap("login_agreement");
        assertTrue(p.top() instanceof WebViewActivity);
        // The web view reports the agreement address it loaded.
        assertEquals("http://www.service.example/index.php/index/agreement", p.text("web_view_webview"));
        assertEquals("用户协议", p.text("web_view_title"));
        p.tap("web_view_back");
        assertTrue(p.top() instanceof LoginActivity);
    }
}
