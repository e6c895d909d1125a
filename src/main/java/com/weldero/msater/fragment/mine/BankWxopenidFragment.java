/*
 * Shows a verification code fetched from the server for the logged-in user and closes the host
 * activity when a matching broadcast arrives. onCreateView binds the code text, registers the
 * receiver and, if online and logged in, calls requestVerifyCode; a logged-out user is sent to
 * LoginActivity instead. Tapping the text repeats the same checks and asks again. The canRequest
 * flag is cleared when a request starts and set back when its reply is handled, so taps during a
 * request are ignored; onDestroy unregisters the receiver.
 */
package com.weldero.msater.fragment.mine;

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
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.toast.ToastUtils;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BankWxopenidFragment extends Fragment {
    private View rootView;

    //布局控件
    private TextView wxOpenIdText;

    //广播接收器
    private BandWXopenIdReceiver wxOpenIdReceiver;

    private Map<String, String> params;//网络数据提交


    /**
     * Last code from a 200 reply; written on the background thread before the main-thread text
     * update reads it.
     */
    private String verifyCode;
    /**
     * Gate for requestVerifyCode: false from the start of a request until its reply is handled.
     */
    private boolean canRequest = true;//没有进行中的请求




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bank_wxopenid, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();

        //绑定布局控件
        bindViews();

        //设置控件监听
        bindClickListeners();

        //注册广播接受器
        if (wxOpenIdReceiver == null) {
            // Registered once per fragment instance; the field check stops a second registration
            // if the view is rebuilt.
            wxOpenIdReceiver = new BandWXopenIdReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.weldero.msater.receiver.BandWXopenIdReceiver");
            getActivity().registerReceiver(wxOpenIdReceiver, filter);
        }

        if (BaseApplication.networkConnected){
            if (BaseApplication.loggedIn) {
                if (canRequest){
                    //获取微信识别码
                    requestVerifyCode();
                }
            } else {
                ToastUtils.show(getActivity(),"\u8bf7\u5148\u767b\u5165");

                Intent l_intent = new Intent(getActivity(),LoginActivity.class);
                startActivity(l_intent);
            }
        }else {
            ToastUtils.show(getActivity(),"\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5");
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        //注销广播
        if (wxOpenIdReceiver != null){
            getActivity().unregisterReceiver(wxOpenIdReceiver);
        }
        super.onDestroy();
    }

    /**
     * Clears canRequest first so a second tap is ignored until this request finishes. The user id
     * is posted with a signature over the action name, timestamp and a fixed suffix, and the same
     * timestamp is added to the URL.
     */
    private void requestVerifyCode() {
        canRequest = false;
        //获取微信识别的验证码
        params = new HashMap<>();
        params.put("user_id", BaseApplication.currentUser.getUserId());//用户id
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long timeStamp = System.currentTimeMillis();
                String hmacString = SignUtils.sign("getverify" + timeStamp + "SIGN_SALT_PLACEHOLDER");
                String postResult = Api.postForm(params, "UTF-8", Api.getVerifyUrl + hmacString + "&timestamp=" + timeStamp);

                try {
                    JSONObject dataObject = new JSONObject(postResult);
                    // Only code "200" yields a code; any other code or invalid JSON gives the
                    // failure toast, and all three paths set canRequest back to true.
                    if (dataObject.getString("code").equals("200")) {
                        verifyCode = dataObject.getString("data");
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                wxOpenIdText.setText("\u60a8\u7684\u8bc6\u522b\u7801\uff1a" + verifyCode);
                            }
                        });
                    } else {
                        ToastUtils.showOnUiThread(getActivity(),"\u83b7\u53d6\u9a8c\u8bc1\u7801\u5931\u8d25");
                    }
                    canRequest = true;
                } catch (JSONException e) {
                    ToastUtils.showOnUiThread(getActivity(),"\u83b7\u53d6\u9a8c\u8bc1\u7801\u5931\u8d25");
                    canRequest = true;
                }
            }
        });

    }

    private void bindViews() {
        wxOpenIdText = (TextView) rootView.findViewById(R.id.band_wxopenid_code);
    }

    private void bindClickListeners() {
        // Needs a network and a login; when both hold, a tap while a request is running does
        // nothing.
        wxOpenIdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BaseApplication.networkConnected){
                    if (!BaseApplication.loggedIn) {
                        ToastUtils.show(getActivity(),"\u8bf7\u5148\u767b\u5165");

                        Intent l_intent = new Intent(getActivity(),LoginActivity.class);
                        startActivity(l_intent);
                    } else {
                        if (canRequest){

                            requestVerifyCode();

                        }

                    }

                }else {
                    ToastUtils.show(getActivity(),"\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5");
                }

            }
        });
    }

    /**
     * Any broadcast with the registered action finishes the host activity, whatever extras it
     * carries.
     */
    public class BandWXopenIdReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //处理事件
            getActivity().finish();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // StatService page tracking, paired with the onPause call below.
        StatService.onResume(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
}
