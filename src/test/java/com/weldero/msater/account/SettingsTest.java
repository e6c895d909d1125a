package com.weldero.msater.account;

import static com.weldero.msater.account.Stage.sees;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.user.User;
import com.weldero.msater.dialog.NoviceTaskDialog;
import com.weldero.msater.dialog.SureSingleDialog;
import com.weldero.msater.start.Player;
import com.weldero.msater.utils.net.Api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** Software settings: push switches, cache, thumbs-up, version, update check and download, log-out (jobs 7-9). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static final String PUSH = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    static final String SPOKEN = "cn.jpush.android.EXTRA={\"speak\":\"您有新的订单\",\"type\":\"6\"}";

    static boolean spoken() {
        return ShadowLog.getLogsForTag("SpeechSynthesizer").stream().anyMatch(item -> item.msg.contains("您有新的订单"));
    }

    @Test
    public void settingsShowTheVersionThankClearTheCacheFindNoUpdateAndLogOut() throws Exception {
        Stage.set();
        Player p = new Player().launch().logIn("13800000001").tap("title_bar_mine").tap("mine_setting_layout");
        assertEquals("当前版本v2.4.1", p.text("software_set_version"));
        sees(p.tap("software_set_thumb_up"), "谢谢您的支持");
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
        assertTrue(cached.createNewFile());
        sees(p.back().tap("software_set_clean"), "清除缓存成功");
        assertFalse(cached.exists());
        sees(p.back().tap("software_set_check_up"), "当前已是最新版本");

        // log-out: the member is kept as logged out, the drawer and the hall follow
        assertEquals("退出成功", p.back().tap("software_set_login_out").toast());
        assertEquals("立即登入", p.text("mine_nick"));
        assertEquals("2", ((User) BaseApplication.dbManager.selector(User.class).findFirst()).getLoginState());
        assertTrue(p.tap("state_item_layout03").top() instanceof LoginActivity);
    }

    @Test
    public void pushSwitchesAreKeptAndObeyed() throws Exception {
        Stage.set();
        Player p = new Player().launch().tap("title_bar_mine").tap("mine_setting_layout");
        p.tap("software_set_voice_push").tap("software_set_active_push");
        // switched off (kept in the preferences): no welfare task on the hall for the new master, no spoken push
        p.back().logIn("13800000003").broadcast(PUSH, SPOKEN);
        assertNull(p.dialog());
        assertFalse(spoken());
        AccountTest.logout(p).tap("mine_setting_layout").tap("software_set_voice_push").tap("software_set_active_push");
        p.back().logIn("13800000003").broadcast(PUSH, SPOKEN);
        assertTrue(p.dialog() instanceof NoviceTaskDialog);
        assertTrue(spoken());
    }

    /** The APK is downloaded complete and offered to the package installer through the FileProvider. */
    static void installOffered(Player p) {
        sees(p, "安装包下载成功！");
        Intent install = HelpAndShareTest.lastOutside(p);
        assertEquals("com.weldero.msater.ffileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(Api.detectFilePrefix + "2401.apk").length() > 0);
    }

    @Test
    public void newerVersionGoesToTheMarketOrIsDownloadedWhereThereIsNone() throws Exception {
        Stage.set(seed -> seed.getJSONObject("app_version").put("verint", 2402).put("version", "2.4.2"));
        Player p = new Player().launch();
        sees(p, "v2.4.2");   // the launch check
        p.back().tap("title_bar_mine").tap("mine_setting_layout").tap("software_set_check_up");
        sees(p, "v2.4.2", "修复已知问题\n优化抢单体验");
        assertEquals("market://details?id=com.weldero.msater", HelpAndShareTest.lastOutside(p.answer("立即升级")).getDataString());

        // a device with a package installer and no market app
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(installer, filter);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installOffered(p.allow().tap("software_set_check_up").answer("立即升级"));
    }

    @Test
    public void forcedUpdateOnLaunchStaysUpAndDownloadsOnceStorageIsAllowed() throws Exception {
        Stage.set(seed -> seed.getJSONObject("app_version").put("verint", 2402).put("version", "2.4.2").put("force_update", "true"));
        Player p = new Player().launch().back();
        sees(p, "v2.4.2");
        assertEquals("无访问SD卡权限，请先设置，否则无法更新", p.answer("立即升级").toast());
        installOffered(p.allow().answer("立即升级"));
        // downloading again finds the complete file: no progress dialog stays up
        assertTrue(p.answer("重新下载").dialog() instanceof SureSingleDialog);
        p.dialog().dismiss();
        assertNull(p.dialog());
    }
}
