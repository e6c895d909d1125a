/*
 * Runs one screen that either registers a new account or resets a password by phone, chosen by
 * whether the launching intent carries a "type" extra. A tap on the code button first asks the
 * server whether the phone suits the chosen flow, then SMSSDK sends the text. The typed code goes
 * back through SMSSDK. SMSSDK's callback runs on the UI thread and calls registerAccount or
 * resetPassword, which post the signed form. The String smsStatus, the shared requestParams map,
 * and the static BaseApplication.pendingCount countdown tie these asynchronous steps together.
 */
package com.weldero.msater.activity.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.MipcaActivityCapture;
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

/**
 *      注册页面
 */

public class RegistedActivity extends BaseActivity implements View.OnClickListener{

    private AutoRelativeLayout backLayout;
    private TextView titleView;
    private AutoRelativeLayout qrLayout;
    private TextView typeView;
    private EditText phoneEdit;
    private TextView codeButton;
    private EditText codeEdit;
    private EditText passwordEdit;
    private EditText passwordAgainEdit;
    private AutoRelativeLayout inviteLayout;
    private EditText inviteCodeEdit;
    private TextView inviteSureView;
    private TextView sureView;
    private TextView loginView;
    private TextView referrerNameView;
    /**
     * One builder reused for coloured text: the login link in onCreate, then the "code sent" hint
     * in codeWatcher and in the SMS callback. Each use replaces it, so nothing else keeps a
     * reference.
     */
    private SpannableStringBuilder titleSpannable;

    /**
     * Each request method builds a new map into this field just before it starts its background
     * task, and that task reads the field when it runs.
     */
    private Map<String, String> requestParams;
    // 手机号，密码，确认密码
    private String phone;
    /**
     * Set by submitRegister or submitReset when the form passes validation. They are read later by
     * registerAccount, resetPassword and onActivityResult, so those steps rely on a submit having
     * run first.
     */
    private String password;
    private String passwordAgain;
    /**
     * Inviter's user id. It is filled from the "tuijian" extra, from a scanned QR code, or by
     * queryInviter. When non-null it is sent as tj_id on registration.
     */
    private String referrerId;
    private String userId;
    private String skillCount;
    /**
     * registerType "2" sends is_company and routes to CorporateIdentityJoinActivity. Any non-null
     * type switches the whole screen to the reset-password flow.
     */
    private String registerType;
    private String type;

    private InputMethodManager inputMethodManager;
    private LoadingDialog loadingDialog;

    private EventHandler smsEventHandler;
    /**
     * Redraws the code button once a second from the shared BaseApplication.pendingCount. It only
     * reads the count and never changes it, so it re-arms itself until something else brings the
     * count to 0, then restores the button.
     */
    private Handler countdownHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (BaseApplication.pendingCount == 0){
                codeButton.setClickable(true);
                codeButton.setText("获取验证码");
            } else {
                codeButton.setText(BaseApplication.pendingCount + "s");
                // 1112 is only a token for this handler. onDestroy removes it together with all
                // other queued messages.
                countdownHandler.sendEmptyMessageDelayed(1112, 1000);
            }
        }
    };

    /**
     * Phone that the last code request went to. Submits refuse a different number, and the masked
     * hint is built from it.
     */
    private String sentPhone = null;
    /**
     * "1" means a code request reached SMSSDK, "2" means a typed code was submitted, and "0" means
     * idle. The SMS callback uses it to choose which failure message to show, then resets it to
     * "0".
     */
    private String smsStatus = "0";
    /**
     * Becomes true only after SMSSDK reports a sent code. From then on codeWatcher shows the
     * masked number or the password hint instead of the intro text.
     */
    private boolean codeSent = false;


    private void initViews(){
        backLayout = (AutoRelativeLayout) findViewById(R.id.registed_back);
        titleView = (TextView) findViewById(R.id.registed_title);
        qrLayout = (AutoRelativeLayout) findViewById(R.id.registed_qc);
        typeView = (TextView) findViewById(R.id.registed_type);
        phoneEdit = (EditText) findViewById(R.id.registed_phone_num);
        // Watchers are attached here and removed in onDestroy. initViews must run before any
        // watcher fires, because they read these view fields.
        phoneEdit.addTextChangedListener(phoneWatcher);
        codeButton = (TextView) findViewById(R.id.registed_code);
        passwordEdit = (EditText) findViewById(R.id.registed_password);
        passwordAgainEdit = (EditText) findViewById(R.id.registed_password_again);
        codeEdit = (EditText) findViewById(R.id.registed_code_text);
        codeEdit.addTextChangedListener(codeWatcher);
        inviteLayout = (AutoRelativeLayout) findViewById(R.id.registed_yaoqing_layout);
        inviteCodeEdit = (EditText) findViewById(R.id.registed_yaoqin_code);
        inviteCodeEdit.addTextChangedListener(inviteWatcher);
        inviteSureView = (TextView) findViewById(R.id.registed_yaoqin_sure);
        sureView = (TextView) findViewById(R.id.registed_sure);
        loginView = (TextView) findViewById(R.id.registed_login);
        referrerNameView = (TextView) findViewById(R.id.registed_tuijian_name);
    }

    private void bindListeners(){
        backLayout.setOnClickListener(this);
        qrLayout.setOnClickListener(this);
        codeButton.setOnClickListener(this);
        inviteSureView.setOnClickListener(this);
        sureView.setOnClickListener(this);
        loginView.setOnClickListener(this);
    }

    /**
     * Enforces that a phone number starts with 1 by wiping the field on the first wrong character.
     * For example, typing "2" shows the toast and clears the field.
     */
    TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The empty check also ends the second pass caused by setText("") below. Without it,
            // substring(0,1) would run on an empty string and throw.
            if (!phoneEdit.getText().toString().equals("")){
                String first = phoneEdit.getText().toString().substring(0,1);
                if (!first.equals("1")){
                    ToastUtils.showToast(RegistedActivity.this, "手机号码应以1开头");
                    phoneEdit.setText("");
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Chooses the hint above the form from two things: whether a code was sent, and whether the
     * code box has text. It also falls back to the intro text for each mode.
     */
    TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!TextUtils.isEmpty(codeEdit.getText().toString()) && codeSent){
                typeView.setText("请设置密码6~16位");
            } else if (codeSent){
                // Masks the middle four digits. Characters 0–2 and 7–10 of the 11-digit sentPhone
                // are kept, so the visible number is 3+4+4 = 11 characters long.
                typeView.setText("验证码已发送到"+sentPhone.substring(0, 3)+ "****"+ sentPhone.substring(7, 11) + "的手机上");
                titleSpannable = new SpannableStringBuilder(typeView.getText().toString());
                // The prefix "验证码已发送到" is 7 characters, so span 7–18 colours exactly the
                // 11-character masked number.
                titleSpannable.setSpan(new ForegroundColorSpan(0xFFFF6600), 7, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                typeView.setText(titleSpannable);
            } else {
                if (type != null){
                    typeView.setText("输入您注册的电话号码");
                } else {
                    typeView.setText("完成手机号注册您将获得评分");
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Looks up the inviter automatically when the box reaches exactly 11 characters. It also
     * switches the confirm button background between selected and normal.
     */
    TextWatcher inviteWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This fires on every change that leaves 11 characters, so retyping one digit of an
            // 11-digit entry queries again.
            if (!inviteCodeEdit.getText().toString().equals("") && inviteCodeEdit.getText().toString().length() == 11) {
                inviteSureView.setBackgroundResource(R.drawable.work_order_sure_select);
                if (BaseApplication.networkConnected) {
                    queryInviter();
                } else {
                    ToastUtils.showToast(RegistedActivity.this, "请检查网络连接");
                }
            } else {
                inviteSureView.setBackgroundResource(R.drawable.work_order_sure_normal);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Resolves the inviter by user id and shows their phone and nickname. It reports nothing when
     * the code is not 200 or parsing fails.
     */
    private void loadInviter(){
        requestParams = new HashMap<>();
        requestParams.put("user_id", referrerId);
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // The request is signed as the MD5 of the action name, the current millis and a
                // fixed salt. The same millis go into the URL as timestamp, so the server can
                // recompute it.
                String signText = SignUtils.md5("getmember" + time + "YOUR_SIGN_SALT");
                String url = Api.getMemberUrl + signText + "&timestamp=" + time ;
                String getMember = Api.postForm(requestParams, "UTF-8",
                        url);
                JSONObject object;
                try {
                    object = new JSONObject(getMember);
                    final JSONObject data;
                    if (object.getString("code").equals("200")){
                        data = object.getJSONObject("data");
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Putting an 11-character phone into the invite box fires
                                    // inviteWatcher. That runs queryInviter, which overwrites
                                    // referrerId with the user_id returned for that phone.
                                    inviteCodeEdit.setText(data.getString("phone"));
                                    referrerNameView.setText("推荐人："+data.getString("nick"));
                                    referrerNameView.setVisibility(View.VISIBLE);
                                } catch (JSONException e) {

                                }
                            }
                        });
                    }
                } catch (JSONException e) {

                }
            }
        });
    }

    /**
     * Resolves the inviter by the phone typed in the invite box. It hides the keyboard and shows
     * the loading dialog first. Every parsed response dismisses the dialog again.
     */
    private void queryInviter() {
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(inviteCodeEdit.getWindowToken(), 0);
        }
        loadingDialog.show();
        requestParams = new HashMap<>();
        // user_id "0" together with a phone makes the lookup go by phone, unlike loadInviter,
        // which sends only a user id.
        requestParams.put("user_id", "0");
        requestParams.put("phone", inviteCodeEdit.getText().toString());
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                String signText = SignUtils.md5("getmember" + time + "YOUR_SIGN_SALT");
                String url = Api.getMemberUrl + signText + "&timestamp=" + time ;
                String getMember = Api.postForm(requestParams, "UTF-8",
                        url);
                JSONObject object;
                try {
                    object = new JSONObject(getMember);
                    final JSONObject data;
                    if (object.getString("code").equals("200")){
                        data = object.getJSONObject("data");
                        // Assigned on the background thread before the UI update is posted, so a
                        // later registerAccount sees the new id.
                        referrerId = data.getString("user_id");
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    referrerNameView.setText("推荐人："+data.getString("nick"));
                                    referrerNameView.setVisibility(View.VISIBLE);
                                } catch (JSONException e) {

                                }
                            }
                        });
                    } else if (object.getString("code").equals("400")){
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                referrerNameView.setText("推荐人：查询不到信息，请重新填写邀请码");
                                referrerNameView.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        // This toast comes from the background thread, which is why the Safe
                        // variant is used. hideLoading below still runs for this branch.
                        ToastUtils.showToastSafe(RegistedActivity.this, "网络访问异常，请点击提交重试");
                    }
                    hideLoading();
                } catch (JSONException e) {
                    hideLoading();
                    ToastUtils.showToastSafe(RegistedActivity.this, "数据解析失败，请点击提交重试");
                }
            }
        });
    }

    /**
     *      ----------------------- 获取验证码 ---------------------
     */

    private void requestRegisterCode(){
        // Runs the pre-check for a registration code. Empty or non-11-digit input stops here with
        // no network call. Otherwise the server must answer 200 before SMSSDK is asked to send the
        // text.
        final String phoneNumber = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)){
            phoneEdit.setError("账号不能为空");
        } else if (phoneNumber.length() != 11){
            ToastUtils.showToast(this, "请输入11位手机号码");
        } else {
            // Recorded before the request so the submit step can later reject a different phone
            // number.
            sentPhone = phoneNumber;
            showLoading();
            // Disabled to block repeat taps while the request runs. Every failure path below
            // re-enables it on the main thread, and success leaves it disabled for the countdown.
            codeButton.setClickable(false);
            requestParams = new HashMap<>();
            requestParams.put("phone", phoneNumber);
            requestParams.put("methods", "newreg");
            ThreadUtil.runInBackground(new Runnable() {
                @Override
                public void run() {
                    long time = System.currentTimeMillis();
                    String signText = SignUtils.md5("getphoneback" + time + "YOUR_SIGN_SALT");
                    String url = Api.getPhoneBackUrl + signText + "&timestamp=" + time ;
                    String getPhone = Api.postForm(requestParams, "UTF-8",
                            url);
                    JSONObject object;
                    try {
                        object = new JSONObject(getPhone);
                        if (object.getString("code").equals("200")){
                            // Marks the request as in flight so a failing SMS callback shows the
                            // "too frequent" message. The loading dialog stays up until that
                            // callback arrives.
                            smsStatus = "1";
                            SMSSDK.getVerificationCode("+86", phoneNumber);
                        } else if (object.getString("code").equals("403")){
                            hideLoading();
                            ToastUtils.showToastSafe(RegistedActivity.this, "该手机号码已注册");
                            ThreadUtil.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    codeButton.setClickable(true);
                                }
                            });
                        } else {
                            hideLoading();
                            ToastUtils.showToastSafe(RegistedActivity.this, "验证码发送失败");
                            ThreadUtil.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    codeButton.setClickable(true);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        hideLoading();
                        ToastUtils.showToastSafe(RegistedActivity.this, "验证码发送失败");
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                codeButton.setClickable(true);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Same pre-check as requestRegisterCode, but with methods "forget". The failure case is
     * reversed: 406 means the number is not registered.
     */
    private void requestForgetCode(){
        final String phoneNumber = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)){
            phoneEdit.setError("账号不能为空");
        } else if (phoneNumber.length() != 11){
            ToastUtils.showToast(this, "请输入11位手机号码");
        } else {
            sentPhone = phoneNumber;
            codeButton.setClickable(false);
            // This is called straight from onClick on the main thread, so show() is used without
            // posting.
            loadingDialog.show();
            requestParams = new HashMap<>();
            requestParams.put("phone", phoneNumber);
            requestParams.put("methods", "forget");
            ThreadUtil.runInBackground(new Runnable() {
                @Override
                public void run() {
                    long time = System.currentTimeMillis();
                    String signText = SignUtils.md5("getphoneback" + time + "YOUR_SIGN_SALT");
                    String url = Api.getPhoneBackUrl + signText + "&timestamp=" + time ;
                    String getPhone = Api.postForm(requestParams, "UTF-8",
                            url);
                    JSONObject object;
                    try {
                        object = new JSONObject(getPhone);
                        if (object.getString("code").equals("200")){
                            smsStatus = "1";
                            SMSSDK.getVerificationCode("+86", phoneNumber);
                        } else if (object.getString("code").equals("406")){
                            hideLoading();
                            ToastUtils.showToastSafe(RegistedActivity.this, "该号码未注册");
                            ThreadUtil.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    codeButton.setClickable(true);
                                }
                            });
                        } else {
                            hideLoading();
                            ToastUtils.showToastSafe(RegistedActivity.this, "验证码发送失败");
                            ThreadUtil.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    codeButton.setClickable(true);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        hideLoading();
                        ToastUtils.showToastSafe(RegistedActivity.this, "验证码发送失败");
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                codeButton.setClickable(true);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     *        ----------------------- 提交注册或找回密码 ---------------------
     */

    private void submitRegister(){
        // Validates the form in a fixed order and stops at the first failure. That order is empty
        // phone, length, code, password, minimum 6 characters, confirmation, match, and the same
        // number as the code request. If all pass, it submits the code to SMSSDK and registration
        // waits for its callback.
        phone = phoneEdit.getText().toString();
        String code = codeEdit.getText().toString();
        password = passwordEdit.getText().toString();
        passwordAgain = passwordAgainEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            phoneEdit.setError("账号不能为空");
        } else if (phone.length() != 11) {
            ToastUtils.showToast(this, "请输入11位手机号码");
        } else if (TextUtils.isEmpty(code)){
            codeEdit.setError("验证码不能为空");
        } else if (TextUtils.isEmpty(password)) {
            passwordEdit.setError("密码不能为空");
        } else if (password.length() < 6) {
            ToastUtils.showToast(this, "密码不能小于6位");
        } else if (TextUtils.isEmpty(passwordAgain)) {
            passwordAgainEdit.setError("密码不能为空");
        } else if (!password.equals(passwordAgain)) {
            ToastUtils.showToast(this, "两次密码输入不一致");
        } else if (sentPhone != null && !phone.equals(sentPhone)){
            ToastUtils.showToast(this, "手机号码输入错误");
        } else {
            showLoading();
            SMSSDK.submitVerificationCode("+86",phone,code);
            // Set after the submit call. If the callback reports failure, the "wrong code" message
            // is shown.
            smsStatus = "2";
        }
    }


    /**
     * Called from the SMS callback only after SMSSDK accepts the code. It posts the stored phone
     * and password and opens the profile screen that fits the account kind.
     */
    private void registerAccount(){
        requestParams = new HashMap<>();
        requestParams.put("phone", phone);
        requestParams.put("password", password);
        // tj_id is sent only when an inviter was resolved.
        if (referrerId != null) {
            requestParams.put("tj_id", referrerId);
        }
        if ("2".equals(registerType)) { // 企业
            requestParams.put("is_company","1");
        }
        requestParams.put("account_type","1");
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                String signText = SignUtils.md5("smregister" + time + "YOUR_SIGN_SALT");
                String url = Api.smRegisterUrl + signText + "&timestamp=" + time ;
                String smRegister = Api.postForm(requestParams, "UTF-8",
                        url);
                JSONObject object;
                try{
                    object = new JSONObject(smRegister);
                    // 201, not 200, counts as success here; 403 means the phone is already
                    // registered.
                    if (object.getString("code").equals("403")){
                        ToastUtils.showToastSafe(RegistedActivity.this, "该手机号码已注册,请登入");
                    } else if (object.getString("code").equals("201")) {
                        final JSONObject data = object.getJSONObject("data");
                        userId = data.getString("UserId");
                        skillCount = data.getString("skill_count");
                        // Request codes 700 and 701 keep the two profile screens apart when
                        // onActivityResult runs.
                        if (registerType != null && registerType.equals("2")){ // 企业
                            Intent intent = new Intent(RegistedActivity.this, CorporateIdentityJoinActivity.class);
                            intent.putExtra("userId", userId);
                            startActivityForResult(intent, 701);
                        } else {
                            Intent intent = new Intent(RegistedActivity.this, JoinActivity.class);
                            intent.putExtra("userId", userId);
                            // Only the personal route passes is_bond_money, the activation flag
                            // "0" and skill_count.
                            intent.putExtra("isBondMoney", data.getString("is_bond_money"));
                            intent.putExtra("isActiveS", "0");
                            intent.putExtra("skillCount",skillCount);
                            startActivityForResult(intent, 700);
                        }
                        ToastUtils.showToastSafe(RegistedActivity.this, "注册成功，请填写资料");
                    } else {
                        ToastUtils.showToastSafe(RegistedActivity.this, "网络请求失败");
                    }
                    // Runs after every parsed response, success included, so the dialog never
                    // stays open behind the next screen.
                    hideLoading();
                } catch (JSONException e) {
                    ToastUtils.showToastSafe(RegistedActivity.this, "网络请求失败");
                    hideLoading();
                }
            }
        });
    }

    /**
     * Same validation chain as submitRegister. After SMSSDK accepts the code, the callback calls
     * resetPassword instead of registerAccount.
     */
    private void submitReset(){
        phone = phoneEdit.getText().toString();
        String code = codeEdit.getText().toString();
        password = passwordEdit.getText().toString();
        passwordAgain = passwordAgainEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            phoneEdit.setError("账号不能为空");
        } else if (phone.length() != 11) {
            ToastUtils.showToast(this, "请输入11位手机号码");
        } else if (TextUtils.isEmpty(code)){
            codeEdit.setError("验证码不能为空");
        } else if (TextUtils.isEmpty(password)) {
            passwordEdit.setError("密码不能为空");
        } else if (password.length() < 6) {
            ToastUtils.showToast(this, "密码不能小于6位");
        } else if (TextUtils.isEmpty(passwordAgain)) {
            passwordAgainEdit.setError("密码不能为空");
        } else if (!password.equals(passwordAgain)) {
            ToastUtils.showToast(this, "两次密码输入不一致");
        } else if (sentPhone != null && !phone.equals(sentPhone)){
            ToastUtils.showToast(this, "手机号码输入错误");
        } else  {
            showLoading();
            SMSSDK.submitVerificationCode("+86",phone,code);
            smsStatus = "2";
        }
    }

    /**
     * Posts the new password for the stored phone. On 200 it hands phone, password and the
     * returned UserId back to the caller and closes. 408 means the number is not registered.
     */
    private void resetPassword(){
        requestParams = new HashMap<>();
        requestParams.put("phone", phone);
        requestParams.put("newpassword", password);
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                String signText = SignUtils.md5("resetpassword" + time + "YOUR_SIGN_SALT");
                String url = Api.resetPasswordUrl + signText + "&timestamp=" + time ;
                String resetPassword = Api.postForm(requestParams, "UTF-8",
                        url);
                try{
                    JSONObject object = new JSONObject(resetPassword);
                    if (object.getString("code").equals("408")){
                        hideLoading();
                        ToastUtils.showToastSafe(RegistedActivity.this, "手机号码未注册");
                    } else if (object.getString("code").equals("200")){
                        Intent intent = new Intent();
                        intent.putExtra("phone", phone);
                        intent.putExtra("passWord", password);
                        intent.putExtra("userId", object.getJSONObject("data").getString("UserId"));
                        // Lets the calling screen fill in its login fields from these extras.
                        setResult(RESULT_OK,intent);
                        hideLoading();
                        ToastUtils.showToastSafe(RegistedActivity.this, "重置密码成功，请登入");
                        finish();
                    } else {
                        hideLoading();
                        ToastUtils.showToastSafe(RegistedActivity.this, "重置密码失败，请稍后重试");
                    }
                } catch (JSONException e) {
                    hideLoading();
                    ToastUtils.showToastSafe(RegistedActivity.this, "重置密码失败，请稍后重试");
                }
            }
        });
    }


    /**
     * Posts show/dismiss to the main thread, so background tasks and the SMS callback can call
     * them directly.
     */
    private void showLoading(){
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.show();
            }
        });
    }

    private void hideLoading(){
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored for all three request codes.
        if (resultCode == RESULT_OK){
            switch (requestCode){
                // After either profile screen succeeds, the new credentials are broadcast to the
                // login receiver inside this package and this screen closes.
                case 700:
                    Intent intent = new Intent();
                    intent.setAction("com.weldero.msater.receiver.LoginActivityReceiver");
                    intent.setPackage(getPackageName());
                    intent.putExtra("phone", phone);
                    intent.putExtra("passWord", password);
                    sendBroadcast(intent);
                    finish();
                    break;
                case 701:
                    Intent intent1 = new Intent();
                    intent1.setAction("com.weldero.msater.receiver.LoginActivityReceiver");
                    intent1.setPackage(getPackageName());
                    intent1.putExtra("phone", phone);
                    intent1.putExtra("passWord", password);
                    sendBroadcast(intent1);
                    finish();
                    break;
                // Handles a scanned invite QR code.
                case 500:
                    Bundle bundle = data.getExtras();
                    String invitationCode;
                    // The result must be longer than 32 characters. The first 32 are a signature
                    // and the rest is the inviter's user id, so a 40-character result splits into
                    // 32 + 8.
                    if (bundle != null && bundle.getString("result") != null && bundle.getString("result").length() > 32){
                        invitationCode = bundle.getString("result").substring(0,32);
                        String userId = bundle.getString("result").substring(32, bundle.getString("result").length());
                        String text = "YOUR_SIGN_SALTinvitation"+userId;
                        // Accepted only when no user is logged in and the MD5 of the salt,
                        // "invitation" and the user id equals the signature part.
                        if (!BaseApplication.loggedIn && SignUtils.md5(text).equals(invitationCode)){
                            referrerId = userId;
                            if (referrerId != null && BaseApplication.networkConnected){
                                loadInviter();
                            }
                        } else {
                            ToastUtils.showToast(RegistedActivity.this, "暂无此项");
                        }
                    } else {
                        ToastUtils.showToast(RegistedActivity.this, "暂无此项");
                    }
                    break;
            }
        }
    }


    /**
     * The code and confirm buttons pick the reset flow when type is non-null and the registration
     * flow otherwise. Both are blocked while BaseApplication reports no network.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.registed_back:
                finish();
                break;
            case R.id.registed_qc:
                // Only checks the camera permission. When it is missing the user is told to grant
                // it, and no request dialog is shown.
                if (ContextCompat.checkSelfPermission(RegistedActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent();
                    intent.setClass(RegistedActivity.this, MipcaActivityCapture.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 500);
                } else {
                    ToastUtils.showToast(this, "没有调用摄像头的权限，请先设置");
                }
                break;
            case R.id.registed_code:
                if (BaseApplication.networkConnected){
                    if (type != null){
                        requestForgetCode();
                    } else {
                        requestRegisterCode();
                    }
                } else {
                    ToastUtils.showToast(this, "请检查网络连接");
                }
                break;
            case R.id.registed_sure:
                if (BaseApplication.networkConnected){
                    if (type != null){
                        submitReset();
                    } else {
                        submitRegister();
                    }
                } else {
                    ToastUtils.showToast(this, "请检查网络连接");
                }
                break;
            case R.id.registed_yaoqin_sure:
                // Same 11-character gate as inviteWatcher. A shorter entry makes the tap do
                // nothing.
                if (!inviteCodeEdit.getText().toString().equals("") && inviteCodeEdit.getText().toString().length() == 11) {
                    if (BaseApplication.networkConnected){
                        queryInviter();
                    } else {
                        ToastUtils.showToast(this, "请检查网络连接");
                    }
                }
                break;
            case R.id.registed_login:
                finish();
                break;
        }
    }

    /**
     * Order matters here. Views and listeners exist before any extras are applied, and the loading
     * dialog is built before the SMS handler that uses it is registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registed);
        AutoLayoutConifg.getInstance().useDeviceSize();
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
        bindListeners();
        // An inviter passed in by the caller is resolved at once, but only while the network flag
        // is set.
        referrerId = getIntent().getStringExtra("tuijian");
        if (referrerId != null && BaseApplication.networkConnected){
            loadInviter();
        }
        registerType = getIntent().getStringExtra("registedType"); // 2：企业
        type = getIntent().getStringExtra("type");
        // Reset mode hides the invite row and the QR scan entry and changes the labels.
        // Registration mode shows both.
        if (type != null){
            titleView.setText("找回密码");
            inviteLayout.setVisibility(View.GONE);
            sureView.setText("确定");
            loginView.setText("找回密码？登入");
            typeView.setText("输入您注册的电话号码");
            qrLayout.setVisibility(View.GONE);
        } else {
            titleView.setText("注册账号");
            inviteLayout.setVisibility(View.VISIBLE);
            sureView.setText("立即成为师傅");
            loginView.setText("找回密码？登入");
            typeView.setText("完成手机号注册您将获得评分");
            qrLayout.setVisibility(View.VISIBLE);
        }
        titleSpannable = new SpannableStringBuilder(loginView.getText().toString());
        // In "找回密码？登入", indices 5–7 are the two characters "登入", which get the orange colour.
        titleSpannable.setSpan(new ForegroundColorSpan(0xFFFF6600), 5, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        loginView.setText(titleSpannable);
        loadingDialog = new LoadingDialog(this, "加载中...");
        loadingDialog.setCanceledOnTouchOutside(false);
        // A countdown still running from an earlier visit is picked up again. The button stays
        // disabled and the per-second redraw restarts.
        if (BaseApplication.pendingCount != 0){
            codeButton.setText(BaseApplication.pendingCount + "s");
            codeButton.setClickable(false);
            countdownHandler.sendEmptyMessageDelayed(1112, 1000);
        }

        // SMSSDK may call back off the UI thread, so all handling is posted through runOnUiThread.
        smsEventHandler = new EventHandler(){
            @Override
            public void afterEvent(final int event, final int result, Object data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // result -1 is the completion value. Any other result goes to the failure
                        // branch below, which picks its message from smsStatus.
                        if (result == -1) {
                            //回调完成
                            if (event == 3) {
                                //提交验证码成功
                                if (type != null){
                                    // Event 3 follows a code submit. The matching server call
                                    // hides the loading dialog itself, and the early return skips
                                    // resetting smsStatus.
                                    resetPassword();
                                } else {
                                    registerAccount();
                                }
                                return;
                            } else if (event == 2) {
                                hideLoading();
                                Toast.makeText(RegistedActivity.this, "验证码发送成功", Toast.LENGTH_SHORT).show();
                                codeButton.setClickable(false);

                                BaseApplication.pendingCount = 60;
                                codeButton.setText("60s");
                                startService(new Intent(RegistedActivity.this, CountDownService.class));
                                countdownHandler.sendEmptyMessageDelayed(1112, 1000);
                                //获取验证码成功
                                smsStatus = "0";
                                codeSent = true;
                                // sentPhone is non-null here because both request methods set it
                                // before SMSSDK is called.
                                typeView.setText("验证码已发送到" + sentPhone.substring(0, 3) + "****" + sentPhone.substring(7, 11) + "的手机上");
                                titleSpannable = new SpannableStringBuilder(typeView.getText().toString());
                                titleSpannable.setSpan(new ForegroundColorSpan(0xFFFF6600), 7, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                typeView.setText(titleSpannable);
                            } else{
                                // Completed events other than 2 and 3 are reported like failures,
                                // depending on which step smsStatus says was pending.
                                if (smsStatus.equals("1")){
                                    hideLoading();
                                    ToastUtils.showToastSafe(RegistedActivity.this, "短信发送过于频繁，请12小时后再试");
                                    codeButton.setClickable(true);
                                } else if (smsStatus.equals("2")){
                                    hideLoading();
                                    ToastUtils.showToast(RegistedActivity.this, "验证码输入错误");
                                }
                            }
                        } else {
                            if (smsStatus.equals("1")){
                                hideLoading();
                                ToastUtils.showToastSafe(RegistedActivity.this, "短信发送过于频繁，请12小时后再试");
                                codeButton.setClickable(true);
                            } else if (smsStatus.equals("2")){
                                hideLoading();
                                ToastUtils.showToast(RegistedActivity.this, "验证码输入错误");
                            }
                        }
                        // Reached after every path except the event-3 return, so a late callback
                        // cannot reuse the previous step's meaning.
                        smsStatus = "0";
                    }
                });
            }
        };
        SMSSDK.registerEventHandler(smsEventHandler);
    }

    /**
     * Clears the dialog, the SMS handler, pending countdown messages and the watchers, so no
     * callback reaches this screen's views after it is gone.
     */
    @Override
    protected void onDestroy() {
        if (loadingDialog != null){
            loadingDialog.dismiss();
        }
        if (smsEventHandler != null){
            SMSSDK.unregisterEventHandler(smsEventHandler);
        }
        countdownHandler.removeCallbacksAndMessages(null);
        phoneEdit.removeTextChangedListener(phoneWatcher);
        codeEdit.removeTextChangedListener(codeWatcher);
        inviteCodeEdit.removeTextChangedListener(inviteWatcher);
        super.onDestroy();
    }

    /**
     * Pause and resume are reported to StatService for page statistics.
     */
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
}
