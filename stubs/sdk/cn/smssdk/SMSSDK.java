// Stand-in for Mob's SMSSDK: makes a 4-digit code, "sends" it by writing "SMS to <phone>: <code>" to the log, and checks a submitted code against it; with no connection, both answer an error.
package cn.smssdk;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SMSSDK {

    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;

    private static final List<EventHandler> handlers = new ArrayList<EventHandler>();
    private static final Map<String, String> codes = new HashMap<String, String>();
    private static final SecureRandom random = new SecureRandom();

    public static void initSDK(Context context, String appKey, String appSecret) {
    }

    public static void registerEventHandler(EventHandler handler) {
        synchronized (handlers) {
            if (!handlers.contains(handler)) {
                handlers.add(handler);
            }
        }
    }

    public static void unregisterEventHandler(EventHandler handler) {
        synchronized (handlers) {
            handlers.remove(handler);
        }
    }

    /** Answers data = Boolean.FALSE (not a smart verification), or a Throwable for a malformed number. */
    public static void getVerificationCode(String country, String phone) {
        if (offline(EVENT_GET_VERIFICATION_CODE)) {
            return;
        }
        if (phone == null || !phone.matches("\\d{5,20}")) {
            answer(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, new IllegalArgumentException("invalid phone number: " + phone));
            return;
        }
        String code = String.format("%04d", random.nextInt(10000));
        synchronized (codes) {
            codes.put(phone, code);
        }
        String line = "SMS to " + phone + ": " + code;
        Log.i("SMSSDK", line);
        System.out.println(line);
        answer(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, Boolean.FALSE);
    }

    /** Answers data = {country, phone} when the code is the last one made for that phone, else a Throwable. */
    public static void submitVerificationCode(String country, String phone, String code) {
        if (offline(EVENT_SUBMIT_VERIFICATION_CODE)) {
            return;
        }
        String expected = lastCode(phone);
        if (expected != null && expected.equals(code)) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("country", country);
            data.put("phone", phone);
            answer(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, data);
        } else {
            answer(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, new Throwable("verification code is wrong"));
        }
    }

    /** With no connection the event answers an error (SMSSDK is given no context: the app's is asked). */
    private static boolean offline(int event) {
        Context context = ActivityThread.currentApplication();
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean offline = network == null || !network.isConnected();
        if (offline) {
            answer(event, RESULT_ERROR, new java.io.IOException("network unavailable"));
        }
        return offline;
    }

    /** The last code made for this phone, or null (a stand-in extra: tests and the start type it). */
    public static String lastCode(String phone) {
        synchronized (codes) {
            return codes.get(phone);
        }
    }

    /** Answers after the call returns, on the main thread (callers hop to the UI thread themselves). */
    private static void answer(final int event, final int result, final Object data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<EventHandler> targets;
                synchronized (handlers) {
                    targets = new ArrayList<EventHandler>(handlers);
                }
                for (EventHandler handler : targets) {
                    handler.afterEvent(event, result, data);
                }
            }
        });
    }
}
