// Stand-in for JPush's JPushInterface: its intent constants, and alias/tags calls kept locally and answered on the main thread (a time-out with no connection). No push server.
package cn.jpush.android.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Set;

public class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

    /** JPush's answer when its server can't be reached in time (the app tries again a minute later). */
    public static final int ERROR_TIMEOUT = 6002;
    /** JPush's answer for an alias longer than 40 characters. */
    public static final int ERROR_ALIAS_TOO_LONG = 6004;

    private static boolean debugMode;
    private static volatile String alias;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        if (debugMode) {
            Log.d("JPush", "init " + context.getPackageName());
        }
    }

    /** Keeps the alias (null leaves it); answers 0, 6004 for an alias over 40 characters, or 6002 with no connection. */
    public static void setAliasAndTags(Context context, final String newAlias, final Set<String> newTags,
                                       final TagAliasCallback callback) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final int code = network == null || !network.isConnected() ? ERROR_TIMEOUT
                : newAlias != null && newAlias.length() > 40 ? ERROR_ALIAS_TOO_LONG : 0;
        if (code == 0) {
            if (newAlias != null) {
                alias = newAlias;
            }
        }
        Log.d("JPush", "setAliasAndTags alias=" + newAlias + " tags=" + newTags + " -> " + code);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.gotResult(code, newAlias, newTags);
                }
            });
        }
    }

    /** The alias last set (a stand-in extra, for tests). */
    public static String getAlias() {
        return alias;
    }

}
