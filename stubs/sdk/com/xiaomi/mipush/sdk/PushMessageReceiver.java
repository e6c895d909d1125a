// Stand-in for MiPush's PushMessageReceiver: turns a broadcast into the on* callback its "event" extra names.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Extras: "event" = arrived (default) | clicked | pass_through | command | register;
 * messages: "content" (the JSON payload), "topic", "alias";
 * commands: "command", "arguments" (String ArrayList), "result_code" (long, default 0).
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String event = intent.getStringExtra("event");
        if ("command".equals(event) || "register".equals(event)) {
            ArrayList<String> arguments = intent.getStringArrayListExtra("arguments");
            MiPushCommandMessage command = new MiPushCommandMessage(intent.getStringExtra("command"),
                    arguments != null ? arguments : new ArrayList<String>(), intent.getLongExtra("result_code", 0L));
            if ("register".equals(event)) {
                onReceiveRegisterResult(context, command);
            } else {
                onCommandResult(context, command);
            }
            return;
        }
        MiPushMessage message = new MiPushMessage(intent.getStringExtra("content"),
                intent.getStringExtra("topic"), intent.getStringExtra("alias"));
        if ("clicked".equals(event)) {
            onNotificationMessageClicked(context, message);
        } else if ("pass_through".equals(event)) {
            onReceivePassThroughMessage(context, message);
        } else {
            onNotificationMessageArrived(context, message);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
