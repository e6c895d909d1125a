/*
 * Handles Mi Push SDK callbacks. Successful command results are recorded: the registration token
 * goes into BaseApplication.districtName, and alias, account, topic and accept-time arguments go
 * into this receiver's fields. Arriving notifications carry a JSON payload with a "type" and an
 * optional "speak" text. The payload is turned into speech, user-info syncs and in-app broadcasts.
 * Notification clicks open HomeActivity, ContainerActivityT or the app's launch activity, chosen
 * by type and by whether the app or HomeActivity is alive. The receiver reads shared state from
 * BaseApplication (networkConnected, loggedIn, appContext) and never changes it except for the
 * token.
 */
package com.weldero.msater.receiver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.weldero.msater.activity.HomeActivity;
import com.weldero.msater.activity.control.ContainerActivityT;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.utils.VoiceSpeaker;
import com.weldero.msater.utils.process.AppStateUtil;
import com.weldero.msater.utils.toast.ToastUtils;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MiPushMessageReceiver extends PushMessageReceiver {

    /**
     * These fields are written only by successful command results and by the topic or alias of
     * incoming messages.
     */
    private String mAccount; // 当前设置的账号

    //设置的别名
    private String mAlias;

    private String mStartTime; // 设置的接收消息的起始时间

    private String mEndTime; //接收消息的结束时间

    //当前设置的消息主题
    private String mTopic;


    /**
     * 当前时间，格式 MM-dd hh:mm:ss
     */
    @SuppressLint("SimpleDateFormat")
    private static String getSimpleDate() {
        // "hh" is a 12-hour clock with no AM/PM marker, so 14:05:09 on March 2 comes out as "03-02
        // 02:05:09". A new formatter is built on each call, so no formatter state is shared
        // between calls.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd hh:mm:ss");
        return format.format(new Date());
    }


    /**
     * 接收客户端向服务器发送命令后的响应结果。
     */
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // A null or short argument list leaves the missing arguments as null; for example, a
        // one-element list gives cmdArg1 set and cmdArg2 null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // Only result code 0 counts as success. Any other code stores nothing and sends no
            // broadcast.
            if (message.getResultCode() == 0L) {
                // onReceiveRegisterResult writes the same field with the same first argument.
                BaseApplication.districtName = cmdArg1;   // 注册成功获取deviceToken
                // setPackage keeps this token broadcast inside the app; "action.updateUI"
                // listeners read type 5 and the "token" extra.
                Intent wifiOrdinaryIntent = new Intent();
                wifiOrdinaryIntent.setAction("action.updateUI");
                wifiOrdinaryIntent.setPackage(context.getPackageName());
                wifiOrdinaryIntent.putExtra("type",5);
                wifiOrdinaryIntent.putExtra("token",cmdArg1);
                context.sendBroadcast(wifiOrdinaryIntent);
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            // The unset result also stores its argument, so mAlias ends up holding the alias just
            // removed rather than null; the same holds for unset-account and the topic unsubscribe
            // below.
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;

            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                // accept-time is the only command that uses two arguments: the start time first
                // and the end time second.
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }

    /**
     * 接收服务器向客户端发送的透传消息。
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        // A non-empty topic takes precedence, and the alias is recorded only when the message has
        // no topic.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();// 获取正在发送消息的topic
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }

    }

    /**
     * 通知消息到达客户端时触发。
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();// 获取当前的topic
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }

        String jsonString = message.getContent();
        // A payload with no content returns here, after the topic or alias has already been
        // recorded.
        if (jsonString == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            try {
                // A missing "speak" key throws, and the empty catch swallows it so the type
                // dispatch still runs. A JSON null comes back as the string "null", which the
                // check below skips.
                String speak = jsonObject.getString("speak");
                if (speak!=null && !speak.equals("null"))
                    VoiceSpeaker.speak(context, speak);
            }catch (JSONException e) {
            }
            // getString throws if "type" is absent. The outer catch prints it, so a malformed
            // payload ends after any speech.
            String type =  jsonObject.getString("type");
            // All three getString calls run before either broadcast is sent. So a payload missing
            // "amount" throws and sends neither the PayMoneyReceiver nor the OrderReceiver
            // broadcast.
            if (type.equals("1")){
                String order_id = jsonObject.getString("order_id");
                String status = jsonObject.getString("status");
                String amount = jsonObject.getString("amount");
                Intent payMoneyIntent = new Intent();
                payMoneyIntent.setAction("com.weldero.msater.receiver.PayMoneyReceiver");
                payMoneyIntent.setPackage(context.getPackageName());
                payMoneyIntent.putExtra("order_id", order_id);
                payMoneyIntent.putExtra("status", status);
                context.sendBroadcast(payMoneyIntent);

                Intent payMoneyOrderIntent = new Intent();
                payMoneyOrderIntent.putExtra("type", type);
                payMoneyOrderIntent.putExtra("amount", amount);
                payMoneyOrderIntent.setAction("com.weldero.msater.receiver.OrderReceiver");
                payMoneyOrderIntent.setPackage(context.getPackageName());
                context.sendBroadcast(payMoneyOrderIntent);
            }else if (type.equals("2")){
                // The sync starts only when online and logged in. The is_active_s value is then
                // sent to three receivers regardless, and a missing is_active_s throws before any
                // of them is sent.
                if (BaseApplication.networkConnected && BaseApplication.loggedIn){
                    UserInfoSyncManager.startSync(BaseApplication.appContext);
                }
                String is_active_s = jsonObject.getString("is_active_s");
                Intent balanceWXPayIntent = new Intent();
                balanceWXPayIntent.setAction("com.weldero.msater.receiver.BalanceWXPayReceiver");
                balanceWXPayIntent.setPackage(context.getPackageName());
                balanceWXPayIntent.putExtra("is_active_s", is_active_s);
                context.sendBroadcast(balanceWXPayIntent);

                Intent paymarginIntent = new Intent();
                paymarginIntent.setAction("com.weldero.msater.receiver.PayMarginReceiver");
                paymarginIntent.setPackage(context.getPackageName());
                paymarginIntent.putExtra("is_active_s", is_active_s);
                context.sendBroadcast(paymarginIntent);


                Intent personalIntent = new Intent();
                personalIntent.setAction("com.weldero.msater.receiver.PersonalReceiver");
                personalIntent.setPackage(context.getPackageName());
                personalIntent.putExtra("is_active_s", is_active_s);
                context.sendBroadcast(personalIntent);
            }else if (type.equals("5")){
                if (BaseApplication.networkConnected && BaseApplication.loggedIn){
                    UserInfoSyncManager.startSync(BaseApplication.appContext);
                }

                Intent personalIntent = new Intent();
                personalIntent.setAction("com.weldero.msater.receiver.BandWXopenIdReceiver");
                context.sendBroadcast(personalIntent);
            }else if (type.equals("6")){
                // Returning early here skips nothing else, because "6" matches none of the
                // branches in the second if-chain.
                if (!BaseApplication.networkConnected || !BaseApplication.loggedIn ){
                    return;
                }
                UserInfoSyncManager.startSync(BaseApplication.appContext);
            }else if (type.equals("4")){
                Intent singleIntent = new Intent();
                singleIntent.setAction("com.weldero.msater.receiver.SingleReceiver");
                context.sendBroadcast(singleIntent);
            }else if (type.equals("7")){
                // Unlike the neighbouring types, type 7 starts the sync without checking network
                // or login state.
                UserInfoSyncManager.startSync(BaseApplication.appContext);
            }else if (type.equals("8") || type.equals("9")){

                Intent payMoneyOrderRefreshIntent = new Intent();
                payMoneyOrderRefreshIntent.putExtra("type", type);
                payMoneyOrderRefreshIntent.setAction("com.weldero.msater.receiver.OrderReceiver");
                context.sendBroadcast(payMoneyOrderRefreshIntent);
            }
            // This is a second, independent chain that runs after the first. Type "8" therefore
            // sends both the OrderReceiver refresh above and the SingleReceiver broadcast here,
            // while type "10" sends only the SingleReceiver broadcast.
            if (type.equals("8") || type.equals("10")){

                Intent singleIntent = new Intent();
                singleIntent.setAction("com.weldero.msater.receiver.SingleReceiver");
                context.sendBroadcast(singleIntent);
            }else if (type.equals("11")){

                if (!BaseApplication.networkConnected || !BaseApplication.loggedIn ){
                    return;
                }
                UserInfoSyncManager.startSync(BaseApplication.appContext);
            }else if (type.equals("12")){
                if (!BaseApplication.networkConnected || !BaseApplication.loggedIn ){
                    return;
                }
                UserInfoSyncManager.startSync(BaseApplication.appContext);
            }else if (type.equals("13")){

                // Type 13 syncs conditionally but always sends a BalanceWXPayReceiver broadcast,
                // which carries no extras.
                if (BaseApplication.networkConnected && BaseApplication.loggedIn){
                    UserInfoSyncManager.startSync(BaseApplication.appContext);
                }

                Intent personalIntent = new Intent();
                personalIntent.setAction("com.weldero.msater.receiver.BalanceWXPayReceiver");
                context.sendBroadcast(personalIntent);
            }else if (type.equals("14")){

                Intent balanceWXPayIntent = new Intent();
                balanceWXPayIntent.setAction("com.weldero.msater.receiver.PayCoinReceiver");
                // Type 14 always reports is_active_s as "1" instead of reading it from the
                // payload.
                balanceWXPayIntent.putExtra("is_active_s", "1");
                context.sendBroadcast(balanceWXPayIntent);
            }
        } catch (Exception e) {
            // Any JSON error, including a missing required field, is only printed; no part of an
            // already started sequence is undone.
            e.printStackTrace();
        }
    }


    /**
     * 用户点击通知栏消息后触发。
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
        String jsonString = message.getContent();
        if (jsonString == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // getString throws on a missing "type" instead of returning null, so such payloads go
            // to the catch block's generic launch.
            String type =  jsonObject.getString("type");
            if (type != null){
                // Types 3 and 4 open HomeActivity without checking whether the app is alive,
                // clearing any activities above it. They then tell HomeActicityReceiver which type
                // was clicked.
                if (type.equals("4") || type.equals("3")){
                    Intent intentmain = new Intent(context, HomeActivity.class);
                    intentmain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intentmain);

                    Intent wifiOrdinaryIntent = new Intent();
                    wifiOrdinaryIntent.setAction("com.weldero.msater.receiver.HomeActicityReceiver");
                    wifiOrdinaryIntent.putExtra("type",type);
                    context.sendBroadcast(wifiOrdinaryIntent);

                    return;
                }else if (type.equals("5")){
                    // Type 5 requires a logged-in user; otherwise it only shows a toast.
                    if (!BaseApplication.loggedIn){
                        ToastUtils.show(context,"您还未登入");
                        return;
                    }

                    Intent intentmain = new Intent(context,ContainerActivityT.class);
                    intentmain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // These "id" and "remark" extras are passed to ContainerActivityT exactly as
                    // written here.
                    intentmain.putExtra("id", 323456);
                    intentmain.putExtra("remark", "1");
                    context.startActivity(intentmain);
                    return;

                }else if (type.equals("8") || type.equals("9")) {

                    // Types 8 and 9 do nothing unless the app is alive. When it is, they open
                    // HomeActivity and notify both HomeActicityReceiver and OrderReceiver with the
                    // type.
                    if (!AppStateUtil.isAppAlive(BaseApplication.appContext)){
                        return;
                    }

                    Intent intentmain = new Intent(context, HomeActivity.class);
                    intentmain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intentmain);

                    Intent wifiOrdinaryIntent = new Intent();
                    wifiOrdinaryIntent.setAction("com.weldero.msater.receiver.HomeActicityReceiver");
                    wifiOrdinaryIntent.putExtra("type", type);
                    context.sendBroadcast(wifiOrdinaryIntent);

                    Intent payMoneyOrderRefreshIntent = new Intent();
                    payMoneyOrderRefreshIntent.setAction("com.weldero.msater.receiver.OrderReceiver");
                    payMoneyOrderRefreshIntent.putExtra("type", type);
                    context.sendBroadcast(payMoneyOrderRefreshIntent);
                    return;
                }

                // Every other type also does nothing when the app is not alive. If HomeActivity is
                // alive it is brought forward with CLEAR_TOP; otherwise the package's launch
                // intent is started with RESET_TASK_IF_NEEDED.
                if (!AppStateUtil.isAppAlive(BaseApplication.appContext)){
                    return;
                }
                Intent launchIntent;

                //HomeActivity已运行则直接进入，否则启动APP
                if(AppStateUtil.isHomeActivityAlive(BaseApplication.appContext)) {
                    launchIntent = new Intent(context, HomeActivity.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.weldero.msater");
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                }
                context.startActivity(launchIntent);

            }else {
                if(!AppStateUtil.isAppAlive(BaseApplication.appContext)){
                    return;
                }
                Intent launchIntent;

                //HomeActivity已运行则直接进入，否则启动APP
                if(!AppStateUtil.isHomeActivityAlive(BaseApplication.appContext)) {
                    launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.weldero.msater");
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                }else{
                    launchIntent = new Intent(context, HomeActivity.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                context.startActivity(launchIntent);
            }
        } catch (Exception e) {
            // Unparsable content or a missing "type" falls back to the same alive-check and launch
            // choice used for the unhandled types.
            if(AppStateUtil.isAppAlive(BaseApplication.appContext)) {
                Intent launchIntent;

                //HomeActivity已运行则直接进入，否则启动APP
                if(AppStateUtil.isHomeActivityAlive(BaseApplication.appContext)) {
                    launchIntent = new Intent(context, HomeActivity.class);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.weldero.msater");
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                }
                context.startActivity(launchIntent);
            }
        }
    }

    /**
     * Handles only the register result, storing the token just as onCommandResult does but sending
     * no UI broadcast.
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                BaseApplication.districtName = cmdArg1;   // 注册成功获取deviceToken
            }
        }
    }

}
