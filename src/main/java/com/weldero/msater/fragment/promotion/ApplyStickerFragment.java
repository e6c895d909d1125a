/*
 * Lets the user apply for a car sticker, switching one screen between an intro state, an entry
 * form and a submitted state by toggling layout visibility. onCreateView shows the intro and
 * labels the main button from the user's stored application status. Tapping that button first
 * opens the form, prefilled from the current user, and then, once the label reads the submit text,
 * validates the inputs and sends them. The region comes from up to three chained single-choice
 * dialogs that store the picked region's id in regionCode. A successful submit marks the status
 * pending, starts a user-info sync and shows the submitted layout.
 */
package com.weldero.msater.fragment.promotion;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.fragment.guide.GuideDetailActivity;
import com.weldero.msater.utils.ToastUtil;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.region.RegionData;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyStickerFragment extends Fragment implements View.OnClickListener {
    private View rootView;

    private TextView tipView;
    private AutoLinearLayout questionLayout;
    private AutoLinearLayout statusLayout;
    private AutoLinearLayout formLayout;

    private TextView addressArea;
    private EditText addressDetail;
    private TextView nameView;
    private TextView phoneView;
    private EditText colorInput;
    private EditText wechatInput;
    private AutoLinearLayout successLayout;
    private TextView successTip;

    private TextView copyButton;
    private TextView backButton;
    private TextView buyButton;

    private LoadingDialog loadingDialog;
    private String promoText = "订单多、福利好、分享越多、福利越多";
    private String formTip = "请填写下列信息，以便我们尽快寄出";
    /**
     * Indexes picked in the province, city and district dialogs. Each later dialog reads the
     * earlier indexes to look up its list in RegionData.regions.
     */
    private int provinceIndex;
    private int cityIndex;
    private int districtIndex;
    /**
     * Rebuilt on each submit and read by the background request.
     */
    private Map<String, String> params;
    /**
     * Id of the chosen region at whatever level the picker stopped. It starts as the user's stored
     * province value and is replaced by each completed pick.
     */
    private String regionCode;

    private void initViews() {
        tipView = (TextView) rootView.findViewById(R.id.apply_sticker_tip);
        questionLayout = (AutoLinearLayout) rootView.findViewById(R.id.apply_sticker_ques);
        statusLayout = (AutoLinearLayout) rootView.findViewById(R.id.apply_sticker_layout01);
        formLayout = (AutoLinearLayout) rootView.findViewById(R.id.apply_sticker_layout02);

        // 已填写的信息
        addressArea = (TextView) rootView.findViewById(R.id.apply_sticker_address_area);
        addressDetail = (EditText) rootView.findViewById(R.id.apply_sticker_address_detail);
        nameView = (TextView) rootView.findViewById(R.id.apply_sticker_name);
        phoneView = (TextView) rootView.findViewById(R.id.apply_sticker_phone);
        colorInput = (EditText) rootView.findViewById(R.id.apply_sticker_color);
        wechatInput = (EditText) rootView.findViewById(R.id.apply_sticker_wechat_id);

        successLayout = (AutoLinearLayout) rootView.findViewById(R.id.apply_sticker_layout03);
        successTip = (TextView) rootView.findViewById(R.id.apply_sticker_success_tip);
        // Recolours the layout's own tip text. The span runs from 12 to 23 with the end excluded,
        // so characters 12 through 22 take the colour; the text must be at least 23 characters
        // long or setSpan throws.
        SpannableStringBuilder builder = new SpannableStringBuilder(successTip.getText().toString());
        // The colour is given as ARGB with alpha 0xff, so it is fully opaque.
        ForegroundColorSpan redSpan = new ForegroundColorSpan(0xfff7941d);
        builder.setSpan(redSpan, 12, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        successTip.setText(builder);

        copyButton = (TextView) rootView.findViewById(R.id.apply_sticker_copy);
        backButton = (TextView) rootView.findViewById(R.id.apply_sticker_back);
        buyButton = (TextView) rootView.findViewById(R.id.apply_sticker_buy);
    }

    private void bindListeners() {
        questionLayout.setOnClickListener(this);
        addressArea.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        buyButton.setOnClickListener(this);
    }

    private void submitApplication() {
        // Rejects a region code that is empty or the text "null" before any other field is
        // checked. The checks run in order and stop at the first missing value with a toast.
        if (regionCode.equals("null") || regionCode.equals("")) {
            ToastUtil.show(getActivity(), "请选择地址");
            return;
        }
        if (TextUtils.isEmpty(addressDetail.getText().toString())) {
            ToastUtil.show(getActivity(), "请输入详细地址");
            return;
        }
        if (TextUtils.isEmpty(colorInput.getText().toString())) {
            ToastUtil.show(getActivity(), "请输入汽车颜色");
            return;
        }

        if (TextUtils.isEmpty(wechatInput.getText().toString())) {
            ToastUtil.show(getActivity(), "请输入微信账号");
            return;
        }

        params = new HashMap<String, String>();
        params.put("user_id", BaseApplication.currentUser.getUserId());

        // Turns the region id back into names. Each level that comes back empty is left out of the
        // request.
        String[] paths = RegionData.findRegionPath(regionCode);
        if (!paths[0].equals("")) {
            params.put("province", paths[0]);
        }
        if (!paths[1].equals("")) {
            params.put("city", paths[1]);
        }
        if (!paths[2].equals("")) {
            params.put("district", paths[2]);
        }
        params.put("address", addressDetail.getText().toString());
        params.put("wx", wechatInput.getText().toString());
        params.put("carcolor", colorInput.getText().toString());
        // The user id and phone number come from the stored user. The name shown on the form is
        // not sent at all.
        params.put("moblie", BaseApplication.currentUser.getPhoneNum());

        // Shown before the background post; every outcome below dismisses it on the main thread.
        loadingDialog.show();
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long nowTime = System.currentTimeMillis();
                // Signed like the other requests: the action name, the current time and a fixed
                // suffix go into the signature, and the same time is sent as the timestamp
                // parameter.
                String url = Api.smemberFormUrl + SignUtils.sign("smemberform" + nowTime + "SIGN_SALT_PLACEHOLDER") + "&timestamp=" + nowTime;
                ApiClient httpClient = new ApiClient();
                String jsonStr = httpClient.postForm(params, "UTF-8", url);

                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    if (jsonObject.getString("code").equals("200")) {
                        // Sets the stored status to "1", the value onCreateView labels as under
                        // review, and then syncs the user info.
                        BaseApplication.currentUser.setFieldThree("1");
                        UserInfoSyncManager.startSync(BaseApplication.appContext);

                        ToastUtil.showOnUiThread(getActivity(), "申请成功");
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                // Hides the intro, question, status and form layouts along with
                                // the button, so no further submit can be made from this screen.
                                showPendingState();
                            }
                        });
                    } else {
                        ToastUtil.showOnUiThread(getActivity(), jsonObject.getString("message"));
                        dismissLoading();
                    }
                } catch (JSONException e) {
                    ToastUtil.showOnUiThread(getActivity(), "数据解析异常");
                    dismissLoading();
                }
            }
        });
    }

    private void showPendingState() {
        tipView.setVisibility(View.GONE);
        questionLayout.setVisibility(View.GONE);
        statusLayout.setVisibility(View.GONE);
        formLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.GONE);
    }

    /**
     * Posts the dismissal to the main thread so the worker's error paths can close the dialog. The
     * null check handles a call made before the dialog exists.
     */
    private void dismissLoading() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_apply_sticker, container, false);

        AutoLayoutConifg.getInstance().useDeviceSize();
        // Created before the views are set up so submitApplication can show it; onDestroy
        // dismisses it.
        loadingDialog = new LoadingDialog(getActivity(), "加载中...");
        loadingDialog.setCanceledOnTouchOutside(false);
        initViews();
        bindListeners();
        // 初始化界面状态
        tipView.setVisibility(View.VISIBLE);
        tipView.setText(promoText);
        statusLayout.setVisibility(View.VISIBLE);
        questionLayout.setVisibility(View.VISIBLE);
        formLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);
        // 根据申请状态设置按钮文字
        if (BaseApplication.currentUser.getFieldThree().equals("null") ||
                BaseApplication.currentUser.getFieldThree().equals("0")) {
            // Going by these labels, status "null" or "0" means no application yet, "3" a failed
            // review that can be refilled, "1" under review and "2" approved. Any other value
            // keeps the layout's own button text.
            buyButton.setText("马上申请");
        } else if (BaseApplication.currentUser.getFieldThree().equals("3")) {
            buyButton.setText("审核失败，请重新填写资料");
        } else if (BaseApplication.currentUser.getFieldThree().equals("1")) {
            buyButton.setText("车贴申请审核中");
        } else if (BaseApplication.currentUser.getFieldThree().equals("2")) {
            buyButton.setText("车贴申请成功");
        }

        // The region data must be loaded before the picker or findRegionPath is used.
        RegionData.loadRegions();
        // The stored province field is the starting region id, so a submit without re-picking
        // sends the saved region.
        regionCode = BaseApplication.currentUser.getProvince();

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.apply_sticker_address_area:
                // Each dialog starts with item 0 checked, but only a tap records a choice. Cancel
                // at any level leaves regionCode and the address text as they were.
                final String[] provinces = RegionData.getProvinceNames(RegionData.regions);
                AlertDialog.Builder provinceDialog = new AlertDialog.Builder(getActivity());
                provinceDialog.setSingleChoiceItems(provinces, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 选择省份
                        provinceIndex = which;
                        dialog.dismiss();

                        final String[] cities = RegionData.getCityNames(RegionData.regions, provinceIndex);
                        // 弹出城市选择框
                        AlertDialog.Builder cityDialog = new AlertDialog.Builder(getActivity());
                        cityDialog.setSingleChoiceItems(cities, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 选择城市
                                cityIndex = which;
                                dialog.dismiss();
                                final String[] districts = RegionData.getDistrictNames(RegionData.regions, provinceIndex, cityIndex);
                                // 如果该城市下无区、县，则跳过区、县的选择
                                if (districts.length == 0) {
                                    // A city with no districts ends the pick at city level, so
                                    // regionCode becomes the city's id.
                                    addressArea.setText(RegionData.regions.get(provinceIndex).getName() +
                                            RegionData.regions.get(provinceIndex).getCityList().get(cityIndex).getName());
                                    regionCode = RegionData.regions.get(provinceIndex).getCityList().get(cityIndex).getId();
                                    return;
                                }
                                // 弹出区县选择框
                                AlertDialog.Builder districtDialog = new AlertDialog.Builder(getActivity());
                                districtDialog.setSingleChoiceItems(districts, 0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        districtIndex = which;
                                        dialog.dismiss();

                                        addressArea.setText(RegionData.regions.get(provinceIndex).getName() +
                                                RegionData.regions.get(provinceIndex).getCityList().get(cityIndex).getName() +
                                                RegionData.regions.get(provinceIndex).getCityList().get(cityIndex).getCountyList().get(districtIndex).getName());
                                        // A full three-level pick stores the district's id.
                                        regionCode = RegionData.regions.get(provinceIndex).getCityList().get(cityIndex).getCountyList().get(districtIndex).getId();
                                    }
                                });
                                districtDialog.setNegativeButton("取消", null);
                                districtDialog.show();
                            }
                        });
                        cityDialog.setNegativeButton("取消", null);
                        cityDialog.show();
                    }
                });
                provinceDialog.setNegativeButton("取消", null);
                provinceDialog.show();
                break;
            case R.id.apply_sticker_ques: {
                Intent intent = new Intent(getActivity(), GuideDetailActivity.class);
                // Opens the guide screen with a fixed article id, passed as a string.
                intent.putExtra("id", "103");
                startActivity(intent);
                break;
            }
            case R.id.apply_sticker_copy: {
                ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText("example_wechat_id"); //将内容放入粘贴管理器,在别的地方长按选择"粘贴"即可
                ToastUtil.show(getActivity(), "已复制到剪贴板");
                break;
            }
            case R.id.apply_sticker_back:
                getActivity().finish();
                break;
            case R.id.apply_sticker_buy: {
                // The button's label doubles as state. It reads the submit text only after the
                // form below has been opened, so the first tap shows the form and the second tap
                // submits.
                if (buyButton.getText().toString().equals("我要贴车贴")) {
                    submitApplication();
                } else if (BaseApplication.currentUser.getFieldThree().equals("null") ||
                        BaseApplication.currentUser.getFieldThree().equals("0") ||
                        BaseApplication.currentUser.getFieldThree().equals("3")) {
                    // Only the no-application and failed statuses open the form; with status "1"
                    // or "2" a tap does nothing.
                    tipView.setText(formTip);
                    tipView.setVisibility(View.VISIBLE);
                    statusLayout.setVisibility(View.GONE);
                    questionLayout.setVisibility(View.VISIBLE);
                    formLayout.setVisibility(View.VISIBLE);
                    successLayout.setVisibility(View.GONE);
                    buyButton.setVisibility(View.VISIBLE);

                    // Prefills the form from the saved user. The three region names are joined
                    // with no separator, so names "A" and "B" with an empty district show as "AB".
                    String[] paths = RegionData.findRegionPath(BaseApplication.currentUser.getProvince());
                    addressArea.setText(paths[0] + paths[1] + paths[2]);
                    addressDetail.setText(BaseApplication.currentUser.getAddress());
                    nameView.setText(BaseApplication.currentUser.getTrueName());
                    phoneView.setText(BaseApplication.currentUser.getPhoneNum());
                    // Changing the label here is what routes the next tap to submitApplication.
                    buyButton.setText("我要贴车贴");
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Closes the loading dialog if a submit is still running when the fragment is destroyed.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the call in onResume so the statistics library sees when this fragment stops
        // and starts being shown.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
