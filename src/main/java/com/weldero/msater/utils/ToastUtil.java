/*
 * Keeps older toast method names working by routing each one to show in utils.toast.ToastUtils. As
 * a result, every one of them gives a short toast shown on the main thread, whichever thread
 * calls. The nested ToastUtils class repeats this pattern under more names, and each of its
 * methods goes through its own show, which makes the same call.
 */
package com.weldero.msater.utils;

import android.content.Context;

/**
 * The older toast entry points; all of them hand on to utils.toast.ToastUtils, which is safe to
 * call from any thread.
 */
public class ToastUtil {

    public static void show(Context context, String text) {
        // The name is fully qualified because the nested class below is also called ToastUtils and
        // would otherwise shadow the class in the toast package.
        com.weldero.msater.utils.toast.ToastUtils.show(context, text);
    }

    public static void showOnUiThread(Context context, String text) {
        com.weldero.msater.utils.toast.ToastUtils.show(context, text);
    }

    public static void showDirect(Context context, String text) {
        com.weldero.msater.utils.toast.ToastUtils.show(context, text);
    }

    public static void showMessage(Context context, String text) {
        com.weldero.msater.utils.toast.ToastUtils.show(context, text);
    }

    /**
     * Inside this class, a plain show call means its own static show below, not the outer one.
     */
    public static class ToastUtils {

        public static void show(Context context, String text) {
            com.weldero.msater.utils.toast.ToastUtils.show(context, text);
        }

        public static void showToast(Context context, String text) {
            // Every method from here on passes through show above, so a change there reaches all
            // of them.
            show(context, text);
        }

        public static void showToastSafe(Context context, String text) {
            show(context, text);
        }

        public static void showMessage(Context context, String text) {
            show(context, text);
        }

        public static void showError(Context context, String text) {
            show(context, text);
        }

        public static void showHint(Context context, String text) {
            show(context, text);
        }

        public static void showOnMainThread(Context context, String text) {
            show(context, text);
        }

        public static void showOnUiThread(Context context, String text) {
            show(context, text);
        }

        public static void postError(Context context, String text) {
            show(context, text);
        }
    }
}
