// Stand-in for MiPush's MiPushClient register call (obfuscated as b.a): there is no push server, so it only logs and nothing answers.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

public class b {

    /** registerPush(context, appId, appKey). */
    public static void a(Context context, String appId, String appKey) {
        Log.i("MiPush", "register " + appId + " (no push server: no register result)");
    }
}
