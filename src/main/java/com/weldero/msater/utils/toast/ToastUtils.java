/*
 * Shows short or long toasts from any thread. Every public method ends in the private show with a
 * duration. That method picks the application context, or the app-wide context when none is given,
 * and drops the call when no context or text is available. It then runs the toast at once on the
 * main thread, or posts it there through a shared handler. showLong gives a long toast; every
 * other public name gives a short one.
 */
package com.weldero.msater.utils.toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.weldero.msater.base.BaseApplication;

/**
 * 吐司工具类: every method may be called from any thread; the toast is shown on the main thread.
 * The other names are kept because callers use them; they all end in the same show.
 */
public class ToastUtils {

    /**
     * Bound to the main looper at class load, so anything posted through it runs on the main
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    private static void show(Context context, final String text, final int duration) {
        // Using the application context means a toast shown after an activity ends does not hold
        // on to that activity.
        final Context appContext = context != null ? context.getApplicationContext() : BaseApplication.appContext;
        // A null text is dropped rather than passed to makeText.
        if (appContext == null || text == null) {
            return;
        }
        Runnable showTask = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, text, duration).show();
            }
        };
        // On the main thread the toast shows at once, keeping call order. From another thread it
        // is queued and appears after the caller has moved on.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showTask.run();
        } else {
            mainHandler.post(showTask);
        }
    }

    /**
     * Each name from here on is another entry point to the short toast.
     */
    public static void showShort(Context context, String text) {
        show(context, text);
    }

    public static void showToast(Context context, String text) {
        show(context, text);
    }

    public static void showToastMessage(Context context, String text) {
        show(context, text);
    }

    public static void showMessage(Context context, String text) {
        show(context, text);
    }

    public static void showError(Context context, String text) {
        show(context, text);
    }

    public static void showWarning(Context context, String text) {
        show(context, text);
    }

    public static void showTip(Context context, String text) {
        show(context, text);
    }

    public static void showText(Context context, String text) {
        show(context, text);
    }

    public static void showImmediately(Context context, String text) {
        show(context, text);
    }

    public static void showOnUiThread(Context context, String text) {
        show(context, text);
    }

    public static void showToastOnUiThread(Context context, String text) {
        show(context, text);
    }

    public static void showAsync(Context context, String text) {
        show(context, text);
    }

    public static void showSafe(Context context, String text) {
        show(context, text);
    }

    public static void postShow(Context context, String text) {
        show(context, text);
    }
}
