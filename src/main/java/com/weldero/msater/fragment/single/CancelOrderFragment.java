/*
 * Lets the user cancel an order: pick one of five reasons, optionally type an explanation, confirm
 * in a dialog, and then post a cancel request for the order id taken from the host activity's
 * intent. A single onClick handles every tap. Reason taps update cancelCause and swap the check
 * icons through resetCancelSelection. The confirm tap needs a reason and a network connection,
 * then calls submitCancel, which builds requestParams on the main thread and runs a signed form
 * POST on a worker thread. The response code picks a success dialog, an already-cancelled dialog
 * or a failure toast; showLoading and hideLoading post to the main thread so the worker can call
 * them.
 */
package com.weldero.msater.fragment.single;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.dialog.BackMarginDialog;
import com.weldero.msater.dialog.CancelOrderSuccessDialog;
import com.weldero.msater.dialog.SurePayDialog;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so one onClick, switching on view id, serves the five reason
 * rows and both buttons.
 */
public class CancelOrderFragment extends Fragment implements View.OnClickListener{
    private View rootView;
    private AutoRelativeLayout cancelLayout1, cancelLayout2, cancelLayout3, cancelLayout4, cancelLayout5;
    private ImageView cancelImage1, cancelImage2, cancelImage3, cancelImage4, cancelImage5;
    private TextView countText, sureCancelText, cancelText;
    private EditText cancelReasonEdit;
    /**
     * 0 means no reason picked yet; 1 to 5 match cancelLayout1 to cancelLayout5 and are sent as
     * the "cancel_cause" string. resetCancelSelection reads this field to know which icon is
     * currently checked.
     */
    private int cancelCause = 0;
    private String orderId;
    /**
     * Filled on the main thread in submitCancel and then read by the background runnable; a new
     * map is made on each submit.
     */
    private Map<String, String> requestParams;
    private LoadingDialog loadingDialog;

    public CancelOrderFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cancle_order, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();
        initViews();
        setListeners();
        // Created in onCreateView, so it is still null if the fragment is destroyed before its
        // view exists; onDestroy checks for that.
        loadingDialog = new LoadingDialog(getActivity(),"取消订单...");
        loadingDialog.setCanceledOnTouchOutside(false);
        // Read from the hosting activity's "order_id" extra, not from fragment arguments. It goes to
        // the server as "sorder_id" and is null if the extra is absent.
        orderId =  getActivity().getIntent().getStringExtra("order_id");
        return rootView;
    }

    private void initViews(){
        cancelLayout1 = (AutoRelativeLayout) rootView.findViewById(R.id.cancle_order_layout1);
        cancelImage1 = (ImageView) rootView.findViewById(R.id.cancle_order_iamge1);
        cancelLayout2 = (AutoRelativeLayout) rootView.findViewById(R.id.cancle_order_layout2);
        cancelImage2 = (ImageView) rootView.findViewById(R.id.cancle_order_iamge2);
        cancelLayout3 = (AutoRelativeLayout) rootView.findViewById(R.id.cancle_order_layout3);
        cancelImage3 = (ImageView) rootView.findViewById(R.id.cancle_order_iamge3);
        cancelLayout4 = (AutoRelativeLayout) rootView.findViewById(R.id.cancle_order_layout4);
        cancelImage4 = (ImageView) rootView.findViewById(R.id.cancle_order_iamge4);
        cancelLayout5 = (AutoRelativeLayout) rootView.findViewById(R.id.cancle_order_layout5);
        cancelImage5 = (ImageView) rootView.findViewById(R.id.cancle_order_iamge5);
        countText = (TextView) rootView.findViewById(R.id.order_detail_edit_count);
        cancelReasonEdit = (EditText) rootView.findViewById(R.id.order_detail_edit);
        cancelReasonEdit.addTextChangedListener(textWatcher);
        sureCancelText = (TextView) rootView.findViewById(R.id.order_detail_sure_cancle);
        cancelText = (TextView) rootView.findViewById(R.id.order_detail_cancle);
    }

    private void setListeners() {
        cancelLayout1.setOnClickListener(this);
        cancelLayout2.setOnClickListener(this);
        cancelLayout3.setOnClickListener(this);
        cancelLayout4.setOnClickListener(this);
        cancelLayout5.setOnClickListener(this);
        sureCancelText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
    }

    /**
     * Rewrites the counter label on every edit with the current text length, e.g. typing "abc"
     * shows 3/100. The "100" is only part of the label text.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty text gets its own branch, but the label it sets is the same as length 0 would
            // give.
            if (cancelReasonEdit.getText().toString().equals("")) {
                countText.setText("取消订单说明：（0/100字）");
            } else {
                countText.setText("取消订单说明：（" + cancelReasonEdit.getText().toString().length() + "/100字）");
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancle_order_layout1:
                // Must run before cancelCause is overwritten, because it uses the previous value
                // to clear that row's icon. Tapping the row that is already selected clears its
                // icon and sets it again.
                resetCancelSelection();
                cancelCause = 1;
                cancelImage1.setBackgroundResource(R.mipmap.cancel_sel);
                break;

            case R.id.cancle_order_layout2:
                resetCancelSelection();
                cancelCause = 2;
                cancelImage2.setBackgroundResource(R.mipmap.cancel_sel);
                break;

            case R.id.cancle_order_layout3:
                resetCancelSelection();
                cancelCause = 3;
                cancelImage3.setBackgroundResource(R.mipmap.cancel_sel);
                break;

            case R.id.cancle_order_layout4:
                resetCancelSelection();
                cancelCause = 4;
                cancelImage4.setBackgroundResource(R.mipmap.cancel_sel);
                break;

            case R.id.cancle_order_layout5:
                resetCancelSelection();
                cancelCause = 5;
                cancelImage5.setBackgroundResource(R.mipmap.cancel_sel);
                break;


            case R.id.order_detail_sure_cancle:
                // Submitting without a reason only shows a toast; the confirm dialog opens only
                // for cancelCause 1 to 5.
                if (cancelCause == 0){
                    ToastUtils.show(getActivity(), "请选择取消订单的原因");
                }else{
                    BackMarginDialog dialog = new BackMarginDialog.Builder(getContext())
                            .setMessage("是否确定取消订单？(取消订单将扣除100叮咣币)")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog is closed before the network check, so it goes
                                    // away whether or not the request is sent.
                                    dialog.cancel();

                                    // A static flag read at the moment of the tap; when it is
                                    // false nothing is sent and a toast is shown instead.
                                    if (BaseApplication.networkConnected) {
                                        submitCancel();
                                    }else{
                                        ToastUtils.show(getActivity(), "请检查网络连接");
                                    }
                                }
                            }).create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
                break;

            case R.id.order_detail_cancle:
                // Closes the host activity without setting a result, unlike the success path.
                getActivity().finish();
                break;

                default:
                    break;
        }
    }

    /**
     * Sends the cancel request and routes the reply. Call it on the main thread: it reads the
     * EditText and shows the loading dialog before handing the network work to ThreadUtil.
     */
    private void submitCancel() {
        showLoading();

        requestParams = new HashMap<>();
        requestParams.put("user_id", BaseApplication.currentUser.getUserId());
        requestParams.put("sorder_id", orderId);
        requestParams.put("cancel_cause", cancelCause+"");
        // "cancel_result" is left out entirely when the explanation is empty, rather than being
        // sent as an empty value.
        if (!cancelReasonEdit.getText().toString().equals("")){
            requestParams.put("cancel_result", cancelReasonEdit.getText().toString());
        }
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The same timestamp feeds both the signed string and the "timestamp" query
                // parameter, so both must come from this one variable.
                long timestamp = System.currentTimeMillis();
                // A blocking form POST on the worker thread; its returned body string is parsed
                // right after.
                String json = Api.postForm(requestParams, "UTF-8",
                        Api.cancelOrderUrl + SignUtils.sign("cancelorder" + timestamp + "SIGN_SALT_PLACEHOLDER")
                                + "&timestamp=" + timestamp);
                try {
                    JSONObject responseJson = new JSONObject(json);
                    // "code" is compared as text; org.json's getString turns a numeric 200 into
                    // "200", so both JSON forms match.
                    if (responseJson.getString("code").equals("200")) {
                        // All success work runs on the main thread because it touches the
                        // activity, sends broadcasts and shows a dialog.
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                UserInfoSyncManager.startSync(BaseApplication.appContext);
                                Intent intent = new Intent();
                                // Notifies any receivers registered for these two actions; the
                                // intents carry no extras.
                                intent.setAction("com.weldero.msater.receiver.OrderReceiver");
                                getActivity().sendBroadcast(intent);
                                Intent intent1 = new Intent();
                                intent1.setAction("com.weldero.msater.receiver.SingleReceiver");
                                getActivity().sendBroadcast(intent1);
                                CancelOrderSuccessDialog dialog = new CancelOrderSuccessDialog.Builder(getContext())
                                        .setTitle("订单取消成功  叮咣币-100")
                                        .setClickListener(new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                                // Only this path sets RESULT_OK on the host activity
                                                // before finishing it.
                                                getActivity().setResult(Activity.RESULT_OK);
                                                getActivity().finish();
                                            }
                                        })
                                        .create();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            }
                        });
                    } else {
                        // Any code other than 200 or 404 is a plain failure with a retry toast.
                        if (!responseJson.getString("code").equals("404")) {
                            hideLoading();
                            ToastUtils.postShow(getActivity(), "订单取消失败,请稍后重试");
                        }else{
                            hideLoading();
                            ThreadUtil.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    SurePayDialog dialog = new SurePayDialog.Builder(getContext())
                                            .setTitle("该订单已取消成功")
                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                    getActivity().finish();
                                                }
                                            }).create();
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    hideLoading();
                    ToastUtils.postShow(getActivity(), "订单取消失败,请稍后重试");
                }
            }
        });
    }

    /**
     * Restores the unselected icon only for the row that cancelCause currently names; 0 matches no
     * case and changes nothing.
     */
    private void resetCancelSelection() {
        switch (cancelCause){
            case 1:
                cancelImage1.setBackgroundResource(R.mipmap.cancel_normal);
                break;

            case 2:
                cancelImage2.setBackgroundResource(R.mipmap.cancel_normal);
                break;

            case 3:
                cancelImage3.setBackgroundResource(R.mipmap.cancel_normal);
                break;

            case 4:
                cancelImage4.setBackgroundResource(R.mipmap.cancel_normal);
                break;

            case 5:
                cancelImage5.setBackgroundResource(R.mipmap.cancel_normal);
                break;

                default:
                    break;
        }
    }

    /**
     * Posts to the main thread so it can be called from any thread.
     */
    private void showLoading() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.show();
            }
        });
    }

    /**
     * Also safe to call from the worker thread, as submitCancel does, because the dismiss is
     * posted to the main thread.
     */
    private void hideLoading() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Skips the hide when onCreateView never ran and the dialog was never created.
        if (loadingDialog != null){
            hideLoading();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // StatService pause and resume calls are made in pairs so each visit to this page is
        // tracked.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
