/*
 * Runs the app's main screen: a three-page ViewPager with a left drawer, a title bar and a bottom
 * state bar, all tied to the static flags and current user held in BaseApplication. At startup it
 * registers broadcast receivers for connectivity, page/drawer navigation, title-bar updates and
 * push events, sets a JPush alias through a Handler-driven retry loop, and connects the Huawei
 * push client. A background version check can show an update dialog, which leads to a download, a
 * size-checked install and retry dialogs. On resume it reloads the push chat list into
 * BaseApplication.messages and may show one onboarding task dialog. onCreate must prepare
 * preferences, the ImmersionBar and the views before the listeners and receivers that use them.
 */
package com.weldero.msater.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.control.ContainerActivityT;
import com.weldero.msater.activity.login.CorporateIdentityJoinActivity;
import com.weldero.msater.activity.login.JoinActivity;
import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.BaseFragmentActivity;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.bean.message.WorkOrderMessage;
import com.weldero.msater.dialog.NewVersionDialog;
import com.weldero.msater.dialog.NoviceTaskDialog;
import com.weldero.msater.dialog.SureSingleDialog;
import com.weldero.msater.fragment.home.MsgFragment;
import com.weldero.msater.fragment.home.OrderFragment;
import com.weldero.msater.fragment.home.SingleFragment;
import com.weldero.msater.process.ProcessService2;
import com.weldero.msater.receiver.NetworkReceiver;
import com.weldero.msater.service.CountDownUtils;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.rom.DeviceRomUtils;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.view.home.HomeState;
import com.weldero.msater.view.home.SlipSwitch;
import com.weldero.msater.view.home.TitleBarHome;
import com.gyf.barlibrary.ImmersionBar;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.TokenResult;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single click listener for the title bar and bottom bar, the SlipSwitch listener, and
 * the Huawei client's connection callbacks, so all of these events arrive on this activity.
 */
public class HomeActivity extends BaseFragmentActivity implements View.OnClickListener, SlipSwitch.OnSwitchListener, HuaweiApiClient.ConnectionCallbacks, HuaweiApiClient.OnConnectionFailedListener {
    /**
     * Created in onCreate before initViews, because initViews and the drawer listener both call
     * into it.
     */
    protected ImmersionBar immersionBar;
    private DrawerLayout drawerLayout;
    private View leftDrawerView;
    private TitleBarHome titleBar;
    private ViewPager viewPager;
    private HomeState homeState;
    private HomeActicityReceiver activeReceiver;
    private HomeActicityMsgReceiver msgReceiver;
    private HuaweiApiClient huaweiApiClient;
    private SharedPreferences preferences;
    /**
     * Alias handed to JPush and reported by reportDeviceId; it comes from the Huawei token, a
     * field in BaseApplication, or the device serial number, depending on ROM and login state.
     */
    private String mobileId;
    /**
     * downloadLink, versionDetail, versionName, fileSize and forceUpdate are written on the
     * background thread in checkVersionUpdate and then read on the main thread by the dialogs
     * built there.
     */
    private String downloadLink;
    private String versionDetail;
    /**
     * Set to false while loadPushChats is in flight, so onResume does not start a second load;
     * reset to true when parsing ends or fails with a JSONException.
     */
    private boolean chatLoaded;
    private ApiClient requestClient;
    private Map<String, String> chatParams;
    private String versionName;
    private long fileSize;
    /**
     * Stays null until the first startDownload, which registers it once; onDestroy unregisters it
     * only if it was set.
     */
    private BroadcastReceiver downloadReceiver;
    private CountDownUtils countDownUtils;
    private SureSingleDialog updateDialog;
    private NetworkReceiver networkReceiver;
    /**
     * One-shot guard: the first version check, from onCreate or a "888" broadcast, clears it, so a
     * check runs at most once per activity instance.
     */
    private boolean updateChecked = true;
    /**
     * Handles the result of each alias attempt. Code 0 saves the alias under JPUSH_NAME, reports
     * the device and starts a user sync. Code 6002 retries the same alias after 60000 ms, one
     * minute. Code 6004 retries at once, with the alias cut to its first 40 characters if it is
     * longer; for example, a 45-character alias is resent as 40. Any other code stops the loop.
     */
    private final TagAliasCallback mTagAliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                case 0:
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putString("JPUSH_NAME", mobileId);
                    // commit writes synchronously, so JPUSH_NAME is stored before the device
                    // report starts.
                    edit.commit();
                    reportDeviceId();
                    UserInfoSyncManager.startSync(BaseApplication.appContext);
                    break;
                case 6002:
                    aliasHandler.sendMessageDelayed(aliasHandler.obtainMessage(aliasMessageWhat, alias), 60000);
                    break;
                case 6004:
                    Handler handler;
                    Message message;
                    if (alias.length() > 40) {
                        handler = aliasHandler;
                        // substring(0, 40) keeps characters 0 to 39, matching the 40-character cap
                        // that onCreate applies to its own alias.
                        message = aliasHandler.obtainMessage(aliasMessageWhat, alias.substring(0, 40));
                    } else {
                        handler = aliasHandler;
                        message = aliasHandler.obtainMessage(aliasMessageWhat, alias);
                    }
                    handler.sendMessage(message);
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * Declared final with a literal value so it is a compile-time constant and can serve as the
     * case label in aliasHandler.
     */
    private final int aliasMessageWhat = 1001;
    /**
     * Built without an explicit Looper, so it binds to the thread constructing the activity, the
     * main thread. Every alias attempt, whether first or retried from the callback, passes through
     * this Handler.
     */
    private final Handler aliasHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case aliasMessageWhat:
                    // 调用 JPush 接口来设置别名
                    JPushInterface.setAliasAndTags(HomeActivity.this, (String) msg.obj, null, mTagAliasCallback);
                    break;
            }
        }
    };
    private String logTag = "HomeActivity";
    /**
     * Kept as the string "true" or "false" exactly as the server sends it; until
     * checkVersionUpdate succeeds it stays "false", so dialogs stay cancelable and the back key
     * uses the double-press rule.
     */
    private String forceUpdate = "false";
    private Map<String, String> verintParams;

    /**
     * Takes a JSON array, reads the "season" string of its first element and URL-decodes it as
     * UTF-8. For example, [{"season":"%7B%22type%22%3A%223%22%7D"}] yields {"type":"3"}. An empty
     * array or a missing key throws JSONException; the caller in PushEventReceiver catches it.
     */
    private String decodeSeason(String str) throws UnsupportedEncodingException, JSONException {
        JSONArray jsonArray = new JSONArray(str);
        JSONObject jsonObject = jsonArray.getJSONObject(0);
        String pushText = jsonObject.getString("season");
        return URLDecoder.decode(pushText, "UTF-8");
    }

    /**
     * Checks the downloaded file against the expected byte count before starting the installer. On
     * a mismatch it swaps the current updateDialog for a retry dialog. Both callers are in the
     * download receiver, which creates updateDialog first, so dismiss has a dialog to close.
     */
    private void installPackage(String filePath, long fileSize) {
        // File.length() returns 0 for a missing file, so a missing download with a nonzero
        // expected size also takes the retry path; for example, expected 10485760 bytes against
        // 5242880 on disk shows the retry dialog.
        if (new File(filePath) == null || fileSize != new File(filePath).length()) {
            updateDialog.dismiss();
            updateDialog = new SureSingleDialog.Builder(this)
                    .setTitle("安装包下载失败，是否重新下载？")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            startDownload();
                        }
                    })
                    .create();
            updateDialog.setCanceledOnTouchOutside(false);
            // During a forced update the retry dialog cannot be closed with back, so the user must
            // choose cancel or retry.
            if (forceUpdate.equals("true")) {
                updateDialog.setCancelable(false);
            } else {
                updateDialog.setCancelable(true);
            }
            updateDialog.show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            apkUri = FileProvider.getUriForFile(HomeActivity.this, "com.weldero.msater.ffileprovider", new File(filePath));
        } else {
            apkUri = Uri.fromFile(new File(filePath));
        }
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // NEW_TASK lets the package installer open as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Posts the device record (app type, client type, alias and ROM kind) on a background thread;
     * the response is not read.
     */
    private void reportDeviceId() {
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                Map<String, String> deviceParams = new HashMap<>();
                deviceParams.put("app_type", "2");
                deviceParams.put("client_type", "1");
                deviceParams.put("mobile_id", mobileId);
                // isHuaweiRom is tested first, so a ROM for which both checks return true is
                // reported as "1"; neither gives "0".
                deviceParams.put("phone_type", DeviceRomUtils.isHuaweiRom() ? "1" : DeviceRomUtils.isXiaomiRom() ? "2" : "0");
                // The timestamp is read once so the signed string and the timestamp query
                // parameter carry the same value.
                long currentTimeMillis = System.currentTimeMillis();
                String deviceUrl = Api.unCustomerUrl
                        + SignUtils.sign(
                        "uncustomer" + currentTimeMillis
                                + "YOUR_SIGN_SALT")
                        + "&timestamp=" + currentTimeMillis;
                new ApiClient().postForm(deviceParams, "UTF-8", deviceUrl);
            }
        });
    }

    /**
     * Must run after setContentView and after immersionBar is created; initListeners depends on
     * every view found here.
     */
    private void initViews() {
        drawerLayout = findViewById(R.id.home_drawer);
        leftDrawerView = findViewById(R.id.home_left);
        titleBar = findViewById(R.id.home_titleBar);

        // titleBar(...) makes ImmersionBar pad the title bar below the status bar.
        immersionBar.titleBar(titleBar).init();
        titleBar.setTitle("抢单大厅");
        titleBar.setLocationVisibile();
        // Shows the city loaded from preferences in onCreate, which runs before this method.
        titleBar.setLocationData(BaseApplication.defaultCity, BaseApplication.locationReady);

        viewPager = findViewById(R.id.home_viewpager);
        // The adapter fixes page order: 0 orders hall, 1 order trips, 2 messages. onPageSelected
        // and HomeActicityReceiver rely on these indices.
        viewPager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
        homeState = findViewById(R.id.home_state_item);
    }

    private void initListeners() {
        // Switches the status bar to dark text while the drawer slides or is open, and back to
        // light text when it closes.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (immersionBar != null && ImmersionBar.isSupportStatusBarDarkFont()) {
                    immersionBar.statusBarDarkFont(true).init();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (immersionBar != null && ImmersionBar.isSupportStatusBarDarkFont()) {
                    immersionBar.statusBarDarkFont(true).init();
                }
                // Redirects an unapproved user (active "0") to the matching join screen when the
                // drawer opens, but only while userStatus is below 3. Each redirect adds 1, so
                // starting from 0 the redirect happens on three openings and stops on the fourth.
                if (BaseApplication.loggedIn) {
                    if (BaseApplication.networkConnected) {
                        if (BaseApplication.currentUser.getActive().equals("0") && BaseApplication.userStatus < 3) {
                            ToastUtils.show(HomeActivity.this, "审核暂未通过，请重新填写信息提交");
                            Intent intent;
                            // isCompany "1" selects the corporate join screen; any other value
                            // selects the personal one.
                            if (BaseApplication.currentUser.getIsCompany().equals("1")) {//公司
                                intent = new Intent(HomeActivity.this, CorporateIdentityJoinActivity.class);
                            } else {//个人
                                intent = new Intent(HomeActivity.this, JoinActivity.class);
                            }
                            intent.putExtra("userId", BaseApplication.currentUser.getUserId());
                            startActivity(intent);
                            BaseApplication.userStatus += 1;
                        }
                    }
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (immersionBar != null) {
                    immersionBar.statusBarDarkFont(false).init();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the bottom bar in step with swipes; the order page hides the location
                // control, and the other two show it.
                homeState.setBtnState(position);
                switch (position) {
                    case 0:
                        titleBar.setTitle("抢单大厅");
                        titleBar.setLocationVisibile();
                        break;
                    case 1:
                        titleBar.setTitle("订单行程");
                        titleBar.setLocationGone();
                        break;
                    case 2:
                        titleBar.setTitle("消息中心");
                        titleBar.setLocationVisibile();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Every one of these clicks lands in onClick(View), which tells them apart by view id.
        titleBar.setMineOnClickListener(this);
        titleBar.setTitleOnClickListener(this);
        titleBar.setOrderTypeOnClickListener(this);
        titleBar.setLocationOnClickListener(this);
        titleBar.setRepairClickListener(this);
        titleBar.setSlipSwitchOnSwitchListener(this);
        homeState.setItemClickListener(this);

    }

    /**
     * If any one of the eight permissions is missing, all eight are requested together under
     * request code 9999; the system does not prompt again for those already granted.
     */
    private void requestAppPermissions() {
        if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    HomeActivity.this,
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    9999);
        }
    }

    /**
     * 连接华为推送平台
     */
    private void connectHuaweiPush() {
        // This activity is registered as both connection and failure listener, so the outcome
        // arrives in onConnected or onConnectionFailed. onCreate always calls this, so onDestroy
        // finds huaweiApiClient set.
        huaweiApiClient = new HuaweiApiClient.Builder(this)
                .addApi(HuaweiPush.PUSH_API).addConnectionCallbacks(HomeActivity.this)
                .addOnConnectionFailedListener(HomeActivity.this).build();
        huaweiApiClient.connect();
    }

    /**
     * Asks only for the two storage permissions, under request code 8888; used when a forced
     * update needs to write the package.
     */
    private void requestStoragePermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    HomeActivity.this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    },
                    8888);
        }
    }

    /**
     * Posts the fixed verint value on a background thread. A "200" reply fills the version fields
     * and shows the update dialog on the main thread; "500" and other codes show nothing. Any
     * exception, from the request or from JSON parsing, is caught at the end and also shows
     * nothing.
     */
    private void checkVersionUpdate() {
        verintParams = new HashMap<>();
        // The same value 2401 appears in the file name that registerDownloadReceiver expects for a
        // finished download.
        verintParams.put("verint", "2401");
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    long currentTimeMillis = System.currentTimeMillis();
                    String url = Api.appVersionUrl
                            + SignUtils.sign(
                            "appversion" + currentTimeMillis
                                    + "YOUR_SIGN_SALT")
                            + "&timestamp=" + currentTimeMillis;
                    String result = new ApiClient().postForm(verintParams, "UTF-8", url);

                    JSONObject jsonObject = new JSONObject(result);
                    String code = jsonObject.getString("code");
                    if (code.equals("500")) {
                    } else if (code.equals("200")) {
                        JSONObject object = jsonObject.getJSONObject("data");
                        downloadLink = object.getString("link");
                        versionName = object.getString("version");
                        versionDetail = object.getString("detail");
                        // The server separates release notes with '#'; for example, "Fix A#Fix B"
                        // is shown on two lines.
                        versionDetail = versionDetail.replace("#", "\n");
                        forceUpdate = object.getString("force_update");
                        // Used only for the size shown in the dialog; installPackage compares
                        // against the length carried by the download broadcast.
                        fileSize = object.getLong("filesize");

                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                                // Converts bytes to mebibytes for display: 15728640 becomes 15.00
                                // and shows "15.00M"; 5000000 becomes about 4.768 and shows
                                // "4.77M".
                                float f = (float) fileSize / 1024 / 1024;
                                final NewVersionDialog newVersionDialog = new NewVersionDialog.Builder(HomeActivity.this)
                                        .setVersionName("v" + versionName)
                                        .setMessage("新版本特性" + "\n" + versionDetail)
                                        .setSize(decimalFormat.format(f) + "M")
                                        .setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // A forced update downloads the package directly,
                                                // but only once both storage permissions are held;
                                                // until then the dialog stays open and the user must
                                                // tap again after granting. A normal update first
                                                // opens the app's market page.
                                                if (forceUpdate.equals("true")) {
                                                    if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                                            || ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                                        ToastUtils.show(HomeActivity.this, "无访问SD卡权限，请先设置，否则无法更新");
                                                        requestStoragePermissions();
                                                    } else {
                                                        startDownload();
                                                        dialog.cancel();
                                                    }
                                                } else {
                                                    try {
                                                        dialog.cancel();
                                                        // dialog.cancel() runs before startActivity, so the
                                                        // dialog is already closed if the market intent
                                                        // fails and the catch block falls back to
                                                        // downloading.
                                                        Uri uri = Uri.parse("market://details?id=com.weldero.msater");
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(intent);
                                                    } catch (ActivityNotFoundException e) {
                                                        if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                                                || ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                                            ToastUtils.show(HomeActivity.this, "无访问SD卡权限，请先设置，否则无法更新");
                                                            requestAppPermissions();
                                                        } else {
                                                            dialog.cancel();
                                                            startDownload();
                                                        }
                                                    }
                                                }
                                            }
                                        })
                                        .create();


                                // A forced update dialog cannot be dismissed by touching outside
                                // it or by pressing back, so the upgrade button is the only way
                                // forward.
                                if (forceUpdate.equals("true")) {
                                    newVersionDialog.setCanceledOnTouchOutside(false);
                                    newVersionDialog.setCancelable(false);
                                } else {
                                    newVersionDialog.setCanceledOnTouchOutside(true);
                                    newVersionDialog.setCancelable(true);
                                }
                                newVersionDialog.show();
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Creates the downloader and the completion receiver lazily, once each; later calls, such as
     * from the retry buttons, reuse them. It needs downloadLink, which checkVersionUpdate has set
     * before any path here can be reached.
     */
    private void startDownload() {
        if (countDownUtils == null) {
            countDownUtils = new CountDownUtils(HomeActivity.this);
        }
        if (downloadReceiver == null) {
            registerDownloadReceiver();
        }
        countDownUtils.start(downloadLink);
    }

    /**
     * Listens for the download-complete broadcast. The permission argument means only senders
     * holding that permission are delivered, and the null scheduler runs onReceive on the main
     * thread.
     */
    private void registerDownloadReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.test.downloadComplete");
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String downloadFile = intent.getStringExtra("downloadFile");
                // A missing fileLength extra defaults to 0, which installPackage then compares
                // with the file's length on disk.
                final long fileLength = intent.getLongExtra("fileLength", 0);
                // The constant is on the left, so a null downloadFile is rejected without a
                // NullPointerException; files other than the expected package name are ignored.
                if (!(Api.detectFilePrefix + "2401.apk").equals(downloadFile)) {
                    return;
                }
                // Replaces updateDialog, so installPackage can dismiss this dialog when the size
                // check fails.
                updateDialog = new SureSingleDialog.Builder(HomeActivity.this)
                        .setTitle("安装包下载成功！")
                        .setNegativeButton("重新下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                startDownload();
                            }
                        })
                        .setPositiveButton("去安装", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                installPackage(downloadFile, fileLength);
                            }
                        })
                        .create();
                updateDialog.setCanceledOnTouchOutside(false);
                if (forceUpdate.equals("true")) {
                    updateDialog.setCancelable(false);
                } else {
                    updateDialog.setCancelable(true);
                }
                updateDialog.show();
                // Starts the install right away as well; if the size does not match,
                // installPackage replaces this dialog with the retry dialog, and the "去安装" button
                // repeats the same check.
                installPackage(downloadFile, fileLength);
            }
        };
        registerReceiver(downloadReceiver, intentFilter, "com.weldero.msater.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    /**
     * Registers four receivers and stores each one in its field, so onDestroy unregisters exactly
     * those that were registered. If a registration throws, onCreate swallows it, and the fields
     * not yet set stay null and are skipped.
     */
    private void registerReceivers() {
        networkReceiver = new NetworkReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // NetworkReceiver handles connectivity changes; this activity reads only the resulting
        // BaseApplication.networkConnected flag.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, intentFilter);
        activeReceiver = new HomeActicityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.weldero.msater.receiver.HomeActicityReceiver");
        registerReceiver(activeReceiver, filter);
        msgReceiver = new HomeActicityMsgReceiver();
        IntentFilter msgFilter = new IntentFilter();
        msgFilter.addAction("com.weldero.msater.receiver.HomeActicityMsgReceiver");
        registerReceiver(msgReceiver, msgFilter);
        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("action.updateUI");
        // The pushEventReceiver field is declared further down, next to lastBackPressTime.
        pushEventReceiver = new PushEventReceiver();
        registerReceiver(pushEventReceiver, filter3);
    }

    /**
     * Dispatches on the int extra "type": 1 brings a push token, 2 a connection state, 4 a push
     * message, 5 a registration signal. Other values are ignored.
     */
    private class PushEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String pushText;
            Intent activeIntent;
            Intent orderIntent;
            int type = intent.getExtras().getInt("type");
            if (type == 1) {//token注册成功
                // The token is stored in BaseApplication.cityName; on a Huawei ROM it also becomes
                // mobileId and is sent as the JPush alias, and the alias callback reports it on
                // success.
                BaseApplication.cityName = intent.getExtras().getString("token");
                Log.i(logTag, "华为注册成功");
                if (DeviceRomUtils.isHuaweiRom()) {
                    mobileId = BaseApplication.cityName;
                    UserInfoSyncManager.startSync(BaseApplication.appContext);
                    aliasHandler.sendMessage(aliasHandler.obtainMessage(aliasMessageWhat, mobileId));
                }
            } else if (type == 2) {//连接状态
                boolean pushState = intent.getExtras().getBoolean("pushState");
                if (pushState) {
                    Log.i(logTag, "已连接");
                } else {
                    Log.i(logTag, "未连接");
                }
            } else if (type == 4) {
                // The message is unwrapped by decodeSeason and then parsed again as an object. Its
                // "type" field picks the action: "3" and "4" are forwarded to
                // HomeActicityReceiver, "5" opens ContainerActivityT for a logged-in user, and "8"
                // and "9" go to both HomeActicityReceiver and the OrderReceiver action. Any other
                // type, or any parse failure, does nothing.
                String pushText2 = intent.getExtras().getString("message");
                try {
                    String decodedPush = decodeSeason(pushText2);
                    JSONObject jsonObject = new JSONObject(decodedPush);
                    pushText = jsonObject.getString("type");
                    if (pushText.equals("3") || pushText.equals("4")) {
                        activeIntent = new Intent();
                        activeIntent.setAction("com.weldero.msater.receiver.HomeActicityReceiver");
                        activeIntent.putExtra("type", pushText);
                        context.sendBroadcast(activeIntent);
                    } else if (pushText.equals("5")) {
                        if (BaseApplication.loggedIn) {
                            Intent intent1 = new Intent(context, ContainerActivityT.class);
                            // NEW_TASK is set because the activity is started from the receiver's
                            // context rather than from this activity.
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent1.putExtra("id", 323456);
                            intent1.putExtra("remark", "1");
                            context.startActivity(intent1);
                        } else {
                            ToastUtils.show(context, "您还未登入");
                        }
                    } else if (pushText.equals("8") || pushText.equals("9")) {
                        activeIntent = new Intent();
                        activeIntent.setAction("com.weldero.msater.receiver.HomeActicityReceiver");
                        activeIntent.putExtra("type", pushText);
                        context.sendBroadcast(activeIntent);
                        orderIntent = new Intent();
                        orderIntent.setAction("com.weldero.msater.receiver.OrderReceiver");
                        orderIntent.putExtra("type", pushText);
                        context.sendBroadcast(orderIntent);
                    }
                } catch (Exception e) {
                }
            } else if (type == 5) {//小米推送registerId
                // On a ROM for which isXiaomiRom is true, the value in
                // BaseApplication.districtName becomes mobileId and goes through the same alias
                // path as the Huawei token.
                if (DeviceRomUtils.isXiaomiRom()) {
                    mobileId = BaseApplication.districtName;
                    UserInfoSyncManager.startSync(BaseApplication.appContext);
                    aliasHandler.sendMessage(aliasHandler.obtainMessage(aliasMessageWhat, mobileId));
                }
            }
        }
    }

    /**
     * Fetches page 1 of the push chat for the current user in the background and rebuilds
     * BaseApplication.messages from it. is_view "1" is sent only when
     * BaseApplication.pushRegistered is true. It relies on requestClient, which onCreate creates
     * before onResume can call this method.
     */
    private void loadPushChats() {
        chatLoaded = false;
        chatParams = new HashMap<>();
        chatParams.put("user_id", BaseApplication.currentUser.getUserId());
        chatParams.put("page", "1");
        if (BaseApplication.pushRegistered) {
            chatParams.put("is_view", "1");
        }
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long currentTimeMillis = System.currentTimeMillis();
                String pushChatUrl = Api.newPushChatUrl
                        + SignUtils.sign(
                        "getnewpushchat" + currentTimeMillis
                                + "YOUR_SIGN_SALT")
                        + "&timestamp=" + currentTimeMillis;
                String result = requestClient.postForm(chatParams, "UTF-8", pushChatUrl);
                try {
                    JSONObject chatObject = new JSONObject(result);
                    if (chatObject.getString("code").equals("200")) {
                        // The shared list is replaced before any item is parsed, so a
                        // JSONException partway through leaves it with only the items added so
                        // far.
                        BaseApplication.messages = new ArrayList<>();
                        JSONObject dataObject = chatObject.getJSONObject("data");
                        JSONArray chatArray = dataObject.getJSONArray("chat");
                        // Walks the array from last to first, so the list is in reverse server
                        // order: server items [a, b, c] become [c, b, a].
                        for (int i = chatArray.length() - 1; i >= 0; i--) {
                            JSONObject chatItem = chatArray.getJSONObject(i);
                            WorkOrderMessage message = new WorkOrderMessage();
                            message.setType(chatItem.getString("type"));
                            // Type "1" adds two entries, the item itself and then its nested
                            // "chat" object, so one server item can become two messages.
                            if (chatItem.getString("type").equals("1")) {
                                message.setContent(chatItem.getString("content"));
                                message.setCreatetime(chatItem.getString("createtime"));
                                BaseApplication.messages.add(message);
                                JSONObject maxChatItem = chatItem.getJSONObject("chat");
                                message = new WorkOrderMessage();
                                message.setType(maxChatItem.getString("type"));
                                message.setContent(maxChatItem.getString("content"));
                                message.setCreatetime(maxChatItem.getString("createtime"));
                                BaseApplication.messages.add(message);
                            } else if (chatItem.getString("type").equals("2")) {
                                message.setContent(chatItem.getString("content"));
                                // The fixed feedback text is stored without a createtime; every
                                // other type "2" item carries one.
                                if (!chatItem.getString("content").equals("亲，您的反馈是我们前进的动力:)")) {
                                    message.setCreatetime(chatItem.getString("createtime"));
                                }
                                BaseApplication.messages.add(message);
                            } else if (chatItem.getString("type").equals("3")) {
                                message.setName(chatItem.getString("name"));
                                message.setContent(chatItem.getString("content"));
                                message.setCreatetime(chatItem.getString("createtime"));
                                // The two PK reminder names have no orderinfo object, so order
                                // number and total price are read for every other type "3" name
                                // only.
                                if (!chatItem.getString("name").equals("PK成功提醒") && !chatItem.getString("name").equals("PK失败提醒")) {
                                    message.setOrderNum(chatItem.getJSONObject("orderinfo").getString("order_no"));
                                    message.setTotalPrice(chatItem.getJSONObject("orderinfo").getString("total_price"));
                                }
                                BaseApplication.messages.add(message);
                            } else if (chatItem.getString("type").equals("4")) {
                                message.setName(chatItem.getString("title"));
                                message.setContent(chatItem.getString("stitle"));
                                // Only the first thumbnail's "file" is kept; an empty img_thumb
                                // array throws and ends the parse through the catch below.
                                message.setImage(chatItem.getJSONArray("img_thumb").getJSONObject(0).getString("file"));
                                message.setCreatetime(chatItem.getString("createtime"));
                                message.setUrl(chatItem.getString("url"));
                                BaseApplication.messages.add(message);
                            }
                        }
                        // The unread count from is_view_count is kept in sessionKey and shown as
                        // the repair tip; the admin's face and name go to pushId and deviceId.
                        BaseApplication.sessionKey = dataObject.getString("is_view_count");
                        JSONObject iconObject = dataObject.getJSONObject("author").getJSONObject("admin");
                        BaseApplication.pushId = iconObject.getString("face");
                        BaseApplication.deviceId = iconObject.getString("name");
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // View updates must run on the main thread, hence the hop back
                                // from the worker thread.
                                titleBar.setRepairTip(BaseApplication.sessionKey);
                            }
                        });
                    }
                    // Set back to true on success and on a JSONException alike, so the next
                    // onResume can load again.
                    chatLoaded = true;
                } catch (JSONException e) {
                    chatLoaded = true;
                }
            }
        });
    }

    /**
     * Serves three fixed pages. FragmentPagerAdapter calls getItem only when no fragment exists
     * yet for a position, so each call builds a fresh instance. The default branch cannot be
     * reached, since getCount is 3.
     */
    class HomePagerAdapter extends FragmentPagerAdapter {

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new SingleFragment();
                    break;
                case 1:
                    fragment = new OrderFragment();
                    break;
                case 2:
                    fragment = new MsgFragment();
                    break;
                default:
                    fragment = new SingleFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Sets the global flag to true if either mobile data or Wi-Fi is connected. onResume calls it
     * only while the flag is false, so there it can only raise the flag.
     */
    private void checkNetworkState() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo dataNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((dataNetworkInfo != null && dataNetworkInfo.isConnected()) || (wifiNetworkInfo != null && wifiNetworkInfo.isConnected())) {
            BaseApplication.networkConnected = true;
        } else {
            BaseApplication.networkConnected = false;
        }
    }

    /**
     * Starts true and is cleared once a task dialog path runs; after that, onResume shows no more
     * task dialogs for the life of this activity instance.
     */
    private boolean needNoviceTask = true;

    /**
     * 显示新手任务
     */
    private void showNoviceTaskIfNew() {
        // Shows the novice task only when JoinHd is "0" and the account is less than 7 days
        // (604800 s) old; otherwise it falls through to the invite-friend task. For example, an
        // account created 3 days ago is 259200 s old and gets the dialog.
        if (BaseApplication.currentUser.getJoinHd().equals("0")) {
            try {
                // A createtime that is not a number throws NumberFormatException, which is caught;
                // the invite-friend task is then shown instead.
                long timeStamp = Long.parseLong(BaseApplication.currentUser.getCreatetime());
                // Dividing currentTimeMillis by 1000 gives seconds, so createtime is compared as a
                // Unix time in seconds.
                if (System.currentTimeMillis() / 1000 - timeStamp < 7 * 24 * 60 * 60) {
                    needNoviceTask = false;
                    closeLeftDrawer();
                    NoviceTaskDialog dialog = new NoviceTaskDialog.Builder(this)
                            .setImageUrl("/Uploads/master/novice_task_image.png")
                            .setOnImageClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(HomeActivity.this, ContainerActivityT.class);
                                    intent.putExtra("id", 723456);
                                    startActivity(intent);
                                    dialog.cancel();
                                }
                            }).build();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    return;
                }
            } catch (NumberFormatException e) {
            }
        }
        showInviteFriendTask();
    }

    /**
     * 显示推荐好友
     */
    private void showInviteFriendTask() {
        // Clears needNoviceTask even when no dialog is shown, so reaching this method ends the
        // onboarding dialogs.
        needNoviceTask = false;
        closeLeftDrawer();
        if (BaseApplication.currentUser.getTjCount().equals("0")) {
            NoviceTaskDialog dialog = new NoviceTaskDialog.Builder(this)
                    .setImageUrl("/Uploads/master/invite_friend_image.png")
                    .setOnImageClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(HomeActivity.this, ContainerActivityT.class);
                            intent.putExtra("id", 733456);
                            startActivity(intent);
                            dialog.cancel();
                        }
                    }).build();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * 显示专业技能福利
     */
    private void showSkillWelfareTask() {
        // Entry point from onResume. A personal account whose fieldFour is null, "null", "" or "0"
        // gets the skill dialog; any other account with accountType "1" moves on to
        // showNoviceTaskIfNew. If accountType is not "1", nothing is shown and needNoviceTask
        // stays true, so the check repeats on each resume.
        if (BaseApplication.currentUser.getIsCompany().equals("0")) {//个人
            if (BaseApplication.currentUser.getFieldFour() == null
                    || BaseApplication.currentUser.getFieldFour().equals("null")
                    || BaseApplication.currentUser.getFieldFour().equals("")
                    || BaseApplication.currentUser.getFieldFour().equals("0")) {
                needNoviceTask = false;
                NoviceTaskDialog dialog = new NoviceTaskDialog.Builder(this)
                        .setImageUrl("/Uploads/master/skill_welfare_image.png")
                        .setOnImageClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(HomeActivity.this, ContainerActivityT.class);
                                intent.putExtra("id", 823456);
                                startActivity(intent);
                                dialog.cancel();
                            }
                        }).build();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
                if (BaseApplication.currentUser.getAccountType().equals("1")) {
                    showNoviceTaskIfNew();
                }
            }
        } else {
            if (BaseApplication.currentUser.getAccountType().equals("1")) {
                showNoviceTaskIfNew();
            }
        }
    }

    /**
     * Public so other screens can close the drawer; it does nothing until initViews has found both
     * views.
     */
    public void closeLeftDrawer() {
        if (drawerLayout != null && leftDrawerView != null) {
            drawerLayout.closeDrawer(leftDrawerView);
        }
    }

    @Override
    public void onSwitchChanged(boolean state) {
        if (state) {
            Toast.makeText(this, "开关已经开启", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "开关已经关闭", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Public hook for other code; ignored until initViews has set titleBar.
     */
    public void updateMineTip(int visibility) {
        if (titleBar != null) {
            titleBar.setMineTipVisibility(visibility);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Routes every registered click by view id; ids not listed here come from the bottom state
        // bar and reach the default branch.
        switch (view.getId()) {
            case R.id.title_bar_mine:
                drawerLayout.openDrawer(leftDrawerView);
                break;
            case R.id.title_bar_title:
                // The title acts as a filter toggle only on the order page, checked by comparing
                // the visible title text.
                if (titleBar.getTitle().equals("订单行程")) {
                    intent = new Intent();
                    intent.putExtra("isShow", "1");
                    intent.setAction("com.weldero.msater.receiver.OrderReceiver");
                    sendBroadcast(intent);
                }
                break;
            case R.id.title_bar_order_type:
                intent = new Intent();
                intent.putExtra("isShow", "1");
                intent.setAction("com.weldero.msater.receiver.OrderReceiver");
                sendBroadcast(intent);
                break;
            case R.id.title_bar_location_layout:
                // When locationReady is already set, this only redraws the city. Otherwise it
                // marks the location ready, redraws, and broadcasts the SingleLocationReceiver
                // action with no extras.
                if (BaseApplication.locationReady) {
                    titleBar.setLocationData(BaseApplication.defaultCity, BaseApplication.locationReady);
                } else {
                    ToastUtils.show(this, "定位中...");
                    BaseApplication.locationReady = true;
                    titleBar.setLocationData(BaseApplication.defaultCity, BaseApplication.locationReady);
                    intent = new Intent();
                    intent.setAction("com.weldero.msater.receiver.SingleLocationReceiver");
                    sendBroadcast(intent);
                }
                break;
            case R.id.title_bar_repair:
                // The work order screen needs both a network connection and a login; without login
                // the user goes to LoginActivity.
                if (BaseApplication.networkConnected) {
                    if (BaseApplication.loggedIn) {
                        intent = new Intent(this, WorkOrderActivity.class);
                        startActivity(intent);
                    } else {
                        ToastUtils.show(this, "请先登入");
                        intent = new Intent(this, LoginActivity.class);
                        startActivity(intent);
                    }
                } else {
                    ToastUtils.show(this, "请检查网络连接");
                }
                break;
            default:
                UserInfoSyncManager.startSync(getApplicationContext());
                // homeState.setState switches both the page and the title for the tapped item; the
                // third item also sends a logged-out user to login.
                homeState.setState(view.getId(), viewPager, titleBar);
                if (view.getId() == R.id.state_item_layout03 && !BaseApplication.loggedIn) {
                    intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Handles page and drawer commands sent by string "type": none opens the drawer; "3", "8" and
     * "9" select page 1; "4" closes the drawer and selects page 0; "888" asks for the version
     * check. Null checks return early if the views are not set yet.
     */
    public class HomeActicityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            if (type == null) {
                if (drawerLayout == null) {
                    return;
                }
                drawerLayout.openDrawer(leftDrawerView);
            } else if (type.equals("3")) {
                if (viewPager == null) {
                    return;
                }
                viewPager.setCurrentItem(1);
            } else if (type.equals("4")) {
                closeLeftDrawer();
                if (viewPager == null) {
                    return;
                }
                viewPager.setCurrentItem(0);
            } else if (type.equals("8") || type.equals("9")) {
                if (viewPager == null) {
                    return;
                }
                viewPager.setCurrentItem(1);
            } else if (type.equals("888")) {
                // Uses the same conditions as onCreate, so at most one version check runs per
                // activity instance, whichever path comes first.
                if (BaseApplication.networkConnected && !BaseApplication.debugEnabled && updateChecked) {
                    updateChecked = false;
                    checkVersionUpdate();
                }
            }
        }

    }

    /**
     * Updates the title bar on request: "1" sets the repair tip count, "2" redraws the location,
     * "3" marks the location ready if needed, and "4" saves the city. It expects a "type" extra on
     * every broadcast.
     */
    public class HomeActicityMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            if (type.equals("1")) {
                String countString = intent.getStringExtra("count");
                if (countString != null) {
                    // A missing count is shown as "0".
                    titleBar.setRepairTip(countString);
                } else {
                    titleBar.setRepairTip("0");
                }
            } else if (type.equals("2")) {
                titleBar.setLocationData(BaseApplication.defaultCity, BaseApplication.locationReady);
            } else if (type.equals("3")) {
                if (!BaseApplication.locationReady) {
                    BaseApplication.locationReady = true;
                    titleBar.setLocationData(BaseApplication.defaultCity, BaseApplication.locationReady);
                    Intent it = new Intent();
                    it.setAction("com.weldero.msater.receiver.SingleLocationReceiver");
                    // The "send" extra of "1" tells this broadcast apart from the one sent from
                    // onClick, which has no extras.
                    it.putExtra("send", "1");
                    sendBroadcast(it);
                } else {
                    titleBar.setLocationData(BaseApplication.defaultCity, BaseApplication.locationReady);
                }
            } else if (type.equals("4")) {
                // Saving under location_address makes this city the default that onCreate loads on
                // the next launch, in place of "深圳市".
                preferences.edit().putString("location_address", BaseApplication.defaultCity).apply();
                titleBar.setLocationData(BaseApplication.defaultCity, BaseApplication.locationReady);
            }
        }

    }

    /**
     * Starts two background tasks once connected: one enables normal and notification messages,
     * the other requests a token. await() blocks until the result arrives, which is why it must
     * not run on the main thread.
     */
    @Override
    public void onConnected() {
        Log.i(logTag, "HuaweiApiClient 连接成功");
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                HuaweiPush.HuaweiPushApi.enableReceiveNormalMsg(huaweiApiClient, true);
                HuaweiPush.HuaweiPushApi.enableReceiveNotifyMsg(huaweiApiClient, true);
            }
        });
//触发获取推送通道任务
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                TokenResult result = HuaweiPush.HuaweiPushApi.getToken(huaweiApiClient).await();
                // A return code of 0 is only logged; the token value itself is taken from the type
                // 1 broadcast handled in PushEventReceiver.
                if (result != null && result.getTokenRes() != null && result.getTokenRes().getRetCode() == 0) {
                    Log.i(logTag, "获取push token 成功，等待广播");
                }
                HuaweiPush.HuaweiPushApi.getPushState(huaweiApiClient);
            }
        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(logTag, "HuaweiApiClient连接失败，错误码：" + connectionResult.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int errorCode) {
        Log.i(logTag, "HuaweiApiClient 连接断开");
    }

    /**
     * The order of steps matters: immersionBar must exist before initViews, preferences and
     * defaultCity before the receivers and title bar use them, initViews before initListeners, and
     * requestClient before onResume calls loadPushChats. The Huawei push connection and
     * ProcessService2 are started on every create.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        AutoLayoutConifg.getInstance().useDeviceSize();

        immersionBar = ImmersionBar.with(this);
        immersionBar.init();

        preferences = getSharedPreferences("Msater", MODE_PRIVATE);
        BaseApplication.defaultCity = preferences.getString("location_address", "深圳市");
        try {
            // Both Exception and Error are swallowed, so a failed registration does not stop the
            // screen from loading; onDestroy skips receivers whose fields remain null.
            registerReceivers();
        } catch (Exception | Error ignored) {
        }
        initViews();
        initListeners();
        viewPager.setCurrentItem(0);
        // A limit of 2 keeps the two pages on either side alive, so with three pages all fragments
        // stay in memory once created.
        viewPager.setOffscreenPageLimit(2);
        requestAppPermissions();

        chatLoaded = true;
        requestClient = new ApiClient();

        if (BaseApplication.networkConnected && !BaseApplication.debugEnabled && updateChecked) {
            updateChecked = false;
            checkVersionUpdate();
        }
        if (BaseApplication.loggedIn) {
            // Unlike the drawer check, this redirect ignores userStatus and does not change it.
            if (BaseApplication.currentUser.getActive().equals("0")) {
                ToastUtils.show(HomeActivity.this, "审核暂未通过，请重新填写信息提交");
                Intent intent;
                if (BaseApplication.currentUser.getIsCompany().equals("1")) {//公司
                    intent = new Intent(HomeActivity.this, CorporateIdentityJoinActivity.class);
                } else {//个人
                    intent = new Intent(HomeActivity.this, JoinActivity.class);
                }
                intent.putExtra("userId", BaseApplication.currentUser.getUserId());
                startActivity(intent);
            }
        } else if (!DeviceRomUtils.isHuaweiRom() && !DeviceRomUtils.isXiaomiRom()) {
            String serialNumber = null;
            try {
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                Method getter = clazz.getMethod("get", String.class, String.class);
                serialNumber = (String) getter.invoke(clazz, "ro.serialno",
                        "unknown");
            } catch (Exception ignored) {
            }
            // If reflection fails, serialNumber stays null; both null and "unknown" fall back to
            // the current time. A 13-digit millisecond timestamp plus "LOGINOUT" gives 21
            // characters, and a serial "ABC123" gives "ABC123LOGINOUT".
            if (serialNumber != null && serialNumber.equals("unknown")) {
                mobileId = System.currentTimeMillis() + "LOGINOUT";
            } else if (serialNumber != null) {
                mobileId = serialNumber + "LOGINOUT";
            } else {
                mobileId = System.currentTimeMillis() + "LOGINOUT";
            }
            // Caps the alias at 40 characters, the same limit the alias callback uses on retry.
            if (mobileId.length() > 40) {
                mobileId = mobileId.substring(0, 40);
            }
            aliasHandler.sendMessage(aliasHandler.obtainMessage(aliasMessageWhat, mobileId));
        }
        connectHuaweiPush();
        startService(new Intent(this, ProcessService2.class));
    }


    /**
     * Each receiver is unregistered only if its field was set; huaweiApiClient is always set by
     * connectHuaweiPush in onCreate.
     */
    @Override
    protected void onDestroy() {
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        if (activeReceiver != null) {
            unregisterReceiver(activeReceiver);
        }
        if (msgReceiver != null) {
            unregisterReceiver(msgReceiver);
        }
        if (pushEventReceiver != null) {
            unregisterReceiver(pushEventReceiver);
        }
        huaweiApiClient.disconnect();
        if (immersionBar != null) {
            immersionBar.destroy();
        }
        super.onDestroy();
    }

    /**
     * Time of the back press that showed the exit toast; 0 means the first press always shows it.
     */
    private long lastBackPressTime = 0;
    private PushEventReceiver pushEventReceiver;

    /**
     * Back during a forced update is consumed and does nothing. Otherwise the first press, or any
     * press more than 2000 ms after the last toast, shows the toast and records the time. A second
     * press within 2 s sends the task to the background, or opens the home screen if
     * moveTaskToBack returns false. For example, presses at 0 ms and 1500 ms background the app,
     * while presses at 0 ms and 2500 ms show the toast twice. This branch always returns true.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                boolean canQuit = false;
                if (forceUpdate.equals("true")) {
                    canQuit = true;
                } else {
                    long now = System.currentTimeMillis();
                    if (now - lastBackPressTime > 2000) {
                        ToastUtils.show(this, "再按一次退出程序");
                        lastBackPressTime = now;
                        canQuit = true;
                    } else {
                        canQuit = moveTaskToBack(false);
                        if (!canQuit) {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            startActivity(intent);
                            canQuit = true;
                        }
                    }
                }
                return canQuit;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with StatService.onResume in onResume to close the page session for the statistics
        // library.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        UserInfoSyncManager.startSync(getApplicationContext());
        StatService.onResume(this);
        if (BaseApplication.loggedIn) {
            if (BaseApplication.networkConnected && chatLoaded) {
                loadPushChats();
            }
        }
        if (needNoviceTask && preferences.getBoolean("ACTIVE_KEY", true)) {
            if (BaseApplication.loggedIn) {
                showSkillWelfareTask();
            }
        }
        if (!BaseApplication.networkConnected) {
            checkNetworkState();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // state is deliberately not saved
    }

}
