/*
 * Hosts a single page chosen by the integer "id" intent extra. onCreate reads the extra,
 * resolveTitle sets the title and createFragment builds the page; both switches use the same keys
 * and default to the about page. Several cases install title-bar actions: a route-navigation
 * broadcast, help entries in GuideDetailActivity, a skill page indicator refreshed by
 * onPageChanged, and a download button for an agreement PDF. The download button shares the
 * downloadIdle and downloadFinished flags with downloadAgreement, which fetches the file over HTTP
 * with xUtils and updates those flags from its callbacks.
 */
package com.weldero.msater.activity.control;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.BaseFragmentActivity;
import com.weldero.msater.fragment.account.SkillEditFragment;
import com.weldero.msater.fragment.coin.ExchangeDetailFragment;
import com.weldero.msater.fragment.coin.ExchangeSuccessFragment;
import com.weldero.msater.fragment.guide.GuideDetailActivity;
import com.weldero.msater.fragment.guide.PayMarginFragment;
import com.weldero.msater.fragment.info.AboutFragment;
import com.weldero.msater.fragment.info.ShareFragment;
import com.weldero.msater.fragment.mine.AgreementFragment;
import com.weldero.msater.fragment.mine.BankCardFragment;
import com.weldero.msater.fragment.other.AddressDetailFragment;
import com.weldero.msater.fragment.single.CancelOrderFragment;
import com.weldero.msater.fragment.single.RouteNavigationFragment;
import com.weldero.msater.utils.FileIntents;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.view.other.TitleBarOther;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ContainerActivityS extends BaseFragmentActivity {
    /**
     * resolveTitle reads these entries by position, so their order matters.
     */
    private String[] titles = {"关于云帆", "取消订单", "路线导航", "邀请师傅", "操作方法", "绑定银行卡", "账户提现"};
    private TitleBarOther titleBar;

    /**
     * Requests all five permissions in one call, with code 9999, when any one is missing. Only
     * code 123456 and the route-navigation id call this.
     */
    private void checkAndRequestPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 9999);
        }
    }

    private void initTitleBar() {
        titleBar = (TitleBarOther) findViewById(R.id.container_titlebar_three);
    }

    /**
     * The fragment is added only while the container is empty. After a recreation the restored
     * page is kept and the newly built fragment is dropped.
     */
    private void showFragment(int i) {
        titleBar.setTitle(resolveTitle(i));
        Fragment fragment = createFragment(i);
        if (getSupportFragmentManager().findFragmentById(R.id.container_framelayout_three) == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container_framelayout_three, fragment);
            transaction.commit();
        }
    }

    // The page id is either a view id of the caller or one of the fixed numeric page codes
    private String resolveTitle(int i) {
        // Each title must match the page that createFragment builds for the same id. Unmatched
        // ids, including 0 from a missing extra, get titles[0].
        switch (i) {
            case R.id.software_set_about:
                return titles[0];
            case 123456:
                checkAndRequestPermissions();
                return titles[1];
            case R.id.order_detail_goto:
                checkAndRequestPermissions();
                return titles[2];
            case R.id.software_set_share:
                return titles[3];
            // The exchange-success page shows an empty title.
            case 523456:
                return "";
            case 623456:
                return "添加技能";
            case R.id.mine_certification:
                return "支付保证金";
            case R.id.coin_exchange_fill_county:
                return "详细地址";
            case 723456:
                return "云帆机器人-师傅版服务协议";
            case 423456:
                return "云帆币明细";
            case 323455:
                return titles[5];
            default:
                return titles[0];
        }
    }

    private void initBackListener() {
        titleBar.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Always returns a new fragment, since the default covers unmatched ids. Several cases also
     * configure title-bar controls, so titleBar must already be bound.
     */
    private Fragment createFragment(int i) {
        Fragment fragment = null;
        switch (i) {
            case R.id.software_set_about:
                fragment = new AboutFragment();
                break;
            case R.id.software_set_share:
                fragment = new ShareFragment();
                break;
            case 123456:
                fragment = new CancelOrderFragment();
                break;
            case R.id.order_detail_goto:
                // The title control only sends a broadcast with the RouteNavigationReceiver
                // action. Whichever receiver is registered for that action handles the request,
                // not this activity.
                titleBar.setOnTitleControlOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sixThIntent = new Intent();
                        sixThIntent.setAction("com.weldero.msater.receiver.RouteNavigationReceiver");
                        sendBroadcast(sixThIntent);
                    }
                }, "取消订单");
                fragment = new RouteNavigationFragment();
                break;
            case 523456:
                fragment = new ExchangeSuccessFragment();
                break;
            case R.id.coin_exchange_fill_county:
                fragment = new AddressDetailFragment();
                break;
            case 423456:
                fragment = new ExchangeDetailFragment();
                break;
            case 323455:
                // The question icon opens guide entry "44". The id is passed as a String extra,
                // not an int.
                titleBar.setOnQuestionOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ContainerActivityS.this, GuideDetailActivity.class);
                        intent.putExtra("id", "44");
                        startActivity(intent);
                    }
                });
                fragment = new BankCardFragment();
                break;
            case 623456:
                // Starts from the "skillCount" extra, but a logged-in user's stored count replaces
                // it. If the value is null or not numeric, parseInt throws and the count falls
                // back to 2. For example, an extra of "3" with no login gives 3, and "abc" gives
                // 2.
                String skillCountTemp = getIntent().getStringExtra("skillCount");
                if (BaseApplication.loggedIn) {
                    skillCountTemp = BaseApplication.currentUser.getSkillCount();
                }
                try {
                    skillCount = Integer.parseInt(skillCountTemp);
                } catch (NumberFormatException e) {
                    skillCount = 2;
                }
                titleBar.setTitleControlVisibility();
                fragment = new SkillEditFragment();
                break;
            case 723456:
                // Once a download has succeeded, a click opens the saved PDF. Before that, a click
                // starts a download only when none is in flight, so taps during a download are
                // ignored. The file name is the user id plus .pdf, which is the name
                // downloadAgreement saves under.
                titleBar.setOnDownloadOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (downloadFinished) {
                            startActivity(FileIntents.createOpenFileIntent(SignUtils.savePath + BaseApplication.currentUser.getUserId() + ".pdf"));
                        } else {
                            if (downloadIdle) {
                                downloadAgreement(BaseApplication.currentUser.getUserId() + ".pdf", "/sfxieyi/finnal/");
                            }
                        }
                    }
                });
                fragment = new AgreementFragment();
                break;
            // The margin page's title control is labelled 说明 and opens guide entry "47".
            case R.id.mine_certification:
                titleBar.setOnTitleControlOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ContainerActivityS.this, GuideDetailActivity.class);
                        intent.putExtra("id", "47");
                        startActivity(intent);
                    }
                }, "说明");
                fragment = new PayMarginFragment();
                break;
            default:
                fragment = new AboutFragment();
                break;
        }
        return fragment;
    }

    /**
     * This is the denominator of the page indicator. It stays 0 unless the skill-edit case parses
     * a count.
     */
    private int skillCount = 0;

    /**
     * Shows the page over skillCount in the title control. For example, page 1 with a count of 2
     * gives "1/2".
     */
    @Override
    public void onPageChanged(int page) {
        super.onPageChanged(page);
        titleBar.setTitleControl(page + "/" + skillCount);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_three);
        AutoLayoutConifg.getInstance().useDeviceSize();
        initTitleBar();
        initBackListener();
        Intent intent = getIntent();
        int i = intent.getIntExtra("id", 0);
        showFragment(i);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    /**
     * This flag is false while a request started by downloadAgreement is running. The download
     * button checks it so that it does not start a second request.
     */
    private boolean downloadIdle = true;

    /**
     * Set only on success and never cleared. After one successful download, every later click
     * opens the local file instead of downloading again.
     */
    private boolean downloadFinished = false;

    /**
     * Creates the save directory if it is missing, then downloads path + filename from the fixed
     * host into SignUtils.savePath + filename. mkdir creates only the last directory level, so its
     * parent must already exist. For example, "12.pdf" with "/sfxieyi/finnal/" requests
     * /sfxieyi/finnal/12.pdf and saves it as savePath + "12.pdf".
     */
    private void downloadAgreement(final String filename, String path) {
        File dir = new File(SignUtils.savePath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        String saveName = SignUtils.savePath + filename;
        RequestParams params = new RequestParams("http://www.yunfanbot.example" + path + filename);
        params.setSaveFilePath(saveName);
        ToastUtils.show(ContainerActivityS.this, "协议下载中");
        // The flag is cleared before the request is queued, so clicks that arrive before any
        // callback are already blocked.
        downloadIdle = false;
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                // Marks the file as present, so the download button switches to opening it.
                ToastUtils.show(ContainerActivityS.this, "协议已下载到Download文件夹");
                downloadIdle = true;
                downloadFinished = true;
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On failure downloadFinished stays false, so the next click retries the download.
                ToastUtils.show(ContainerActivityS.this, "协议下载失败");
                downloadIdle = true;
            }

            @Override
            public void onCancelled(CancelledException cex) {
                downloadIdle = true;
            }

            @Override
            public void onFinished() {
                // Resets the flag again once the request ends, whatever its outcome.
                downloadIdle = true;
            }

            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
            }
        });
    }

}
