/*
 * Robolectric tests of update offers. Each starts the backend with Player.backend and moves its
 * clock with passTime: here one day brings an optional v2.4.2 and seven days a forced v2.4.3.
 * installOffered checks the end of a download: the success notice, the last outgoing intent
 * pointing at the APK through the FileProvider authority, and a non-empty file. The last test goes
 * offline and back, checking the offline toast and that the network's return brings both the
 * update offer and the order list.
 */
package com.weldero.msater.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.weldero.msater.dialog.SureSingleDialog;
import com.weldero.msater.start.Player;
import com.weldero.msater.utils.net.Api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The update offered at start, in the settings or when the network returns, forced or not; the network's state and the screens that check it. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    /**
     * One day in seconds.
     */
    private static final long DAY = 86400;

    /** The APK is downloaded complete and offered to the package installer through the FileProvider. */
    private static void installOffered(Player p) {
        p.sees("安装包下载成功！");
        Intent install = p.outside.get(p.outside.size() - 1);
        assertEquals("com.weldero.msater.ffileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(Api.detectFilePrefix + "2401.apk").length() > 0);
    }

    @Test
    public void aNewerVersionIsOfferedAtStartAndInTheSettingsAndLeadsToTheMarketOrTheDownload() throws Exception {
        Player.backend();
        Player p = new Player().launch();
        // Straight after the first launch no update dialog shows; time must pass first.
        assertEquals(null, p.dialog());

        backend.Backend.passTime(DAY);
        p.relaunch();
        // The dialog lists the version, the feature lines and a size that rounds to 0.00M.
        p.sees("-- dialog NewVersionDialog", "v2.4.2", "新版本特性\n消息中心上线\n优化推送提醒", "大小：0.00M");
        p.answer("立即升级");
        // Here upgrading sends an intent for the app's market page.
        assertEquals("market://details?id=com.weldero.msater", p.outside.get(p.outside.size() - 1).getDataString());
        p.tap("title_bar_mine").tap("mine_setting_layout").tap("software_set_check_up");
        p.sees("v2.4.2", "新版本特性\n消息中心上线");
        assertEquals("market://details?id=com.weldero.msater", p.answer("立即升级").outside.get(p.outside.size() - 1).getDataString());

        // a device with a package installer and no market app: the settings download the APK
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(installer, filter);
        // checkActivities(true) makes startActivity fail for intents no registered activity
        // handles, so the market intent is refused and the settings download the APK instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installOffered(p.allow().tap("software_set_check_up").answer("立即升级"));
    }

    @Test
    public void aForcedUpdateNeedsTheStorageAndDownloadsTheApk() {
        Player.backend();
        backend.Backend.passTime(7 * DAY);
        Player p = new Player().launch();
        assertTrue(p.screen().contains("v2.4.3"));
        p.back();
        assertNotNull("a forced update cannot be dismissed", p.dialog());

        p.answer("立即升级");
        // Without storage permission the forced update only reports the problem; after allow, the
        // same answer starts the download.
        assertEquals("无访问SD卡权限，请先设置，否则无法更新", p.toast());

        installOffered(p.allow().answer("立即升级"));
        // downloading again finds the complete file: no progress dialog stays up
        assertTrue(p.answer("重新下载").dialog() instanceof SureSingleDialog);
        p.dialog().dismiss();
        assertNull(p.dialog());
    }

    @Test
    public void aDownloadCutOffByTheNetworkOffersToDownloadAgain() {
        Player.backend();
        backend.Backend.passTime(7 * DAY);
        Player p = new Player().launch().allow();
        // The network is cut before the download starts, so the download fails and a retry is
        // offered.
        p.network(false).answer("立即升级");
        p.sees("安装包下载失败，是否重新下载？");
        assertNull("no progress dialog stays up", p.answer("取消").dialog());
    }

    @Test
    public void offlineTheScreensSaySoAndTheReturningNetworkRefreshesAndChecksForUpdates() {
        Player.backend();
        backend.Backend.passTime(DAY);
        // Relaunching offline means no update check succeeds and no dialog shows.
        Player p = new Player().network(false).relaunch();
        assertEquals(null, p.dialog());
        p.tap("title_bar_repair");
        assertEquals("请检查网络连接", p.toast());
        assertFalse(p.screen().contains("办公室吊灯安装"));

        p.network(true);
        // The network's return alone brings up the update dialog, with no tap.
        p.sees("v2.4.2");
        p.back();
        // Closing the dialog shows the hall, now filled with orders.
        p.sees("办公室吊灯安装");

        p.network(false);
        p.tap("title_bar_repair");
        assertEquals("请检查网络连接", p.toast());
        // Offline, tapping the repair tab does not change pages; home stays on top.
        assertTrue(p.top() instanceof HomeActivity);
    }
}
