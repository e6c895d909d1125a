/*
 * Shows the signed-in user's profile page inside a HomeActivity and routes taps on its rows to
 * login, identity, wallet and other screens. onCreateView inflates the layout, looks up every view
 * with initViews, makes this fragment the one click listener for all of them, registers a
 * MineReceiver and fills the views through refreshUserInfo. The same refresh runs on every
 * onResume and whenever a broadcast with the receiver's action arrives. It reads only the static
 * login flag and current user held by BaseApplication. Most click targets check that flag first
 * and send logged-out users to LoginActivity; the wallet screen is started for a result that can
 * open a second screen.
 */
package com.weldero.msater.fragment.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.HomeActivity;
import com.weldero.msater.activity.control.ContainerActivityO;
import com.weldero.msater.activity.control.ContainerActivityS;
import com.weldero.msater.activity.control.ContainerActivityT;
import com.weldero.msater.activity.login.CorporateIdentityJoinActivity;
import com.weldero.msater.activity.login.JoinActivity;
import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.utils.ToastUtil;
import com.weldero.msater.view.head.CircleImageView;
import com.squareup.picasso.Picasso;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.text.DecimalFormat;

public class MineFragment extends Fragment implements View.OnClickListener {
    /**
     * Inflated layout from onCreateView; initViews looks up every other view field inside it, so
     * it must be set before initViews runs.
     */
    private View mRootView;

    private AutoRelativeLayout mLoginLayout; //登陆
    private CircleImageView mHeadImage; //头像
    private TextView mNickName; //昵称
    private ImageView mRealNameIcon; //实名认证图标
    private ImageView mCertificationIcon; //保证金认证图标

    private AutoRelativeLayout mCardShareLayout; //名片分享

    private TextView mRankingValue; //排名数值
    private TextView mScoringValue; //评分数值
    private TextView mCoinValue;//硬币数值

    private AutoLinearLayout mExchangeCoinLayout; //兑换硬币
    private AutoRelativeLayout mExchangeCoinPurchaseLayout ; //购买硬币

    private TextView mStarNumValue; //星级数值
    private TextView mOrderNumValue; //订单数值
    private TextView mBalanceValue; //保证金余额数值
    private TextView mComplaintsValue; //投诉数值


    private AutoRelativeLayout mNoviceActiveLayout; //新手有礼
    private AutoRelativeLayout mPersonalSettingLayout; //个人设置
    private TextView mPersonalSettingTip; //个人设置提醒
    private AutoRelativeLayout mWalletLayout; //我的钱包
    private AutoRelativeLayout mStarLayout; //我的星级
    private AutoRelativeLayout mOrderLayout; //我的订单
    private AutoRelativeLayout mComplaintsLayout; //投诉/建议
    private TextView mGuideLayout; //使用帮助
    private TextView mSettingLayout; //系统设置
    /**
     * Created and registered with the host activity once in onCreateView, guarded by a null check,
     * and unregistered in onDestroy.
     */
    private MineReceiver mReceiver;

    /**
     * Caches each view from mRootView by id; bindClickListeners and refreshUserInfo dereference
     * these fields, so this must run before them.
     */
    private void initViews(){
        mLoginLayout = (AutoRelativeLayout) mRootView.findViewById(R.id.mine_login);
        mHeadImage = (CircleImageView) mRootView.findViewById(R.id.mine_head);
        mNickName = (TextView) mRootView.findViewById(R.id.mine_nick);
        mRealNameIcon = (ImageView) mRootView.findViewById(R.id.mine_real_name);
        mCertificationIcon = (ImageView) mRootView.findViewById(R.id.mine_certification);
        mCardShareLayout = (AutoRelativeLayout) mRootView.findViewById(R.id.mine_card_share);
        mRankingValue = (TextView) mRootView.findViewById(R.id.mine_ranking_value);
        mScoringValue = (TextView) mRootView.findViewById(R.id.mine_scoring_value);
        mCoinValue = (TextView) mRootView.findViewById(R.id.mine_coin_value);
        mExchangeCoinLayout = (AutoLinearLayout) mRootView.findViewById(R.id.mine_exchange_coin);
        mExchangeCoinPurchaseLayout = (AutoRelativeLayout) mRootView.findViewById(R.id.mine_exchange_coin_purchase);
        mStarNumValue = (TextView) mRootView.findViewById(R.id.mine_star_num);
        mOrderNumValue = (TextView) mRootView.findViewById(R.id.mine_order_num);
        mBalanceValue = (TextView) mRootView.findViewById(R.id.mine_balance_value);
        mComplaintsValue = (TextView) mRootView.findViewById(R.id.mine_complaints);
        mNoviceActiveLayout = (AutoRelativeLayout) mRootView.findViewById(R.id.mine_novice_active);
        mPersonalSettingLayout = (AutoRelativeLayout) mRootView.findViewById(R.id.mine_personal_setting_layout);
        mPersonalSettingTip = (TextView) mRootView.findViewById(R.id.mine_personal_setting_layout_tip);
        mWalletLayout = (AutoRelativeLayout) mRootView.findViewById(R.id.mine_wallet_layout);
        mStarLayout = (AutoRelativeLayout) mRootView.findViewById(R.id.mine_star_layout);
        mOrderLayout = (AutoRelativeLayout) mRootView.findViewById(R.id.mine_order_layout);
        mComplaintsLayout = (AutoRelativeLayout) mRootView.findViewById(R.id.mine_complaints_layout);
        mGuideLayout = (TextView) mRootView.findViewById(R.id.mine_guide_layout);
        mSettingLayout = (TextView) mRootView.findViewById(R.id.mine_setting_layout);
    }

    /**
     * Request code for the wallet screen; onActivityResult acts only when a result comes back with
     * this code and RESULT_OK.
     */
    private final int WALLET_REQUEST_CODE = 3131;

    /**
     * Launches ContainerActivityO with the given view id in the "id" extra; most callers pass the
     * clicked id, but the personal setting row passes mine_login instead.
     */
    private void openContainer(int viewId){
        Intent intent = new Intent(getActivity(), ContainerActivityO.class);
        intent.putExtra("id",viewId);
        startActivity(intent);
    }

    /**
     * Sends all fourteen tappable views to onClick, which dispatches on the view id.
     */
    private void bindClickListeners(){
        mLoginLayout.setOnClickListener(this);
        mRealNameIcon.setOnClickListener(this);
        mCertificationIcon.setOnClickListener(this);

        mCardShareLayout.setOnClickListener(this);
        mExchangeCoinLayout.setOnClickListener(this);
        mExchangeCoinPurchaseLayout.setOnClickListener(this);

        mNoviceActiveLayout.setOnClickListener(this);
        mPersonalSettingLayout.setOnClickListener(this);
        mWalletLayout.setOnClickListener(this);
        mStarLayout.setOnClickListener(this);
        mOrderLayout.setOnClickListener(this);
        mComplaintsLayout.setOnClickListener(this);
        mGuideLayout.setOnClickListener(this);
        mSettingLayout.setOnClickListener(this);
    }

    /**
     * Fills every value view from BaseApplication.currentUser when logged in, or resets them to
     * placeholders otherwise. Numbers arrive as strings, so each parse sits in a try block whose
     * catch writes a fallback instead of aborting the whole refresh. It runs from onCreateView,
     * onResume and MineReceiver, so it must stay repeatable. The host is cast to HomeActivity to
     * mirror the personal-setting tip, so this fragment only works inside that activity.
     */
    private void refreshUserInfo(){
        // Both the flag and a non-null user are needed; if the flag is set but the user is null,
        // the logged-out placeholders are shown.
        if(BaseApplication.loggedIn && BaseApplication.currentUser != null){ //已经登陆
            //头像
            Picasso.with(BaseApplication.appContext)
                    .load("http://www.server.example" + BaseApplication.currentUser.getHeadAddress())
                    .into(mHeadImage);
            //昵称
            if(!BaseApplication.currentUser.getUserName().equals(BaseApplication.currentUser.getPhoneNum())){
                // A user name that differs from the phone number is shown as the nickname;
                // otherwise a company account shows its company name and a personal account its
                // true name.
                mNickName.setText(BaseApplication.currentUser.getUserName());
            } else {
                if(BaseApplication.currentUser.getIsCompany().equals("1")){
                    mNickName.setText(BaseApplication.currentUser.getCompanyName());
                } else {
                    mNickName.setText(BaseApplication.currentUser.getTrueName());
                }
            }
            //实名认证
            if(BaseApplication.currentUser.getActive().equals("2") || BaseApplication.currentUser.getActive().equals("3")){
                // Only active values "2" and "3" light the real-name icon; every other value,
                // including "0", which onClick treats as tappable, shows the normal icon.
                mRealNameIcon.setBackgroundResource(R.mipmap.icon_real_name);
            } else {
                mRealNameIcon.setBackgroundResource(R.mipmap.icon_real_name_normal);
            }
            //保证金认证
            if(BaseApplication.currentUser.getIsCompany().equals("1")){ //企业
                // Paid and required company bond are compared as whole longs, e.g. paid "500"
                // against required "1000" keeps the unselected icon; a missing or non-numeric
                // value throws and also falls back to the unselected icon.
                try {
                    long moneyPay = Long.parseLong(BaseApplication.currentUser.getBondMoney());
                    long moneyNeed = Long.parseLong(BaseApplication.currentUser.getBondMoneyCompany());
                    if(moneyPay< moneyNeed){ //余额小于保证金
                        mCertificationIcon.setBackgroundResource(R.mipmap.certification_enterprise2);
                    } else { //已交够保证金
                        mCertificationIcon.setBackgroundResource(R.mipmap.certification_enterprise_select2);
                    }
                } catch (Exception e){
                    mCertificationIcon.setBackgroundResource(R.mipmap.certification_enterprise2);
                }
            } else { //个人
                // Same comparison as the company branch, but against the personal bond requirement
                // and with the master icons.
                try {
                    long moneyPay = Long.parseLong(BaseApplication.currentUser.getBondMoney());
                    long moneyNeed = Long.parseLong(BaseApplication.currentUser.getBondMoneyUser());
                    if(moneyPay < moneyNeed){ //余额小于保证金
                        mCertificationIcon.setBackgroundResource(R.mipmap.certification_master2);
                    } else { //已交够保证金
                        mCertificationIcon.setBackgroundResource(R.mipmap.certification_master_select2);
                    }
                } catch (Exception e){
                    mCertificationIcon.setBackgroundResource(R.mipmap.certification_master2);
                }
            }
            //排名
            DecimalFormat decimalFormat = new DecimalFormat("0.0");//构造方法的字符格式这里如果小数不足1位,会以0补足.
            // Ranks above 200 are capped: "57" shows as "57" and "350" as "200+"; an unparsable
            // rank also shows "200+".
            try {
                if(Long.parseLong(BaseApplication.currentUser.getDgCoinRank())>200){
                    mRankingValue.setText("200+");
                } else {
                    mRankingValue.setText(BaseApplication.currentUser.getDgCoinRank());
                }
            } catch (Exception e){
                mRankingValue.setText("200+");
            }
            //硬币数值
            mCoinValue.setText(BaseApplication.currentUser.getPayPoints());
            //订单数
            mOrderNumValue.setText(BaseApplication.currentUser.getOrdernum() + "单");
            //星级
            try{
                // Score, star text and balance share one try block, so a parse failure in either
                // the star value or the frozen money resets all three to their placeholders.
                float star = Float.parseFloat(BaseApplication.currentUser.getStarnum());
                mScoringValue.setText(decimalFormat.format(star));
                mStarNumValue.setText(decimalFormat.format(Float.parseFloat(BaseApplication.currentUser.getStarnum())) + "分");
                //余额
                DecimalFormat df = new DecimalFormat("0.00");//构造方法的字符格式这里如果小数不足2位,会以0补足.
                // The frozen money string is divided by 100 before formatting, e.g. "1500" becomes
                // 15.0 and is shown as "15.00元" through the two-decimal format.
                float balance = Float.parseFloat(BaseApplication.currentUser.getFrozenMoney())/100.0F;
                mBalanceValue.setText(df.format(balance) + "元");
            } catch (Exception e){
                mScoringValue.setText("-.-");
                mStarNumValue.setText("0.0分");
                mBalanceValue.setText("0.00元");
            }
            //投诉数量
            mComplaintsValue.setText(BaseApplication.currentUser.getComplaintsnum() + "次");
            mNoviceActiveLayout.setVisibility(View.VISIBLE); //新手有礼
            //个人设置提醒
            if(BaseApplication.currentUser.getIsCompany().equals("0") &&
                    (BaseApplication.currentUser.getFieldFive() == null || !BaseApplication.currentUser.getFieldFive().equals("1"))){ //个人
                // Reached only for personal accounts whose fieldFive is null or not "1". The
                // written count strips "#117" and "117#" and counts '#'-separated pieces, e.g.
                // "3#117#8" becomes "3#8" and counts 2; an empty skills string still counts 1
                // because split returns one empty piece.
                try{
                    int skillCount = Integer.parseInt(BaseApplication.currentUser.getSkillCount()); //可填写技能
                    int skillWritten = BaseApplication.currentUser.getSkills().replace("#117","")
                            .replace("117#","").split("#").length; //已填写技能
                    // The tip shows only when more skills may be filled than are written, e.g.
                    // skillCount 3 against 2 written.
                    if(skillCount > skillWritten){ //可填写技能比已填写的多
                        mPersonalSettingTip.setVisibility(View.VISIBLE); //可提醒
                        ((HomeActivity)getActivity()).updateMineTip(View.VISIBLE);
                    } else {
                        mPersonalSettingTip.setVisibility(View.GONE); //隐藏提醒
                        ((HomeActivity)getActivity()).updateMineTip(View.GONE);
                    }
                    // Returning here keeps the visibility just chosen; without it the trailing
                    // lines would hide the tip every time. A parse failure skips this return, so
                    // the tip ends up hidden.
                    return;
                } catch (Exception e){
                }
            }
        } else { //未登陆
            // Logged-out placeholders match the fallbacks the parse catches above write.
            mHeadImage.setImageResource(R.mipmap.mine_head);
            mNickName.setText("立即登入");
            mRealNameIcon.setBackgroundResource(R.mipmap.icon_real_name_normal);
            mCertificationIcon.setBackgroundResource(R.mipmap.certification_master2);
            mRankingValue.setText("-");
            mScoringValue.setText("-.-");
            mCoinValue.setText("-");
            mStarNumValue.setText("0.0分");
            mOrderNumValue.setText("0单");
            mBalanceValue.setText("0.00元");
            mComplaintsValue.setText("0次");
            mNoviceActiveLayout.setVisibility(View.VISIBLE); //新手有礼
        }
        // Reached for logged-out users, company accounts, fieldFive "1" and failed skill parses,
        // so the tip and HomeActivity's mirror of it are hidden in all those cases.
        mPersonalSettingTip.setVisibility(View.GONE); //隐藏提醒
        ((HomeActivity)getActivity()).updateMineTip(View.GONE);
    }

    /**
     * When the wallet screen finishes with RESULT_OK, opens ContainerActivityO with the guide id
     * and an "index" extra of 3; any other request code or result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == WALLET_REQUEST_CODE && resultCode == Activity.RESULT_OK){
            Intent intent = new Intent(getActivity(), ContainerActivityO.class);
            intent.putExtra("id", R.id.mine_guide_layout);
            intent.putExtra("index",3);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()){
            // startSync is called before ContainerActivityS opens; logged-out users go to login
            // without a toast.
            case R.id.mine_certification: //保证金认证
                if(BaseApplication.loggedIn){
                    UserInfoSyncManager.startSync(BaseApplication.appContext);
                    intent = new Intent(getActivity(), ContainerActivityS.class);
                    intent.putExtra("id",R.id.mine_certification);
                    startActivity(intent);
                } else {
                    intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.mine_real_name: //实名认证
                // Acts only for a logged-in user whose active value is "0"; in every other state
                // the tap does nothing. Company accounts go to CorporateIdentityJoinActivity and
                // others to JoinActivity, both given the user id.
                if(BaseApplication.loggedIn && BaseApplication.currentUser.getActive().equals("0")) {
                    if(BaseApplication.currentUser.getIsCompany().equals("1")){
                        intent = new Intent(getActivity(), CorporateIdentityJoinActivity.class);
                    } else {
                        intent = new Intent(getActivity(), JoinActivity.class);
                    }
                    intent.putExtra("userId",BaseApplication.currentUser.getUserId());
                    startActivity(intent);
                }
                break;
            case R.id.mine_exchange_coin: //硬币兑换
                if(BaseApplication.loggedIn){
                    openContainer(view.getId());
                } else {
                    ToastUtil.show(getActivity(),"请先登入");
                    intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.mine_exchange_coin_purchase: //购买硬币
                if(BaseApplication.loggedIn) {
                    // Coin purchase opens ContainerActivityT rather than ContainerActivityO, still
                    // keyed by the clicked id.
                    intent = new Intent(getActivity(), ContainerActivityT.class);
                    intent.putExtra("id", view.getId());
                    startActivity(intent);
                } else {
                    ToastUtil.show(getActivity(),"请先登入");
                    intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.mine_novice_active: //新手有礼
                // Logged-out users go to login without a toast, and the break skips openContainer.
                if(!BaseApplication.loggedIn){
                    intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                    break;
                }
                openContainer(R.id.mine_novice_active);
                break;
            case R.id.mine_personal_setting_layout: //个人设置
                // Opens the same container id as tapping the login area while logged in, with no
                // login check.
                openContainer(R.id.mine_login);
                break;
            case R.id.mine_wallet_layout: //我的钱包
                if(BaseApplication.loggedIn){
                    intent = new Intent(getActivity(), ContainerActivityO.class);
                    intent.putExtra("id",view.getId());
                    // Started for a result so onActivityResult can react when the wallet screen
                    // returns.
                    startActivityForResult(intent,WALLET_REQUEST_CODE);
                } else {
                    ToastUtil.show(getActivity(),"请先登入");
                    intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.mine_star_layout: //我的星级
                if(BaseApplication.loggedIn){
                    openContainer(R.id.mine_star_layout);
                } else {
                    ToastUtil.show(getActivity(),"请先登入");
                    intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.mine_order_layout: //我的订单
                if(BaseApplication.loggedIn){
                    openContainer(view.getId());
                } else {
                    ToastUtil.show(getActivity(),"请先登入");
                    intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.mine_complaints_layout:   //投诉/建议
                if(BaseApplication.loggedIn){
                    openContainer(view.getId());
                } else {
                    ToastUtil.show(getActivity(),"请先登入");
                    intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.mine_card_share: //名片分享
                // Opens ContainerActivityT with no login check, unlike coin purchase.
                intent = new Intent(getActivity(), ContainerActivityT.class);
                intent.putExtra("id",R.id.mine_card_share);
                startActivity(intent);
                break;
            case R.id.mine_guide_layout: // 使用帮助
                openContainer(view.getId());
                break;
            case R.id.mine_setting_layout: //系统设置
                openContainer(R.id.mine_setting_layout);
                break;
            case R.id.mine_login: //登入
                // Logged out opens LoginActivity and breaks; logged in opens the container keyed
                // by mine_login.
                if(!BaseApplication.loggedIn){
                    intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                    break;
                }
                openContainer(R.id.mine_login);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated before initViews, bindClickListeners and refreshUserInfo, which
        // all need the found views.
        mRootView = inflater.inflate(R.layout.fragment_mine,container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();

        initViews();
        bindClickListeners();

        //注册广播
        if(mReceiver == null){
            // The null check keeps a recreated view from registering a second receiver, since the
            // first stays registered until onDestroy.
            mReceiver = new MineReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.weldero.msater.receiver.MineReceiver");
            getActivity().registerReceiver(mReceiver,intentFilter);
        }

        // Fills the views once at creation; onResume repeats it when the page becomes visible
        // again.
        refreshUserInfo(); //刷新用户信息
        return mRootView;
    }

    @Override
    public void onDestroy() {
        if(mReceiver != null){
            // Unregisters from the activity it was registered with in onCreateView.
            getActivity().unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with StatService.onResume so the statistics library sees this page's visible
        // periods.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        // Refreshing on every resume picks up user changes made in the screens launched from
        // onClick.
        refreshUserInfo(); //刷新用户信息
    }
    /**
     广播接收器
     */
    public class MineReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with the action registered in onCreateView redraws the page from
            // BaseApplication's current user.
            refreshUserInfo();
        }
    }
}
