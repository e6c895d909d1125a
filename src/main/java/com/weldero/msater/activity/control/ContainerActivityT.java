/*
 * Shows one screen picked by the integer "id" extra. onCreate reads the id, and showFragment asks
 * resolveTitle for the title-bar text and createFragment for the fragment, adding it to the
 * container frame only when that frame is empty. Both switches must list the same ids, some of
 * them resource ids and some bare integers, and an id matching no case falls back to the first
 * title and NickFragment. For certain ids createFragment also wires title-bar buttons; the share
 * buttons go through showShareChooser and then shareContent, and skillCount feeds the page counter
 * drawn in onPageChanged.
 */
package com.weldero.msater.activity.control;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.BaseFragmentActivity;
import com.weldero.msater.dialog.ShareChooseDialog;
import com.weldero.msater.fragment.promotion.ApplyStickerFragment;
import com.weldero.msater.fragment.promotion.InviteFriendFragment;
import com.weldero.msater.fragment.promotion.NoviceTaskFragment;
import com.weldero.msater.fragment.promotion.SkillWelfareFragment;
import com.weldero.msater.fragment.ordermessage.OrderMsgTipFragment;
import com.weldero.msater.fragment.account.AddressFragment;
import com.weldero.msater.fragment.account.NickFragment;
import com.weldero.msater.fragment.account.PasswordFragment;
import com.weldero.msater.fragment.account.PhoneNumberFragment;
import com.weldero.msater.fragment.account.SkillEditFragment;
import com.weldero.msater.fragment.coin.CoinExchangeFragment;
import com.weldero.msater.fragment.coin.ExchangeFillFragment;
import com.weldero.msater.fragment.coin.ExchangeProductFragment;
import com.weldero.msater.fragment.coin.ExchangeRecordFragment;
import com.weldero.msater.fragment.coin.ExchangeSuccessFragment;
import com.weldero.msater.fragment.guide.GuideDetailActivity;
import com.weldero.msater.fragment.info.ShareFragment;
import com.weldero.msater.fragment.mine.BalanceDetailFragment;
import com.weldero.msater.fragment.mine.BankCardFragment;
import com.weldero.msater.fragment.mine.BankWxopenidFragment;
import com.weldero.msater.fragment.mine.EvaluationFragment;
import com.weldero.msater.fragment.mine.WithdrawFragment;
import com.weldero.msater.fragment.other.MarginFragment;
import com.weldero.msater.fragment.single.OrderDetailCompleteFragment;
import com.weldero.msater.fragment.single.OrderDetailsForFragment;
import com.weldero.msater.view.other.TitleBarOther;
import com.zhy.autolayout.config.AutoLayoutConifg;

/**
 * 这个activity是中转站,根据intent传入的id显示对应的fragment
 */
public class ContainerActivityT extends BaseFragmentActivity {
    /**
     * resolveTitle reads entries by position, so inserting or reordering entries changes the title
     * of other screens, not just the one edited.
     */
    private String[] titles = {"修改昵称", "修改地址", "重置密码", "更换手机号", "添加技能", "软件设置", "订单详情", "订单消息提醒", "绑定银行卡", "余额提现", "邀请师傅", "保证金",
            "新手入门", "账户提现", "添加技能", "绑定微信号"};
    /**
     * Bound in initTitleBar, which onCreate calls before showFragment, because both resolveTitle
     * and createFragment write to it.
     */
    private TitleBarOther titleBar;
    /**
     * Denominator of the "position/count" text in onPageChanged; stays 0 unless createFragment
     * handled the skill-editing id.
     */
    private int skillCount = 0;
    //弹出选择分享平台的对话框
    private void showShareChooser(final String title, final String text, final String imgUrl) {
        // Each of the four buttons runs the same steps: it initializes ShareSDK, looks up one
        // platform, passes that platform's name to shareContent with the title, text and image
        // path captured from the caller, and then cancels the dialog.
        ShareChooseDialog shareChooseDialog = new ShareChooseDialog.Builder(this)
                .setPyqListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Initialization runs on every click rather than once, so each button
                        // works no matter which one is pressed first.
                        ShareSDK.initSDK(ContainerActivityT.this);
                        Platform wechatMym = ShareSDK.getPlatform(WechatMoments.NAME);
                        ContainerActivityT.this.shareContent(wechatMym.getName(), title, text, imgUrl);
                        dialog.cancel();
                    }
                })
                .setWxListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShareSDK.initSDK(ContainerActivityT.this);
                        Platform wechatm = ShareSDK.getPlatform(Wechat.NAME);
                        ContainerActivityT.this.shareContent(wechatm.getName(), title, text, imgUrl);
                        dialog.cancel();
                    }
                })
                .setXlListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShareSDK.initSDK(ContainerActivityT.this);
                        Platform qzone = ShareSDK.getPlatform(QZone.NAME);
                        ContainerActivityT.this.shareContent(qzone.getName(), title, text, imgUrl);
                        dialog.cancel();
                    }
                })
                .setQqListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShareSDK.initSDK(ContainerActivityT.this);
                        Platform qq = ShareSDK.getPlatform(QQ.NAME);
                        ContainerActivityT.this.shareContent(qq.getName(), title, text, imgUrl);
                        dialog.cancel();
                    }
                })
                .create();
        // A tap outside the dialog closes it without sharing anything.
        shareChooseDialog.setCanceledOnTouchOutside(true);
        shareChooseDialog.show();
    }

    /**
     * Builds an OnekeyShare request and shows it from this activity; a null platform leaves the
     * platform unset, while the four dialog buttons always pass a name.
     */
    private void shareContent(String platform, String title, String text, String imgUrl) {
        OnekeyShare oks = new OnekeyShare();
        if (platform != null) {
            oks.setPlatform(platform);
        }
        oks.disableSSOWhenAuthorize();
        oks.setText(text);
        oks.setTitle(title);
        // The link, title link and site link all receive the same address.
        oks.setUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.weldero.msater");
        oks.setTitleUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.weldero.msater");
        oks.setSiteUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.weldero.msater");
        // imgUrl is only a path appended to a fixed host, so callers pass values starting with
        // "/", e.g. "/Uploads/master/skill_welfare_image.png".
        oks.setImageUrl("http://www.sharehost.example" + imgUrl);
        oks.show(this);
    }

    /**
     * If even one of the five permissions is not granted, all five are requested together in a
     * single call with request code 9999; when every one is granted, nothing happens.
     */
    private void checkAndRequestPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 9999);
    }

    private void initTitleBar() {
        titleBar = (TitleBarOther) findViewById(R.id.container_titlebar_two);
    }

    /**
     * The title is set first, and createFragment always runs, so its title-bar listeners are
     * attached on every call. The fragment is added only when the frame holds none, which keeps a
     * fragment that was restored into the frame during super.onCreate from being covered by a
     * second copy.
     */
    private void showFragment(int id) {
        /**
         * 这里控制标题的文字
         */
        titleBar.setTitle(resolveTitle(id));
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = createFragment(id);
        if (fragmentManager.findFragmentById(R.id.container_framelayout_two) == null) {
            fragmentTransaction.add(R.id.container_framelayout_two, fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Maps the same ids as createFragment to title text. For 123456, 323455 and the add-skill id
     * it also calls checkAndRequestPermissions, so those screens prompt for permissions as soon as
     * they open. Example: id 323455 triggers the permission check and then returns titles[8]. Ids
     * 623456, 633456 and 643456 return an empty string, which leaves the title blank.
     */
    private String resolveTitle(int id) {
        switch (id) {
            case R.id.person_change_nick:
                return titles[0];
            case R.id.person_change_address:
                return titles[1];
            case R.id.person_change_password:
                return titles[2];
            case R.id.person_change_phone:
                return titles[3];
            case R.id.coin_exchange_apply_detail:
                return "兑换详情";
            case R.id.mine_exchange_coin_purchase:
                return "哔哔币";
            case 723456:
                return "新手活动";
            case 523456:
                return "钱包明细";
            case 623456:
                return "";
            case 633456:
                return "";
            case 643456:
                return "";
            case 733456:
                return "邀请好友得奖励";
            case 743456:
                return "加入车贴师傅享福利";
            case R.id.mine_card_share:
                return titles[10];
            case R.id.star_rating_evelution:
                return "全部评价";
            case 423456:
                return titles[11];
            case 823456:
                return "技多不压身福利免费领取";
            case 223456:
                return titles[7];
            case 123456:
                checkAndRequestPermissions();
                return titles[6];
            case 123457:
                return titles[6];
            case 323455:
                checkAndRequestPermissions();
                return titles[8];
            case 323454:
                return titles[15];
            case 323456:
                return titles[9];
            case R.id.person_add_skills:
                checkAndRequestPermissions();
                return titles[4];
        }
        // Reached for any unmatched id, including 0 when the "id" extra is missing.
        return titles[0];
    }

    /**
     * The title bar's back control closes the whole activity, not just the fragment.
     */
    private void initBackListener() {
        titleBar.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Returns a new fragment for the id. Before returning, some cases install title-bar handlers,
     * and the add-skill case also fills skillCount, so it has side effects beyond building the
     * fragment.
     */
    private Fragment createFragment(int id) {
        switch (id) {
            case R.id.person_change_nick:
                return new NickFragment();
            case R.id.person_change_address:
                return new AddressFragment();
            case R.id.person_change_password:
                return new PasswordFragment();
            case R.id.person_change_phone:
                return new PhoneNumberFragment();
            case R.id.star_rating_evelution:
                return new EvaluationFragment();
            case R.id.coin_exchange_apply_detail:
                return new ExchangeRecordFragment();
            case 523456:
                return new BalanceDetailFragment();
            case 623456:
                return new ExchangeProductFragment();
            case 633456:
                return new ExchangeFillFragment();
            case 643456:
                return new ExchangeSuccessFragment();
            case 733456:
                // The share button's title is built when it is clicked, not when the screen opens.
                // A user who is logged in at that moment gets their phone number appended as the
                // invite code; otherwise the plain title is used.
                titleBar.setOnShareOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title;
                        if (BaseApplication.loggedIn){
                            title = "邀请你一起赚钱，邀请码" +BaseApplication.currentUser.getPhoneNum();
                        }else{
                            title = "邀请你一起赚钱";
                        }
                        ContainerActivityT.this.showShareChooser(title, "装修师傅轻松找活！全程免费，现在加入即可领取限时福利哦！", "/Public/think/images/huodong/hd-index2.png");
                    }
                });
                return new InviteFriendFragment();
            case R.id.mine_card_share:
                return new ShareFragment();
            case R.id.mine_exchange_coin_purchase:
                // Shows a right-hand control labelled "明细" that starts ContainerActivityS with the
                // int id 423456.
                titleBar.setOnTitleControlOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ContainerActivityT.this, ContainerActivityS.class);
                        intent.putExtra("id", 423456);
                        startActivity(intent);
                    }
                }, "明细");
                return new CoinExchangeFragment();
            case 423456:
                return new MarginFragment();
            case 823456:
                titleBar.setOnShareOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContainerActivityT.this.showShareChooser("技多不压身福利免费领取", "加入哔哔机器人师傅，免费获取技能，订单多、福利好、分享越多、福利越多！", "/Uploads/master/skill_welfare_image.png");
                    }
                });
                return new SkillWelfareFragment();
            case 743456:
                titleBar.setOnShareOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContainerActivityT.this.showShareChooser("加入车贴师傅享福利", "订单多、福利好、分享越多、福利越多！", "/Public/think/images/huodong/hd-index3.png");
                    }
                });
                return new ApplyStickerFragment();
            case 723456:
                return new NoviceTaskFragment();
            case 223456:
                return new OrderMsgTipFragment();
            case 323454:
                return new BankWxopenidFragment();
            case 323455:
                // The question icon opens GuideDetailActivity with a String id ("44") rather than
                // an int. The withdraw case below does the same with "45".
                titleBar.setOnQuestionOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ContainerActivityT.this, GuideDetailActivity.class);
                        intent.putExtra("id", "44");
                        startActivity(intent);
                    }
                });
                return new BankCardFragment();
            case 323456:
                titleBar.setOnQuestionOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ContainerActivityT.this, GuideDetailActivity.class);
                        intent.putExtra("id", "45");
                        startActivity(intent);
                    }
                });
                return new WithdrawFragment();
            case 123456:
                // The "取消订单" control cancels nothing here: it only sends a broadcast with that
                // action string, so the cancellation itself is left to whatever receiver is
                // registered for it.
                titleBar.setOnTitleControlOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction("com.weldero.msater.receiver.OrderDetailCancleReceiver");
                        sendBroadcast(intent);
                    }
                }, "取消订单");
                return new OrderDetailsForFragment();
            case 123457:
                return new OrderDetailCompleteFragment();
            case R.id.person_add_skills:
                // The count comes from the "skillCount" String extra, but the logged-in user's
                // value replaces it when there is one. Integer.parseInt throws
                // NumberFormatException for null as well as for text that is not a number, so both
                // cases fall back to 2. Example: "5" gives 5, while a missing extra with no
                // logged-in user gives 2.
                String countFromPerson = getIntent().getStringExtra("skillCount");
                if (BaseApplication.loggedIn) {
                    countFromPerson = BaseApplication.currentUser.getSkillCount();
                }
                try {
                    skillCount = Integer.parseInt(countFromPerson);
                } catch (NumberFormatException e) {
                    skillCount = 2;
                }
                // Makes the right-hand control visible so that onPageChanged has somewhere to show
                // its counter.
                titleBar.setTitleControlVisibility();
                return new SkillEditFragment();
        }
        return new NickFragment();
    }

    @Override
    public void onPageChanged(int position) {
        super.onPageChanged(position);
        // The position is shown exactly as passed, without adding 1. Example: position 1 with
        // skillCount 5 shows "1/5".
        titleBar.setTitleControl((position) + "/" + skillCount);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_two);
        // The AutoLayout config is switched to the device's screen size right after the layout is
        // inflated and before the title bar is looked up.
        AutoLayoutConifg.getInstance().useDeviceSize();
        initTitleBar();
        initBackListener();
        //获取传值
        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent, which reaches the fallback branch in both
        // switches.
        int id = intent.getIntExtra("id", 0);
        showFragment(id);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The pause and resume calls to Baidu's StatService are kept as a pair so the library can
        // measure time spent on this page.
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors the onPause call above; removing only one of the two leaves the page tracking
        // unbalanced.
        StatService.onResume(this);
    }
}
