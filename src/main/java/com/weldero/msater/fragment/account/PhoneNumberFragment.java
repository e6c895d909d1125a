/*
 * Binds a new phone number to the current user in two phases. First it asks the backend whether
 * the number may be used and, if so, has SMSSDK send a code. Then it submits the typed code to
 * SMSSDK and, once that succeeds, posts the number to the update endpoint, saves the user locally
 * and finishes the activity. Both phases resume in the SMSSDK EventHandler registered in
 * onCreateView, which uses smsState ("0" idle, "1" requesting, "2" submitting) to pick the failure
 * message. The resend countdown reads BaseApplication.pendingCount, a value it shares with
 * CountDownService.
 */
package com.weldero.msater.fragment.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.service.CountDownService;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.ex.DbException;

public class PhoneNumberFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    private EditText phoneInput;
    private EditText codeInput;
    private TextView sendCodeButton;
    private TextView submitButton;
    private EventHandler eventHandler;
    /**
     * Captured in submitVerificationCode and later sent by updatePhoneNumber, so the number bound
     * is the one the code was checked against even if the input changes meanwhile.
     */
    private String phoneNumber;
    /**
     * Rebuilt by each request method just before its background task reads it as the form fields.
     */
    private Map<String, String> params;
    private LoadingDialog loadingDialog;
    //倒计时
    private final int countDownWhat = 1113;
    //绑定的手机号
    private String boundPhone = null;
    //短信发送状态判断
    private String smsState = "0";
    /*
    * 倒计时
    * */
    private Handler countDownHandler = new Handler() {
        // Only reads pendingCount and re-posts itself every second until it reads 0; nothing in
        // this class lowers the value after setting it to 60.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (BaseApplication.pendingCount == 0) {
                sendCodeButton.setClickable(true);
                sendCodeButton.setText("获取验证码");
            } else {
                sendCodeButton.setText(BaseApplication.pendingCount + "s");
                countDownHandler.sendEmptyMessageDelayed(countDownWhat, 1000);
            }
        }
    };

    private void initViews() {
        phoneInput = (EditText) rootView.findViewById(R.id.phone_number);
        sendCodeButton = (TextView) rootView.findViewById(R.id.phone_num_sure_code);
        codeInput = (EditText) rootView.findViewById(R.id.phone_num_code);
        submitButton = (TextView) rootView.findViewById(R.id.phone_num_sure);
    }

    private void bindListeners() {
        sendCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    /**
     * Validates the number, then asks the server whether it can be used before any SMS is
     * requested.
     */
    private void requestVerificationCode() {
        final String phone = phoneInput.getText().toString();
        //判断手机号是否为空
        if (TextUtils.isEmpty(phone)) {
            phoneInput.setError("手机号码不能为空");
            return;
        }
        // Only the length is checked, so any 11-character text passes, digits or not.
        if (phone.length() != 11) {
            ToastUtils.showError(getActivity(), "请输入11位手机号码");
            return;
        }

        showLoading();
        // Blocks repeat taps while the request is in flight; each non-success branch below turns
        // clicking back on.
        sendCodeButton.setClickable(false);
        params = new HashMap<>();
        params.put("phone", phone);
        params.put("methods", "newreg");
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The same timestamp goes into the signed string and the query, so both sides hash
                // identical input.
                long timeStamp = System.currentTimeMillis();
                String sign = SignUtils.sign("getphoneback" + timeStamp + "SIGN_SALT");
                String result = Api.postForm(params, "UTF-8", Api.getPhoneBackUrl + sign + "&timestamp=" + timeStamp);
                try {
                    final JSONObject jsonObject = new JSONObject(result);
                    // On "200" the SMS request is handed to SMSSDK; its outcome arrives later in
                    // eventHandler.afterEvent, where smsState "1" marks it as a send attempt.
                    if (jsonObject.getString("code").equals("200")) {
                        SMSSDK.getVerificationCode("+86", phone);
                        smsState = "1";
                    } else if (jsonObject.getString("code").equals("403")) {
                        hideLoading();
                        ToastUtils.showMessage(getActivity(), "该手机号码已注册");
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                sendCodeButton.setClickable(true);
                            }
                        });}
                        else {
                        hideLoading();
                        ToastUtils.showMessage(getActivity(), "验证码发送失败");
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                sendCodeButton.setClickable(true);
                            }
                        });
                    }
                } catch (JSONException ex) {
                    hideLoading();
                    ToastUtils.showMessage(getActivity(), "验证码发送失败");
                    ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            sendCodeButton.setClickable(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Validates the input and hands the code to SMSSDK; the binding itself happens only after the
     * SDK reports success.
     */
    private void submitVerificationCode() {
        phoneNumber = phoneInput.getText().toString();
        String code = codeInput.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneInput.setError("手机号码不能为空");
            return;
        }
        if (phoneNumber.length() != 11) {
            ToastUtils.showError(getActivity(), "请输入11位手机号码");
            return;
        }
        if (TextUtils.isEmpty(code)) {
            codeInput.setError("验证码不能为空");
            return;
        }

        // Applies only when boundPhone holds a value; it rejects any number other than that one.
        if (boundPhone != null && !phoneNumber.equals(boundPhone)) {
            ToastUtils.showError(getActivity(), "手机号码输入错误");
            return;
        }

        showLoading();
        SMSSDK.submitVerificationCode("+86", phoneNumber, code);
        // Marks a submit in progress so a failed SDK event shows the wrong-code message.
        smsState = "2";
    }

    /*
    * 更新用户手机号码
    * */
    private void updatePhoneNumber() {
        params = new HashMap<>();
        params.put("user_id", BaseApplication.currentUser.getUserId());
        params.put("newphone", phoneNumber);
        // Taken on the main thread before the background task, because the success path needs it
        // to start sync and finish.
        final Activity activity = getActivity();

        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long timeStamp = System.currentTimeMillis();
                String sign = SignUtils.sign("updphone" + timeStamp + "SIGN_SALT");
                String result = Api.postForm(params, "UTF-8", Api.updPhoneUrl + sign + "&timestamp=" + timeStamp);
                try {
                    final JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getString("code").equals("200")) {
                        // Updates the in-memory user before saving it, so the stored row and the
                        // session match.
                        BaseApplication.currentUser.setPhoneNum(phoneNumber);
                        try {
                            BaseApplication.dbManager.saveOrUpdate(BaseApplication.currentUser);
                        } catch (DbException ex) {
                        }
                        hideLoading();
                        ToastUtils.showMessage(activity, "绑定手机号码成功");
                        UserInfoSyncManager.startSync(activity.getApplicationContext());
                        // Closing the host activity ends the flow, with this fragment going with
                        // it.
                        activity.finish();
                    } else {
                        hideLoading();
                        ToastUtils.showMessage(getActivity(), "绑定手机号码失败,请重新提交");
                    }
                } catch (JSONException ex) {
                    hideLoading();
                    ToastUtils.showMessage(getActivity(), "绑定手机号码失败,请重新提交");
                }
            }
        });
    }

    /**
     * Posts to the main thread so it can be called from background tasks.
     */
    private void showLoading() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.show();
            }
        });
    }

    private void hideLoading() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Both buttons are gated on the application's cached network flag before any request is
        // made.
        switch (v.getId()) {
            case R.id.phone_num_sure_code:
                if (BaseApplication.networkConnected) {
                    requestVerificationCode();
                } else {
                    ToastUtils.showError(getActivity(), "请检查网络连接");
                }

                break;
            case R.id.phone_num_sure:
                if (BaseApplication.networkConnected) {
                    submitVerificationCode();
                } else {
                    ToastUtils.showError(getActivity(), "请检查网络连接");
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
        rootView = inflater.inflate(R.layout.fragment_phone_num, container, false);
        // Applies device-size scaling for autolayout before the views are used.
        AutoLayoutConifg.getInstance().useDeviceSize();
        initViews();
        bindListeners();
        // One dialog is shared by the send and submit phases, so its text stays the same for both.
        loadingDialog = new LoadingDialog(getActivity(), "获取验证码...");
        loadingDialog.setCanceledOnTouchOutside(false);
        // SMSSDK reports on its own thread; each callback is moved to the main thread before
        // touching views.
        eventHandler = new EventHandler() {
            @Override
            public void afterEvent(final int event, final int result, final Object data) {
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == SMSSDK.RESULT_COMPLETE) {
                            if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                                //提交验证码成功后,设置手机号码
                                updatePhoneNumber();
                                return;
                            } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                                //发送验证码成功
                                hideLoading();
                                Toast.makeText(getActivity(), "验证码发送成功", Toast.LENGTH_SHORT).show();
                                sendCodeButton.setClickable(false);
                                // Starting at 60 makes the button read "60s" at once; the first
                                // tick follows one second later.
                                BaseApplication.pendingCount = 60;
                                sendCodeButton.setText(60 + "s");
                                // The service is started alongside the handler that polls
                                // pendingCount.
                                getActivity().startService(new Intent(getActivity(), CountDownService.class));
                                countDownHandler.sendEmptyMessageDelayed(countDownWhat, 1000);
                            } else {
                                // A completed event of any other kind is reported the same way as
                                // a failure, by smsState.
                                if (smsState.equals("1")) {
                                    hideLoading();
                                    // Clicking is allowed again after a failed send so the user
                                    // can retry later.
                                    ToastUtils.showMessage(getActivity(), "短信发送过于频繁，请12小时后再试");
                                    sendCodeButton.setClickable(true);
                                } else if (smsState.equals("2")) {
                                    hideLoading();
                                    ToastUtils.showError(getActivity(), "验证码输入错误");
                                }
                            }
                        } else {
                            // When the SDK reports an error, smsState decides whether it was a
                            // send or a verify attempt.
                            if (smsState.equals("1")) {
                                hideLoading();
                                ToastUtils.showMessage(getActivity(), "短信发送过于频繁，请12小时后再试");
                                sendCodeButton.setClickable(true);
                            } else if (smsState.equals("2")) {
                                hideLoading();
                                ToastUtils.showError(getActivity(), "验证码输入错误");
                            }
                        }
                        // Back to idle, so a late or repeated event shows no stale message.
                        smsState = "0";
                    }
                });
            }
        };
        SMSSDK.registerEventHandler(eventHandler);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog from outliving the fragment.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (eventHandler != null) {
            // Unregistering keeps SMSSDK from calling back into a destroyed fragment and its
            // views.
            SMSSDK.unregisterEventHandler(eventHandler);
        }
        // Stops pending countdown ticks that would otherwise update the detached button.
        countDownHandler.removeMessages(countDownWhat);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with StatService.onResume so the statistics service can time the page.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
