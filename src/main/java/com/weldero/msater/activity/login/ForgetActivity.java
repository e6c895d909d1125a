/*
 * Drives a password-reset screen that checks a phone number with the server, confirms it by SMS
 * code, then posts the new password. Tapping the get-code view runs sendCode. It asks the server
 * whether the number is registered and, on code 200, asks SMSSDK to send a code. Tapping confirm
 * runs submitCode, which hands the typed code to SMSSDK. Both SMS outcomes arrive in the one
 * EventHandler registered in onCreate, which either starts the countdown or calls resetPassword.
 * The smsState field tells that handler which request a failure belongs to, and
 * BaseApplication.pendingCount carries the countdown across visits.
 */
package com.weldero.msater.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.base.BaseActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.service.CountDownService;
import com.weldero.msater.utils.ToastUtil.ToastUtils;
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

public class ForgetActivity extends BaseActivity implements View.OnClickListener {
    //找回密码界面

    //返回按钮
    private AutoRelativeLayout backLayout;

    //手机号
    private EditText phoneInput;

    //获取验证码
    private TextView getCodeView;

    //验证码输入
    private EditText codeInput;

    //密码输入
    private EditText passwordInput;

    //确定
    private TextView sureView;

    //等待窗
    private LoadingDialog loadingDialog;

    //短信监听
    private EventHandler smsEventHandler;

    /**
     * Form body for the latest server call; sendCode and resetPassword each replace it with a new
     * map before posting.
     */
    private Map<String, String> params;

    /**
     * Filled by submitCode and read later by resetPassword, which runs only after SMSSDK confirms
     * the code, so it posts the values typed at submit time.
     */
    private String phone;
    private String password;

    //验证码倒计时
    private Handler countDownHandler = new Handler() {
        // Ticks once a second while pendingCount is above zero: each message repaints the label
        // and posts the next one, and the chain ends when pendingCount reads 0. msg.what is not
        // checked, and this handler only reads pendingCount, never lowers it.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (BaseApplication.pendingCount == 0) {
                getCodeView.setClickable(true);
                getCodeView.setText("获取验证码");
            } else {
                getCodeView.setText(BaseApplication.pendingCount + "s");
                // Re-posting from here keeps a single chain alive; with pendingCount at 60 the
                // label shows 60s, 59s and so on, one second apart, until the 0 branch makes the
                // view clickable again.
                countDownHandler.sendEmptyMessageDelayed(1111, 1000);
            }
        }
    };

    /**
     * 本地和短信比较的号码
     */
    private String sentPhone = null;

    /**
     * 短信发送状态
     */
    private String smsState = "0";

    /**
     * 查找控件
     */
    private void findViews() {
        backLayout = (AutoRelativeLayout) findViewById(R.id.forget_back);
        phoneInput = (EditText) findViewById(R.id.forget_phone_num);
        // Attached here so the first-digit check runs on every edit; onDestroy removes it again.
        phoneInput.addTextChangedListener(phoneWatcher);
        getCodeView = (TextView) findViewById(R.id.forget_get_code);
        codeInput = (EditText) findViewById(R.id.forget_code);
        passwordInput = (EditText) findViewById(R.id.forget_password);
        sureView = (TextView) findViewById(R.id.forget_sure);
    }

    /**
     * 设置监听
     */
    private void setListeners() {
        backLayout.setOnClickListener(this);
        getCodeView.setOnClickListener(this);
        sureView.setOnClickListener(this);
    }

    /**
     * 请求验证码
     */
    private void sendCode() {
        final String phoneText = phoneInput.getText().toString();
        // Stored before the checks below, so an empty or short number that is rejected is still
        // what submitCode compares against.
        sentPhone = phoneText;
        if (TextUtils.isEmpty(phoneText)) {
            phoneInput.setError("账号不能为空");
            return;
        }
        if (phoneText.length() != 11) {
            ToastUtils.showToast(this, "请输入11位手机号码");
            return;
        }
        // The view stays unclickable until the server or SMSSDK reports back; each failure path
        // below makes it clickable again.
        getCodeView.setClickable(false);
        loadingDialog.show();

        //判断该号码是不是注册过，是走短信，不是不走短信
        this.params = new HashMap<>();
        this.params.put("phone", phoneText);
        this.params.put("methods", "forget");
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The same millisecond value is mixed into the signed string and sent as the
                // timestamp parameter, so both must come from this one reading.
                long nonce = System.currentTimeMillis();
                String signature = SignUtils.sign("getphoneback" + nonce + "YOUR_SIGN_SALT");
                String url = Api.getPhoneBackUrl + signature + "&timestamp=" + nonce;
                String result = Api.postForm(params, "UTF-8", url);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only 200 leads to an SMS; 406 means the number is not registered, and any
                    // other code or an unparseable reply is shown as a send failure.
                    if (jsonObject.getString("code").equals("200")) {
                        //成功，发送短信
                        smsState = "1";
                        // smsState is set to 1 before the request, so a failed SMS event is
                        // reported as a sending problem rather than a wrong code.
                        SMSSDK.getVerificationCode("+86", phoneText);
                    } else if (jsonObject.getString("code").equals("406")) {
                        //该号码未注册
                        dismissLoading();
                        ToastUtils.showOnMainThread(ForgetActivity.this, "该号码未注册");
                        // The view is made clickable through ThreadUtil.runOnMainThread rather
                        // than directly, like every view change inside this Runnable.
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                getCodeView.setClickable(true);
                            }
                        });
                    } else {
                        dismissLoading();
                        ToastUtils.showOnMainThread(ForgetActivity.this, "验证码发送失败");
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                getCodeView.setClickable(true);
                            }
                        });
                    }
                } catch (JSONException e) {
                    dismissLoading();
                    ToastUtils.showOnMainThread(ForgetActivity.this, "验证码发送失败");
                    ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            getCodeView.setClickable(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * 提交验证码
     */
    private void submitCode() {
        phone = phoneInput.getText().toString();
        String codeText = codeInput.getText().toString();
        password = passwordInput.getText().toString();
        // The checks run in this order, so only the first problem is shown: empty phone, length
        // other than 11, empty code, empty password, then a password under 6 characters.
        if (TextUtils.isEmpty(phone)) {
            phoneInput.setError("账号不能为空");
            return;
        }
        if (phone.length() != 11) {
            ToastUtils.showToast(this, "请输入11位手机号码");
            return;
        }
        if (TextUtils.isEmpty(codeText)) {
            codeInput.setError("验证码不能为空");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordInput.setError("密码不能为空");
            return;
        }
        if (password.length() < 6) {
            ToastUtils.showToast(this, "密码不能小于6位");
            return;
        }
        // When no code was requested on this screen, sentPhone is null and the check is skipped;
        // otherwise the number must match. Example: a code requested for 13800000000 and a submit
        // with 13900000000 shows the wrong-number toast and sends nothing.
        if (sentPhone == null || phone.equals(sentPhone)) {
            showLoading();
            SMSSDK.submitVerificationCode("+86", phone, codeText);
            // Marks the pending event as a code check, so a failing event shows the wrong-code
            // message.
            smsState = "2";
        } else {
            ToastUtils.showToast(this, "手机号码输入错误");
        }
    }

    /**
     * 重置密码
     */
    private void resetPassword() {
        // Called only from the SMS handler after a successful code check, so phone and password
        // hold the values that submitCode validated.
        this.params = new HashMap<>();
        this.params.put("phone", phone);
        this.params.put("newpassword", password);
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long nonce = System.currentTimeMillis();
                String signature = SignUtils.sign("resetpassword" + nonce + "YOUR_SIGN_SALT");
                String url = Api.resetPasswordUrl + signature + "&timestamp=" + nonce;
                String result = Api.postForm(params, "UTF-8", url);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Here 408 marks an unregistered number, unlike the 406 that sendCode checks.
                    if (jsonObject.getString("code").equals("408")) {
                        //该号码没注册过
                        dismissLoading();
                        ToastUtils.showOnMainThread(ForgetActivity.this, "手机号码未注册");
                    } else if (jsonObject.getString("code").equals("200")) {
                        //重置密码成功
                        Intent intent = new Intent();
                        // Hands phone, password and the server's data.UserId back to the caller
                        // through setResult. A missing data object or UserId throws JSONException
                        // before setResult and ends in the failure toast instead.
                        intent.putExtra("phone", phone);
                        intent.putExtra("passWord", password);
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        intent.putExtra("userId", dataObject.getString("UserId"));
                        setResult(RESULT_OK, intent);
                        dismissLoading();
                        ToastUtils.showOnMainThread(ForgetActivity.this, "重置密码成功，请登入");
                        finish();
                    } else {
                        //重置失败
                        dismissLoading();
                        ToastUtils.showOnMainThread(ForgetActivity.this, "重置密码失败，请稍后重试");
                    }
                } catch (JSONException e) {
                    dismissLoading();
                    ToastUtils.showOnMainThread(ForgetActivity.this, "重置密码失败，请稍后重试");
                }
            }
        });
    }

    /**
     * Both helpers post to the main thread, so they can be called from the Runnables given to
     * ThreadUtil.runInBackground as well as from UI code.
     */
    private void showLoading() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.show();
            }
        });
    }

    private void dismissLoading() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * 手机号输入监听
     */
    TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Clears the field whenever its first character is not 1. The empty-text test stops
            // the setText("") below from showing the toast again when it fires this method.
            // Example: typing 2 clears the box, while 13 is kept.
            if (!phoneInput.getText().toString().equals("")
                    && !phoneInput.getText().toString().substring(0, 1).equals("1")) {
                ToastUtils.showToast(ForgetActivity.this, "手机号码应以1开头");
                phoneInput.setText("");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forget_back:
                finish();
                break;
            case R.id.forget_get_code:
                // networkConnected is checked before either request; with no connection, neither
                // sendCode nor submitCode runs.
                if (BaseApplication.networkConnected) {
                    sendCode();
                } else {
                    ToastUtils.showToast(this, "请检查网络连接");
                }
                break;
            case R.id.forget_sure:
                if (BaseApplication.networkConnected) {
                    submitCode();
                } else {
                    ToastUtils.showToast(this, "请检查网络连接");
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);
        AutoLayoutConifg.getInstance().useDeviceSize();
        findViews();
        setListeners();
        // One dialog serves both flows, so its get-code text is also shown while a code is being
        // checked.
        loadingDialog = new LoadingDialog(this, "获取验证码...");
        loadingDialog.setCanceledOnTouchOutside(false);
        // Resumes a countdown still running from an earlier visit: the label and the unclickable
        // state are restored and the tick chain starts again.
        if (BaseApplication.pendingCount != 0) {
            getCodeView.setText(BaseApplication.pendingCount + "s");
            getCodeView.setClickable(false);
            countDownHandler.sendEmptyMessageDelayed(1111, 1000);
        }
        smsEventHandler = new EventHandler() {
            @Override
            public void afterEvent(final int event, final int result, Object data) {
                // Posted through runOnUiThread because the branches below change views directly.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == SMSSDK.RESULT_COMPLETE) {
                            // A completed submit leads straight to resetPassword, which keeps the
                            // dialog open until the server answers.
                            if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                                //提交成功，重置密码
                                resetPassword();
                            } else {
                                if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                                    //验证码已发送，开始倒计时
                                    dismissLoading();
                                    Toast.makeText(ForgetActivity.this, "验证码发送成功", Toast.LENGTH_SHORT).show();
                                    getCodeView.setClickable(false);
                                    // Starts a new 60-second window; CountDownService is started
                                    // alongside it, and the handler chain begins from this label.
                                    BaseApplication.pendingCount = 60;
                                    getCodeView.setText("60s");
                                    startService(new Intent(ForgetActivity.this, CountDownService.class));
                                    countDownHandler.sendEmptyMessageDelayed(1111, 1000);
                                } else {
                                    // A completed event of any other type is handled like a
                                    // failure, chosen by smsState: 1 means sending failed, 2 means
                                    // the code was rejected, and 0 shows nothing.
                                    if (smsState.equals("1")) {
                                        dismissLoading();
                                        ToastUtils.showOnMainThread(ForgetActivity.this, "短信发送过于频繁，请12小时后再试");
                                        getCodeView.setClickable(true);
                                    } else if (smsState.equals("2")) {
                                        dismissLoading();
                                        ToastUtils.showToast(ForgetActivity.this, "验证码输入错误");
                                    }
                                }
                            }
                        } else {
                            if (smsState.equals("1")) {
                                dismissLoading();
                                ToastUtils.showOnMainThread(ForgetActivity.this, "短信发送过于频繁，请12小时后再试");
                                getCodeView.setClickable(true);
                            } else if (smsState.equals("2")) {
                                dismissLoading();
                                ToastUtils.showToast(ForgetActivity.this, "验证码输入错误");
                            }
                        }
                        // Reset after every event, so a later event with no new request shows no
                        // error message.
                        smsState = "0";
                    }
                });
            }
        };
        // Paired with unregisterEventHandler in onDestroy.
        SMSSDK.registerEventHandler(smsEventHandler);
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog does not stay open once the activity is destroyed.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (smsEventHandler != null) {
            SMSSDK.unregisterEventHandler(smsEventHandler);
        }
        phoneInput.removeTextChangedListener(phoneWatcher);
        // Removing all messages stops the countdown ticks, which would otherwise keep changing
        // getCodeView after the screen is gone; pendingCount itself is left unchanged.
        countDownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Page visits are reported to StatService in step with onPause and onResume.
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
