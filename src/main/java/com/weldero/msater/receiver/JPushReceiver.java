/*
 * Receives JPush broadcasts and branches on the intent action. Registration ids, custom messages,
 * rich-push callbacks and connection changes are only logged. A received notification carries a
 * JSON extra: its optional "speak" text is read aloud, and its "type" field picks in-app
 * broadcasts (each limited to this app's package) and UserInfoSyncManager syncs. For an opened
 * notification, the same "type" chooses which activity to start. Failing that, AppStateUtil's app
 * and activity checks decide whether to do nothing, relaunch the app through its launch intent, or
 * bring HomeActivity forward. printBundle only builds log text.
 */
package com.weldero.msater.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.weldero.msater.activity.HomeActivity;
import com.weldero.msater.activity.control.ContainerActivityT;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.utils.ToastUtil;
import com.weldero.msater.utils.VoiceSpeaker;
import com.weldero.msater.utils.process.AppStateUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 极光推送广播接收器. 可在此接收系统广播和自己定义的广播
 */
public class JPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Every intent is first logged with all its extras, formatted by printBundle, before any
        // branch runs.
        Log.d("JPush" , "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            // The registration id is only logged; nothing here stores or sends it.
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d("JPush" , "[MyReceiver] 接收Registration Id : " + regId);

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            // Custom messages are only logged; their content is not parsed.
            Log.d("JPush" , "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));

        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            Log.d("JPush" , "[MyReceiver] 接收到推送下来的通知");
            // getInt returns 0 if the id is absent; the id is only logged.
            int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            Log.d("JPush" , "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
            // A notification without this JSON extra gets no speech, broadcast or sync.
            String text = bundle.getString("cn.jpush.android.EXTRA");
            if (text != null) {
                try {
                    JSONObject jsonObject = new JSONObject(text);
                    // A missing "speak" is ignored so the type handling still runs; a JSON null
                    // arrives as the text "null" and is not spoken.
                    try {
                        String speak = jsonObject.getString("speak");
                        if (speak != null && !speak.equals("null")) {
                            VoiceSpeaker.speak(context, speak);
                        }
                    } catch(JSONException e) {
                    }
                    // A missing "type" throws into the outer catch, which logs the error and
                    // drops the message.
                    String type = jsonObject.getString("type");

                    if (type != null) {
                        // Reused by the single-broadcast branches, each of which assigns a fresh
                        // Intent before sending.
                        Intent singleintent  ;
                        // Two separate if-chains follow. This one covers 1, 2 and 4 to 9, and the
                        // next covers 8 and 10 to 14. For {"type":"8"} both fire: OrderReceiver
                        // gets type "8", then SingleReceiver is told. Type "3" matches neither, so
                        // only the speech above happens.
                        if (type.equals("1")) {

                            // All three fields are read first, so if one is missing the outer
                            // catch aborts both broadcasts.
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
                            // The sync runs only when online and logged in, while the three
                            // is_active_s broadcasts are sent regardless. A missing is_active_s
                            // aborts them after the sync may have started.
                            if (BaseApplication.networkConnected && BaseApplication.loggedIn) {
                                UserInfoSyncManager.startSync(BaseApplication.appContext);
                            }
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
                            // Type 5 syncs under the same guard, then always sends
                            // BandWXopenIdReceiver with no extras.
                            if (BaseApplication.networkConnected && BaseApplication.loggedIn) {
                                UserInfoSyncManager.startSync(BaseApplication.appContext);
                            }
                            singleintent = new Intent() ;
                            singleintent.setAction("com.weldero.msater.receiver.BandWXopenIdReceiver");
                            singleintent.setPackage(context.getPackageName());
                            context.sendBroadcast(singleintent);
                        } else if (type.equals("6")) {
                            // This return ends onReceive entirely. For type 6 it only skips the
                            // sync, since the second chain has nothing for 6.
                            if (!BaseApplication.networkConnected || !BaseApplication.loggedIn) {
                                return;
                            }
                            UserInfoSyncManager.startSync(BaseApplication.appContext);

                        } else if (type.equals("4")) {
                            singleintent = new Intent() ;
                            singleintent.setAction("com.weldero.msater.receiver.SingleReceiver");
                            singleintent.setPackage(context.getPackageName());
                            context.sendBroadcast(singleintent);
                        } else if (type.equals("7")) {
                            // Type 7 is guarded here, as are 6, 11 and 12.
                            if (!BaseApplication.networkConnected || !BaseApplication.loggedIn) {
                                return;
                            }
                            UserInfoSyncManager.startSync(BaseApplication.appContext);
                        } else if (type.equals("8") || type.equals("9")) {
                            // The type, "8" or "9", goes in the "type" extra as a String.
                            Intent  jobintent = new Intent() ;
                            jobintent.putExtra("type", type);
                            jobintent.setAction("com.weldero.msater.receiver.OrderReceiver");
                            jobintent.setPackage(context.getPackageName());
                            context.sendBroadcast(jobintent);
                        }
                        // Type 10 reaches only this SingleReceiver broadcast.
                        if (type.equals("8") || type.equals("10")) {
                            singleintent = new Intent() ;
                            singleintent.setAction("com.weldero.msater.receiver.SingleReceiver");
                            singleintent.setPackage(context.getPackageName());
                            context.sendBroadcast(singleintent);
                        }  else if (type.equals("11")) {
                            if (!BaseApplication.networkConnected || !BaseApplication.loggedIn) {
                                return;
                            }
                            UserInfoSyncManager.startSync(BaseApplication.appContext);
                        }   else if (type.equals("12")) {
                            if (!BaseApplication.networkConnected || !BaseApplication.loggedIn) {
                                return;
                            }
                            UserInfoSyncManager.startSync(BaseApplication.appContext);
                        }   else if (type.equals("13")) {
                            // Conditional sync, then an unconditional BalanceWXPayReceiver
                            // broadcast, without the is_active_s extra that type 2 adds.
                            if (BaseApplication.networkConnected && BaseApplication.loggedIn) {
                                UserInfoSyncManager.startSync(BaseApplication.appContext);
                            }

                            singleintent = new Intent() ;
                            singleintent.setAction("com.weldero.msater.receiver.BalanceWXPayReceiver");
                            singleintent.setPackage(context.getPackageName());
                            context.sendBroadcast(singleintent);
                        }   else if (type.equals("14")) {

                            singleintent = new Intent() ;
                            singleintent.setAction("com.weldero.msater.receiver.PayCoinReceiver");
                            singleintent.setPackage(context.getPackageName());
                            // "1" is a constant here, not read from the message.
                            singleintent.putExtra("is_active_s", "1");
                            context.sendBroadcast(singleintent);
                        }
                    }
                } catch (Exception e) {
                    // Parse failures and missing required fields end up here: the raw JSON text is
                    // logged and nothing else is done.
                    Log.e("JPush" , "[MyReceiver] 处理通知数据失败: " + text, e);
                }
            }

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Log.d("JPush" , "[MyReceiver] 用户点击打开了通知");
            // j_intent is reassigned within branches, first to an activity Intent and then to a
            // broadcast Intent.
            Intent  j_intent ;
            // Each path below that opens the app, except types 3, 4 and 5, uses one three-way
            // choice. It does nothing if AppStateUtil says the app is not alive, starts the
            // package's launch intent if no activity is alive, and otherwise brings HomeActivity
            // forward.
            String extras = bundle.getString("cn.jpush.android.EXTRA");
            if (extras != null) {
                try {
                    JSONObject jsonObject = new JSONObject(extras);
                    String type = jsonObject.getString("type");
                    if (type != null) {
                        // Types 3 and 4 skip the alive check: they start HomeActivity and then
                        // broadcast the type to HomeActicityReceiver. NEW_TASK is required to
                        // start an activity from a receiver context, and CLEAR_TOP removes
                        // activities above an existing HomeActivity.
                        if ((type.equals("4")) || (type.equals("3")))  {
                            j_intent = new Intent(context, HomeActivity.class);
                            j_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(j_intent);
                            j_intent = new Intent() ;
                            j_intent.setAction("com.weldero.msater.receiver.HomeActicityReceiver");
                            j_intent.setPackage(context.getPackageName());
                            j_intent.putExtra("type", type);
                            context.sendBroadcast(j_intent);
                        } else if (type.equals("5")) {
                            // A logged-out user only sees a toast. Otherwise ContainerActivityT
                            // starts in a new task with the id and remark extras shown.
                            if (!BaseApplication.loggedIn) {
                                 ToastUtil.ToastUtils.showToast(context,"您还未登入");
                            } else {
                                j_intent = new Intent(context, ContainerActivityT.class);
                                j_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                j_intent.putExtra("id", 323456)
                                        .putExtra("remark", "1");
                                context.startActivity(j_intent);
                            }
                        } else if (type.equals("8") || type.equals("9")) {
                            // Types 8 and 9 do nothing if the app is not alive. Otherwise
                            // HomeActivity comes forward, and both HomeActicityReceiver and
                            // OrderReceiver get the type.
                            if (!AppStateUtil.isAppAlive(BaseApplication.appContext)) {
                                return;
                            }
                            j_intent = new Intent(context, HomeActivity.class);
                            j_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(j_intent);

                            Intent  m_intent = new Intent() ;
                            m_intent.setAction("com.weldero.msater.receiver.HomeActicityReceiver");
                            m_intent.setPackage(context.getPackageName());
                            m_intent.putExtra("type", type);
                            context.sendBroadcast(m_intent);

                            j_intent = new Intent() ;
                            j_intent.setAction("com.weldero.msater.receiver.OrderReceiver");
                            j_intent.setPackage(context.getPackageName());
                            j_intent.putExtra("type", type);
                            context.sendBroadcast(j_intent);
                        } else {
                            // Any other type, such as "1" or "2", takes the three-way fallback.
                            if (!AppStateUtil.isAppAlive(BaseApplication.appContext)) {
                                return;
                            }

                            if (!AppStateUtil.isActivityAlive(BaseApplication.appContext)) {
                                // Starts the app's launcher entry point, since no activity of it
                                // is alive to return to.
                                Intent mintent1 =  context.getPackageManager().getLaunchIntentForPackage("com.weldero.msater");
                                mintent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                context.startActivity(mintent1);
                            } else {
                                j_intent = new Intent(context, HomeActivity.class);
                                j_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(j_intent);
                            }
                        }

                    } else {
                        if (!AppStateUtil.isAppAlive(BaseApplication.appContext)) {
                            return;
                        }
                        if (!AppStateUtil.isActivityAlive(BaseApplication.appContext)) {
                            Intent mintent1 =  context.getPackageManager().getLaunchIntentForPackage("com.weldero.msater");
                            mintent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            context.startActivity(mintent1);
                        } else {
                            j_intent = new Intent(context, HomeActivity.class);
                            j_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(j_intent);
                        }
                    }
                } catch (Exception e) {
                    // Reached when the extra is not valid JSON or has no "type"; the tap still
                    // goes through the fallback and is not dropped.
                    if (!AppStateUtil.isAppAlive(BaseApplication.appContext)) {
                        return;
                    }
                    if (!AppStateUtil.isActivityAlive(BaseApplication.appContext)) {
                        Intent mintent1 =  context.getPackageManager().getLaunchIntentForPackage("com.weldero.msater");
                        mintent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        context.startActivity(mintent1);
                    } else {
                        j_intent = new Intent(context, HomeActivity.class);
                        j_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(j_intent);

                    }
                }

            } else {
                // A notification without the extra also takes the fallback.
                if (!AppStateUtil.isAppAlive(BaseApplication.appContext)) {
                    return;
                }
                if (!AppStateUtil.isActivityAlive(BaseApplication.appContext)) {
                    Intent mintent1 =  context.getPackageManager().getLaunchIntentForPackage("com.weldero.msater");
                    mintent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    context.startActivity(mintent1);
                } else {
                    j_intent = new Intent(context, HomeActivity.class);
                    j_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(j_intent);
                }
            }

        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            // Rich-push callbacks are only logged.
            Log.d("JPush" , "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

        } else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            // Defaults to false when the extra is missing; the change is only logged.
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            Log.w("JPush" , "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
        } else {
            // Any other action is logged and ignored.
            Log.d("JPush" , "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }


    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        // Builds one "\nkey:..., value:..." line per extra, reading each known key with its own
        // type, because the values are not all strings.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            // The notification id is an int and the connection flag a boolean, so they are read
            // with getInt and getBoolean; getString would give null for them.
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            }else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)){
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
                // An empty or absent JSON extra adds no line, and continue moves on to the next
                // key.
                if (TextUtils.isEmpty(bundle.getString(JPushInterface.EXTRA_EXTRA))) {
                    Log.i("JPush" , "This message has no Extra data");
                    continue;
                }

                try {
                    // Each field of the JSON extra becomes its own line under the outer key, e.g.
                    // {"type":"8"} gives "key:<extra key>, value: [type - 8]".
                    JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                    Iterator<String> it =  json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next().toString();
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " +json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    // A malformed extra is logged, and the lines gathered so far are kept.
                    Log.e("JPush" , "Get message extra JSON error!");
                }

            } else {
                // Other keys are read as strings, so a value of another type prints as null.
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        // Each line starts with a newline, so an empty bundle yields an empty string.
        return sb.toString();
    }

}
