/*
 * Recomputes BaseApplication.networkConnected on each connectivity broadcast from the mobile and
 * Wi-Fi connection states. When either network is connected, it starts a user-info sync if logged
 * in and loads categories in the background while cityList is null. It then sends refresh
 * broadcasts to four in-app receivers. It sends these broadcasts on every connected event, even if
 * the previous state was already connected.
 */
package com.weldero.msater.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;

public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // 设备可能没有移动网络或wifi，此时对应的NetworkInfo为null
        if ((mobNetInfo == null || !mobNetInfo.isConnected()) && (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
            BaseApplication.networkConnected = false;
        } else {
            BaseApplication.networkConnected = true;
            // networkConnected was just set to true, so this check effectively depends only on
            // loggedIn.
            if (BaseApplication.networkConnected && BaseApplication.loggedIn){
                UserInfoSyncManager.startSync(BaseApplication.appContext);
            }
            if (BaseApplication.networkConnected && BaseApplication.cityList == null){
                // Api.loadCategories runs on a background thread because onReceive runs on the
                // main thread.
                ThreadUtil.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        Api.loadCategories();
                    }
                });
            }

            Intent singleIntent = new Intent();
            singleIntent.setAction("com.weldero.msater.receiver.SingleReceiver");
            context.sendBroadcast(singleIntent);


            Intent payMoneyOrderIntent = new Intent();
            payMoneyOrderIntent.setAction("com.weldero.msater.receiver.OrderReceiver");
            context.sendBroadcast(payMoneyOrderIntent);

            Intent MineReceiver = new Intent();
            MineReceiver.setAction("com.weldero.msater.receiver.MineReceiver");
            context.sendBroadcast(MineReceiver);

            Intent wifiOrdinaryIntent = new Intent();
            wifiOrdinaryIntent.setAction("com.weldero.msater.receiver.HomeActicityReceiver");
            // The "888" type tells HomeActicityReceiver that the broadcast comes from a
            // connectivity change rather than from a push click.
            wifiOrdinaryIntent.putExtra("type", "888");
            context.sendBroadcast(wifiOrdinaryIntent);

        }
    }
}
