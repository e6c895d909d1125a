/*
 * Lets the logged-in user set a new nickname. The confirm button runs submitNick only when
 * BaseApplication.networkConnected and BaseApplication.loggedIn are both true. When offline it
 * shows a toast; when logged out it does nothing. submitNick refuses empty input, shows the
 * loading dialog and posts user_id and nick on a background thread to a signed URL. On a "200"
 * response it updates BaseApplication.currentUser and the database, starts UserInfoSyncManager and
 * finishes the activity. onCreateView shows the user's current display name as the field's hint.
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
import com.weldero.msater.base.UserInfoSyncManager;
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
import org.xutils.ex.DbException;

/**
 * Screen for changing the nickname. On success it updates BaseApplication.currentUser and the local
 * database, then starts a user info sync.
 */
public class NickFragment extends Fragment implements View.OnClickListener {

    /**
     * Inflated in onCreateView; initViews looks up both widgets through it.
     */
    private View rootView;

    // 昵称
    private EditText nickEdit;
    private TextView sureButton;

    // 请求参数
    private Map<String, String> requestParams;
    /**
     * Created in onCreateView with touch-outside cancelling turned off, so it stays until
     * hideLoading dismisses it.
     */
    private LoadingDialog loadingDialog;


    private void initViews() {
        nickEdit = (EditText) rootView.findViewById(R.id.nick_name);
        sureButton = (TextView) rootView.findViewById(R.id.nick_sure);
    }

    private void bindListeners() {
        sureButton.setOnClickListener(this);
    }

    // 提交昵称
    private void submitNick() {
        // Only an exactly empty string is refused; a name equal to the current one is still sent.
        final String nick = nickEdit.getText().toString();
        // 判断是否输入昵称
        if (nick.equals("")) {
            nickEdit.setError("请输入昵称");
            return;
        }
        showLoading();
        // Captured on the main thread before the background work. The success branch uses this
        // reference, while the failure branches call getActivity() again from the worker thread.
        final Activity activity = getActivity();
        // 请求
        requestParams = new HashMap<>();
        requestParams.put("user_id", BaseApplication.currentUser.getUserId());
        requestParams.put("nick", nick);
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The same timestamp is signed and also appended as the timestamp query parameter.
                long timeStamp = System.currentTimeMillis();
                // The signature input is "upduserinfo" + timestamp + fixed suffix, appended
                // directly to Api.updUserInfoUrl.
                String result = Api.postForm(requestParams, "UTF-8", Api.updUserInfoUrl +
                        SignUtils.sign("upduserinfo" + timeStamp + "YOUR_SIGN_SALT") +
                        "&" + "timestamp" + "=" + timeStamp);
                try {
                    JSONObject object = new JSONObject(result);
                    // Only the string "200" counts as success; any other code, or a body that
                    // fails to parse, gives the same retry message.
                    if (object.getString("code").equals("200")) {
                        // 修改内存昵称
                        BaseApplication.currentUser.setUserName(nick);
                        // 修改本地数据库
                        try {
                            // A DbException is ignored, so the new name stays in memory even if
                            // the save fails.
                            BaseApplication.dbManager.saveOrUpdate(BaseApplication.currentUser);
                        } catch (DbException e) {}
                        hideLoading();
                        ToastUtil.showOnUiThread(activity, "修改昵称成功");
                        // Started with the application context, so the sync is not bound to the
                        // activity that is finished on the next line.
                        UserInfoSyncManager.startSync(activity.getApplicationContext());
                        activity.finish();
                    } else {
                        hideLoading();
                        ToastUtil.showOnUiThread(getActivity(), "修改昵称失败,请重新提交");
                    }
                } catch (JSONException e) {
                    hideLoading();
                    ToastUtil.showOnUiThread(getActivity(), "修改昵称失败,请重新提交");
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
        switch (v.getId()) {
            // 提交
            case R.id.nick_sure:
                if (BaseApplication.networkConnected) {
                    // When logged out, the click does nothing and shows no message.
                    if (BaseApplication.loggedIn) {
                        submitNick();
                    }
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
        rootView = inflater.inflate(R.layout.fragment_nick, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();
        initViews();
        bindListeners();

        loadingDialog = new LoadingDialog(getActivity(), "修改昵称...");
        loadingDialog.setCanceledOnTouchOutside(false);

        // If the stored user name equals the phone number, the hint shows the company name when
        // isCompany is "1", otherwise the true name. Example: the name equals the phone and
        // isCompany is "0", so the hint is the true name. In every other case the user name itself
        // is shown.
        if (BaseApplication.currentUser != null) {
            nickEdit.setHint(BaseApplication.currentUser.getUserName().equals
                    (BaseApplication.currentUser.getPhoneNum()) ? (BaseApplication.currentUser.getIsCompany().equals
                    ("1") ? BaseApplication.currentUser.getCompanyName() : BaseApplication.currentUser.getTrueName())
                    : BaseApplication.currentUser.getUserName());
        }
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
        super.onResume();
        StatService.onResume(this);
    }
}
