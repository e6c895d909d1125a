/*
 * Lets the user choose a high or bad rating, write a comment of up to 30 characters, and post it
 * for the order whose id comes from the host activity's intent. onCreateView builds the views, the
 * loading dialog and the intent data. onClick toggles the rating and, after network and login
 * checks, calls submitComment, which sends a signed form post on a background thread. On a "200"
 * code the rating, comment, time and list position go back to the activity through setResult, and
 * the activity finishes. The dialog is dismissed through dismissLoading on success, on another
 * code and on a JSON parse error.
 */
package com.weldero.msater.fragment.single;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.toast.CustomToast;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderEvaluationFragment extends Fragment implements View.OnClickListener {

    private View rootView;

    //评价
    private TextView countView;
    private EditText commentEdit;
    private TextView highButton, badButton;
    private TextView sureButton;

    /**
     * Only ever "high" or "bad". onClick flips it, and submitComment maps it to star values 5.0 or
     * 1.0.
     */
    private String rating = "high";
    /**
     * Last accepted text of at most 30 characters. The watcher restores it when an edit pushes the
     * field past the limit.
     */
    private String commentText = "";
    private String orderId;
    /**
     * Read from the intent with default 0 and returned unchanged in the result intent, so the
     * caller gets back the value it passed.
     */
    private int position;

    private LoadingDialog loadingDialog;

    /**
     * Rebuilt on each submission. It is a field because the background Runnable in submitComment
     * reads it.
     */
    private Map<String, String> requestParams;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_evalution, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();

        // Created once per view. An outside touch does not dismiss it while a request is running.
        loadingDialog = new LoadingDialog(getActivity(), "提交中...");
        loadingDialog.setCanceledOnTouchOutside(false);

        initViews();
        bindListeners();

        // Read after the views exist. If the "order_id" extra is absent, orderId is null and is
        // put into the request map as null.
        orderId = getActivity().getIntent().getStringExtra("order_id");
        position = getActivity().getIntent().getIntExtra("position", 0);
        return rootView;
    }

    private void initViews() {
        countView = (TextView) rootView.findViewById(R.id.order_evalution_count);
        commentEdit = (EditText) rootView.findViewById(R.id.order_evalution);
        commentEdit.addTextChangedListener(commentWatcher);
        highButton = (TextView) rootView.findViewById(R.id.order_evalution_high);
        badButton = (TextView) rootView.findViewById(R.id.order_evalution_bad);
        sureButton = (TextView) rootView.findViewById(R.id.order_evalution_sure);
    }

    private void bindListeners() {
        highButton.setOnClickListener(this);
        badButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.order_evalution_high:
                // Acts only when the rating actually changes, so tapping the already selected
                // button leaves backgrounds and state alone.
                if (rating.equals("bad")){
                    highButton.setBackgroundResource(R.mipmap.order_evalution_select_high);
                    badButton.setBackgroundResource(R.mipmap.order_evalution_normal_bad);
                    rating = "high";
                }
                break;
            case R.id.order_evalution_bad:
                if (rating.equals("high")){
                    highButton.setBackgroundResource(R.mipmap.order_evalution_normal_high);
                    badButton.setBackgroundResource(R.mipmap.order_evalution_select_bad);
                    rating = "bad";
                }
                break;
            case R.id.order_evalution_sure:
                // Both checks run before any request. A logged-out user is sent to LoginActivity
                // and nothing is submitted.
                if (!BaseApplication.networkConnected) {
                    ToastUtils.show(getActivity(), "请检查网络连接");
                    return;
                }
                if (!BaseApplication.loggedIn) {
                    ToastUtils.show(getActivity(), "请先登入");
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    return;
                }
                submitComment();
                break;
        }
    }

    private void submitComment() {
        final String content = commentEdit.getText().toString();
        // An empty comment only shows a toast; the dialog is not shown and no request is made.
        if (TextUtils.isEmpty(content)) {
            ToastUtils.show(getActivity(), "说点什么吧");
        } else {
            loadingDialog.show();
            requestParams = new HashMap<>();
            requestParams.put("sorder_id", orderId);
            requestParams.put("comments", content);

            // Both star fields get the same value: "5.0" for high and "1.0" for bad.
            if (rating.equals("high")) {
                requestParams.put("star1", "5.0");
                requestParams.put("star2", "5.0");
            } else {
                requestParams.put("star1", "1.0");
                requestParams.put("star2", "1.0");
            }
            // Captured on the main thread before the work starts, so the Runnable uses the
            // activity that was current at submission.
            final Activity activity = getActivity();
            ThreadUtil.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // The signature input is "createcomm", the millisecond timestamp and a salt,
                    // passed to SignUtils.sign. The same timestamp is appended to the URL after
                    // the signature.
                    long timeStamp = System.currentTimeMillis();
                    String signSource = "createcomm" + timeStamp + "SIGN_SALT_PLACEHOLDER";
                    String sign = SignUtils.sign(signSource);

                    String comment = Api.postForm(requestParams, "UTF-8", Api.createCommUrl + sign + "&timestamp=" + timeStamp);
                    try {
                        // The response must parse as JSON with a string "code". "200" is success;
                        // any other code, or a body that fails to parse, shows the same failure
                        // toast.
                        String resultCode = new JSONObject(comment).getString("code");
                        if (resultCode.equals("200")) {
                            UserInfoSyncManager.startSync(BaseApplication.appContext);
                            ThreadUtil.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The toast is attached to the activity's toast_custom_parent
                                    // layout and shown with the duration argument 2000.
                                    CustomToast customToast = new CustomToast(activity, (AutoLinearLayout) activity.findViewById(R.id.toast_custom_parent));
                                    customToast.show("客户评价成功"+"  "+"叮咣币+5", 2000);
                                }
                            });
                            dismissLoading();

                            // "time" is whole seconds as a string, for example 1700000000123 ms
                            // becomes "1700000000". "star" carries the raw "high"/"bad" value, not
                            // the numeric stars sent to the server.
                            Intent intent = new Intent();
                            intent.putExtra("time", System.currentTimeMillis() / 1000 + "");
                            intent.putExtra("comm", content);
                            intent.putExtra("star", rating);
                            intent.putExtra("position", position);
                            // setResult and finish run here on the background thread, after the
                            // toast and the dismiss have been posted to the main thread.
                            activity.setResult(Activity.RESULT_OK, intent);
                            activity.finish();
                        } else {
                            dismissLoading();
                            ToastUtils.showOnUiThread(getActivity(), "评价失败，请重新评价");
                        }
                    } catch (JSONException e) {
                        dismissLoading();
                        ToastUtils.showOnUiThread(getActivity(), "评价失败，请重新评价");
                    }
                }
            });

        }
    }

    /**
     * Posts the dismiss to the main thread, because every caller runs on the background thread in
     * submitComment.
     */
    private void dismissLoading(){
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Enforces the 30-character limit and keeps the "(n/30)" counter in step with the field.
     */
    TextWatcher commentWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Example: typing a 31st character calls setText(commentText) with the previous 30
            // characters. That re-enters this callback with length 30, which updates the counter
            // and moves the cursor to the end.
            String temp = commentEdit.getText().toString();
            if (!TextUtils.isEmpty(temp)) {
                int length = temp.length();
                if (length > 30) {
                    commentEdit.setText(commentText);
                    countView.setText("(30/30)");
                } else {
                    countView.setText("(" + length + "/30)");
                    commentText = temp;
                    commentEdit.setSelection(commentText.length());
                }
            } else {
                // Clearing the field resets only the counter; commentText keeps its last value.
                countView.setText("(0/30)");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Baidu StatService page tracking; onPause and onResume are paired for this fragment.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    public void onDestroy() {
        // Dismisses a dialog that may still be showing so it does not stay attached to a finishing
        // activity.
        if(loadingDialog != null){
            loadingDialog.dismiss();
        }
        super.onDestroy();
        System.gc();
    }
}
