package com.weldero.msater.start;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.smssdk.SMSSDK;
import com.amap.api.location.AMapLocationClient;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.weldero.msater.R;
import com.weldero.msater.activity.MipcaActivityCapture;
import com.weldero.msater.ocrhelper.CameraActivity;
import com.weldero.msater.utils.executor.ExecutorManager;
import com.weldero.msater.utils.executor.ThreadPoolHelper;
import com.weldero.msater.utils.net.SignUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xutils.HttpManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the steps of the start and of the tests on the app under Robolectric: starts the activities
 * that the app starts, hands results back, finishes what the app finishes, runs its services, and waits
 * until its worker threads and the main thread are quiet.
 */
public class Player {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** What the app started for other apps (browser, market, installer, camera, gallery), oldest first. */
    public final List<Intent> outside = new ArrayList<>();
    /** The services the app runs, by class name. */
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public Player launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return settle();
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs what is due on the main thread and waits for background work, then follows started and finished activities. */
    public Player settle() {
        for (int round = 0; round < 400; round++) {
            // time passes as on a device: animations and timers that are due run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            boolean drew = frame();
            shadowOf(Looper.getMainLooper()).idle();
            boolean moved = follow();
            // an animation that still draws holds the settling for up to a second
            if (!moved && quiet(true) && (!drew || round >= 20)) {
                shadowOf(Looper.getMainLooper()).idle();
                if (quiet(true) && !follow()) {
                    return this;
                }
            }
            if (!quiet(true)) {
                pause(25);
            }
        }
        return this;
    }

    private Bitmap frame;

    /** Draws the top activity as the screen would, so that scrolling animations (drawers, pagers) move on. */
    private boolean frame() {
        if (stack.isEmpty()) {
            return false;
        }
        View decor = top().getWindow().getDecorView();
        if (decor.isDirty() && decor.getWidth() > 0 && decor.getHeight() > 0) {
            if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
                frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            }
            decor.draw(new Canvas(frame));
            return true;
        }
        return false;
    }

    /** Since when each worker thread has been seen asleep. */
    private static final Map<Thread, Long> asleep = new HashMap<>();

    /**
     * Quiet: nothing due on the main thread, no task waiting, no xUtils request whose callback has not run, and no worker thread of the app or of xUtils at its
     * task (one at work, whatever its state, is not parked in its pool's queue for the next task; one waiting for the held backend
     * is quiet). With sleepers
     * quiet, a task seen asleep for 1.5 s on end (a timer's loop: the one-shot waits are shorter) counts as quiet.
     */
    private boolean quiet(boolean sleepers) {
        ThreadPoolExecutor pool = appPool();
        if ((pool != null && !pool.getQueue().isEmpty()) || !shadowOf(Looper.getMainLooper()).isIdle() || HttpManager.running() > 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            String name = e.getKey().getName();
            StackTraceElement[] at = e.getValue();
            boolean sleeping = at.length > 0 && at[0].getClassName().equals("java.lang.Thread") && at[0].getMethodName().startsWith("sleep");
            Long since = sleeping ? asleep.computeIfAbsent(e.getKey(), t -> now) : asleep.remove(e.getKey());
            boolean waitsForHeldBackend = holder != null && Arrays.toString(at).contains("HttpURLConnection.getInputStream");
            if ((name.startsWith("xUtils-http-") || name.matches("pool-\\d+-thread-\\d+")) && !waitsForHeldBackend
                    && !Arrays.toString(at).contains("ThreadPoolExecutor.getTask") && !(sleepers && sleeping && now - since > 1500)) {
                return false;
            }
        }
        return true;
    }

    private static ThreadPoolExecutor appPool() {
        try {
            Field field = ThreadPoolHelper.class.getDeclaredField("executor");
            field.setAccessible(true);
            return (ThreadPoolExecutor) field.get(ExecutorManager.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts the device at this place: the last known GPS and network location, and what the Geocoder says of it. */
    public static void locate(double latitude, double longitude, String city) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).setLastKnownLocation(provider, location);
        }
        Address address = new Address(Locale.CHINA);
        address.setLocality(city);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        shadowOf(AMapLocationClient.geocoder(RuntimeEnvironment.getApplication())).setFromLocation(Collections.singletonList(address));
    }

    /** Starts the backend stand-in afresh from its seed and points the app's HTTP at it. */
    public static void backend() {
        backend.Backend.stop();
        port = backend.Backend.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private static int port;

    /** A fresh stand-in, the device in Shenzhen, and the app from its launcher. */
    public static Player started() {
        backend();
        locate(22.5405, 113.9345, "深圳市");
        return new Player().launch();
    }

    /** From the home screen (a tap beside its open drawer closes it first): the second tab's log-in as this seed member (password 123456). */
    public Player logIn(String phone) {
        return (drawer() != null ? tap("home_viewpager") : this).tap("state_item_layout03").type("login_phone_num", phone).type("login_password", "123456").tap("login_sure");
    }

    /** started(), then this seed member logged in. */
    public static Player loggedIn(String phone) {
        return started().logIn(phone);
    }

    private static Map<Field, Object> declared;

    /**
     * A new process of the app (TestBaseApplication runs this before the app's onCreate, in each test and at
     * relaunch): every non-final static field of the app's classes holds what its class declares (read once,
     * before the app ran), the folders SignUtils makes as it loads stand again, and the last process's threads end.
     */
    public static void newProcess() {
        try {
            if (declared == null) {
                declared = new HashMap<>();
                Path dir = Paths.get("target/classes");
                try (Stream<Path> files = Files.walk(dir.resolve("com/weldero/msater"))) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        String name = dir.relativize(f).toString();
                        for (Field field : name.endsWith(".class") ? Class.forName(name.replace(".class", "").replace('/', '.')).getDeclaredFields() : new Field[0]) {
                            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                                field.setAccessible(true);
                                declared.put(field, field.get(null));
                            }
                        }
                    }
                }
            } else {
                if (appPool() != null) {
                    appPool().shutdown();
                }
                for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                    if (e.getKey() != Thread.currentThread() && e.getKey().getName().matches("pool-\\d+-thread-\\d+")
                            && Arrays.toString(e.getValue()).contains("com.weldero.msater.")) {
                        try {
                            e.getKey().stop();  // the last process's threads end with it
                        } catch (UnsupportedOperationException ignored) {  // Java 20 on: they run on
                        }
                    }
                }
                for (Map.Entry<Field, Object> e : declared.entrySet()) {
                    e.getKey().set(null, e.getValue());
                }
                for (String dir : new String[]{SignUtils.imageDir, SignUtils.savePath, SignUtils.DOWNLOAD_DIR, SignUtils.cacheDir}) {
                    new File(dir).mkdirs();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the app (its activities and services) and starts it from its launcher as a new process that keeps what it stored. */
    public Player relaunch() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            (i == stack.size() - 1 ? stack.get(i).pause().stop() : stack.get(i)).destroy();
        }
        stack.clear();
        services.values().forEach(ServiceController::destroy);
        services.clear();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ShadowToast.reset();
        RuntimeEnvironment.getApplication().onCreate();
        return launch();
    }

    /** The device's connection on or off (Wi-Fi and mobile data), with the broadcast Android sends; off, the app's HTTP reaches nothing. */
    public Player network(boolean on) {
        try (ServerSocket nobody = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(on ? port : nobody.getLocalPort()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            shadowOf(cm).setNetworkInfo(type, info);
            if (on) {
                shadowOf(cm).setActiveNetworkInfo(info);
            }
        }
        return broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    private static Thread holder;

    /** While held, the backend answers nothing: a request sent waits for it (and counts as quiet) until it is let go. */
    public Player hold(boolean on) {
        if (on) {
            CountDownLatch held = new CountDownLatch(1);
            holder = new Thread(() -> {
                try {
                    Field state = backend.Backend.class.getDeclaredField("st");
                    state.setAccessible(true);
                    synchronized (state.get(null)) {
                        held.countDown();
                        Thread.sleep(Long.MAX_VALUE);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                } catch (InterruptedException letGo) {
                }
            });
            holder.start();
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } else {
            holder.interrupt();
            holder = null;
        }
        return settle();
    }

    /**
     * Lets that much time pass: at once for the people outside the app; the app's own background work (the SMS-code
     * countdown) runs on the real clock, so the device waits while it works, and its main thread lives through up to a minute.
     */
    public Player pass(long seconds) {
        backend.Backend.passTime(seconds);
        long start = System.currentTimeMillis(), ms = Math.min(seconds, 60) * 1000, lived = 0;
        while (lived < ms) {
            long now = quiet(false) ? ms : Math.min(ms, System.currentTimeMillis() - start);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lived));
            lived = now;
            follow();
            pause(20);
        }
        return settle();
    }

    /** Runs the services that the app starts as Android does: created once, a start command each time, destroyed when stopped. */
    private boolean runServices() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> stopped = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getClassName());
        }
        services.values().removeIf(s -> (stopped.contains(s.get().getClass().getName()) || shadowOf(s.get()).isStoppedBySelf()) && s.destroy() != null);
        boolean moved = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; moved = true) {
            String name = i.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) ReflectionHelpers.loadClass(Player.class.getClassLoader(), name), i).create());
            }
            services.get(name).startCommand(0, ++startId);
        }
        return moved;
    }

    private boolean follow() {
        boolean moved = false;
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        boolean starting = next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
        boolean belowStopped = false;
        if (!stack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            ShadowActivity shadow = shadowOf(done.get());
            done.pause().stop().destroy();
            if (!stack.isEmpty()) {
                Activity caller = top();
                // starts that wait for no result here (plain starts, permission requests, other apps) are dropped first
                ShadowActivity.IntentForResult request = shadowOf(caller).peekNextStartedActivityForResult();
                while (request != null && (request.requestCode < 0 || request.intent.getComponent() == null || !request.intent
                        .getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))) {
                    shadowOf(caller).getNextStartedActivityForResult();
                    request = shadowOf(caller).peekNextStartedActivityForResult();
                }
                if (request != null && request.intent.getComponent().getClassName().equals(done.get().getClass().getName())) {
                    shadowOf(caller).getNextStartedActivityForResult();
                    shadowOf(caller).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
                // an activity that finishes as it starts another is replaced by it: the one below stays stopped
                if (starting) {
                    belowStopped = true;
                } else {
                    stack.get(stack.size() - 1).restart().resume();
                }
            } else if (!starting) {
                System.out.println("-- the app has closed");
            }
            moved = true;
        }
        if (next != null && !starting) {
            outside.add(next);
        }
        if (starting) {
            try {
                if (toFront(next)) {
                    tasks();
                    return true;
                }
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next);
                if (!stack.isEmpty()) {
                    if (!belowStopped) {
                        stack.get(stack.size() - 1).pause().stop();
                    }
                    shadowOf(controller.get()).setIsTaskRoot(false);
                }
                stack.add(controller.setup());
                moved = true;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        tasks();
        return runServices() || moved;
    }

    /**
     * CLEAR_TOP (or a singleTask activity) to an activity that the stack holds: the ones above it finish; a
     * singleTask/singleTop one comes to the front with the new intent, a standard one finishes too and starts anew.
     */
    private boolean toFront(Intent next) throws ClassNotFoundException {
        int at = stack.size() - 1;
        while (at >= 0 && !stack.get(at).get().getClass().getName().equals(next.getComponent().getClassName())) {
            at--;
        }
        int mode;
        try {
            mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        boolean single = mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        boolean clear = (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TASK;
        if (at < 0 || !(clear || single && at == stack.size() - 1)) {
            return false;
        }
        int last = stack.size() - 1;
        for (int i = last; i > at; i--) {
            ActivityController<? extends Activity> above = stack.remove(i);
            (i == last ? above.pause().stop() : above).destroy();
        }
        boolean onTop = at == last;
        if (!single) {
            stack.remove(at).destroy();
            return false;
        }
        (onTop ? stack.get(at).pause() : stack.get(at).restart()).newIntent(next).resume();
        return true;
    }

    /** The device's running tasks follow the stack: one task, from its bottom activity to its top one. */
    private void tasks() {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (!stack.isEmpty()) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.baseActivity = stack.get(0).get().getComponentName();
            task.topActivity = top().getComponentName();
            task.numActivities = stack.size();
            tasks.add(task);
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(tasks);
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** The newest dialog that the top activity shows, or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && dialog.getWindow() != null && activityOf(dialog.getContext()) == top()) {
                return dialog;
            }
        }
        return null;
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The popup window (PopupWindow) that shows over the top activity, or null. */
    public PopupWindow popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() && activityOf(popup.getContentView().getContext()) == top() ? popup : null;
    }

    /** The open popup window that takes the keys and touches (a focusable one), or null. */
    private PopupWindow modal() {
        return popup() != null && popup().isFocusable() ? popup() : null;
    }

    private View root() {
        if (popup() != null) {
            return popup().getContentView();
        }
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** Finds a shown view by its id name, in the open dialog first, then in the top activity. */
    public View view(String idName) {
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
        View found = root().findViewById(id);
        if (found == null) {
            found = top().getWindow().getDecorView().findViewById(id);
        }
        // then in the other windows of the top activity, newest first (popup windows)
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        for (int i = names.length - 1; found == null && i >= 0; i--) {
            View window = WindowManagerGlobal.getInstance().getRootView(names[i]);
            if (window != null && window.isShown() && activityOf(window.getContext()) == top()) {
                found = window.findViewById(id);
            }
        }
        if (found == null) {
            throw new AssertionError("no view " + idName + " on " + screen());
        }
        return found;
    }

    /** The text that a view shows (a WebView: the address it loaded last, as print shows it). */
    public String text(String idName) {
        View v = view(idName);
        return v instanceof WebView ? shadowOf((WebView) v).getLastLoadedUrl() : ((TextView) v).getText().toString();
    }

    /** The error that a field shows beside it ("null" for none). */
    public String error(String idName) {
        return String.valueOf(((TextView) view(idName)).getError());
    }

    /** A finger's tap: on the view, or the nearest clickable view that holds it, if the user could touch it. */
    public Player tap(String idName) {
        View v = view(idName), target = v;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        String why = !v.isShown() ? "is not shown" : !reaches(v, idName) ? "" : !target.isClickable() ? "is not clickable" : !target.isEnabled() ? "is not enabled" : null;
        if (why == null) {
            target.performClick();
        } else if (!why.isEmpty()) {
            System.out.println("-- not tapped: " + idName + " " + why);
        }
        return settle();
    }

    /** Whether a finger reaches v, not under the open dialog or popup nor beside an open drawer (which a touch closes); says why not. */
    private boolean reaches(View v, String name) {
        View over = modal() != null ? modal().getContentView().getRootView() : dialog() != null ? dialog().getWindow().getDecorView() : null;
        String why = over != null && v.getRootView() != over ? "is beneath the open " + (modal() != null ? "popup" : "dialog") : null;
        View drawer = over == null ? drawer() : null;
        if (why == null && drawer != null && find(drawer, x -> x == v) == null) {
            ((DrawerLayout) drawer.getParent()).closeDrawer(drawer);
            settle();
            why = "is beside the open drawer, which closes";
        }
        if (why != null) {
            System.out.println("-- not tapped: " + name + " " + why);
        }
        return why == null;
    }

    /** The open drawer of the top activity's DrawerLayout, or null. */
    private View drawer() {
        View layout = find(top().getWindow().getDecorView(), v -> v instanceof DrawerLayout && v.isShown());
        for (int i = 0; layout != null && i < ((ViewGroup) layout).getChildCount(); i++) {
            View child = ((ViewGroup) layout).getChildAt(i);
            if (((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != Gravity.NO_GRAVITY && ((DrawerLayout) layout).isDrawerOpen(child)) {
                return child;
            }
        }
        return null;
    }

    /** A finger's touch, down and up, at a point of the view given as fractions of its width and height. */
    public Player touch(String idName, float fx, float fy) {
        return touch(view(idName), idName, fx, fy);
    }

    /** A touch in row n (on the screen) of the list that holds the view, at a point of the view. */
    public Player touch(String idName, int n, float fx, float fy) {
        AdapterView<?> list = listOf(view(idName), idName, n);
        return list == null ? this : touch(rowView(list, n).findViewById(view(idName).getId()), idName, fx, fy);
    }

    private Player touch(View v, String idName, float fx, float fy) {
        if (!v.isShown() || !reaches(v, idName)) {
            System.out.print(v.isShown() ? "" : "-- not tapped: " + idName + " is not shown\n");
            return this;
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + fx * v.getWidth(), y = at[1] + fy * v.getHeight();
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
        return settle();
    }

    public Player type(String idName, String text) {
        View field = view(idName);
        if (!(field instanceof EditText)) {
            // a list row may reuse the field's id: the field is the EditText of that id
            int id = field.getId();
            field = find(root(), v -> v instanceof EditText && v.getId() == id);
        }
        ((EditText) field).setError(null);   // as a key that changes the text does
        ((EditText) field).setText(text);
        return settle();
    }

    /** The first view under v, v itself first, that passes the test, or null. */
    private static View find(View v, Predicate<View> test) {
        if (test.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), test);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The list that is or holds this view, or null (and says so) when it has no row n. */
    private static AdapterView<?> listOf(View v, String idName, int n) {
        shadowOf(Looper.getMainLooper()).idle();
        View list = v instanceof PullToRefreshBase ? ((PullToRefreshBase<?>) v).getRefreshableView() : v;
        while (!(list instanceof AdapterView)) {
            list = (View) list.getParent();
        }
        if (n >= ((AdapterView<?>) list).getCount()) {
            System.out.println("-- no row " + n + " in " + idName);
            return null;
        }
        return (AdapterView<?>) list;
    }

    /** Row n as the list shows it (drawn anew when it is scrolled off screen). */
    private static View rowView(AdapterView<?> list, int n) {
        View shown = list.getChildAt(n - list.getFirstVisiblePosition());
        return shown != null ? shown : list.getAdapter().getView(n, null, list);
    }

    /** Picks row n of the list: its item click, or the row's own click where the list has no item listener. */
    public Player row(String idName, int n) {
        AdapterView<?> list = listOf(view(idName), idName, n);
        if (list == null || !reaches(list, idName)) {
            return this;
        } else if (list.getOnItemClickListener() == null) {
            rowView(list, n).performClick();
        } else {
            list.performItemClick(rowView(list, n), n, list.getItemIdAtPosition(n));
        }
        return settle();
    }

    /** Long-presses row n of the list. */
    public Player press(String idName, int n) {
        AdapterView<?> list = listOf(view(idName), idName, n);
        AdapterView.OnItemLongClickListener listener = list == null ? null : list.getOnItemLongClickListener();
        if (list == null || !reaches(list, idName)) {
            return this;
        } else if (listener == null) {
            rowView(list, n).performLongClick();
        } else {
            listener.onItemLongClick(list, rowView(list, n), n, list.getItemIdAtPosition(n));
        }
        return settle();
    }

    /** Taps the view with this id name in row n of the list that holds it. */
    public Player tap(String idName, int n) {
        View v = view(idName);
        AdapterView<?> list = listOf(v, idName, n);
        if (list != null && reaches(list, idName)) {
            rowView(list, n).findViewById(v.getId()).performClick();
        }
        return settle();
    }

    /** Pulls a pull-to-refresh list down (refresh) or up (its next page), as the user does. */
    public Player pull(String idName, boolean down) {
        PullToRefreshBase<?> v = (PullToRefreshBase<?>) view(idName);
        if (!(down ? v.pullDown() : v.pullUp())) {
            System.out.println("-- " + idName + " does not pull " + (down ? "down" : "up"));
        }
        return settle();
    }

    private Intent answered;

    /**
     * The camera or gallery that the app asked last takes or picks this picture. The app's own camera
     * pages (the camera's shutter, the QR scanner) see it at SignUtils.cacheDir + "scan.jpg" while this runs.
     */
    public Player photo(String path) throws Exception {
        File seen = new File(SignUtils.cacheDir, "scan.jpg");
        if (top() instanceof CameraActivity || top() instanceof MipcaActivityCapture) {
            Files.copy(new File(path).toPath(), seen.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (top() instanceof CameraActivity) {
                top().findViewById(R.id.camera_take_picture).performClick();
            } else {
                stack.get(stack.size() - 1).pause().resume();   // the scanner looks again
            }
            settle();
            seen.delete();
            return this;
        }
        for (int i = outside.size() - 1; i >= 0 && outside.get(i) != answered; i--) {
            Intent asked = outside.get(i);
            if (Arrays.asList(MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_PICK, Intent.ACTION_GET_CONTENT).contains(asked.getAction())) {
                Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                Intent result = new Intent();
                if (output != null) {
                    try (OutputStream out = top().getContentResolver().openOutputStream(output)) {
                        Files.copy(new File(path).toPath(), out);
                    }
                } else if (asked.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                    result.putExtra("data", BitmapFactory.decodeFile(path));   // a thumbnail
                } else {
                    result.setData(Uri.fromFile(new File(path)));
                }
                answered = asked;
                shadowOf(top()).receiveResult(asked, Activity.RESULT_OK, result);
                return settle();
            }
        }
        System.out.println("-- nothing asks for a picture");
        return this;
    }

    /** Draws one stroke across the view with a finger: down, moves, up. */
    public Player draw(String idName) {
        View v = view(idName);
        float w = Math.max(v.getWidth(), 100), h = Math.max(v.getHeight(), 100);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, w * (0.2f + 0.06f * i), h * (0.3f + 0.04f * i), 0));
        }
        return settle();
    }

    /** The last code sent to this phone by SMS: the backend's (the e-contract's), else SMSSDK's. */
    public static String sms(String phone) {
        String code = backend.Backend.lastSms(phone);
        return code != null ? code : SMSSDK.lastCode(phone);
    }

    /** The user allows these permissions (CAMERA or android.permission.CAMERA) in the device's settings. */
    public Player grant(String... names) {
        if (names.length == 0) {
            try {
                String pkg = RuntimeEnvironment.getApplication().getPackageName();
                names = RuntimeEnvironment.getApplication().getPackageManager()
                        .getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions;
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (String name : names) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(name.contains(".") ? name : "android.permission." + name);
        }
        return this;
    }

    /** The user allows every permission the app asks for (its manifest's), as in the system's permission dialog. */
    public Player allow() {
        return grant().settle();
    }

    /** The BACK key, down and up, through the open (focusable) popup, else the open dialog, else the top activity. */
    public Player back() {
        long t = SystemClock.uptimeMillis();
        for (int action = KeyEvent.ACTION_DOWN; action <= KeyEvent.ACTION_UP; action++) {
            KeyEvent key = new KeyEvent(t, t, action, KeyEvent.KEYCODE_BACK, 0);
            if (modal() != null) {
                modal().getContentView().getRootView().dispatchKeyEvent(key);
            } else if (dialog() != null) {
                dialog().dispatchKeyEvent(key);
            } else {
                top().dispatchKeyEvent(key);
            }
        }
        settle();
        if (!stack.isEmpty() && closed()) {
            System.out.println("-- the app has gone to the background");
        }
        return this;
    }

    /** No activity is left, or the app's task went to the background (HomeActivity's second BACK). */
    private boolean closed() {
        return stack.isEmpty() || shadowOf(top()).isTaskMovedToBack();
    }

    /**
     * Taps what shows this text (in the open dialog or popup first; its list scrolls to it): the nearest clickable view holding it,
     * or the item of the list or grid showing it; else a pick-list's item of that text (rows not drawn), or the view of that id name.
     */
    public Player answer(String label) {
        View text, scrolled;
        while ((text = find(root(), v -> v instanceof TextView && v.isShown() && label.equals(((TextView) v).getText().toString()))) == null
                && (scrolled = find(root(), v -> v instanceof AbsListView && v.isShown() && v.canScrollVertically(1))) != null) {
            ((AbsListView) scrolled).scrollListBy(scrolled.getHeight() / 2);   // off the screen: the list scrolls on
            settle();
        }
        for (View v = text, child = null; v != null; child = v, v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (!(v instanceof AdapterView || v.isClickable())) {
                continue;
            } else if (!reaches(v, label)) {
                return this;
            } else if (v instanceof AdapterView && ((AdapterView<?>) v).getOnItemClickListener() != null) {
                AdapterView<?> list = (AdapterView<?>) v;
                int i = list.getPositionForView(child);
                list.performItemClick(child, i, list.getItemIdAtPosition(i));
            } else {
                (v instanceof AdapterView ? child : v).performClick();
            }
            return settle();
        }
        AdapterView<?> list = (AdapterView<?>) find(root(), v -> v instanceof AdapterView && v.isShown() && item((AdapterView<?>) v, label) >= 0);
        if (list != null) {   // an item of the dialog's pick-list
            int i = item(list, label);
            list.performItemClick(rowView(list, i), i, list.getItemIdAtPosition(i));
        } else {
            view(label).performClick();
        }
        return settle();
    }

    private static int item(AdapterView<?> list, String label) {
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
                return i;
            }
        }
        return -1;
    }

    public Player broadcast(String action, String... extras) {
        Intent intent = new Intent(action);
        for (String pair : extras) {
            int eq = pair.indexOf('=');
            intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        return settle();
    }

    /** Asserts that the screen shows each of these texts. */
    public Player sees(String... texts) {
        for (String t : texts) {
            Assert.assertTrue(screen(), screen().contains(t));
        }
        return this;
    }

    /** The screen as text: the top activity, visible texts with their id names, open dialogs and toasts. */
    public String screen() {
        StringBuilder sb = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
        texts(top().getWindow().getDecorView(), sb, "  ");
        sb.append(drawer() != null ? "-- the drawer is open\n" : "");
        Dialog dialog = dialog();
        if (dialog != null) {
            sb.append("-- dialog ").append(dialog.getClass().getSimpleName()).append("\n");
            texts(dialog.getWindow().getDecorView(), sb, "  ");
        }
        if (popup() != null) {
            sb.append("-- popup\n");
            texts(popup().getContentView(), sb, "  ");
        }
        if (ShadowToast.getLatestToast() != null) {
            String toast = ShadowToast.getTextOfLatestToast();
            sb.append("-- toast ").append(toast != null ? toast : "").append("\n");
            if (toast == null && ShadowToast.getLatestToast().getView() != null) {
                texts(ShadowToast.getLatestToast().getView(), sb, "  ");   // a toast with its own view
            }
        }
        NotificationManager nm = (NotificationManager) top().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            sb.append("-- notification ").append(n.extras.getCharSequence("android.title")).append(": ").append(n.extras.getCharSequence("android.text")).append("\n");
        }
        for (Intent intent : outside.subList(printed, outside.size())) {
            sb.append("-- sent ").append(sent(intent)).append("\n");
        }
        if (OnekeyShare.lastShared != shared) {
            sb.append("-- shared ").append(OnekeyShare.lastShared).append("\n");
        }
        return sb.toString();
    }

    private int printed;
    private Map<String, String> shared = OnekeyShare.lastShared;

    /** An intent to another app: its action, data, type and extras (a chooser's with the intent it offers). */
    private static String sent(Intent intent) {
        StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
        for (Object part : new Object[]{intent.getData(), intent.getType()}) {
            sb.append(part != null ? " " + part : "");
        }
        Bundle extras = intent.getExtras();
        for (String key : extras != null ? extras.keySet() : new HashSet<String>()) {
            Object value = extras.get(key);
            sb.append(" ").append(key).append("=").append(value instanceof Intent ? "[" + sent((Intent) value) + "]"
                    : value instanceof String[] ? Arrays.toString((String[]) value) : value);
        }
        return sb.toString();
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void texts(View v, StringBuilder sb, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence error = v instanceof TextView ? ((TextView) v).getError() : null;
        String shows = v instanceof WebView ? shadowOf((WebView) v).getLastLoadedUrl() : null;
        if (v instanceof TextView && (((TextView) v).getText().length() > 0 || error != null)) {
            shows = ((TextView) v).getText() + (error != null ? "  (error: " + error + ")" : "");
        }
        if (shows != null) {
            String name = v.getId() > 0 ? idName(v.getId()) : "";
            sb.append(indent).append(name.isEmpty() ? "" : name + ": ").append(shows).append("\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb, indent);
            }
        }
    }

    private static String idName(int id) {
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return "";
        }
    }

    public Player print() {
        String s = screen();
        printed = outside.size();
        shared = OnekeyShare.lastShared;
        System.out.print(s);
        return this;
    }

    public Player png(String path) throws Exception {
        View v = top().getWindow().getDecorView();
        int w = v.getWidth() > 0 ? v.getWidth() : 480, h = v.getHeight() > 0 ? v.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        Dialog dialog = dialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            Canvas c = new Canvas(bitmap);
            c.translate(Math.max(0, (w - d.getWidth()) / 2f), Math.max(0, (h - d.getHeight()) / 2f));
            d.draw(c);
        }
        try (FileOutputStream fos = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("saved " + path);
        return this;
    }

    /** One step a line (README's Start table). */
    public Player play(File steps) throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader(steps))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] w = line.split("\\s+", 3);
                if (closed() && !w[0].matches("relaunch|network|pass|locate|grant|allow|broadcast|wait")) {
                    System.out.println((stack.isEmpty() ? "-- the app has closed: " : "-- the app is in the background: ") + line);
                    continue;
                }
                switch (w[0]) {
                    case "grant": grant(line.substring(5).trim().split("\\s+")); break;
                    case "tap": if (w.length > 2) tap(w[1], Integer.parseInt(w[2])); else tap(w[1]); break;
                    case "type": type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "code": type(w[1], sms(w[2])); break;
                    case "draw": draw(w[1]); break;
                    case "row": row(w[1], Integer.parseInt(w[2])); break;
                    case "touch": String[] t = line.split("\\s+"); if (t.length > 4) touch(t[1], Integer.parseInt(t[2]), Float.parseFloat(t[3]), Float.parseFloat(t[4])); else touch(t[1], Float.parseFloat(t[2]), Float.parseFloat(t[3])); break;
                    case "press": press(w[1], Integer.parseInt(w[2])); break;
                    case "pull": pull(w[1], true); break;
                    case "more": pull(w[1], false); break;
                    case "photo": photo(w[1]); break;
                    case "back": back(); break;
                    case "allow": allow(); break;
                    case "answer": answer(line.substring(7).trim()); break;
                    case "broadcast": broadcast(w[1], w.length > 2 ? w[2].split("\\s+(?=[\\w.]+=)") : new String[0]); break;
                    case "wait": settle(); break;
                    case "pass": pass(Long.parseLong(w[1])); break;
                    case "network": network(w[1].equals("on")); break;
                    case "relaunch": relaunch(); break;
                    case "locate": String[] p = line.split("\\s+"); locate(Double.parseDouble(p[1]), Double.parseDouble(p[2]), p[3]); break;
                    case "print": print(); break;
                    case "png": png(w[1]); break;
                    default: throw new IllegalArgumentException("unknown step: " + line);
                }
            }
        }
        return this;
    }
}
