/*
 * Shows the user's deposit (bond) status and lets them either pay the shortfall through WeChat Pay
 * or apply for a refund. onCreateView registers a broadcast receiver for the payment result, finds
 * the views, sets click handlers, and lets updateView choose which buttons show by comparing the
 * paid bond with the amount required for a company or an individual account. Paying runs onClick →
 * showConfirmDialog → startPay: the request is built on a background thread and handed to WeChat
 * on the main thread, and the outcome arrives later in PayMarginReceiver. Refunds run
 * showBackDialog → requestRefund, which posts a signed form and turns the response code into a
 * dialog or toast. All account data comes from BaseApplication.currentUser, and
 * BaseApplication.defaultCode is set to "2" before WeChat is launched and checked by the receiver.
 */
package com.weldero.msater.fragment.guide;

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
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.control.ContainerActivityT;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.dialog.BackMarginDialog;
import com.weldero.msater.dialog.BackMarginNewDialog;
import com.weldero.msater.dialog.SurePayDialog;
import com.weldero.msater.utils.WxPayRequests;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the pay button, the refund button and the back layout.
 */
public class PayMarginFragment extends Fragment implements View.OnClickListener{
    private View rootView;
    private ImageView tipImage;
    private TextView tipText,titleText,descText,refundButton, sureButton;
    private AutoLinearLayout backLayout;
    private TextView countText;
    private LoadingDialog loadingDialog;
    /**
     * Created at most once in onCreateView and unregistered in onDestroy, so the non-null check
     * there keeps it from being registered twice.
     */
    private PayMarginFragment.PayMarginReceiver receiver;
    private IWXAPI wxApi;
    /**
     * Shared by startPay and requestRefund and replaced on each call; the background runnables
     * read this field rather than a local copy.
     */
    private Map<String,String> params;


    private void initViews() {
        tipImage = (ImageView) rootView.findViewById(R.id.pay_margin_tip_image);
        tipText = (TextView) rootView.findViewById(R.id.pay_margin_tip);
        titleText = (TextView) rootView.findViewById(R.id.pay_margin_text01);
        descText = (TextView) rootView.findViewById(R.id.pay_margin_text02);
        refundButton = (TextView) rootView.findViewById(R.id.pay_margin_refund);
        sureButton = (TextView) rootView.findViewById(R.id.pay_margin_sure);
        backLayout = (AutoLinearLayout) rootView.findViewById(R.id.pay_margin_back);
        countText = (TextView) rootView.findViewById(R.id.pay_margin_count);
    }

    /**
     * Amounts in this class are in the smallest currency unit and shown divided by 100, so money
     * "5000" is shown as 50.00 yuan. The loading dialog opened here is closed by hideLoading on
     * failure, or by the receiver once WeChat reports back.
     */
    private void startPay(String money){
        if(BaseApplication.networkConnected){
            loadingDialog.show();
            // A new WeChat API handle is made on every call and registered with the app id on the
            // main thread just before the request is sent.
            wxApi = WXAPIFactory.createWXAPI(getActivity(), Api.wxAppId);
            params = new HashMap<>();
            params.put("user_id",BaseApplication.currentUser.getUserId());
            params.put("fee",money);
            // The application context is taken while still on the main thread and used later by
            // the background runnable to resync user info.
            final Context appContext = getActivity().getApplicationContext();

            ThreadUtil.runInBackground(new Runnable() {
                @Override
                public void run() {
                    final PayReq req = WxPayRequests.createPayRequest(params);
                    // A null request means none could be built, so only the loading dialog is
                    // closed and an error toast is shown.
                    if(req == null){
                        hideLoading();
                        ToastUtils.show(getActivity(),"对不起，支付请求失败");
                    }else{
                        // A request with no appId is taken to mean the bond is already paid; user
                        // info is synced again so the stored bond amount catches up.
                        if(req.appId == null){
                            hideLoading();
                            ToastUtils.show(getActivity(),"已经支付过保证金,请勿重复支付.");
                            //重新同步一次
                            UserInfoSyncManager.startSync(appContext);
                        }else{
                            // sendReq runs on the main thread; the loading dialog stays open until
                            // PayMarginReceiver dismisses it.
                            ThreadUtil.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Marks that a payment was started from this screen; the
                                    // receiver treats a success only when it sees "2", then sets
                                    // the flag back to "0".
                                    BaseApplication.defaultCode = "2";
                                    wxApi.registerApp(Api.wxAppId);
                                    wxApi.sendReq(req);
                                }
                            });
                        }
                    }
                }
            });
        }else{
            ToastUtils.showWarning(getActivity(),"请检查网络连接");
        }
    }

    private void bindListeners() {
        refundButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        backLayout.setOnClickListener(this);
    }

    /**
     * Picks one of three states per account type from the bond amount. For a company needing
     * 10000: bond "0" shows only the pay button; bond 5000 shows both pay and refund; bond 10000
     * or more hides both and shows the back layout with "已交100元".
     */
    private void updateView() {
        //根据个人或者企业认证
        if(BaseApplication.currentUser.getIsCompany().equals("1")){
            tipImage.setBackgroundResource(R.mipmap.pay_margin_enterprise);
            titleText.setText("企业认证特权标识");
            descText.setText("全天接单不限类别");
            //判断是否支付过保证金
            if(BaseApplication.currentUser.getBondMoney().equals("0")){
                tipText.setText("立即开启专属公司会员特权");
                refundButton.setVisibility(View.GONE);
                sureButton.setVisibility(View.VISIBLE);
                backLayout.setVisibility(View.GONE);
            }else{
                // Both values are parsed as longs, so the stored strings must be plain integers
                // for this to work.
                if(Long.parseLong(BaseApplication.currentUser.getBondMoney()) < Long.parseLong(BaseApplication.currentUser.getBondMoneyCompany())){
                    tipText.setText("立即开启专属公司会员特权");
                    refundButton.setVisibility(View.VISIBLE);
                    sureButton.setVisibility(View.VISIBLE);
                    backLayout.setVisibility(View.GONE);
                }else{
                    tipText.setText("已获得专属公司会员特权");
                    refundButton.setVisibility(View.GONE);
                    sureButton.setVisibility(View.GONE);
                    backLayout.setVisibility(View.VISIBLE);
                    // Integer division drops the part below one yuan, so a bond of 15050 is shown
                    // as 150.
                    countText.setText("已交"+ Long.parseLong(BaseApplication.currentUser.getBondMoney())/100 + "元押金，可享有专属特权");
                }
            }
        }else{
            tipImage.setBackgroundResource(R.mipmap.pay_margin_individual);
            titleText.setText("认证师傅特权标识");
            descText.setText("优先参与官方活动");
            // 判断是否支付过保证金
            if(BaseApplication.currentUser.getBondMoney().equals("0")){
                tipText.setText("立即开启专属师傅会员特权");
                refundButton.setVisibility(View.GONE);
                sureButton.setVisibility(View.VISIBLE);
                backLayout.setVisibility(View.GONE);
            }else{
                if(Long.parseLong(BaseApplication.currentUser.getBondMoney()) < Long.parseLong(BaseApplication.currentUser.getBondMoneyUser())){
                    tipText.setText("立即开启专属师傅会员特权");
                    refundButton.setVisibility(View.VISIBLE);
                    sureButton.setVisibility(View.VISIBLE);
                    backLayout.setVisibility(View.GONE);
                }else{
                    tipText.setText("已获得专属师傅会员特权");
                    refundButton.setVisibility(View.GONE);
                    sureButton.setVisibility(View.GONE);
                    backLayout.setVisibility(View.VISIBLE);
                    countText.setText("已交"+ Long.parseLong(BaseApplication.currentUser.getBondMoney())/100 + "元押金，可享有专属特权");
                }
            }
        }
    }

    /**
     * The amount to pay is the required bond minus what is already paid. For example, required
     * 10000 and paid 5000 gives 5000, shown as "50.00" by the float division and passed to
     * startPay as "5000".
     */
    private void showConfirmDialog(){
        final long money = Long.parseLong(BaseApplication.currentUser.getIsCompany().equals("1")? BaseApplication.currentUser.getBondMoneyCompany()
                :BaseApplication.currentUser.getBondMoneyUser())  - Long.parseLong(BaseApplication.currentUser.getBondMoney());
        DecimalFormat df = new DecimalFormat("0.00");
        BackMarginDialog dialog = new BackMarginDialog.Builder(getContext())
                .setMessage("是否跳转到微信，支付"+ df.format(money/100f) + "元保证金？")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .setPositiveButton("支付保证金", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        // The dialog is closed first, then the long amount is passed on as a
                        // string for the "fee" parameter.
                        startPay(money+"");
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Returns without any message when no bond has been paid. Otherwise, with a network
     * connection, it checks orders in PK first (refund still allowed after a warning), then
     * unfinished orders (refund blocked), and only then shows the balance and asks for
     * confirmation.
     */
    private void showBackDialog(){

        if(BaseApplication.currentUser.getBondMoney().equals("0")){
           return;
        }

        if(BaseApplication.networkConnected){
            if(!BaseApplication.currentUser.getReadyOrderCounts().equals("0")){
                BackMarginNewDialog dialog = new BackMarginNewDialog.Builder(getContext())
                        .setMessage("您还有" + BaseApplication.currentUser.getReadyOrderCounts() + "个订单处于PK中退还保证金成功后会影响抢单成功概率，是否仍然退保证金？")
                        .setNegativeButton("退保证金", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                                requestRefund();
                            }
                        })
                        .setPositiveButton("不退了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }else if(!BaseApplication.currentUser.getProOrderCounts().equals("0")){
                BackMarginNewDialog dialog = new BackMarginNewDialog.Builder(getContext())
                        .setMessage("您还有" + BaseApplication.currentUser.getProOrderCounts() + "个订单暂未完成，请先完成订单后，再提交退还保证金申请！")
                        .setPositiveButton("不退了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }else{
                DecimalFormat df = new DecimalFormat("0.00");
                // The bond is parsed as a float and divided by 100 for display, e.g. "5000"
                // becomes "50.00".
                float money = Float.parseFloat(BaseApplication.currentUser.getBondMoney())/100f;
                BackMarginNewDialog dialog = new BackMarginNewDialog.Builder(getContext())
                        .setMessage("保证金余额为" + df.format(money) + "元，保证金退还时间为2-7个工作日，退还之后您的账号将无法享受专属特权，是否仍然退保证金？")
                        .setNegativeButton("退保证金", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                                requestRefund();
                            }
                        })
                        .setPositiveButton("不退了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }else{
            ToastUtils.showWarning(getActivity(),"请检查网络连接");
        }

    }

    /**
     * Posts the refund application on a background thread and maps the response code to a result.
     * The loading dialog opened here is closed after every parsed response and on a JSON error.
     */
    private void requestRefund(){

        loadingDialog.show();
        params = new HashMap<>();
        params.put("user_id",BaseApplication.currentUser.getUserId());
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long ts = System.currentTimeMillis();
                // One timestamp is used both inside the signed string and as the timestamp query
                // parameter, so the two always match.
                String url = Api.posBondMoneyUrl+ SignUtils.sign("posbondmoney"+ts+"SIGN_SALT_PLACEHOLDER")+"&timestamp=" + ts;
                String result = Api.postForm(params, "UTF-8",url);
                try {
                    JSONObject object = new JSONObject(result);
                    // On "200" it opens ContainerActivityT with an id extra and finishes the host
                    // activity.
                    if(object.getString("code").equals("200")){
                        //申请成功
                        Intent intent = new Intent(getActivity(),ContainerActivityT.class);
                        intent.putExtra("id",423456);
                        startActivity(intent);
                        getActivity().finish();
                    }else{
                        // Codes 403, 401 and 406 each show a one-button dialog with their own
                        // message, built on the main thread; any other code shows a generic error
                        // toast.
                        if(object.getString("code").equals("403")){
                            ThreadUtil.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    SurePayDialog dialog = new SurePayDialog.Builder(getContext())
                                            .setTitle("对不起，暂未支付保证金")
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.cancel();
                                                }
                                            }).create();
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();
                                }
                            });
                        }else if(object.getString("code").equals("401")){
                            ThreadUtil.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    SurePayDialog dialog = new SurePayDialog.Builder(getContext())
                                            .setTitle("对不起，您还有未完成订单，请先完成后再提交申请")
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.cancel();
                                                }
                                            }).create();
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();
                                }
                            });
                        }else if(object.getString("code").equals("406")){
                            ThreadUtil.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    SurePayDialog dialog = new SurePayDialog.Builder(getContext())
                                            .setTitle("对不起，退保证金申请已经提交")
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.cancel();
                                                }
                                            }).create();
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();
                                }
                            });
                        }else{
                            ToastUtils.show(getActivity(),"对不起，保证金退还申请提交错误，请稍后再试");
                        }
                    }
                    // Reached for every response that parsed and had a code, including the "200"
                    // path.
                    hideLoading();
                } catch (JSONException e) {
                    hideLoading();
                    ToastUtils.show(getActivity(),"对不起，保证金退还申请提交错误，请稍后再试");
                }
            }
        });

    }

    /**
     * Posts the dismiss to the main thread so background runnables can call it directly.
     */
    private void hideLoading(){
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * The pay button checks the network here before confirming; the refund button and back layout
     * share one handler, and showBackDialog does its own network check.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.pay_margin_sure:
                if(BaseApplication.networkConnected){
                    showConfirmDialog();
                }else{
                    ToastUtils.showWarning(getActivity(),"请检查网络连接");
                }
                break;
            case R.id.pay_margin_back:
            case R.id.pay_margin_refund:
                showBackDialog();
                break;
        }

     }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pay_margin, container,false);
        // Makes the auto-layout library scale using the device's screen size.
        AutoLayoutConifg.getInstance().useDeviceSize();

        // Created before the receiver is registered because the receiver dismisses this dialog
        // when a result arrives.
        loadingDialog = new LoadingDialog(getActivity(),"支付中...");
        loadingDialog.setCanceledOnTouchOutside(false);
        //注册广播监听支付结果
        if(receiver == null){
            receiver = new PayMarginFragment.PayMarginReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.weldero.msater.receiver.PayMarginReceiver");
            getActivity().registerReceiver(receiver,filter);
        }


        initViews();
        bindListeners();
        updateView();

        return rootView;
    }

    /**
     * Dismisses any open loading dialog and removes the receiver registered in onCreateView.
     */
    @Override
    public void onDestroy() {
        if(loadingDialog != null){
            loadingDialog.dismiss();
        }
        if(receiver != null){
            getActivity().unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * Reads "is_active_s" from the broadcast. "1" with defaultCode "2" resyncs user info, switches
     * the view to the paid state, shows a success dialog and resets defaultCode; "0" only resets
     * it; any other value, including "1" while defaultCode is not "2", returns without resetting;
     * a missing value does nothing beyond closing the loading dialog.
     */
    public class PayMarginReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            loadingDialog.dismiss();
            String active_state = intent.getStringExtra("is_active_s");
            if(active_state!=null){
                if(active_state.equals("1") && BaseApplication.defaultCode.equals("2")){
                    UserInfoSyncManager.startSync(getActivity().getApplicationContext());

                    if(BaseApplication.currentUser.getIsCompany().equals("1")){
                        tipText.setText("已获得专属公司会员特权");
                        refundButton.setVisibility(View.GONE);
                        sureButton.setVisibility(View.GONE);
                        backLayout.setVisibility(View.VISIBLE);
                        // Shown amount is the required bond minus currentUser's bond at the time
                        // the broadcast is handled; with required 10000 and bond 5000 the text
                        // reads "已交50元".
                        long money = Long.parseLong(BaseApplication.currentUser.getBondMoneyCompany())
                                - Long.parseLong(BaseApplication.currentUser.getBondMoney());

                        countText.setText("已交"+ money/100 + "元押金，已获得专属特权");
                    }else{
                        tipText.setText("已获得专属师傅会员特权");
                        refundButton.setVisibility(View.GONE);
                        sureButton.setVisibility(View.GONE);
                        backLayout.setVisibility(View.VISIBLE);
                        long money = Long.parseLong(BaseApplication.currentUser.getBondMoneyUser())
                                - Long.parseLong(BaseApplication.currentUser.getBondMoney());
                        countText.setText("已交"+ money/100 + "元押金，已获得专属特权");
                    }

                    SurePayDialog dialog = new SurePayDialog.Builder(getActivity())
                            .setTitle("保证金支付成功")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            }).create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }else if(!active_state.equals("0")){
                    return;
                }

                // Reached only after a handled success or a "0" result, so a later broadcast is
                // not taken as a new success.
                BaseApplication.defaultCode = "0";
            }
        }
    }

    /**
     * Baidu page statistics are paused here and resumed in onResume, matching the fragment's
     * lifecycle.
     */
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
}
