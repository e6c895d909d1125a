// Stand-in for Baidu mobstat's StatService: page statistics are not collected here, so every call does nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onResume(android.support.v4.app.Fragment fragment) {
    }

    public static void onPause(android.support.v4.app.Fragment fragment) {
    }
}
