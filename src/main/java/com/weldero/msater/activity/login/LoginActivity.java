/*
 * Signs a member in by phone number and password and then loads the full member profile into
 * app-wide state. The login button runs validateAndLogin, which picks a device id and push alias
 * in setupPushAlias, then requestLogin posts the credentials on a background thread. An active
 * account goes on to fetchMemberInfo, which fills a User, saves it, broadcasts refresh actions and
 * closes the screen. An inactive account is sent to a company or personal join screen, and a
 * successful result from either reruns fetchMemberInfo with the stored userId. Forgot-password
 * results and a local broadcast can refill the fields and log in automatically.
 */
package com.weldero.msater.activity.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.WebViewActivity;
import com.weldero.msater.base.BaseActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.user.User;
import com.weldero.msater.utils.rom.DeviceRomUtils;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.ex.DbException;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private ImageView         backButton;             // 返回
    private EditText          phoneEdit, passwordEdit; // 手机号，密码
    private TextView          sureButton;             // 登入
    private TextView          forgetButton;           // 忘记密码
    private TextView          registerButton;         // 注册
    private TextView          agreementButton;        // 用户服务协议
    /**
     * Rebuilt on each request by both requestLogin and fetchMemberInfo, so the last caller owns
     * its contents.
     */
    private Map<String,String> requestParams;
    /**
     * Device id sent to the server as "mobileid" and used as the push alias; set in setupPushAlias
     * and later written to preferences by aliasCallback.
     */
    private String            mobileId;
    private String            phone, password;
    private LoadingDialog     loadingDialog;
    private LoginActivityReceiver loginReceiver;
    /**
     * Written by the login request on a background thread and read again in onActivityResult for
     * request codes 700 and 701.
     */
    private String userId;
    private String isCompany;
    private String skillCount;
    /**
     * Opened in onCreate; aliasCallback needs it before any result with code 0 arrives.
     */
    private SharedPreferences preferences;

    /**
     * Handles the push alias result: code 0 saves the current mobileId, not the callback's alias,
     * under "JPUSH_NAME"; any code other than 0, 6002 and 6004 is dropped without a retry.
     */
    private final TagAliasCallback aliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                case 0:
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("JPUSH_NAME", mobileId);
                    editor.commit();
                    break;
                // Retries the same alias once a minute by posting a delayed 1002 message to the
                // handler.
                case 6002:
                    handler.sendMessageDelayed(handler.obtainMessage(1002, alias), 1000 * 60);
                    break;
                // Retries at once with the alias cut to its first 35 characters; a 40-character id
                // becomes 35.
                case 6004:
                    handler.sendMessage(handler.obtainMessage(1002, alias.substring(0, 35)));
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Created with the default constructor, so it runs on the thread that builds the activity;
     * onDestroy clears its pending 1002 messages.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1002:
                    // Every alias attempt, first or retry, goes through message 1002, with the
                    // alias string carried in msg.obj.
                    JPushInterface.setAliasAndTags(LoginActivity.this, (String) msg.obj, null, aliasCallback);
                    break;
            }
        }
    };

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.login_back);
        phoneEdit = (EditText) findViewById(R.id.login_phone_num);
        phoneEdit.addTextChangedListener(phoneTextWatcher);
        passwordEdit = (EditText) findViewById(R.id.login_password);
        sureButton = (TextView) findViewById(R.id.login_sure);
        forgetButton = (TextView) findViewById(R.id.login_forget);
        registerButton = (TextView) findViewById(R.id.login_registed);
        agreementButton = (TextView) findViewById(R.id.login_agreement);
    }

    /**
     * Keeps the phone field starting with "1": typing "2" as the first digit shows a toast and
     * empties the field.
     */
    TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The empty check stops the recursion, because setText("") fires onTextChanged again
            // with an empty string.
            if (!phoneEdit.getText().toString().equals("")) {
                if (!phoneEdit.getText().toString().substring(0, 1).equals("1")) {
                    ToastUtils.show(LoginActivity.this, "手机号码应以1开头");
                    phoneEdit.setText("");
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Chooses mobileId and phone_type, queues the push alias and then starts the login request;
     * both the alias and the request read the same mobileId.
     */
    private void setupPushAlias(String chargerPhone) {
        String phoneType = "0";
        // On a Huawei ROM with a non-null cityName the id is that value and phone_type is "1"; on
        // Xiaomi with a non-null districtName it is "2"; otherwise "0".
        if (DeviceRomUtils.isHuaweiRom() && BaseApplication.cityName != null) {
            mobileId = BaseApplication.cityName;
            phoneType = "1";
        } else if (DeviceRomUtils.isXiaomiRom() && BaseApplication.districtName != null) {
            mobileId = BaseApplication.districtName;
            phoneType = "2";
        } else {
            String system = null;
            // 读取设备序列号
            try {
                // Reads the "ro.serialno" system property through reflection with "unknown" as
                // default; any exception leaves system null.
                Class<?> c = Class.forName("android.os.SystemProperties");
                @SuppressWarnings("unchecked")
                Method get = c.getMethod("get", String.class, String.class);
                system = (String) (get.invoke(c, "ro.serialno", "unknown"));
            } catch (Exception ignored) {}

            // Both "unknown" and null fall back to the current milliseconds plus the phone, for
            // example 13 digits plus 11 digits gives a 24-character id.
            if ("unknown".equals(system)) {
                mobileId = System.currentTimeMillis() + chargerPhone;
            } else if (system != null) {
                mobileId = system + chargerPhone;
            } else {
                mobileId = System.currentTimeMillis() + chargerPhone;
            }
        }
        // Caps the id at 40 characters; a 32-character serial plus an 11-digit phone (43) loses
        // its last three digits.
        if (mobileId.length() > 40) {
            mobileId = mobileId.substring(0, 40);
        }
        handler.sendMessage(handler.obtainMessage(1002, mobileId));

        requestLogin(phoneType);
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        forgetButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        agreementButton.setOnClickListener(this);
    }

    /**
     * Posts phone, password, mobileId and phone_type on a background thread and branches on the
     * response code; it also shows toasts and starts activities from that thread.
     */
    private void requestLogin(final String phoneType) {
        requestParams = new HashMap<>();
        requestParams.put("phone", phone);
        requestParams.put("password", password);
        requestParams.put("mobileid", mobileId);
        requestParams.put("phone_type", phoneType);

        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis();
                // The signature input is the action name, the timestamp and a fixed suffix
                // concatenated; the same timestamp goes into the URL so both sides use one value.
                String sign = SignUtils.sign("memberlogin" + timestamp + "YOUR_SIGN_SALT");
                String url = Api.memberLoginUrl + sign + "&timestamp=" + timestamp;

                String resultContent = Api.postForm(requestParams, "UTF-8", url);
                try {
                    JSONObject jsonObjectLogin = new JSONObject(resultContent);

                    // Code "203" is the success case here; "409" and "405" get their own messages
                    // and any other code a generic failure.
                    if (jsonObjectLogin.getString("code").equals("203")) {

                        JSONObject jsonLoginData = jsonObjectLogin.getJSONObject("data");
                        // 返回的User_id
                        userId = jsonLoginData.getString("UserId");

                        // An is_active value of "0" means registration is unfinished, so the user
                        // completes it before any profile is loaded.
                        if (jsonLoginData.getString("is_active").equals("0")) {
                            hideLoading();
                            ToastUtils.showOnUiThread(LoginActivity.this, "请先完善注册信息");

                            // 企业用户与个人用户分别进入完善信息页面
                            isCompany = jsonLoginData.getString("is_company");
                            skillCount = jsonLoginData.getString("skill_count");
                            Intent intent;
                            // is_company "1" opens the company form with request code 701; any
                            // other value opens the personal form with 700 and also passes
                            // skillCount.
                            if (isCompany.equals("1")) {
                                intent = new Intent(LoginActivity.this, CorporateIdentityJoinActivity.class);
                                intent.putExtra("userId", userId);
                                startActivityForResult(intent, 701);
                            } else {
                                intent = new Intent(LoginActivity.this, JoinActivity.class);
                                intent.putExtra("userId", userId);
                                intent.putExtra("skillCount", skillCount);
                                startActivityForResult(intent, 700);
                            }

                        } else {
                            // Runs synchronously on the same background thread, so the profile
                            // request follows the login request without another thread switch.
                            fetchMemberInfo(userId);
                        }
                        // Returns early so the hideLoading below does not run; each branch above
                        // dismisses the dialog itself.
                        return;
                    } else if (jsonObjectLogin.getString("code").equals("409")) {
                        ToastUtils.showOnUiThread(LoginActivity.this, "手机号码未注册");
                    } else if (jsonObjectLogin.getString("code").equals("405")) {
                        ToastUtils.showOnUiThread(LoginActivity.this, "登入失败，密码错误");
                    } else {
                        ToastUtils.showOnUiThread(LoginActivity.this, "登入失败，请稍后重试");
                    }
                    hideLoading();
                } catch (JSONException e) {
                    ToastUtils.showOnUiThread(LoginActivity.this, "登入失败，请稍后重试");
                    hideLoading();
                }
            }
        });
    }

    /**
     * Checks in order: non-empty phone, exactly 11 characters, non-empty password, at least 6
     * characters; the first failing check stops the login.
     */
    private void validateAndLogin() {
        phone = phoneEdit.getText().toString();
        password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            phoneEdit.setError("账号不能为空");
            return;
        }
        if (phone.length() != 11) {
            ToastUtils.show(this, "请输入11位手机号码");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordEdit.setError("密码不能为空");
            return;
        }
        if (password.length() < 6) {
            ToastUtils.show(this, "密码不能小于6位");
            return;
        }

        // The dialog is shown before the alias and request start; each later path dismisses it
        // through hideLoading.
        showLoading();
        setupPushAlias(phone);
    }

    /**
     * Does blocking network work, so every caller runs it off the main thread: requestLogin's
     * background runnable and the 700 and 701 result cases.
     */
    private void fetchMemberInfo(final String user_id) {
        requestParams = new HashMap<>();
        requestParams.put("user_id", user_id);
        long timestamp = System.currentTimeMillis();
        String sign = SignUtils.sign("getmember" + timestamp + "YOUR_SIGN_SALT");
        String url = Api.getMemberUrl + sign + "&timestamp=" + timestamp;

        String resultContent2 = Api.postForm(requestParams, "UTF-8", url);
        try {
            JSONObject jsonObjectMemberInfo = new JSONObject(resultContent2);

            // Only code "200" builds the user; any missing field read by getString below throws
            // JSONException and ends in the failure toast.
            if (jsonObjectMemberInfo.getString("code").equals("200")) {
                JSONObject jsonMemberData = jsonObjectMemberInfo.getJSONObject("data");
                User user = new User();
                user.setUserId(jsonMemberData.getString("user_id"));                //用户id
                user.setActive(jsonMemberData.getString("is_active"));              //是否完善信息 0:未完成 1：完成
                user.setHeadAddress(jsonMemberData.getString("face"));              //头像地址
                user.setUserName(jsonMemberData.getString("nick"));                 //用户昵称
                user.setPhoneNum(jsonMemberData.getString("phone"));                //手机号码
                user.setMembMoney(jsonMemberData.getString("memb_money"));          //会员余额
                user.setFrozenMoney(jsonMemberData.getString("frozen_money"));      //冻结余额
                user.setSkills(jsonMemberData.getString("skill_id"));               //技能
                user.setTrueName(jsonMemberData.getString("truename"));             //真实姓名
                user.setProvince(jsonMemberData.getString("province"));             //所在省
                user.setCounty(jsonMemberData.getString("area"));                   //所在区
                user.setAddress(jsonMemberData.getString("address"));               //详细地址
                user.setBankcard(jsonMemberData.getString("bank_card"));            //银行卡号
                user.setWxOpenid(jsonMemberData.getString("wx_openid"));            //微信openid
                user.setRand_number(jsonMemberData.getString("rand_number"));
                user.setMargin(jsonMemberData.getString("is_active_s"));            //是否交保证金
                user.setBondMoney(jsonMemberData.getString("bond_money"));          //保证金金额
                user.setIsBondMoney(jsonMemberData.getString("is_bond_money"));     //是否达到最低保证金
                user.setIsBondMoneyCompany(jsonMemberData.getString("is_bond_money_company"));  //是否达到最低企业保证金
                user.setDiangong_img(jsonMemberData.getString("diangong_img"));     //电工证
                user.setSuojiang_img(jsonMemberData.getString("suojiang_img"));     //锁匠证
                user.setIdCardFront(jsonMemberData.getString("idcard_img1"));       //身份证照片正面
                user.setIdCardReverse(jsonMemberData.getString("idcard_img2"));     //身份证照片反面
                user.setProOrderCounts(jsonMemberData.getString("ordercounts"));    //进行中订单
                user.setReadyOrderCounts(jsonMemberData.getString("readycounts"));  //备货中订单
                user.setStarnum(jsonMemberData.getString("star"));                  //星级数
                user.setOrdernum(jsonMemberData.getString("ordernum"));             //接单数
                user.setComplaintsnum(jsonMemberData.getString("tstimes"));         //投诉次数
                user.setTjCount(jsonMemberData.getString("tj_cont"));               //推荐入驻用户数
                user.setIdCard(jsonMemberData.getString("id_card"));                //身份证号字段
                user.setPayPoints(jsonMemberData.getString("pay_points"));          //交易分值
                user.setIsCompany(jsonMemberData.getString("is_company"));          //判断身份 1企业   0个人
                user.setCompanyNo(jsonMemberData.getString("company_no"));          //公司营业执照
                user.setCompanyImg(jsonMemberData.getString("company_img"));        //公司营业图
                user.setCompanyName(jsonMemberData.getString("company_name"));      //公司名称
                user.setDgCoinRank(jsonMemberData.getString("dg_coin_rank"));       //排行榜数据
                user.setCurrentCity(jsonMemberData.getString("city"));              //当前所在城市
                user.setBondMoneyUser(jsonMemberData.getString("bond_money_user")); //个人保证金
                user.setBondMoneyCompany(jsonMemberData.getString("bond_money_company")); //企业保证金
                user.setAccountType(jsonMemberData.getString("account_type"));      //个人/企业
                user.setSkillCount(jsonMemberData.getString("skill_count"));        //技能数量
                user.setCreatetime(jsonMemberData.getString("best_time"));          //加入时间
                user.setJoinHd(jsonMemberData.getString("join_hd"));                //是否加入活动
                user.setFieldOne(jsonMemberData.getString("eqb_id"));
                user.setFieldTwo(jsonMemberData.getString("sign_status"));          //签约状态
                user.setFieldThree(jsonMemberData.getString("chetie"));
                user.setFieldFour(jsonMemberData.getString("skill_ext"));
                user.setFieldFive(jsonMemberData.getString("skill_req_status"));    //认证状态
                user.setFieldSix(jsonMemberData.getString("is_eqb"));
                // The five star counts come from score.pinjia; if any part is missing all five are
                // set to "0".
                try {
                    user.setPingJiaOrderNum(new String[]{
                            jsonMemberData.getJSONObject("score").getJSONObject("pinjia").getString("star1"),
                            jsonMemberData.getJSONObject("score").getJSONObject("pinjia").getString("star2"),
                            jsonMemberData.getJSONObject("score").getJSONObject("pinjia").getString("star3"),
                            jsonMemberData.getJSONObject("score").getJSONObject("pinjia").getString("star4"),
                            jsonMemberData.getJSONObject("score").getJSONObject("pinjia").getString("star5")
                    });
                } catch (JSONException e) {
                    user.setPingJiaOrderNum(new String[]{"0", "0", "0", "0", "0"});
                }

                // Sets the in-memory session first, then replaces every stored User row with this
                // one; a database error is ignored and the session stays logged in.
                user.setLoginState("1");
                BaseApplication.currentUser = user;
                BaseApplication.loggedIn = true;
                try {
                    BaseApplication.dbManager.delete(User.class);
                    BaseApplication.dbManager.saveOrUpdate(user);
                } catch (DbException e) { }
                hideLoading();

                // Five broadcasts ask other screens to refresh now that currentUser is set; they
                // go out before the activity finishes.
                Intent singleIntent = new Intent();
                singleIntent.setAction("com.weldero.msater.receiver.SingleReceiver");
                sendBroadcast(singleIntent);

                Intent orderIntent = new Intent();
                orderIntent.setAction("com.weldero.msater.receiver.OrderReceiver");
                sendBroadcast(orderIntent);

                Intent mineIntent = new Intent();
                mineIntent.setAction("com.weldero.msater.receiver.MineReceiver");
                sendBroadcast(mineIntent);

                Intent starRatingIntent = new Intent();
                starRatingIntent.setAction("com.weldero.msater.receiver.StarRatingReceiver");
                sendBroadcast(starRatingIntent);
                sendBroadcast(new Intent("com.weldero.msater.receiver.MsgReceiver"));

                ToastUtils.showOnUiThread(this, "登入成功");
                hideLoading();
                finish();
            } else {
                hideLoading();
                ToastUtils.showOnUiThread(this, "登入失败，请稍后重试");
            }
        } catch (JSONException e) {
            hideLoading();
            ToastUtils.showOnUiThread(this, "登入失败，请稍后重试");
        }
    }

    /**
     * Both loading helpers post to the main thread because the login and profile requests call
     * them from background threads.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed child screens are ignored, so data is never read when the result is
        // not RESULT_OK.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // Forgot-password result: fills the fields from "phone" and "passWord" and logs in
            // when a network is available, otherwise leaves them filled.
            case 300:
                phoneEdit.setText(data.getStringExtra("phone"));
                passwordEdit.setText(data.getStringExtra("passWord"));
                if (BaseApplication.networkConnected) {
                    validateAndLogin();
                }
                break;
            // Join form finished: loads the profile for the userId saved by the earlier login
            // response.
            case 700:
                showLoading();
                ThreadUtil.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        fetchMemberInfo(userId);
                    }
                });
                break;
            case 701:
                showLoading();
                ThreadUtil.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        fetchMemberInfo(userId);
                    }
                });
                break;
            // Registration type chosen: forwards "registedType" to the registration screen without
            // waiting for its result.
            case 702:
                Intent intent = new Intent(this, RegistedActivity.class);
                String registedType = data.getStringExtra("registedType");
                intent.putExtra("registedType", registedType);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.login_back:
                finish();
                break;
            case R.id.login_sure:
                // Unlike the automatic paths, the button tells the user when there is no network.
                if (BaseApplication.networkConnected) {
                    validateAndLogin();
                } else {
                    ToastUtils.show(this, "请检查网络连接");
                }
                break;
            case R.id.login_forget:
                // The "reset" type extra opens the registration screen in password-reset mode; its
                // result comes back as request 300.
                intent = new Intent(this, RegistedActivity.class);
                intent.putExtra("type", "reset");
                startActivityForResult(intent, 300);
                break;
            case R.id.login_registed:
                intent = new Intent(this, RegistedChooseActivity.class);
                startActivityForResult(intent, 702);
                break;
            case R.id.login_agreement:
                if (BaseApplication.networkConnected) {
                    Intent UserProtocolIntent = new Intent(this, WebViewActivity.class);
                    startActivity(UserProtocolIntent);
                } else {
                    ToastUtils.show(this, "请检查网络连接");
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        AutoLayoutConifg.getInstance().useDeviceSize();

        initViews();
        bindClickListeners();
        // Must be set before any login starts, since aliasCallback writes to it on success.
        preferences = getSharedPreferences("Msater", Context.MODE_PRIVATE);

        loadingDialog = new LoadingDialog(this, "登入中...");
        loadingDialog.setCanceledOnTouchOutside(false);
        // 注册广播接收者
        loginReceiver = new LoginActivityReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.weldero.msater.receiver.LoginActivityReceiver");
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(loginReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(loginReceiver, intentFilter);
        }

        // A "tuijian" extra is passed straight on to the registration screen, opened on top of
        // login.
        String tuijian = getIntent().getStringExtra("tuijian");
        if (tuijian != null) {
            Intent intent = new Intent(this, RegistedActivity.class);
            intent.putExtra("tuijian", tuijian);
            startActivity(intent);
        }
    }

    /**
     * Receives the app's login action carrying "phone" and "passWord", fills the fields and runs
     * the same validation and login as the button when connected.
     */
    public class LoginActivityReceiver extends BroadcastReceiver {

        public LoginActivityReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            phoneEdit.setText(intent.getStringExtra("phone"));
            passwordEdit.setText(intent.getStringExtra("passWord"));
            if (BaseApplication.networkConnected) {
                validateAndLogin();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (loginReceiver != null) {
            unregisterReceiver(loginReceiver);
        }
        phoneEdit.removeTextChangedListener(phoneTextWatcher);
        // Drops any pending or delayed alias retry so it cannot run against a destroyed activity.
        handler.removeMessages(1002);
        super.onDestroy();
        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page statistics are started and stopped in step with the activity's resume and pause.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
}
