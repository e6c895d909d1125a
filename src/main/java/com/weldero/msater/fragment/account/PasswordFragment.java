/*
 * Changes the account password from three text fields. submitPassword checks the fields in a fixed
 * order and stops at the first problem. The checks are: each field non-empty, new password
 * different from the original, confirmation equal to the new one. It then shows the loading dialog
 * and posts user_id, the original and the new password on a background thread to a signed URL.
 * Dialog show and hide go through ThreadUtil.runOnMainThread, since the response is handled off
 * the main thread. The confirm button runs submitPassword only while
 * BaseApplication.networkConnected is true.
 */
package com.weldero.msater.fragment.account;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.utils.ToastUtil;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for its own confirm button.
 */
public class PasswordFragment extends Fragment implements View.OnClickListener {

    /**
     * Inflated in onCreateView; initViews looks up all four widgets through it.
     */
    private View rootView;

    // 密码
    private EditText originalPwdEdit;
    private EditText newPwdEdit;
    private EditText confirmPwdEdit;
    private TextView sureButton;

    // 请求参数
    private Map<String, String> requestParams;
    /**
     * Created in onCreateView, so showLoading and hideLoading assume the view has been built.
     */
    private LoadingDialog loadingDialog;

    private void initViews() {
        originalPwdEdit = (EditText) rootView.findViewById(R.id.password_original);
        newPwdEdit = (EditText) rootView.findViewById(R.id.password_new);
        confirmPwdEdit = (EditText) rootView.findViewById(R.id.password_confirm);
        sureButton = (TextView) rootView.findViewById(R.id.password_sure);
    }

    private void bindListeners() {
        sureButton.setOnClickListener(this);
    }

    // 提交密码
    private void submitPassword() {
        // Values are compared as typed, without trimming, so surrounding spaces count as
        // characters.
        String originalPwd = originalPwdEdit.getText().toString();
        String newPwd = newPwdEdit.getText().toString();
        String confirmPwd = confirmPwdEdit.getText().toString();
        // 判断密码是否填写完整
        if (originalPwd.equals("")) {
            originalPwdEdit.setError("请输入原密码");
            return;
        }
        if (newPwd.equals("")) {
            newPwdEdit.setError("请输入新密码");
            return;
        }
        if (confirmPwd.equals("")) {
            confirmPwdEdit.setError("请输入确认密码");
            return;
        }
        // 判断原密码与新密码以及确认密码是否正确
        if (originalPwd.equals(newPwd)) {
            ToastUtil.show(getActivity(), "原密码与新密码相同，请重新输入");
            return;
        }
        if (!newPwd.equals(confirmPwd)) {
            ToastUtil.show(getActivity(), "新密码与确认密码不相同，请重新输入");
            return;
        }
        // Shown before the request; each handled outcome below calls hideLoading.
        showLoading();

        // 请求
        requestParams = new HashMap<>();
        // The current password is sent as "password" and the new one as "newpassword"; confirmPwd
        // is only checked locally and never sent.
        requestParams.put("user_id", BaseApplication.currentUser.getUserId());
        requestParams.put("password", originalPwd);
        requestParams.put("newpassword", newPwd);
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                // One timestamp feeds both the signature and the timestamp query parameter.
                long timeStamp = System.currentTimeMillis();
                // The signature of "updpassword" + timestamp + fixed suffix is appended directly
                // to Api.updPasswordUrl.
                String result = Api.postForm(requestParams, "UTF-8", Api.updPasswordUrl +
                        SignUtils.sign("updpassword" + timeStamp + "YOUR_SIGN_SALT") +
                        "&" + "timestamp" + "=" + timeStamp);
                try {
                    JSONObject object = new JSONObject(result);
                    // On success only the screen closes; nothing is written to
                    // BaseApplication.currentUser or the database.
                    if (object.getString("code").equals("200")) {
                        hideLoading();
                        // getActivity() is null if the fragment was detached while the request
                        // ran; the guard then skips the toast and the finish.
                        Activity activity = getActivity();
                        if (activity != null) {
                            ToastUtil.showOnUiThread(activity, "修改密码成功");
                            activity.finish();
                        }
                    } else {
                        // Every code other than "200" shows the same retry message and leaves the
                        // screen open with the typed values.
                        hideLoading();
                        ToastUtil.showOnUiThread(getActivity(), "修改密码失败,请重新提交");
                    }
                } catch (JSONException e) {
                    hideLoading();
                    ToastUtil.showOnUiThread(getActivity(), "修改密码失败,请重新提交");
                }
            }
        });
    }

    /**
     * Posted to the main thread so it can be called from either thread.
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
        // Only the confirm button has this listener.
        switch (v.getId()) {
            // 提交
            case R.id.password_sure:
                if (BaseApplication.networkConnected) {
                    submitPassword();
                } else {
                    ToastUtil.show(getActivity(), "请检查网络连接");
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_password, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();
        initViews();
        bindListeners();

        // Touching outside cannot dismiss the dialog while a request is running.
        loadingDialog = new LoadingDialog(getActivity(), "修改密码...");
        loadingDialog.setCanceledOnTouchOutside(false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dismissed so the dialog does not outlive the activity window.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    // 百度统计
    @Override
    public void onPause() {
        // Paired with StatService.onResume below for this screen's stats.
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        // Reports the screen as visible again to the stats service.
        super.onResume();
        StatService.onResume(this);
    }
}
