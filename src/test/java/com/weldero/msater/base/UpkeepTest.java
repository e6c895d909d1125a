/*
 * Checks registration with the push service, the member refresh at launch, and the daemon service.
 * The first two tests start the backend and launch a fresh Player, then compare JPushInterface's
 * alias with the device record the backend keeps and with the member's fields after log-in. In the
 * second, the manufacturer set through ShadowBuild switches the identity to the register id
 * delivered by broadcast. The third edits the stored user and a saved city and re-runs onCreate.
 * It then expects the next launch to show the served balance, send two refresh broadcasts, and
 * update the member's city on the backend.
 */
package com.weldero.msater.base;

import static com.weldero.msater.mine.StarRatingTest.member;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.weldero.msater.bean.user.User;
import com.weldero.msater.process.ProcessService2;
import com.weldero.msater.start.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Push identity, the member's data kept fresh and the daemon's service. */
@RunWith(RobolectricTestRunner.class)
public class UpkeepTest {

    @Test
    public void aPlainDeviceIsReportedLoggedOutThenByItsMember() throws Exception {
        Player.backend();
        Player p = new Player().launch();
        // home starts the daemon's second process service
        assertTrue(p.services.containsKey(ProcessService2.class.getName()));
        String alias = JPushInterface.getAlias();
        // Logged out, the alias ends in LOGINOUT and is at most 40 characters.
        assertTrue(alias, alias.endsWith("LOGINOUT") && alias.length() <= 40);
        List<JSONObject> devices = backend.Backend.devices();
        assertEquals(1, devices.size());
        assertEquals(alias, devices.get(0).getString("mobile_id"));
        // phone_type is 0 for this device, against 2 in the next test.
        assertEquals("0", devices.get(0).getString("phone_type"));
        assertEquals("2", devices.get(0).getString("app_type"));

        p.logIn("13800000001");
        alias = JPushInterface.getAlias();
        // After log-in the alias ends in the member's phone, and the member record stores that
        // alias as rand_number.
        assertTrue(alias, alias.endsWith("13800000001"));
        JSONObject m = member("1");
        assertEquals(alias, m.getString("rand_number"));
        assertEquals("0", m.getString("phone_type"));
    }

    @Test
    public void aXiaomiDeviceGoesByItsRegIdAsTypeTwo() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        Player.backend();
        Player p = new Player().launch();
        Intent registered = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").putExtra("event", "command")
                .putExtra("command", "register").putStringArrayListExtra("arguments", new ArrayList<>(Collections.singletonList("MIREG0001")));
        RuntimeEnvironment.getApplication().sendBroadcast(registered);
        // settle runs pending work so the alias and the device record reflect the broadcast.
        p.settle();
        assertEquals("MIREG0001", JPushInterface.getAlias());
        JSONObject device = backend.Backend.devices().get(0);
        assertEquals("MIREG0001", device.getString("mobile_id"));
        assertEquals("2", device.getString("phone_type"));

        p.logIn("13800000001");
        // Log-in keeps the register id as the alias instead of switching to the phone number as
        // the plain device does.
        assertEquals("MIREG0001", JPushInterface.getAlias());
        JSONObject m = member("1");
        assertEquals("MIREG0001", m.getString("rand_number"));
        assertEquals("2", m.getString("phone_type"));
    }

    @Test
    public void theSyncRefreshesTheMemberAndTellsWhatChanged() throws Exception {
        Player.backend();
        Player.locate(23.1291, 113.2644, "广州市");
        new Player().launch().answer("取消").logIn("13800000001");
        // the app was closed: the stored member was still under review, with no balance, in Guangzhou
        User stored = BaseApplication.dbManager.selector(User.class).findFirst();
        stored.setActive("1");
        stored.setFrozenMoney("0");
        // The stored member is made to differ from the backend, so the refresh at the next launch
        // has changes to report.
        BaseApplication.dbManager.saveOrUpdate(stored);
        RuntimeEnvironment.getApplication().getSharedPreferences("Msater", Context.MODE_PRIVATE).edit()
                .putString("location_address", "广州市").commit();
        // Re-running onCreate starts a new process that reads the edited user.
        RuntimeEnvironment.getApplication().onCreate();
        // Broadcasts from that start are cleared, so the list below holds only what the next
        // launch sends.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

        Player p = new Player().launch().tap("title_bar_mine");
        p.sees("mine_balance_value: 520.00元");
        List<String> sent = new ArrayList<>();
        // Actions are collected so a failed check prints every broadcast sent.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent.add(i.getAction());
        }
        assertTrue(sent.toString(), sent.contains("com.weldero.msater.receiver.SingleReceiver"));
        assertTrue(sent.toString(), sent.contains("com.weldero.msater.receiver.BalanceRefreshReceiver"));
        // The refresh also writes the member's city back to the backend.
        assertEquals("440100", member("1").getString("city"));
    }
}
