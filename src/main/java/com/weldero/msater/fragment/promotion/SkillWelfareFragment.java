/*
 * Lets the user claim a two-skill reward and then leads them to the skill editor. The button text
 * stands for the page state. onCreateView sets it from the user's fieldFour flag and skill counts,
 * onClick reads it back to decide whether to submit or open the editor, and submitClaim rewrites
 * it after a successful claim. The claim runs on a background thread: it updates the shared
 * currentUser, saves it to the local database, starts a user-info sync, and then returns to the
 * main thread for UI changes.
 */
package com.weldero.msater.fragment.promotion;

import android.content.Intent;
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
import com.weldero.msater.activity.control.ContainerActivityS;
import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.squareup.picasso.Picasso;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.ex.DbException;

public class SkillWelfareFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private ImageView bgImage;
    private TextView countText;
    private TextView sureButton;

    /**
     * 提交对话框
     */
    private LoadingDialog loadingDialog;
    /**
     * 请求数据
     */
    private Map<String, String> skillMap;

    /**
     * 初始化视图
     */
    private void initViews() {
        bgImage = (ImageView) rootView.findViewById(R.id.skill_welfare_iamge_bg);
        countText = (TextView) rootView.findViewById(R.id.skill_welfare_text_count);
        sureButton = (TextView) rootView.findViewById(R.id.skill_welfare_sure);
    }

    /**
     * 启动容器
     *
     * @param id 目标id
     */
    private void startContainer(int id) {
        // Opens the shared container activity with the given id in the "id" extra.
        Intent intent = new Intent(getActivity(), ContainerActivityS.class);
        intent.putExtra("id", id);
        startActivity(intent);
    }

    /**
     * 绑定监听器
     */
    private void bindListeners() {
        sureButton.setOnClickListener(this);
    }

    /**
     * 提交领取操作
     */
    private void submitClaim() {
        // The dialog goes up on the main thread before the request starts; every later dismissal
        // is posted back to the main thread.
        loadingDialog.show();
        skillMap = new HashMap<>();
        skillMap.put("user_id", BaseApplication.currentUser.getUserId());
        skillMap.put("skill_ext", "1");
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The same millisecond time feeds both the signature input and the timestamp query
                // parameter, so they must come from one reading.
                long time = System.currentTimeMillis();
                String result = Api.postForm(skillMap, "UTF-8", Api.updUserInfoUrl +
                        SignUtils.sign("upduserinfo" + time + "YOUR_SIGN_SALT") +
                        "&timestamp=" + time);
                try {
                    JSONObject obj = new JSONObject(result);
                    String data = obj.getString("code");
                    // Only code "200" counts as success. Any other code, or a body that is not
                    // JSON, dismisses the dialog and shows a failure toast.
                    if (data.equals("200")) {
                        // Marks the reward as claimed, which is the flag onCreateView checks, and
                        // adds 2 to the skill count, so "3" becomes "5". A failed local save is
                        // ignored, so the in-memory user stays updated even when the database
                        // write fails.
                        BaseApplication.currentUser.setFieldFour("1");
                        int count = Integer.parseInt(BaseApplication.currentUser.getSkillCount()) + 2;
                        BaseApplication.currentUser.setSkillCount(count + "");
                        UserInfoSyncManager.startSync(BaseApplication.appContext);
                        try {
                            BaseApplication.dbManager.saveOrUpdate(BaseApplication.currentUser);
                        } catch (DbException e) {
                            //ignore
                        }
                        ToastUtils.showOnUiThread(getActivity(), "领取成功");
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                // Compares the skills allowed with the skills held. Entry "117" is
                                // removed from the '#'-separated list before counting, so
                                // "3#117#5" counts as 2. If skillCount is larger, there is room to
                                // add a skill.
                                if (Integer.parseInt(BaseApplication.currentUser.getSkillCount()) >
                                        BaseApplication.currentUser.getSkills().replace("#117", "")
                                                .replace("117#", "").split("#").length) {
                                    sureButton.setText("去添加技能");
                                } else {
                                    // With no free slot, account type "0" can still change skills;
                                    // any other type just shows the claimed state.
                                    if (BaseApplication.currentUser.getAccountType().equals("0")) {
                                        sureButton.setText("去修改技能");
                                    } else {
                                        sureButton.setText("已领取");
                                    }
                                }
                            }
                        });
                    } else {
                        hideLoading();
                        ToastUtils.showOnUiThread(getActivity(), "领取失败,请重新提交");
                    }
                } catch (JSONException e) {
                    hideLoading();
                    ToastUtils.showOnUiThread(getActivity(), "数据解析异常");
                }
            }
        });
    }

    /**
     * 隐藏loading
     */
    private void hideLoading() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * 控件点击回调
     *
     * @param v 被点击view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skill_welfare_sure:
                // Offline, nothing happens except a toast. Online, the button's current text picks
                // the action, and "已领取" or any other text falls through with no action.
                if (BaseApplication.networkConnected) {
                    if (sureButton.getText().toString().equals("立即领取")) {
                        submitClaim();
                    } else if (sureButton.getText().toString().equals("去添加技能") ||
                            sureButton.getText().toString().equals("去修改技能")) {
                        //启动技能修改容器
                        if (BaseApplication.loggedIn) {
                            startContainer(623456);
                        } else {
                            ToastUtils.show(getActivity(), "请先登入");
                            startActivity(new Intent(getActivity(), LoginActivity.class));
                        }
                    }
                } else {
                    ToastUtils.show(getActivity(), "当前网络不可用，请新连接");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fragment创建回调
     *
     * @param savedInstanceState 保存的实例
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * view创建回调
     *
     * @param inflater           加载器
     * @param container          容器
     * @param savedInstanceState 保存的实例
     * @return 该fragment的view
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_skill_welfare, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();
        // Created before the views are bound, because a tap on the button can call submitClaim,
        // which shows this dialog. It cannot be cancelled by touching outside, so the user waits
        // for the request to finish.
        loadingDialog = new LoadingDialog(getActivity(), "提交中...");
        loadingDialog.setCanceledOnTouchOutside(false);
        initViews();
        bindListeners();
        Picasso.with(BaseApplication.appContext).load("http://www.service-host.example/Uploads/master/skill_welfare_bg_image.jpg").into(bgImage);
        countText.setText("恭喜您，奖励2个技能\n点击立即领取");
        // Unclaimed covers null, the string "null", empty and "0"; any other value counts as
        // claimed.
        if (BaseApplication.currentUser.getFieldFour() == null || BaseApplication.currentUser.getFieldFour().equals("null") ||
                BaseApplication.currentUser.getFieldFour().equals("") || BaseApplication.currentUser.getFieldFour().equals("0")) {
            sureButton.setText("立即领取");
        } else {
            // Uses the same free-slot test as after a claim. For example, skillCount "4" with
            // skills "3#117#5" gives 4 > 2 and the add-skills text. An empty skills string still
            // splits into one entry.
            if (Integer.parseInt(BaseApplication.currentUser.getSkillCount()) >
                    BaseApplication.currentUser.getSkills().replace("#117", "")
                            .replace("117#", "").split("#").length) {
                sureButton.setText("去添加技能");
            } else {
                // Unlike the success path in submitClaim, this path does not check the account
                // type.
                sureButton.setText("已领取");
            }
        }
        return rootView;
    }

    /**
     * Fragment销毁回调
     */
    @Override
    public void onDestroy() {
        // Closes the dialog here in case it is still showing when the fragment goes away.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Fragment生命周期监听
     */
    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    /**
     * Fragment生命周期监听
     */
    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
