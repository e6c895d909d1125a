/*
 * Drives the settings screen: it inflates the layout, reads two push switches from the "Msater"
 * shared preferences, and routes every click through a single onClick switch on the view id. The
 * toggles flip a stored boolean and its icon, share and about open ContainerActivityS, and the
 * clean and logout items clear the cache or the global session. The update check posts to the
 * version endpoint on a background thread and returns to the main thread to show a dialog. From
 * that dialog, startDownload hands the link to CountDownUtils, and a receiver registered on the
 * first download catches completion and calls installApk, which checks the file length before
 * launching the installer.
 */
package com.weldero.msater.fragment.account;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.control.ContainerActivityS;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.cache.CacheUtils;
import com.weldero.msater.dialog.GrabSingleDialog;
import com.weldero.msater.dialog.NewVersionDialog;
import com.weldero.msater.dialog.SureSingleDialog;
import com.weldero.msater.service.CountDownUtils;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 软件设置界面
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    private ImageView voicePushButton; // 语音推送开关
    private ImageView activePushButton; // 活动推送开关
    private AutoRelativeLayout thumbUpLayout; // 给好评
    private AutoRelativeLayout shareLayout; // 分享app
    private AutoRelativeLayout aboutLayout; // 关于

    private AutoRelativeLayout checkUpLayout; //检测新版本
    private TextView versionText; //当前app版本
    private AutoRelativeLayout cleanLayout; //清除缓存
    private TextView logoutText; // 退出登录

    /**
     * Assigned in initSwitchStates. isVoiceOn, isActiveOn and both toggles read it, so
     * initSwitchStates must run first; onCreateView ensures this before any click can reach the
     * toggles.
     */
    private SharedPreferences prefs;
    private LoadingDialog  loadingDialog;               //加载动画
    /**
     * Form fields for the version request, rebuilt on every checkUpdate call with only the verint
     * entry.
     */
    private Map<String, String> versionParams;
    /**
     * These fields are filled from a 200 response on the background thread and read later by the
     * dialog and by startDownload, which downloads whatever link the last successful check stored.
     */
    private String  downloadLink ;
    private String  latestVersion ;
    private String  versionDetail ;
    /**
     * Compared against the exact string "true", so any other server value counts as not forced.
     * The value from the last response is kept between checks.
     */
    private String  forceUpdate = "false";//false不强制更新
    /**
     * Size in bytes, used only for the size shown in the dialog. installApk compares the file
     * against the length carried by the download broadcast instead.
     */
    private long    fileSize ;
    /**
     * Stays null until the first startDownload call. A non-null value means the receiver is
     * registered, which startDownload and onDestroy rely on.
     */
    private BroadcastReceiver downloadReceiver;
    /**
     * Created lazily and reused, so repeated downloads and retries go through one instance.
     */
    private CountDownUtils    downloadHelper;
    /**
     * Holds whichever download-result dialog is currently showing. installApk dismisses it on a
     * failed check, so the receiver must assign it before installApk runs.
     */
    private SureSingleDialog  sureDialog ;             //安装包下载结果对话框
    private View rootView;

    /**
     * 从sharedpreference文件中获取存储的数据
     */
    private void initSwitchStates(){
        //开关开启时重新写入开启状态
        prefs = getActivity().getSharedPreferences("Msater", Context.MODE_PRIVATE);
        // Both keys default to true when absent. On first open both switches therefore appear on
        // and the true value is written back; for example, a fresh install stores VOICE_KEY=true
        // and shows btn_set_light.
        if (isVoiceOn() == true) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("VOICE_KEY", true);
            editor.commit();
            voicePushButton.setBackgroundResource(R.mipmap.btn_set_light);
        }else {
            voicePushButton.setBackgroundResource(R.mipmap.btn_set_normal);
        }
        if (isActiveOn() == true) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("ACTIVE_KEY", true);
            editor.commit();
            activePushButton.setBackgroundResource(R.mipmap.btn_set_light);
        }else {
            activePushButton.setBackgroundResource(R.mipmap.btn_set_normal);
        }
    }

    /**
     * 打开内容详情
     * @param id:关于、分享
     */
    private void openContainer(int id){
        // ContainerActivityS picks its content from the "id" extra, which here is the clicked
        // layout's resource id.
        Intent intent = new Intent(getActivity(), ContainerActivityS.class);
        intent.putExtra("id", id);
        startActivity(intent);
    }

    /**
     * 自定义提醒框弹出
     * @param ms 提示内容
     */
    private void showMessage(String ms) {
        // Title-only tip dialog that the user can close by tapping outside it.
        GrabSingleDialog tipDialog = new GrabSingleDialog.Builder(getContext())
                .setTitle(ms)
                .create();
        tipDialog.setCanceledOnTouchOutside(true);
        tipDialog.show();
    }

    /**
     * 安装下载好的安装包
     * @param fileName 安装包路径
     * @param desFileSize 期望的文件大小
     */
    private void installApk(String fileName, long desFileSize) { //安装包安装
        // Compares the file on disk with the length from the download broadcast. A mismatch, such
        // as 1048576 expected against 524288 on disk, counts as a broken download: the success
        // dialog is replaced with a retry prompt and the installer is not launched.
        if(new File(fileName) == null || desFileSize != new File(fileName).length()) {
            //文件有残缺，说明文件下载时出现异常
            sureDialog.dismiss();
            sureDialog = new SureSingleDialog.Builder(getContext()).setTitle("安装包下载失败，是否重新下载？").
                    setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Retrying reuses the stored downloadLink, and completion comes back through
                    // the same registered receiver.
                    startDownload();
                }
            }).create();
            sureDialog.setCanceledOnTouchOutside(false);
            sureDialog.show();
            return;
        }

        Intent promptInstall = new Intent(Intent.ACTION_VIEW);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= 24) {//判读版本是否在7.0以上
            //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
            promptInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(getActivity(), "com.weldero.msater.ffileprovider", new File(fileName));
        }else{
            // On older versions a plain file URI works, and a new-task flag is added instead of
            // the read grant.
            promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uri = Uri.fromFile(new File(fileName));
        }
        // The package-archive MIME type routes the intent to the system package installer.
        promptInstall.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(promptInstall);
    }

    private boolean isVoiceOn() {
        // A missing key reads as true, which matches the initial switch state.
        return prefs.getBoolean("VOICE_KEY", true);
    }

    private boolean isActiveOn() {
        return prefs.getBoolean("ACTIVE_KEY", true);
    }

    private void findViews(){
        voicePushButton    = (ImageView) rootView.findViewById(R.id.software_set_voice_push);
        activePushButton   = (ImageView) rootView.findViewById(R.id.software_set_active_push);
        thumbUpLayout      = (AutoRelativeLayout)rootView.findViewById(R.id.software_set_thumb_up);
        shareLayout        = (AutoRelativeLayout)rootView.findViewById(R.id.software_set_share);
        aboutLayout        = (AutoRelativeLayout)rootView.findViewById(R.id.software_set_about);
        checkUpLayout      = (AutoRelativeLayout)rootView.findViewById(R.id.software_set_check_up);
        versionText        =(TextView) rootView.findViewById(R.id.software_set_version);
        cleanLayout        = (AutoRelativeLayout) rootView.findViewById(R.id.software_set_clean);
        logoutText         = (TextView) rootView.findViewById(R.id.software_set_login_out);
    }

    private void bindClickListeners(){
        voicePushButton.setOnClickListener(this);
        activePushButton.setOnClickListener(this);
        thumbUpLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        checkUpLayout.setOnClickListener(this);
        cleanLayout.setOnClickListener(this);
        logoutText.setOnClickListener(this);
    }

    private void requestStoragePermission(){
        //动态获取存储卡访问权限
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Requests both storage permissions together when either one is missing. The result
            // goes to the hosting activity's permission callback under request code 8888, and
            // nothing here resumes the download, so the user must tap upgrade again after
            // granting.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 8888);
        }
    }

    private void checkUpdate(){
        versionParams = new HashMap<>();
        // The version request carries only this field.
        versionParams.put("verint", "2401");
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                try{
                    long timestamp = System.currentTimeMillis();
                    // The signature is computed over "appversion" plus the timestamp, and that
                    // same timestamp value is appended as a query parameter, so both must come
                    // from the one variable.
                    String json = Api.postForm(versionParams,"UTF-8", Api.appVersionUrl + SignUtils.sign("appversion"+ timestamp + "YOUR_SIGN_SALT") + "&timestamp=" + timestamp);
                    JSONObject jsonObject = new JSONObject(json);
                    // Code "500" means no newer version and code "200" carries update data. Any
                    // other code only reaches the final dismissal below; a missing "code" or data
                    // field throws JSONException and ends in the catch block.
                    if (jsonObject.getString("code").equals("500"))
                    {
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                // The fragment may have been detached while the request ran, so
                                // the UI is skipped when there is no activity.
                                if (getActivity() == null) {
                                    return;
                                }
                                showMessage("当前已是最新版本");
                            }
                        });
                    }
                    else if (jsonObject.getString("code").equals("200"))
                    {
                        JSONObject data = jsonObject.getJSONObject("data");
                        downloadLink = data.getString("link");
                        latestVersion = data.getString("version");
                        // The server separates lines of the release notes with '#', which become
                        // newlines for the dialog.
                        versionDetail = data.getString("detail").replace("#", "\n");
                        forceUpdate = data.getString("force_update");
                        fileSize = data.getLong("filesize");
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }
                                DecimalFormat df = new DecimalFormat("0.00");
                                // Bytes are converted to megabytes with two decimals: 15728640 /
                                // 1024 / 1024 = 15.0, shown as "15.00M", and 1572864 becomes
                                // "1.50M".
                                float size = (float)fileSize/1024f/1024f;
                                String sizeDisplay = new String(df.format(size)+"M") ;
                                NewVersionDialog toDownloadDialog = new NewVersionDialog.Builder(getActivity()).setVersionName("v"+latestVersion).setMessage("新版本特性\n"+versionDetail).setSize(sizeDisplay)
                                        .setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // A non-forced update first tries the market app; a
                                                // forced update skips it and downloads in-app.
                                                if (!forceUpdate.equals("true")) { //跳转到应用商店
                                                    try {
                                                        dialog.cancel();
                                                        Uri uri = Uri.parse("market://details?id=com.weldero.msater");
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(intent);
                                                    } catch (ActivityNotFoundException e) {
                                                        //没有安装到达应用市场的app，则手机应用下载
                                                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                                            // Without a market app, the download starts directly
                                                            // only when both storage permissions are already
                                                            // held. Otherwise a toast is shown, permission is
                                                            // requested, and the dialog stays open.
                                                            dialog.cancel();
                                                            startDownload();
                                                            return;
                                                        }else{ToastUtils.show(getActivity(),"无访问SD卡权限，请先设置，否则无法更新");
                                                            requestStoragePermission();
                                                        }
                                                    }
                                                } else {
                                                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                                        // The forced dialog cannot be cancelled, so it stays
                                                        // up until the permissions are granted and the
                                                        // download starts.
                                                        startDownload();
                                                        dialog.cancel();
                                                    } else{ToastUtils.show(getActivity(),"无访问SD卡权限，请先设置，否则无法更新");
                                                        requestStoragePermission();
                                                    }
                                                }
                                            }
                                        }).create();
                                // A forced update dialog cannot be closed by an outside tap or by
                                // back; a non-forced one can.
                                toDownloadDialog.setCanceledOnTouchOutside(forceUpdate.equals("true")?false : true);
                                toDownloadDialog.setCancelable(forceUpdate.equals("true")?false : true);
                                toDownloadDialog.show();
                            }
                        });
                    }
                    // Runs after either branch and after unknown codes, so a completed request
                    // always closes the loading dialog, even where the 500 branch already
                    // dismissed it.
                    ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                        }
                    });
                }catch (Exception e){
                    ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The failure path closes the loading dialog as well, so the spinner
                            // never stays after an error.
                            loadingDialog.dismiss();
                        }
                    });
                    // Called from the worker thread; showOnUiThread posts the toast to the main
                    // thread.
                    ToastUtils.showOnUiThread(getActivity(), "网络异常，获取数据失败");
                }
            }
        });
    }

    private void startDownload(){
        // Lazily creates the helper that runs the actual download.
        if(downloadHelper == null) {
            downloadHelper = new CountDownUtils(getActivity());
        }
        // Registers the receiver only once; later retries reuse it.
        if(downloadReceiver == null) {
            registerDownloadReceiver();
        }
        // downloadLink must already have been set by a successful checkUpdate.
        downloadHelper.start(downloadLink);
    }

    /**
     * 注册安装包下载成功后接收的广播
     */
    private void registerDownloadReceiver(){
        //注册接收下载成功消息广播Receiver
        IntentFilter filter = new IntentFilter("com.test.downloadComplete");
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String fileName = intent.getStringExtra("downloadFile");
                // The broadcast carries the saved path and its byte length. A missing length reads
                // as 0, so any non-empty file then fails installApk's check.
                final long fileLength = intent.getLongExtra("fileLength", 0);
                // Only the package file named by Api.detectFilePrefix plus "2401.apk" is handled;
                // broadcasts for other downloads are ignored.
                if (!(Api.detectFilePrefix + "2401.apk").equals(fileName)) {
                    return;
                }
                // The success dialog is shown, and installApk is also called right away below, so
                // the installer opens at once while the dialog remains for installing again or
                // re-downloading. If the length check fails, installApk dismisses this dialog and
                // shows the retry prompt instead.
                sureDialog = new SureSingleDialog.Builder(getActivity()).setTitle("安装包下载成功！").
                        setNegativeButton("重新下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                startDownload();
                            }
                        }).setPositiveButton("去安装", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        installApk(fileName, fileLength);
                    }
                }).create();
                sureDialog.setCanceledOnTouchOutside(false);
                sureDialog.show();
                installApk(fileName, fileLength);
            }
        };
        // Registered on the activity with a permission string, so only senders holding that
        // permission are delivered. Because it is registered on the activity, onDestroy
        // unregisters it from the activity.
        getActivity().registerReceiver(downloadReceiver, filter, "com.weldero.msater.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    private void toggleVoice(){
        // Flips the stored value and the icon together. commit writes synchronously, so the next
        // isVoiceOn call already sees the new value.
        if (isVoiceOn() == true) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("VOICE_KEY", false);
            editor.commit();
            voicePushButton.setBackgroundResource(R.mipmap.btn_set_normal);
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("VOICE_KEY", true);
            editor.commit();
            voicePushButton.setBackgroundResource(R.mipmap.btn_set_light);
        }
    }

    private void toggleActive(){
        // Same flip as toggleVoice, applied to ACTIVE_KEY and the activity-push icon.
        if (isActiveOn() == true) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("ACTIVE_KEY", false);
            editor.commit();
            activePushButton.setBackgroundResource(R.mipmap.btn_set_normal);
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("ACTIVE_KEY", true);
            editor.commit();
            activePushButton.setBackgroundResource(R.mipmap.btn_set_light);
        }
    }

    @Override
    public void onClick(View v) {
        // Every clickable view uses this fragment as its listener, and the view id selects the
        // action.
        switch (v.getId()){
            case R.id.software_set_voice_push:
                toggleVoice();
                break;
            case R.id.software_set_active_push:
                //活动推送开关
                toggleActive();
                break;
            case R.id.software_set_thumb_up:
                showMessage("谢谢您的支持");
                break;
            case R.id.software_set_share:
                //分享app
                Intent intent = new Intent(getActivity(), ContainerActivityS.class);
                // Passes the clicked view id as the "id" extra, the same intent openContainer
                // builds.
                intent.putExtra("id", v.getId());
                startActivity(intent);
                break;
            case R.id.software_set_about:
                openContainer(v.getId());
                break;
            case R.id.software_set_check_up: //检测最新版本
                // The loading dialog is shown first. In debug builds it is dismissed at once and
                // no request is made; otherwise checkUpdate dismisses it when the request finishes
                // or fails.
                loadingDialog.show();
                if (BaseApplication.debugEnabled){
                    loadingDialog.dismiss();
                    ToastUtils.show(getActivity(),"正在下载新版示例应用。");
                }else{
                    checkUpdate();
                }
                break;
            case R.id.software_set_clean: //清除缓存
                // Success is reported right after clearing, without checking any result.
                CacheUtils.clearAllCache(getContext());
                showMessage("清除缓存成功");
                break;
            case R.id.software_set_login_out: //登出
                // Logout runs only for a logged-in user; otherwise the click does nothing.
                if (BaseApplication.loggedIn) {
                    // Login state "2" is written to the stored user. A database failure is
                    // swallowed so the in-memory logout still goes ahead.
                    BaseApplication.currentUser.setLoginState("2");
                    try {
                        BaseApplication.dbManager.saveOrUpdate(BaseApplication.currentUser);
                    }catch (Exception e){
                        //数据库更新状态失败
                    }
                    // The globals are cleared only after saveOrUpdate, which still needs
                    // currentUser.
                    BaseApplication.loggedIn = false;
                    BaseApplication.currentUser = null;
                    BaseApplication.messages = null;
                    //登出通知接收器
                    Intent intent1 = new Intent();
                    // Each broadcast tells another screen to reset for the logged-out state. The
                    // message receiver gets count "0" and type "1", and the host activity is then
                    // finished.
                    intent1.setAction("com.weldero.msater.receiver.OrderReceiver");
                    getActivity().sendBroadcast(intent1);
                    Intent intent3 = new Intent();
                    intent3.setAction("com.weldero.msater.receiver.MineReceiver");
                    getActivity().sendBroadcast(intent3);
                    Intent intent5 = new Intent();
                    intent5.setAction("com.weldero.msater.receiver.SingleReceiver");
                    getActivity().sendBroadcast(intent5);
                    Intent intent7 = new Intent();
                    intent7.setAction("com.weldero.msater.receiver.HomeActicityMsgReceiver");
                    intent7.putExtra("count", "0");
                    intent7.putExtra("type", "1");
                    getActivity().sendBroadcast(intent7);
                    getActivity().sendBroadcast(new Intent("com.weldero.msater.receiver.MsgReceiver"));
                    ToastUtils.show(getActivity(),"退出成功");
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_software_set, container, false);
        // 初始化AutoLayout
        AutoLayoutConifg.getInstance().useDeviceSize();
        // Created here so the check-update click can show it; tapping outside does not close it.
        loadingDialog = new LoadingDialog(getActivity(),"更新检测中...");
        loadingDialog.setCanceledOnTouchOutside(false);
        // findViews must come before bindClickListeners and initSwitchStates, because both
        // dereference the view fields it sets.
        findViews();
        bindClickListeners();
        initSwitchStates();
        // The displayed version is a fixed string, separate from the verint value sent in
        // checkUpdate.
        versionText.setText("当前版本v2.4.1");
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregisters only when a receiver was registered; unregistering one that never was throws
        // IllegalArgumentException.
        if(downloadReceiver != null) {
            getActivity().unregisterReceiver(downloadReceiver);
        }
        if(loadingDialog != null) {
            // Closes the loading dialog if a check is still running, so it is not left attached to
            // a destroyed window.
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The analytics page tracking calls must stay paired between onPause and onResume so page
        // durations are counted.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

}
