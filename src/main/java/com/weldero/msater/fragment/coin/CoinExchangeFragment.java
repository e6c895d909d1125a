/*
 * Lets the user buy coins through a dialog that offers two paths: a server-side exchange posted
 * directly (exchangeCoin) or a WeChat payment (payWithWeixin). Both paths run their network work
 * on a background thread and use dismissLoading to close the loading dialog on the main thread.
 * The WeChat path sets BaseApplication.defaultCode to "3" before sending the payment request. The
 * PayCoinReceiver registered in onCreateView later checks that code together with the result
 * broadcast, shows the success dialog using the coinAmount saved from the buy dialog, and resets
 * the code. The receiver is registered once per fragment instance and unregistered in onDestroy.
 */
package com.weldero.msater.fragment.coin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.dialog.BuyCoinDialog;
import com.weldero.msater.dialog.SurePayDialog;
import com.weldero.msater.fragment.guide.GuideDetailActivity;
import com.weldero.msater.utils.WxPayRequests;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百币兑换 碎片
 */

public class CoinExchangeFragment extends Fragment implements View.OnClickListener {
    /**
     * Inflated layout that initViews searches; it must be set before initViews runs.
     */
    private View rootView;
    // 顶部问号
    private AutoLinearLayout questionLayout;
    // 购买按钮
    private TextView buyButton;
    // 加载框
    private LoadingDialog loadingDialog;
    // 购买的百币数量
    private String coinAmount;
    //微信api
    private IWXAPI wxApi;
    // 广播接收者
    private PayCoinReceiver payCoinReceiver;
    //参数集合
    private Map<String, String> requestParams;
    //初始化view
    private void initViews() {
        // 顶部问号
        questionLayout = (AutoLinearLayout) rootView.findViewById(R.id.coin_exchange_ques);
        // 购买按钮
        buyButton = (TextView) rootView.findViewById(R.id.coin_exchange_buy);
    }

    /**
     * 兑换百币
     */
    private void exchangeCoin(String coinAmount) {
        // A new map per request carries the user id and the entered amount as sent.
        requestParams = new HashMap<>();
        requestParams.put("user_id", BaseApplication.currentUser.getUserId());
        requestParams.put("num", coinAmount);
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis();
                // The signature covers the action name and the timestamp, and the same timestamp
                // goes into the URL.
                String sign = SignUtils.sign("buycoin" + timestamp + "YOUR_SIGN_SALT");
                String url = Api.buyCoinUrl + sign + "&timestamp=" + timestamp;
                ApiClient apiClient = new ApiClient();
                String responseJson = apiClient.postForm(requestParams, "UTF-8", url);
                try {
                    JSONObject responseJsonObject = new JSONObject(responseJson);
                    String responseCode = responseJsonObject.getString("code");
                    // On "200", a user info sync refreshes the stored balance; on any other code,
                    // the server's message field is shown as the toast.
                    if (responseCode.equals("200")) {
                        // 同步用户信息
                        UserInfoSyncManager.startSync(BaseApplication.appContext);
                        ToastUtils.showShort(getActivity(), "兑换成功");
                    } else {
                        // If message is absent, a JSONException is thrown and the catch below
                        // shows the parse-error toast instead.
                        String msg = responseJsonObject.getString("message");
                        ToastUtils.showShort(getActivity(), msg);
                    }
                    // The dialog is dismissed after both outcomes, and the catch block repeats
                    // this, so every path closes it.
                    dismissLoading();
                } catch (JSONException e) {
                    ToastUtils.showShort(getActivity(), "数据解析异常");
                    dismissLoading();
                }
            }
        });
    }

    private void bindListeners() {
        // 顶部问号
        questionLayout.setOnClickListener(this);
        // 兑换按钮
        buyButton.setOnClickListener(this);
    }

    /**
     * 微信支付
     */
    private void payWithWeixin(String coinAmount) {
        // When offline, only a toast is shown, and neither the loading dialog nor any request
        // starts.
        if (BaseApplication.networkConnected) {
            loadingDialog.show();
            //*100
            long price = Long.parseLong(coinAmount) * 100;
            // The API object is kept in a field because the main-thread runnable below uses it to
            // register the app and send the request.
            wxApi = WXAPIFactory.createWXAPI(getActivity(), Api.wxAppId);
            requestParams = new HashMap<>();
            requestParams.put("user_id", BaseApplication.currentUser.getUserId());
            requestParams.put("num", "" + price);
            ThreadUtil.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // The pay request is built on the background thread; a null result or a
                    // missing appId is treated as failure and closes the loading dialog.
                    final PayReq req = WxPayRequests.createBuyCoinRequest(requestParams);
                    // Returns before anything reaches WeChat, so defaultCode stays unchanged on
                    // this path.
                    if(req == null || req.appId == null) {
                        dismissLoading();
                        ToastUtils.showShort(getActivity(), "对不起，支付请求失败");
                        return;
                    }
                    ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The marker is set before sending, so PayCoinReceiver only treats a
                            // success broadcast as a coin purchase when this value is "3".
                            BaseApplication.defaultCode = "3";
                            wxApi.registerApp(Api.wxAppId);
                            wxApi.sendReq(req);
                        }
                    });
                }
            });
        } else {
            ToastUtils.showLong(getActivity(), "请检查网络连接");
        }
    }

    //加载隐藏框
    private void dismissLoading() {
        // Posted to the main thread because the callers include background runnables; the null
        // check covers a call made before onCreateView creates the dialog.
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.coin_exchange_ques:
                intent = new Intent(getActivity(), GuideDetailActivity.class);
                intent.putExtra("id", "94");
                startActivity(intent);
                break;
            case R.id.coin_exchange_buy:
                // The buy dialog's confirm button leads to exchangeCoin and its cancel button
                // leads to payWithWeixin. Each path closes the dialog after starting its work.
                final BuyCoinDialog dialog = new BuyCoinDialog.Builder(getActivity())
                        .setConfirmListener(new BuyCoinDialog.ConfirmListener() {
                            @Override
                            public void onConfirm(BuyCoinDialog dialog, String coinAmount) {
                                // The amount is stored in the field so PayCoinReceiver can show it
                                // in the success title later.
                                CoinExchangeFragment.this.coinAmount = coinAmount;
                                exchangeCoin(coinAmount);
                                dialog.cancel();
                            }
                        })
                        .setCancelListener(new BuyCoinDialog.CancelListener() {
                            @Override
                            public void onCancel(BuyCoinDialog dialog, String coinAmount) {
                                CoinExchangeFragment.this.coinAmount = coinAmount;
                                // Same as confirm, except the amount goes to the WeChat payment
                                // path.
                                payWithWeixin(coinAmount);
                                dialog.cancel();
                            }
                        }).create();
                // Touches outside the dialog are ignored, so it closes only through one of its two
                // buttons.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                break;
        }
    }

    /**
     * 碎片创建时执行
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 碎片 创建视图 方法
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_coin_exchange, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();
        // Created once per view; payWithWeixin shows it, and dismissLoading, the receiver and
        // onDestroy hide it.
        loadingDialog = new LoadingDialog(getActivity(), "加载中...");
        loadingDialog.setCanceledOnTouchOutside(false);
        // 注册广播接收者
        if (payCoinReceiver == null) {
            payCoinReceiver = new PayCoinReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.weldero.msater.receiver.PayCoinReceiver");
            // Registered on the host activity for this custom action. The null check keeps the
            // fragment from registering again when its view is recreated.
            getActivity().registerReceiver(payCoinReceiver, intentFilter);
        }
        initViews();
        bindListeners();
        return rootView;
    }

    /**
     * 碎片销毁时执行
     */
    @Override
    public void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // Balances the registration made in onCreateView, so the activity does not keep delivering
        // broadcasts to a destroyed fragment.
        if (payCoinReceiver != null) {
            getActivity().unregisterReceiver(payCoinReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    /**
     * 支付结果 接收广播
     */
    public class PayCoinReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The loading dialog is closed first, whatever result the broadcast carries.
            loadingDialog.dismiss();
            String isSuccess = intent.getStringExtra("is_active_s");
            // "1" counts as success only while defaultCode is "3": that case syncs user info,
            // shows the dialog and then resets defaultCode to "0". A "0" value also reaches the
            // reset. Any other value, including null or "1" with a different code, returns without
            // touching defaultCode.
            if (isSuccess != null && isSuccess.equals("1") && BaseApplication.defaultCode.equals("3")) {
                // 同步用户信息
                UserInfoSyncManager.startSync(getActivity().getApplicationContext());
                SurePayDialog dialog = new SurePayDialog.Builder(getActivity())
                        .setTitle("兑换成功，百币+" + coinAmount)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else if (isSuccess == null || !isSuccess.equals("0")) {
                // 其他情况不需要处理
                return;
            }
            // 恢复code的默认状态
            BaseApplication.defaultCode = "0";
        }
    }

}
