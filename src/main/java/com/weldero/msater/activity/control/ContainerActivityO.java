/*
 * Hosts a single page that is chosen by the integer "id" intent extra. onCreate reads the extra,
 * which is 0 when absent, and showFragment first sets the title through resolveTitle and then
 * builds the page through createFragment. Both switches use the same keys, which are caller view
 * ids or fixed numeric codes, and both fall back to the personal-info page titled titles[0]. Some
 * cases also request runtime permissions or install title-bar actions, so titleBar must be bound
 * before showFragment runs.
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
import com.weldero.msater.base.BaseFragmentActivity;
import com.weldero.msater.fragment.account.SettingsFragment;
import com.weldero.msater.fragment.coin.CoinExchangeApplyFragment;
import com.weldero.msater.fragment.mine.BalanceFragment;
import com.weldero.msater.fragment.mine.ComplaintsFragment;
import com.weldero.msater.fragment.mine.GuideFragment;
import com.weldero.msater.fragment.mine.HistoryOrderFragment;
import com.weldero.msater.fragment.mine.PersonalInfoFragment;
import com.weldero.msater.fragment.mine.StarRatingFragment;
import com.weldero.msater.fragment.other.OrderPreferenceFragment;
import com.weldero.msater.fragment.ordermessage.OrderMsgListFragment;
import com.weldero.msater.fragment.other.AddressDetailFragment;
import com.weldero.msater.fragment.promotion.ActiveListFragment;
import com.weldero.msater.fragment.single.CancelOrderFragment;
import com.weldero.msater.fragment.single.GrabOrderFragment;
import com.weldero.msater.fragment.single.OrderEvaluationFragment;
import com.weldero.msater.fragment.single.OrderPkFragment;
import com.weldero.msater.fragment.single.SubmitPhotoFragment;
import com.weldero.msater.view.other.TitleBarOther;
import com.zhy.autolayout.config.AutoLayoutConifg;

public class ContainerActivityO extends BaseFragmentActivity {
    /**
     * resolveTitle reads these entries by position, so they must keep this order.
     */
    private String[] titles = {"个人设置", "师傅指南", "历史订单", "我的钱包", "抢单", "订单消息列表", "详细地址", "取消订单", "反馈", "评价", "PK结果"};
    private TitleBarOther titleBar;

    /**
     * Requests all five permissions together, with request code 9999, when any one of them is not
     * granted. When all five are granted, nothing happens.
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
        titleBar = (TitleBarOther) findViewById(R.id.container_titlebar_one);
    }

    /**
     * The page is added only while the container is empty. After the activity is recreated, the
     * restored fragment stays in place and the newly built one is discarded, so two pages are
     * never stacked.
     */
    private void showFragment(int i) {
        titleBar.setTitle(resolveTitle(i));
        Fragment fragment = createFragment(i);
        if (getSupportFragmentManager().findFragmentById(R.id.container_framelayout_one) == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container_framelayout_one, fragment);
            transaction.commit();
        }
    }

    // The page id is either a view id of the caller or one of the fixed numeric page codes
    private String resolveTitle(int i) {
        // Each case must return the title of the page that createFragment builds for the same id,
        // so a case added here needs a matching case there. Codes 123456 and 123457 also trigger
        // the permission request here, before any fragment exists.
        switch (i) {
            case R.id.mine_login:
                return titles[0];
            case R.id.mine_guide_layout:
                return titles[1];
            case R.id.mine_order_layout:
                return titles[2];
            case R.id.mine_wallet_layout:
                return titles[3];
            case 123456:
                checkAndRequestPermissions();
                return titles[4];
            case 223456:
                return titles[5];
            case R.id.join_area_street:
                return titles[6];
            case 123457:
                checkAndRequestPermissions();
                return titles[7];
            case R.id.mine_complaints_layout:
                return "被投诉";
            case 123458:
                return titles[9];
            case R.id.mine_setting_layout:
                return "软件设置";
            case R.id.mine_star_layout:
                return "星级评分";
            case 323456:
                return titles[10];
            // The coin-exchange page shows an empty title.
            case R.id.mine_exchange_coin:
                return "";
            case R.id.mine_novice_active:
                return "活动列表";
            case 423456:
                return "提交照片";
            case R.id.single_choose:
                return "订单偏好";
            // Any unmatched id gets the settings title, including 0 from a missing extra.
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
     * Always returns a new fragment and never null, because the default covers unmatched ids. The
     * wallet and photo cases also configure the title control, so titleBar must already be bound.
     */
    private Fragment createFragment(int i) {
        Fragment fragment = null;
        switch (i) {
            case R.id.mine_login:
                fragment = new PersonalInfoFragment();
                break;
            // Where the default sits inside the switch does not change matching. Only ids that
            // match no case label reach it, and they get the same page as R.id.mine_login.
            default:
                fragment = new PersonalInfoFragment();
                break;
            case R.id.mine_guide_layout:
                fragment = new GuideFragment();
                break;
            case R.id.mine_order_layout:
                fragment = new HistoryOrderFragment();
                break;
            case R.id.mine_wallet_layout:
                fragment = new BalanceFragment();
                // On the wallet page, the title control is labelled 明细 and opens
                // ContainerActivityT with id 523456.
                titleBar.setOnTitleControlOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ContainerActivityO.this, ContainerActivityT.class);
                        intent.putExtra("id", 523456);
                        startActivity(intent);
                    }
                }, "明细");
                break;
            case 123456:
                fragment = new GrabOrderFragment();
                break;
            case 223456:
                fragment = new OrderMsgListFragment();
                break;
            case R.id.join_area_street:
                fragment = new AddressDetailFragment();
                break;
            case 123457:
                fragment = new CancelOrderFragment();
                break;
            case R.id.mine_complaints_layout:
                fragment = new ComplaintsFragment();
                break;
            case 123458:
                fragment = new OrderEvaluationFragment();
                break;
            case R.id.mine_setting_layout:
                fragment = new SettingsFragment();
                break;
            case R.id.mine_star_layout:
                fragment = new StarRatingFragment();
                break;
            case 323456:
                fragment = new OrderPkFragment();
                break;
            case R.id.mine_exchange_coin:
                fragment = new CoinExchangeApplyFragment();
                break;
            case R.id.mine_novice_active:
                fragment = new ActiveListFragment();
                break;
            case 423456:
                // On the photo page, the title control is labelled as skip and simply finishes
                // this activity, so the step can be left without submitting.
                titleBar.setOnTitleControlOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, "跳过");
                fragment = new SubmitPhotoFragment();
                break;
            case R.id.single_choose:
                fragment = new OrderPreferenceFragment();
                break;
        }
        return fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initTitleBar, because findViewById looks the title bar up
        // in it. initTitleBar must also run before initBackListener and showFragment, since both
        // dereference titleBar.
        setContentView(R.layout.activity_container_one);
        AutoLayoutConifg.getInstance().useDeviceSize();
        initTitleBar();
        initBackListener();
        Intent intent = getIntent();
        // A missing extra gives 0, which matches no case and therefore shows the default page.
        int i = intent.getIntExtra("id", 0);
        showFragment(i);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports pause and resume to StatService in step with this activity's lifecycle.
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

}
