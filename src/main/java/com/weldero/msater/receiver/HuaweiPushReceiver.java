/*
 * Turns Huawei push callbacks into in-app broadcasts, each limited to this app's package by
 * setPackage. Notification clicks, connection state and new tokens are reported on
 * "action.updateUI" with an int "type" extra of 4, 2 and 1. Pass-through messages are UTF-8 JSON:
 * an optional "speak" text is read aloud by VoiceSpeaker, and the string "type" field picks which
 * named receivers are told and whether UserInfoSyncManager.startSync runs. The sync is mostly
 * guarded by BaseApplication's networkConnected and loggedIn flags.
 */
package com.weldero.msater.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.utils.VoiceSpeaker;
import com.huawei.hms.support.api.push.PushReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 华为集成推送广播接收器
 */

public class HuaweiPushReceiver extends PushReceiver {

    /**
     * 消息事件回调.
     *
     * @param context      上下文
     * @param event        事件名
     * @param extras  扩展字段信息
     */
    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        // Only opening a notification or tapping one of its buttons is handled here; every other
        // event goes straight to the superclass call at the end.
        if (Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            // The id defaults to 0 when the extra is absent, and 0 is treated as no notification
            // to cancel.
            int notifyId = extras.getInt("pushNotifyId", 0);
            Log.i("HuaweiPushReceiver", "收到通知栏消息点击事件,notifyId:" + notifyId);
            if (0 != notifyId) {
                // Removes the tapped notification from the tray, using the id the push service
                // supplied.
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }

            String message = extras.getString("pushMsg");

            // Listeners of "action.updateUI" get type 4 and the message text, which is null if the
            // extras had no "pushMsg".
            Intent broadcast = new Intent();
            broadcast.setAction("action.updateUI");
            broadcast.putExtra("type", 4);
            broadcast.setPackage(context.getPackageName());
            broadcast.putExtra("message", message);
            context.sendBroadcast(broadcast);
        }
        // Runs for every event, after the click handling, so the base receiver still sees it.
        super.onEvent(context, event, extras);
    }

    /**
     * 透传消息回调.
     *
     * @param context    上下文
     * @param msg    透传的消息内容
     * @param extras 扩展字段信息
     * @return 始终返回false
     */
    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
        // Decoding errors, parse errors and missing required fields all land in the final catch,
        // which prints the stack trace, so a bad message stops at the step that failed.
        try {
            String content = new String(msg, "UTF-8");
            JSONObject jsonObject = new JSONObject(content);
            // "speak" is optional: a missing key throws a JSONException that is swallowed here,
            // and the type handling still runs.
            try {
                String speak = jsonObject.getString("speak");
                // A JSON null comes back from getString as the text "null", so that value is not
                // spoken.
                if (speak != null && !speak.equals("null")) {
                    VoiceSpeaker.speak(context, speak);
                }
            } catch(JSONException e) {
            }
            // getString throws when "type" is absent, so such a message triggers no broadcast or
            // sync.
            String type = jsonObject.getString("type");



            if (type != null) {
                // Two independent if-chains follow. This one covers 1, 2 and 4 to 9, and the next
                // covers 8 and 10 to 14. So {"type":"8"} sends an OrderReceiver broadcast and then
                // a SingleReceiver broadcast, while "3" matches neither.
                if (type.equals("1")) {

                    // All three fields are read before anything is sent, so if one is missing
                    // neither broadcast goes out. The order id and status go to PayMoneyReceiver;
                    // the amount and type go to OrderReceiver.
                    String order_id = jsonObject.getString("order_id");
                    String status = jsonObject.getString("status");
                    String money = jsonObject.getString("amount");
                    Intent  moneyintent = new Intent() ;
                    moneyintent.setAction("com.weldero.msater.receiver.PayMoneyReceiver");
                    moneyintent.setPackage(context.getPackageName());
                    moneyintent.putExtra("order_id", order_id);
                    moneyintent.putExtra("status", status);
                    context.sendBroadcast(moneyintent);
                    Intent  orderintent = new Intent() ;
                    orderintent.putExtra("type", type);
                    orderintent.putExtra("amount", money);
                    orderintent.setAction("com.weldero.msater.receiver.OrderReceiver");
                    orderintent.setPackage(context.getPackageName());
                    context.sendBroadcast(orderintent);
                } else if (type.equals("2")) {

                    // The sync starts only with both a network connection and a logged-in user,
                    // but the broadcasts below are sent either way.
                    if (BaseApplication.networkConnected && BaseApplication.loggedIn) {
                        UserInfoSyncManager.startSync(BaseApplication.appContext);
                    }
                    // A missing "is_active_s" throws after the sync may already have started, and
                    // then none of the three receivers is told.
                    String isactives = jsonObject.getString("is_active_s");
                    Intent  balanceintent = new Intent() ;
                    balanceintent.setAction("com.weldero.msater.receiver.BalanceWXPayReceiver");
                    balanceintent.setPackage(context.getPackageName());
                    balanceintent.putExtra("is_active_s", isactives);
                    context.sendBroadcast(balanceintent);

                    Intent  marginintent = new Intent() ;
                    marginintent.setAction("com.weldero.msater.receiver.PayMarginReceiver");
                    marginintent.setPackage(context.getPackageName());
                    marginintent.putExtra("is_active_s", isactives);
                    context.sendBroadcast(marginintent);

                    Intent  personalintent = new Intent() ;
                    personalintent.setAction("com.weldero.msater.receiver.PersonalReceiver");
                    personalintent.setPackage(context.getPackageName());
                    personalintent.putExtra("is_active_s", isactives);
                    context.sendBroadcast(personalintent);

                } else if (type.equals("5")) {
                    if (BaseApplication.networkConnected && BaseApplication.loggedIn) {
                        UserInfoSyncManager.startSync(BaseApplication.appContext);
                    }
                    Intent wxintent = new Intent() ;
                    wxintent.setAction("com.weldero.msater.receiver.BandWXopenIdReceiver");
                    wxintent.setPackage(context.getPackageName());
                    context.sendBroadcast(wxintent);
                } else if (type.equals("6")) {
                    // Returning early only skips the sync: the method returns false on every path,
                    // and the second chain has no case for type 6.
                    if (!BaseApplication.networkConnected || !BaseApplication.loggedIn) {
                        return false;
                    }
                    UserInfoSyncManager.startSync(BaseApplication.appContext);

                } else if (type.equals("4")) {
                    Intent singleintent = new Intent() ;
                    singleintent.setAction("com.weldero.msater.receiver.SingleReceiver");
                    singleintent.setPackage(context.getPackageName());
                    context.sendBroadcast(singleintent);
                } else if (type.equals("7")) {
                    // Unlike the other sync cases, type 7 starts the sync without checking the
                    // network or login flags.
                    UserInfoSyncManager.startSync(BaseApplication.appContext);
                } else if (type.equals("8") || type.equals("9")) {

                    Intent  jobintent = new Intent() ;
                    jobintent.putExtra("type", type);
                    jobintent.setAction("com.weldero.msater.receiver.OrderReceiver");
                    jobintent.setPackage(context.getPackageName());
                    context.sendBroadcast(jobintent);

                }
                // Type 10 reaches only this SingleReceiver broadcast, which carries no extras.
                if (type.equals("8") || type.equals("10")) {
                    Intent  singleintent = new Intent() ;
                    singleintent.setAction("com.weldero.msater.receiver.SingleReceiver");
                    singleintent.setPackage(context.getPackageName());
                    context.sendBroadcast(singleintent);
                }  else if (type.equals("11")) {
                    // Types 11 and 12 behave alike: they only start a sync, and skip it when
                    // offline or logged out.
                    if (!BaseApplication.networkConnected || !BaseApplication.loggedIn) {
                        return false;
                    }
                    UserInfoSyncManager.startSync(BaseApplication.appContext);
                 }   else if (type.equals("12")) {
                    if (!BaseApplication.networkConnected || !BaseApplication.loggedIn) {
                        return false;
                    }
                    UserInfoSyncManager.startSync(BaseApplication.appContext);
                }  else if (type.equals("13")) {
                    // As with type 2, the sync is conditional while the BalanceWXPayReceiver
                    // broadcast is always sent, here without the is_active_s extra.
                    if (BaseApplication.networkConnected && BaseApplication.loggedIn) {
                        UserInfoSyncManager.startSync(BaseApplication.appContext);
                    }

                    Intent wxintent = new Intent() ;
                    wxintent.setAction("com.weldero.msater.receiver.BalanceWXPayReceiver");
                    wxintent.setPackage(context.getPackageName());
                    context.sendBroadcast(wxintent);
                }   else if (type.equals("14")) {

                    Intent wxintent = new Intent() ;
                    wxintent.setAction("com.weldero.msater.receiver.PayCoinReceiver");
                    wxintent.setPackage(context.getPackageName());
                    // is_active_s is the constant "1" here, not a value read from the message.
                    wxintent.putExtra("is_active_s", "1");
                    context.sendBroadcast(wxintent);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // false is returned whether the message was handled, skipped or failed.
        return false;
    }

    /**
     * Push连接状态.
     *
     * @param context      上下文
     * @param pushState PUSH连接状态
     */
    @Override
    public void onPushState(Context context, boolean pushState) {
        Log.i("HuaweiPushReceiver", "Push连接状态为:" + pushState);

        // Listeners read the boolean under "pushState"; type 2 tells this update apart from token
        // and click updates on the same action.
        Intent broadcast = new Intent();
        broadcast.setAction("action.updateUI");
        broadcast.putExtra("type", 2);
        broadcast.setPackage(context.getPackageName());
        broadcast.putExtra("pushState", pushState);
        context.sendBroadcast(broadcast);
    }

    /**
     * 申请push token回调.
     *
     * @param context 上下文
     * @param token   token
     * @param extras  扩展字段信息
     */
    @Override
    public void onToken(Context context, String token, Bundle extras) {
        String belongId = extras.getString("belongId");
        Log.i("HuaweiPushReceiver", "belongId为:" + belongId);
        Log.i("HuaweiPushReceiver", "Token为:" + token);
        // The token is kept in the static BaseApplication.cityName before listeners are told, so
        // anything reading that field afterwards sees the newest token.
        BaseApplication.cityName = token;


        // Sends the token under "token" with type 1, on the same action the click and state
        // callbacks use.
        Intent broadcast = new Intent();
        broadcast.setAction("action.updateUI");
        broadcast.putExtra("type", 1);
        broadcast.setPackage(context.getPackageName());
        broadcast.putExtra("token", token);
        context.sendBroadcast(broadcast);
    }
}
