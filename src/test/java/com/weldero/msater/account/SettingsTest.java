package com.weldero.msater.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.weldero.msater.R;
import com.weldero.msater.activity.HomeActivity;
import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.user.User;
import com.weldero.msater.dialog.NoviceTaskDialog;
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

    static final String SPOKEN_PUSH = "{\"speak\":\"您有新的订单\",\"type\":\"6\"}";

    static Player settings() {
        return new Player().launch().tap("title_bar_mine").tap("mine_setting_layout");
    }

    static int icon(Player p, String id) {
        return shadowOf(p.view(id).getBackground()).getCreatedFromResId();
    }

    /** VoiceSpeaker keeps the preferences it first read, in this JVM those of an earlier test's application. */
    static void voiceForgetsEarlierTests() throws Exception {
        java.lang.reflect.Field prefs = com.weldero.msater.utils.VoiceSpeaker.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    static boolean spoken() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SpeechSynthesizer")) {
            if (item.msg.contains("您有新的订单")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void settingsPageShowsTheVersionThanksClearsTheCacheAndHasNoUpdate() throws Exception {
        Stage.set();
        Player p = settings();
        assertEquals("当前版本v2.4.1", AccountTest.text(p, "software_set_version"));
        p.tap("software_set_thumb_up");
        assertTrue(p.screen(), p.screen().contains("谢谢您的支持"));
        p.back();
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
        assertTrue(cached.createNewFile());
        p.tap("software_set_clean");
        assertTrue(p.screen(), p.screen().contains("清除缓存成功"));
        assertFalse(cached.exists());
        p.back().tap("software_set_check_up");
        assertTrue(p.screen(), p.screen().contains("当前已是最新版本"));
    }

    @Test
    public void pushSwitchesAreKeptAndObeyed() throws Exception {
        Stage.set();
        voiceForgetsEarlierTests();
        Player p = settings();
        assertEquals(R.mipmap.btn_set_light, icon(p, "software_set_voice_push"));
        p.tap("software_set_voice_push").tap("software_set_active_push").back().tap("mine_setting_layout");
        assertEquals(R.mipmap.btn_set_normal, icon(p, "software_set_voice_push"));
        assertEquals(R.mipmap.btn_set_normal, icon(p, "software_set_active_push"));
        p.back().broadcast("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "cn.jpush.android.EXTRA=" + SPOKEN_PUSH);
        assertFalse(spoken());
        // without promotions the new master gets no welfare task on the hall
        AccountTest.login(p, "13800000003", "123456");
        assertNull(p.dialog());
    }

    @Test
    public void withTheSwitchesOnAPushIsSpokenAndTheWelfareTaskShown() throws Exception {
        Stage.set();
        voiceForgetsEarlierTests();
        Player p = AccountTest.login(new Player().launch(), "13800000003", "123456");
        assertTrue(p.dialog() instanceof NoviceTaskDialog);
        p.broadcast("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "cn.jpush.android.EXTRA=" + SPOKEN_PUSH);
        assertTrue(spoken());
    }

    /** This device has a package installer and, once told so, no market app. */
    static void installer(boolean market) throws Exception {
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(installer, filter);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(!market);
    }

    static void installOffered(Player p) {
        assertTrue(p.screen(), p.screen().contains("安装包下载成功！"));
        Intent install = p.outside.get(p.outside.size() - 1);
        assertEquals("com.weldero.msater.ffileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(Api.detectFilePrefix + "2401.apk").length() > 0);
    }

    @Test
    public void newerVersionGoesToTheMarketOrIsDownloadedWhereThereIsNone() throws Exception {
        Stage.set(seed -> seed.getJSONObject("app_version").put("verint", 2402).put("version", "2.4.2"));
        Player p = new Player().launch();
        assertTrue(p.screen(), p.screen().contains("v2.4.2"));   // the launch check
        p.back().tap("title_bar_mine").tap("mine_setting_layout").tap("software_set_check_up");
        assertTrue(p.screen(), p.screen().contains("v2.4.2") && p.screen().contains("修复已知问题\n优化抢单体验"));
        p.answer("立即升级");
        assertEquals("market://details?id=com.weldero.msater", p.outside.get(p.outside.size() - 1).getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        installer(false);
        p.tap("software_set_check_up").answer("立即升级");
        installOffered(p);
    }

    @Test
    public void forcedUpdateOnLaunchStaysUpAndDownloadsOnceStorageIsAllowed() throws Exception {
        Stage.set(seed -> seed.getJSONObject("app_version").put("verint", 2402).put("version", "2.4.2").put("force_update", "true"));
        installer(true);
        Player p = new Player().launch().back();
        assertTrue(p.screen(), p.screen().contains("v2.4.2"));
        p.answer("立即升级");
        assertEquals("无访问SD卡权限，请先设置，否则无法更新", p.toast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        p.answer("立即升级");
        installOffered(p);
        // downloading again finds the complete file: no progress stays up
        p.answer("重新下载");
        assertTrue(p.dialog() instanceof com.weldero.msater.dialog.SureSingleDialog);
        p.dialog().dismiss();
        assertNull(p.dialog());
    }

    @Test
    public void logOutKeepsTheMemberLoggedOutAndTheHallFollows() throws Exception {
        Stage.set();
        Player p = AccountTest.login(new Player().launch(), "13800000001", "123456");
        AccountTest.logout(p);
        assertEquals("退出成功", p.toast());
        assertTrue(p.top() instanceof HomeActivity);
        assertEquals("立即登入", AccountTest.text(p, "mine_nick"));
        User kept = (User) BaseApplication.dbManager.selector(User.class).findFirst();
        assertEquals("2", kept.getLoginState());
        p.tap("state_item_layout03");
        assertTrue(p.top() instanceof LoginActivity);
    }
}
