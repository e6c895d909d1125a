/*
 * Robolectric tests for the software settings page. The first walks a logged-in member through the
 * version, thumbs-up, cache clearing, the update check and log-out. The second turns the voice and
 * activity pushes off and then on, and after each fresh log-in checks their effect. It does this
 * by broadcasting the PUSH action with the SPOKEN extra and looking for the spoken text in the
 * log.
 */
package com.weldero.msater.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.user.User;
import com.weldero.msater.dialog.NoviceTaskDialog;
import com.weldero.msater.start.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** Software settings: push switches, cache, thumbs-up, version, update check, log-out (jobs 7-9); the update offered: AppUpdateTest. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static final String PUSH = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    static final String SPOKEN = "cn.jpush.android.EXTRA={\"speak\":\"您有新的订单\",\"type\":\"6\"}";

    static boolean spoken() {
        // Scans every log line written so far in the test, which is why the switched-off check
        // runs before the switched-on one.
        return ShadowLog.getLogsForTag("SpeechSynthesizer").stream().anyMatch(item -> item.msg.contains("您有新的订单"));
    }

    @Test
    public void settingsShowTheVersionThankClearTheCacheFindNoUpdateAndLogOut() throws Exception {
        Player p = Player.loggedIn("13800000001").tap("title_bar_mine").tap("mine_setting_layout");
        assertEquals("当前版本v2.4.1", p.text("software_set_version"));
        p.tap("software_set_thumb_up").sees("谢谢您的支持");
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
        // createNewFile returning true proves the file was not there before, so the later exists
        // check really measures the clearing.
        assertTrue(cached.createNewFile());
        p.back().tap("software_set_clean").sees("清除缓存成功");
        assertFalse(cached.exists());
        p.back().tap("software_set_check_up").sees("当前已是最新版本");

        // log-out: the member is kept as logged out, the drawer, the hall and the messages follow
        assertEquals("退出成功", p.back().tap("software_set_login_out").toast());
        assertEquals("立即登入", p.text("mine_nick"));
        // The stored user row stays in the database with login state 2.
        assertEquals("2", BaseApplication.dbManager.selector(User.class).findFirst().getLoginState());
        String msgs = p.tap("state_item_layout04").screen();
        // The message tab shows its empty text and no message rows.
        assertTrue(msgs, msgs.contains("暂无消息") && !msgs.contains("list_msg_title"));
        assertTrue(p.tap("state_item_layout03").top() instanceof LoginActivity);
    }

    @Test
    public void pushSwitchesAreKeptAndObeyed() throws Exception {
        Player p = Player.started().tap("title_bar_mine").tap("mine_setting_layout");
        // Both switches are tapped while logged out, starting from their initial state.
        p.tap("software_set_voice_push").tap("software_set_active_push");
        // switched off (kept in the preferences): no welfare task on the hall for the new master, no spoken push
        p.back().logIn("13800000003").broadcast(PUSH, SPOKEN);
        // Member 3 otherwise gets the welfare task dialog, as the switched-on run below shows.
        assertNull(p.dialog());
        assertFalse(spoken());
        // Logs out through the shared helper, then taps both switches again to turn them back on.
        AccountTest.logout(p.tap("title_bar_mine")).tap("mine_setting_layout").tap("software_set_voice_push").tap("software_set_active_push");
        p.back().logIn("13800000003").broadcast(PUSH, SPOKEN);
        assertTrue(p.dialog() instanceof NoviceTaskDialog);
        assertTrue(spoken());
    }
}
