// Stand-in for MiPush's PushMessageReceiver: turns a broadcast into the on* callback its "event" extra names; an arrived
// notification message is shown in the notification bar first, and tapping it comes back as the "clicked" event.
package com.xiaomi.mipush.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Extras: "event" = arrived (default) | clicked | pass_through | command | register;
 * messages: "content" (the JSON payload), "topic", "alias";
 * commands: "command", "arguments" (String ArrayList), "result_code" (long, default 0);
 * the notification shown: "title" (default the app's name), "description" (default the content).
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
            notify(context, intent);
            onNotificationMessageArrived(context, message);
        }
    }

    private static int notifyId = 0;

    /** What the SDK does with a notification message: shows it; its tap is delivered as "clicked". */
    private static void notify(Context context, Intent intent) {
        Intent click = new Intent(intent).putExtra("event", "clicked").setPackage(context.getPackageName());
        PendingIntent tap = PendingIntent.getBroadcast(context, ++notifyId, click,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = intent.getStringExtra("title"), text = intent.getStringExtra("description");
        Notification notification = new Notification.Builder(context)
                .setContentTitle(title != null ? title : context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text != null ? text : intent.getStringExtra("content"))
                .setSmallIcon(context.getApplicationInfo().icon).setContentIntent(tap).setAutoCancel(true).build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notifyId, notification);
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
