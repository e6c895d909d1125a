// Stand-in for MiPush's MiPushClient register call: there is no push server, so it only logs and nothing answers.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
        Log.i("MiPush", "register " + appId + " (no push server: no register result)");
    }
}
