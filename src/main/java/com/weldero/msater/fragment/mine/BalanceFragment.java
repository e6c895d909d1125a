/*
 * Shows a money figure for the logged-in user, keeps it current from the server, and starts a
 * withdrawal through a bottom popup where one of two methods is picked. onCreateView registers two
 * broadcast receivers, binds views and listeners, and draws the certification badge and figure
 * from BaseApplication.currentUser. It then calls loadBalance if the network is up. loadBalance
 * posts a signed request off the main thread, writes the returned amounts into currentUser and its
 * database row, and redraws the figure; both receivers call it again later, and the popup toggles
 * and confirm button share payMethod.
 */
package com.weldero.msater.fragment.mine;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.control.ContainerActivityS;
import com.weldero.msater.activity.control.ContainerActivityT;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.bean.money.Money;
import com.weldero.msater.bean.money.MoneyDetail;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.toast.ToastUtils;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.ex.DbException;

public class BalanceFragment extends Fragment implements View.OnClickListener{
    private View rootView;

    //网络请求
    private ApiClient httpClient;

    //布局控件
    private TextView balanceText;//余额
    /**
     * Holds the two-digit cents part, drawn right after balanceText, whose text ends with a dot.
     */
    private TextView balanceDecimalText;
    private TextView sureButton;//提现按钮
    private AutoLinearLayout certificationLayout;//认证
    private ImageView certificationImage;//认证状态图片
    private AutoRelativeLayout bindBankLayout;//绑定的银行
    private TextView problemText;//提现说明

    //余额数据传递
    private Money balanceBean;

    //网络请求参数
    private Map<String, String> params;

    //广播接收器
    private BalanceWXPayReceiver wxPayReceiver;
    private BalanceRefreshReceiver refreshReceiver;

    //当前页
    private int pageNumber = 1;

    /**
     * Reset to "0" each time the popup opens and after every confirm tap while online, so a choice
     * never carries over.
     */
    private String payMethod = "0";//0默认 1微信 2银行卡

    /**
     * Created by showPayPopup; the popup's background touch listener sets it back to null after
     * dismissing.
     */
    private PopupWindow payPopupWindow;//弹出窗口
    private TextView popupSureButton;//确定

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_balance, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();

        //注册微信提现广播
        if (wxPayReceiver == null) {
            wxPayReceiver = new BalanceWXPayReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.weldero.msater.receiver.BalanceWXPayReceiver");
            getActivity().registerReceiver(wxPayReceiver, intentFilter);
        }

        //注册余额刷新广播
        if (refreshReceiver == null) {
            refreshReceiver = new BalanceRefreshReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.weldero.msater.receiver.BalanceRefreshReceiver");
            getActivity().registerReceiver(refreshReceiver,filter);
        }

        //绑定布局控件
        bindViews();

        //设置控件监听
        bindClickListeners();

        //初始化认证状态
        if (BaseApplication.currentUser.getIsCompany().equals("1")){
            if (Long.parseLong(BaseApplication.currentUser.getBondMoney()) < Long.parseLong(BaseApplication.currentUser.getBondMoneyCompany())) {
                certificationImage.setBackgroundResource(R.mipmap.certification_enterprise2);
            } else {
                certificationImage.setBackgroundResource(R.mipmap.certification_enterprise_select2);
            }

        }else {
            if (Long.parseLong(BaseApplication.currentUser.getBondMoney()) < Long.parseLong(BaseApplication.currentUser.getBondMoneyUser())) {
                certificationImage.setBackgroundResource(R.mipmap.certification_master);
            } else {
                certificationImage.setBackgroundResource(R.mipmap.certification_master_select);
            }
        }

        // The stored frozen money is an integer count of cents split into whole part and
        // remainder: "12345" gives "123." and "45", and "1205" gives "12." and "05" after the zero
        // padding below.
        long jf_yuan = Long.parseLong(BaseApplication.currentUser.getFrozenMoney())/100;
        balanceText.setText(jf_yuan + ".");

        long jf_f = Long.parseLong(BaseApplication.currentUser.getFrozenMoney())%100;
        if (jf_f < 10){
            balanceDecimalText.setText("0" + jf_f);
        }else {
            balanceDecimalText.setText("" + jf_f);
        }


        // Must exist before loadBalance, because the background request uses this client.
        httpClient = new ApiClient();

        //初始化传递数据
        balanceBean = new Money();
        // Starts with an empty detail list so a later append has a list to add to.
        balanceBean.setMoneyDetails(new ArrayList<MoneyDetail>());

        //加载已登入用户的余额数据
        if (BaseApplication.networkConnected) {
            loadBalance();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregisters against the same host activity that the receiver was registered with in
        // onCreateView.
        if (wxPayReceiver != null) {
            getActivity().unregisterReceiver(wxPayReceiver);
        }

        if (refreshReceiver != null){
            getActivity().unregisterReceiver(refreshReceiver);
        }

        super.onDestroy();
    }

    /**
     * Requests page pageNumber of the user's account data and stores the result in balanceBean and
     * BaseApplication.currentUser. The network call and parsing run off the main thread; only the
     * text update is posted back to it. Each call overwrites params, so the form sent is the one
     * built by the latest call.
     */
    private void loadBalance() {
        params = new HashMap<>();
        params.put("user_id", BaseApplication.currentUser.getUserId());//用户user_id
        params.put("page", pageNumber + "");//页码

        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long timeStamp = System.currentTimeMillis();
                // The signature covers the action name, the current time in milliseconds and a
                // fixed suffix; the same timestamp is appended to the URL so the server can
                // rebuild the signed text.
                String hmacString = SignUtils.sign("getmembermoney" + timeStamp + "SIGN_SALT_PLACEHOLDER");
                String postResult = httpClient.postForm(params, "UTF-8", Api.getMemberMoneyUrl + hmacString + "&timestamp=" + timeStamp);

                try {
                    JSONObject rootObject = new JSONObject(postResult);
                    // Code "400" and any code other than "200" each end in a toast and leave the
                    // displayed figure unchanged.
                    if (rootObject.getString("code").equals("400")) {
                        ToastUtils.showOnUiThread(getActivity(),"\u6682\u65e0\u6570\u636e");
                    } else if (rootObject.getString("code").equals("200")) {
                        JSONArray dataArray = rootObject.getJSONArray("data");//帐户数据数组

                        List<MoneyDetail> moneyDetails;
                        // Page 1 starts a new detail list; later pages append to the list already
                        // held in balanceBean.
                        if (pageNumber == 1) {
                            moneyDetails = new ArrayList<>();
                        } else {
                            moneyDetails = balanceBean.getMoneyDetails();
                        }

                        for (int i = 0; i < dataArray.length(); i++) {

                            JSONObject dataItem = dataArray.getJSONObject(i);

                            // The last two array entries are not detail rows: the second-to-last
                            // carries memb_money and the last carries frozen_money. With 5
                            // entries, indexes 0 to 2 become details, 3 sets memb_money and 4 sets
                            // frozen_money; with a single entry, index 0 is read as frozen_money.
                            if (i + 2 == dataArray.length()) {//帐户余额
                                balanceBean.setMembMoney(dataItem.getString("memb_money"));
                                BaseApplication.currentUser.setMembMoney(dataItem.getString("memb_money"));
                            } else if (i + 1 == dataArray.length()) {//冻结金额
                                balanceBean.setFrozenMoney(dataItem.getString("frozen_money"));
                                BaseApplication.currentUser.setFrozenMoney(dataItem.getString("frozen_money"));
                            } else {//账务明细
                                MoneyDetail detailBean = new MoneyDetail();

                                detailBean.setId(dataItem.getString("id"));//id
                                detailBean.setChannel(dataItem.getString("channel"));
                                detailBean.setTradeNo(dataItem.getString("trade_no"));//交易单号
                                detailBean.setOrderId(dataItem.getString("order_id"));//订单号
                                detailBean.setAmount(dataItem.getString("amount"));//金额
                                detailBean.setCreatetime(dataItem.getString("createtime"));//时间
                                detailBean.setType(dataItem.getString("type"));
                                detailBean.setTypeName(dataItem.getString("type_name"));//收入类别
                                detailBean.setTitle(dataItem.getString("title"));//描述

                                moneyDetails.add(detailBean);
                            }

                        }
                        // Persists the updated amounts on currentUser; a DbException is swallowed,
                        // and the in-memory values stay updated either way.
                        try {
                            BaseApplication.dbManager.saveOrUpdate(BaseApplication.currentUser);
                        } catch (DbException e) {
                        }

                        balanceBean.setMoneyDetails(moneyDetails);//存放账务明细

                        //刷新余额数据
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                long jf_yuan = Long.parseLong(balanceBean.getFrozenMoney())/100;
                                balanceText.setText(jf_yuan + ".");

                                long jf_f = Long.parseLong(balanceBean.getFrozenMoney())%100;
                                if (jf_f < 10){
                                    balanceDecimalText.setText("0" + jf_f);
                                }else {
                                    balanceDecimalText.setText("" + jf_f);
                                }

                            }
                        });


                    } else {
                        ToastUtils.showOnUiThread(getActivity(),"\u6682\u65e0\u66f4\u591a\u6570\u636e");
                    }

                } catch (JSONException e) {
                    // A reply that is not valid JSON or lacks an expected key lands here.
                    ToastUtils.showOnUiThread(getActivity(),"\u83b7\u53d6\u6570\u636e\u5931\u8d25");
                }


            }
        });

    }

    /**
     * Opens the method picker at the bottom of the window that holds target. The window is
     * focusable, so it takes input until dismissed.
     */
    private void showPayPopup(View target){
        // Clears any earlier choice so the new popup starts with no method selected.
        payMethod = "0";
        View popView = getActivity().getLayoutInflater().inflate(R.layout.popwindow_zhifu, null, false);

        payPopupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        payPopupWindow.setAnimationStyle(R.style.popup);
        payPopupWindow.showAtLocation(target, Gravity.BOTTOM, 0, 0);
        // A touch that reaches the popup's root view dismisses the window and drops the reference;
        // returning false leaves the event unconsumed.
        popView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (payPopupWindow != null && payPopupWindow.isShowing()) {
                    payPopupWindow.dismiss();
                    payPopupWindow = null;
                }

                return false;
            }
        });

        initPopupViews(popView);

    }


    private void bindViews() {
        balanceText = (TextView) rootView.findViewById(R.id.balance_count);
        balanceDecimalText = (TextView) rootView.findViewById(R.id.balance_count_decimal);
        sureButton = (TextView) rootView.findViewById(R.id.balance_sure);
        certificationLayout = (AutoLinearLayout) rootView.findViewById(R.id.balance_certification_layout);
        certificationImage = (ImageView) rootView.findViewById(R.id.balance_certification);
        bindBankLayout = (AutoRelativeLayout) rootView.findViewById(R.id.balance_bind_bank);
        problemText = (TextView) rootView.findViewById(R.id.balance_problem);

    }

    private void bindClickListeners() {
        sureButton.setOnClickListener(this);//提现
        certificationLayout.setOnClickListener(this);//认证
        bindBankLayout.setOnClickListener(this);//绑定银行卡
        problemText.setOnClickListener(this);//提现问题

    }


    /**
     * Wires the popup's back area, the two method options and the confirm button; the options and
     * the confirm button all read or write payMethod.
     */
    private void initPopupViews(View popupView) {
        AutoRelativeLayout backLayout = (AutoRelativeLayout) popupView.findViewById(R.id.zhifu_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payPopupWindow.dismiss();
            }
        });

        final ImageView choose01 = (ImageView) popupView.findViewById(R.id.zhifu_choose01);
        final ImageView choose02 = (ImageView) popupView.findViewById(R.id.zhifu_choose02);
        // Tapping the selected option clears the choice to "0"; tapping it while unselected
        // selects it and resets the other option's image, so at most one shows as chosen.
        choose01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (payMethod.equals("1")) {
                    choose01.setImageResource(R.mipmap.zhifu_method_normal);
                    payMethod = "0";
                } else {
                    choose01.setImageResource(R.mipmap.zhifu_method_choose);
                    choose02.setImageResource(R.mipmap.zhifu_method_normal);
                    payMethod = "1";
                }
            }
        });

        // Same toggle for the second option, which stands for "2".
        choose02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (payMethod.equals("2")) {
                    choose02.setImageResource(R.mipmap.zhifu_method_normal);
                    payMethod = "0";
                } else {
                    choose02.setImageResource(R.mipmap.zhifu_method_choose);
                    choose01.setImageResource(R.mipmap.zhifu_method_normal);
                    payMethod = "2";
                }
            }
        });

        popupSureButton = (TextView) popupView.findViewById(R.id.zhifu_sure);
        // With no method chosen the popup stays open after the toast; for "1" or "2" the popup is
        // dismissed after the next screen is started.
        popupSureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //提现操作
                if (BaseApplication.networkConnected){
                    if(payMethod.equals("0")){
                        ToastUtils.show(getContext(),"\u8bf7\u9009\u62e9\u63d0\u73b0\u65b9\u5f0f");
                    }else if(payMethod.equals("1")){
                        //判断是否有open_id，没有的话进入绑定
                        if (BaseApplication.currentUser.getWxOpenid().equals("null")){
                            // Reached when the stored openid is the literal text "null"; the
                            // container screen then opens with id 323454 instead of 323456, and no
                            // user-data sync is started.
                            ToastUtils.show(getActivity(),"\u672a\u7ed1\u5b9a\u5fae\u4fe1\u53f7");

                            Intent wx_intent = new Intent(getActivity(),ContainerActivityT.class);
                            wx_intent.putExtra("id",323454);
                            startActivity(wx_intent);

                        }else {
                            //提现操作（微信）
                            UserInfoSyncManager.startSync(getActivity().getApplicationContext());

                            // A user-data sync is started just before this, and the remark extra
                            // carries the chosen method, here "1".
                            Intent wx_intent = new Intent(getActivity(),ContainerActivityT.class);
                            wx_intent.putExtra("id",323456);
                            wx_intent.putExtra("remark","1");
                            startActivity(wx_intent);
                        }

                        payPopupWindow.dismiss();

                    }else if(payMethod.equals("2")){

                        //判断是否有银行卡号
                        if (BaseApplication.currentUser.getBankcard().equals("null")){
                            // Same check for the bank card: the literal text "null" in the stored
                            // card number routes to id 323455, the id the bind-bank row also uses.
                            ToastUtils.show(getActivity(),"\u672a\u7ed1\u5b9a\u94f6\u884c\u5361");
                            Intent card_intent = new Intent(getActivity(),ContainerActivityT.class);
                            card_intent.putExtra("id",323455);
                            startActivity(card_intent);
                        }else {
                            //提现操作（银行卡）
                            UserInfoSyncManager.startSync(getActivity().getApplicationContext());

                            // Same as the WeChat branch but with remark "2".
                            Intent card_intent = new Intent(getActivity(),ContainerActivityT.class);
                            card_intent.putExtra("id",323456);
                            card_intent.putExtra("remark","2");
                            startActivity(card_intent);
                        }

                        payPopupWindow.dismiss();
                    }
                    // Runs for every method value, including "0", so the next confirm tap needs a
                    // fresh choice.
                    payMethod = "0";

                }else {
                    ToastUtils.show(getActivity(),"\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5");
                }

            }
        });



    }

    /**
     * Cases ending in break fall through to the shared startActivity at the end; the others return
     * early because they show a popup or toast, or close the screen.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.balance_sure:
                //判断余额可否提现
                if (BaseApplication.currentUser.getFrozenMoney() == null || BaseApplication.currentUser.getFrozenMoney().equals("0")){
                    // Only a null value or the exact text "0" is refused here; any other stored
                    // value opens the popup.
                    ToastUtils.show(getActivity(),"\u4f59\u989d\u4e0d\u8db3\uff0c\u65e0\u6cd5\u63d0\u73b0");
                    return;
                }
                showPayPopup(v);
                return ;
            case R.id.balance_certification_layout://认证
                // Starts a user-data sync, then opens the certification screen right after the
                // call returns.
                UserInfoSyncManager.startSync(BaseApplication.appContext);
                intent = new Intent(getActivity(), ContainerActivityS.class);
                intent.putExtra("id", R.id.mine_certification);
                break;
            case R.id.balance_bind_bank:
                intent = new Intent(getActivity(), ContainerActivityT.class);
                intent.putExtra("id", 323455);
                break;
            case R.id.balance_problem:
                // Closes the host activity with RESULT_OK instead of opening a screen, leaving the
                // next step to the caller.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                return;
            default:
                return;
        }
        startActivity(intent);
    }

    /**
     * Listens for the action registered in onCreateView; only a broadcast whose is_active_s extra
     * is "1" has any effect, and "1".equals keeps a missing extra from throwing.
     */
    public class BalanceWXPayReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //处理事件
            if ("1".equals(intent.getStringExtra("is_active_s"))){
                // Sets the selected badge directly, without the bond-money comparison used in
                // onCreateView, then reloads the balance when online and logged in.
                if (BaseApplication.currentUser.getIsCompany().equals("1")){
                    certificationImage.setBackgroundResource(R.mipmap.certification_enterprise_select2);
                }else {
                    certificationImage.setBackgroundResource(R.mipmap.certification_master_select);
                }
                if (BaseApplication.networkConnected && BaseApplication.loggedIn) {
                    loadBalance();
                }

            }
        }
    }

    /**
     * Reloads the balance on every matching broadcast, as long as the app reports a network and a
     * logged-in user.
     */
    public class BalanceRefreshReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BaseApplication.networkConnected && BaseApplication.loggedIn) {
                loadBalance();
            }
        }
    }


    /**
     * Reports the page to StatService and, when online and logged in, starts a user-data sync each
     * time the screen comes back to the front.
     */
    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        //页面刷新后刷新用户数据
        if (BaseApplication.networkConnected && BaseApplication.loggedIn) {
            UserInfoSyncManager.startSync(BaseApplication.appContext);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with StatService.onResume so the page's visible time is recorded.
        StatService.onPause(this);
    }
}
