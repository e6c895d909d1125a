/*
 * Lets the user pick a region and type a street address, then submits the pair to the server.
 * onCreateView fills areaCode, the region label and the address box from
 * BaseApplication.currentUser. Tapping the street row opens ContainerActivityO for a result, and
 * onActivityResult replaces areaCode and the label with the pick. The confirm button runs
 * submitAddress only while BaseApplication.networkConnected is true. submitAddress validates
 * input, shows the loading dialog, then sends the request on a background thread whose response
 * code picks success, a "406" input error, or a generic failure. The dialog is shown and hidden
 * through ThreadUtil.runOnMainThread, because the response is handled off the main thread.
 */
package com.weldero.msater.fragment.account;

import android.app.Activity;
import android.content.Intent;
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
import com.weldero.msater.activity.control.ContainerActivityO;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.utils.ToastUtil;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.region.RegionData;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.ex.DbException;

/**
 * Screen for changing the user's area code and street address. A successful change is posted to
 * the server, then copied into BaseApplication.currentUser and the local database.
 */
public class AddressFragment extends Fragment implements View.OnClickListener {

    /**
     * Inflated in onCreateView; initViews reads every widget from it, so it must be set first.
     */
    private View rootView;

    // 省市
    private AutoRelativeLayout streetLayout;
    private TextView streetDetailText;
    private EditText detailEdit;

    private TextView sureButton;

    /**
     * Stays null until onCreateView prefills a stored county or the picker returns one;
     * submitAddress refuses to send while it is null.
     */
    private String areaCode;

    // 请求参数
    private Map<String, String> requestParams;

    /**
     * Created in onCreateView, so showLoading and hideLoading assume the view has been built.
     */
    private LoadingDialog loadingDialog;

    /**
     * Must run after rootView is inflated, since every lookup goes through it.
     */
    private void initViews() {
        streetLayout = (AutoRelativeLayout) rootView.findViewById(R.id.address_street);
        streetDetailText = (TextView) rootView.findViewById(R.id.address_street_detail);
        detailEdit = (EditText) rootView.findViewById(R.id.address_detail);
        sureButton = (TextView) rootView.findViewById(R.id.address_sure);
    }

    // 绑定事件
    private void bindListeners() {
        streetLayout.setOnClickListener(this);
        sureButton.setOnClickListener(this);
    }

    // 提交地址
    private void submitAddress() {
        // 判断是否输入地址
        final String detail = detailEdit.getText().toString();
        // Only an exactly empty string is refused; the text is not trimmed, so a run of spaces
        // passes.
        if (detail.equals("")) {
            detailEdit.setError("请输入地址");
            return;
        }
        // 判断是否选择了大区
        if (areaCode == null) {
            ToastUtil.show(getActivity(), "请选择地址");
            return;
        }
        // 判断与原地址是否相同
        if (areaCode.equals(BaseApplication.currentUser.getCounty()) &&
                detail.equals(BaseApplication.currentUser.getAddress())) {
            ToastUtil.show(getActivity(), "请修改地址");
            return;
        }
        // Shown before the request starts; each handled outcome in the background task calls
        // hideLoading.
        showLoading();
        // 请求
        requestParams = new HashMap<>();
        requestParams.put("user_id", BaseApplication.currentUser.getUserId());
        requestParams.put("area", areaCode);
        requestParams.put("address", detail);
        // The network call and the JSON parsing run off the main thread.
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The same millisecond value goes both into the signed string and into the
                // timestamp query parameter.
                long timeStamp = System.currentTimeMillis();
                // The URL is Api.updUserAddressUrl, then the signature of "upduseraddress" +
                // timestamp + fixed suffix, then "&timestamp=" and the same value.
                String result = Api.postForm(requestParams, "UTF-8", Api.updUserAddressUrl +
                        SignUtils.sign("upduseraddress" + timeStamp + "YOUR_SIGN_SALT") +
                        "&" + "timestamp" + "=" + timeStamp);
                // A body that is not JSON, or one without a "code" key, throws JSONException and
                // lands in the generic failure branch.
                try {
                    JSONObject object = new JSONObject(result);
                    // The code is compared as a string: "200" is success, "406" gets the input
                    // error message, and any other value gets the generic retry message.
                    if (object.getString("code").equals("200")) {
                        // 修改内存地址
                        BaseApplication.currentUser.setCounty(areaCode);
                        BaseApplication.currentUser.setAddress(detail);
                        // 修改本地数据库
                        try {
                            // A DbException here is ignored, so the in-memory change made above
                            // stays even if the save fails.
                            BaseApplication.dbManager.saveOrUpdate(BaseApplication.currentUser);
                        } catch (DbException e) {}
                        hideLoading();
                        // getActivity() returns null once the fragment is detached, for example if
                        // the screen closed while the request ran; the guard then skips the toast
                        // and the finish.
                        Activity activity = getActivity();
                        if (activity != null) {
                            ToastUtil.showOnUiThread(activity, "修改地址成功");
                            activity.finish();
                        }
                    } else {
                        if (object.getString("code").equals("406")) {
                            hideLoading();
                            ToastUtil.showOnUiThread(getActivity(), "地址信息填写错误");
                        } else {
                            hideLoading();
                            ToastUtil.showOnUiThread(getActivity(), "修改地址失败,请重新提交");
                        }
                    }
                } catch (JSONException e) {
                    hideLoading();
                    ToastUtil.showOnUiThread(getActivity(), "修改地址失败,请重新提交");
                }
            }
        });
    }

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

    /**
     * Dispatches on view id; only the street row and the confirm button have this listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 选择地址
            case R.id.address_street:
                // Sends R.id.join_area_street under "id" and the current county under "address".
                // The pick comes back under request code 200.
                Intent streetIntent = new Intent(getActivity(), ContainerActivityO.class);
                streetIntent.putExtra("id", R.id.join_area_street);
                streetIntent.putExtra("address", BaseApplication.currentUser.getCounty());
                startActivityForResult(streetIntent, 200);
                break;
            // 提交
            case R.id.address_sure:
                if (BaseApplication.networkConnected) {
                    submitAddress();
                } else {
                    ToastUtil.show(getActivity(), "请检查网络连接");
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 接收地址结果
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 200) {
                areaCode = data.getStringExtra("id");
                // The label joins the first three entries of the returned path with no separator.
                String[] region = RegionData.findRegionPath(areaCode);
                // 显示到界面
                streetDetailText.setText(region[0] + region[1] + region[2]);
            }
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_address, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();
        initViews();
        bindListeners();

        // Touching outside cannot dismiss the dialog, so it stays up until hideLoading runs.
        loadingDialog = new LoadingDialog(getActivity(), "修改地址...");
        loadingDialog.setCanceledOnTouchOutside(false);

        // A null county and the literal text "null" both count as no area, so areaCode stays null
        // and submit asks for a pick.
        if (BaseApplication.currentUser.getCounty() != null &&
                !BaseApplication.currentUser.getCounty().equals("null")) {
            areaCode = BaseApplication.currentUser.getCounty();
            String[] region = RegionData.findRegionPath(areaCode);
            streetDetailText.setText(region[0] + region[1] + region[2]);
        }

        // The address uses the same null or "null" rule, falling back to an empty box. The cursor
        // is then moved to the end of the text.
        detailEdit.setText(
                BaseApplication.currentUser.getAddress() != null &&
                        !BaseApplication.currentUser.getAddress().equals("null") ?
                        BaseApplication.currentUser.getAddress() : "");
        detailEdit.setSelection(detailEdit.getText().length());
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dismissed here so the dialog does not outlive the fragment's activity.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    // 百度统计
    @Override
    public void onPause() {
        // Paired with StatService.onResume below so the stats service sees this screen's visible
        // periods.
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
