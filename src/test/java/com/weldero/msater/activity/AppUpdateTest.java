package com.weldero.msater.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;

import com.weldero.msater.start.Player;
import com.weldero.msater.utils.net.Api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The update offered at start or when the network returns, forced or not; the network's state and the screens that check it. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    private static final long DAY = 86400;

    @Test
    public void aNewerVersionIsOfferedAtStartAndLeadsToTheMarket() {
        Player.backend();
        Player p = new Player().launch();
        assertEquals(null, p.dialog());

        backend.Backend.passTime(DAY);
        p.relaunch();
        String offer = p.screen();
        assertTrue(offer, offer.contains("-- dialog NewVersionDialog") && offer.contains("v2.4.2")
                && offer.contains("新版本特性\n消息中心上线\n优化推送提醒") && offer.contains("大小：0.00M"));
        p.answer("立即升级");
        assertEquals("market://details?id=com.weldero.msater", p.outside.get(p.outside.size() - 1).getDataString());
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
        assertEquals("无访问SD卡权限，请先设置，否则无法更新", p.toast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Api.detectDir.getParentFile().mkdirs();
        p.answer("立即升级");
        assertFalse("the progress is gone", p.dialog() instanceof ProgressDialog);
        File[] apks = Api.detectDir.listFiles((dir, name) -> name.endsWith(".apk"));
        assertEquals(1, apks.length);
        assertTrue(apks[0].length() > 0);
    }

    @Test
    public void offlineTheScreensSaySoAndTheReturningNetworkRefreshesAndChecksForUpdates() {
        Player.backend();
        backend.Backend.passTime(DAY);
        Player p = new Player().network(false).relaunch();
        assertEquals(null, p.dialog());
        p.tap("title_bar_repair");
        assertEquals("请检查网络连接", p.toast());
        assertFalse(p.screen().contains("办公室吊灯安装"));

        p.network(true);
        assertTrue(p.screen(), p.screen().contains("v2.4.2"));
        p.back();
        assertTrue(p.screen(), p.screen().contains("办公室吊灯安装"));

        p.network(false);
        p.tap("title_bar_repair");
        assertEquals("请检查网络连接", p.toast());
        assertTrue(p.top() instanceof HomeActivity);
    }
}
