/*
 * Shows the novice-task page. onCreateView fills two time labels with a seven-day window starting
 * at the user's creation time, and both task buttons end the hosting activity through
 * finishWithResult. If the creation time is missing or not a number, both labels instead say that
 * the activity has ended.
 */
package com.weldero.msater.fragment.promotion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NoviceTaskFragment extends Fragment implements View.OnClickListener {


    private View rootView;
    private TextView timeText1;
    private AutoRelativeLayout checkLayout1;
    private TextView timeText2;
    private TextView checkButton2;

    /**
     * 初始化视图
     */
    private void initViews() {
        timeText1 = (TextView) rootView.findViewById(R.id.novice_task_time1);
        checkLayout1 = (AutoRelativeLayout) rootView.findViewById(R.id.novice_task_check1);
        timeText2 = (TextView) rootView.findViewById(R.id.novice_task_time2);
        checkButton2 = (TextView) rootView.findViewById(R.id.novice_task_check2);
    }

    /**
     * 绑定监听器
     */
    private void bindListeners() {
        checkLayout1.setOnClickListener(this);
        checkButton2.setOnClickListener(this);
    }

    /**
     * 通知首页并返回父Activity
     */
    private void finishWithResult() {
        // Sends a broadcast with type "4" to the home receiver action, then reports RESULT_OK to
        // the caller and finishes the activity. getActivity() must still be non-null for all three
        // calls.
        Intent intent = new Intent();
        intent.setAction("com.weldero.msater.receiver.HomeActicityReceiver");
        intent.putExtra("type", "4");
        getActivity().sendBroadcast(intent);
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * View点击回调
     *
     * @param v 被点击view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both task entries lead to the same result; the cases differ only in which view was
            // tapped.
            case R.id.novice_task_check1:
                finishWithResult();
                break;
            case R.id.novice_task_check2:
                finishWithResult();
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
        rootView = inflater.inflate(R.layout.fragment_novice_task, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();
        initViews();
        bindListeners();
        // The creation time is treated as seconds since the epoch: it is multiplied by 1000 for
        // Date, and 604800 seconds is 7 × 24 × 3600, one week. For example, "1500000000" gives an
        // end of 1500604800 seconds.
        if (BaseApplication.currentUser.getCreatetime() != null) {
            try {
                // 活动期为注册时间起7天
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                // Both labels get the same range string, with start and end formatted as
                // yyyy/MM/dd in the device's default time zone.
                timeText1.setText(sdf.format(new Date(Long.parseLong(BaseApplication.currentUser.getCreatetime()) * 1000)) + "-" + sdf.format(new Date((Long.parseLong(BaseApplication.currentUser.getCreatetime()) + 604800) * 1000)));
                timeText2.setText(sdf.format(new Date(Long.parseLong(BaseApplication.currentUser.getCreatetime()) * 1000)) + "-" + sdf.format(new Date((Long.parseLong(BaseApplication.currentUser.getCreatetime()) + 604800) * 1000)));
            } catch (NumberFormatException ignored) {
                timeText1.setText("该活动已结束");
                timeText2.setText("该活动已结束");
            }
        } else {
            timeText1.setText("该活动已结束");
            timeText2.setText("该活动已结束");
        }
        return rootView;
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
