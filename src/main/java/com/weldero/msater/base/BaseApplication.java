/*
 * Initializes third-party services when a process starts and holds app-wide state in public static
 * fields that other code reads and writes directly. onCreate sets up speech, AutoLayout and
 * xUtils, takes a network snapshot, loads the first stored User from user.db to decide loggedIn,
 * starts UserInfoSyncManager, then sets up JPush, Xiaomi push (main process only) and the SMS SDK.
 * getDaemonConfigurations names two helper processes, each with a service and a receiver, for the
 * DaemonApplication base class.
 */
package com.weldero.msater.base;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.jpush.android.api.JPushInterface;
import cn.smssdk.SMSSDK;

import com.weldero.msater.bean.skill.SkillsList;
import com.weldero.msater.bean.user.User;
import com.weldero.msater.bean.message.WorkOrderMessage;
import com.weldero.msater.process.ProcessReceiver1;
import com.weldero.msater.process.ProcessReceiver2;
import com.weldero.msater.process.ProcessService1;
import com.weldero.msater.process.ProcessService2;
import com.iflytek.cloud.SpeechUtility;
import com.marswin89.marsdaemon.DaemonApplication;
import com.marswin89.marsdaemon.DaemonConfigurations;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.x;

/**
 * 应用入口，保存全局状态
 */
public class BaseApplication extends DaemonApplication {

    public static String defaultCode = "0";
    public static String defaultCity = "深圳市";

    public static List<SkillsList> cityList; //全国城市列表
    //用户基本信息
    public static User currentUser;          //当前用户
    public static int userStatus;            //当前用户状态
    public static String deviceId;           //当前设备ID
    public static String pushId;             //当前推送ID
    public static DbManager dbManager;       //数据库保存user对象

    public static String cityName;           //城市定位信息
    public static String districtName;       //区域定位信息
    /**
     * Both start at 0 and stay so until other code stores a location.
     */
    public static double latitude = 0;
    public static double longitude = 0;
    public static Context appContext;
    public static boolean networkConnected;  //网络状态
    public static boolean loggedIn = false;    //登录状态
    public static boolean locationReady;     //定位状态

    public static boolean debugEnabled;
    public static int pendingCount;
    public static String sessionKey;
    //推送
    public static boolean pushRegistered;
    //工单消息
    public static List<WorkOrderMessage> messages;
    //数据库保存user对象
    private static DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
            .setDbName("user.db").setDbVersion(10)
            .setDbOpenListener(new DbManager.DbOpenListener() {
                // Called by xUtils when it opens the database this static config describes
                // (user.db, schema version 10); dbManager in onCreate is obtained from it.
                @Override
                public void onDbOpened(DbManager db) {

                    // 开启WAL
                    db.getDatabase().enableWriteAheadLogging();
                }
            });

    //更新联网状态
    private void updateNetworkState() {
        // Only mobile and Wi-Fi are checked; onCreate calls this once, so networkConnected is a
        // startup snapshot unless other code changes it.
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo gprsInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // 设备可能没有移动网络或WiFi，此时对应的NetworkInfo为null
        if ((gprsInfo == null || !gprsInfo.isConnected()) && (wifiInfo == null || !wifiInfo.isConnected())) {
            // False only when neither type reports connected; e.g. no Wi-Fi NetworkInfo plus a
            // connected mobile link gives true.
            networkConnected = false;
        } else {
            networkConnected = true;
        }
    }

    //是否为主进程
    private boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            // A process counts as main only when its pid is ours and its name equals the package
            // name; in the com.weldero.msater:process1 process the names differ, so this returns
            // false.
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
    //运用服务保护app的进程,防止被kill
    @Override
    protected DaemonConfigurations getDaemonConfigurations() {
        //后台进程信息
        DaemonConfigurations.DaemonConfiguration serviceCfg1 = new DaemonConfigurations.DaemonConfiguration(
                "com.weldero.msater:process1", ProcessService1.class.getCanonicalName(),
                ProcessReceiver1.class.getCanonicalName());
        // Each configuration pairs a process name with the canonical class names of its service
        // and receiver.
        DaemonConfigurations.DaemonConfiguration serviceCfg2 = new DaemonConfigurations.DaemonConfiguration(
                "com.weldero.msater:process2", ProcessService2.class.getCanonicalName(),
                ProcessReceiver2.class.getCanonicalName()
        );
        DaemonConfigurations.DaemonListener daemonCallback = new DaemonCallback();
        return new DaemonConfigurations(serviceCfg1, serviceCfg2, daemonCallback);
    }

    /**
     * Every callback is empty, so daemon events cause no action here.
     */
    class DaemonCallback implements DaemonConfigurations.DaemonListener {

        @Override
        public void onPersistentStart(Context context) {

        }

        @Override
        public void onWatchDaemonDaed() {
        }

        @Override
        public void onDaemonAssistantStart(Context context) {
        }
    }

    @Override
    public void attachBaseContextByDaemon(Context base) {
        super.attachBaseContextByDaemon(base);
    }

    @Override
    public void onCreate() {
        //初始化讯飞语音
        SpeechUtility.createUtility(BaseApplication.this, "appid=" + "YOUR_IFLYTEK_APP_ID");
        // SpeechUtility is created before super.onCreate, so it runs ahead of DaemonApplication's
        // own startup.
        super.onCreate();
        AutoLayoutConifg.getInstance().useDeviceSize();
        appContext = this;
        //检测联网状态
        updateNetworkState();
        // 设置数据库
        x.Ext.init(this);
        // x.Ext.init must come before x.getDb below, which builds the DbManager from daoConfig.
        x.Ext.setDebug(false);

        // 查询已登录用户
        try {
            // Any exception while opening the database or querying leaves currentUser null, which
            // makes loggedIn false.
            dbManager = x.getDb(daoConfig);
            currentUser = dbManager.selector(User.class).findFirst();
        } catch (Exception e) {
            currentUser = null;
        }
        // Logged in only if a stored user exists and its login state is exactly the string "1";
        // any other value, including "0", counts as logged out.
        if (currentUser != null && currentUser.getLoginState().equals("1")) {
            loggedIn = true;
        } else {
            loggedIn = false;
        }
        // Sync starts whether or not a user is logged in.
        UserInfoSyncManager.startSync(getApplicationContext());
        //极光推送
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);
        //小米推送,只在主进程注册
        if (isMainProcess()) {
            // Xiaomi push registers only when isMainProcess is true, so the helper processes,
            // which also run this onCreate, skip it.
            MiPushClient.registerPush(this, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
        }
        //短信SDK
        SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
    }
}
