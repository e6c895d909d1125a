/*
 * Collects the delivery details for exchanging one gift for coins, then submits the exchange.
 * onCreateView reads the gift from the host activity's intent and fills in the phone, name, county
 * and address from the current user's profile. A tap on the county opens ContainerActivityS with
 * request code 200, and onActivityResult writes the chosen county's path back into the view. A tap
 * on confirm checks the county and the address, asks for confirmation with the gift's price, and
 * then submitExchange posts a signed form on a background thread. On code 200 it starts a
 * user-info sync and finishes the activity with the gift as RESULT_OK. On code 401 it shows a
 * not-enough-coins dialog and finishes with an empty result.
 */
package com.weldero.msater.fragment.coin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.control.ContainerActivityS;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.bean.liwu.LiWu;
import com.weldero.msater.dialog.ReadySingleFailureDialog;
import com.weldero.msater.dialog.SureSingleDialog;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.region.RegionData;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeFillFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private TextView phoneView;
    private TextView nameView;
    private TextView countyView;
    private EditText addressView;
    private TextView sureView;
    /**
     * The selected county id. It comes from the profile in onCreateView or from the picker's
     * result, and it is passed back to the picker as the current choice.
     */
    private String countyId;
    /**
     * Read from the "liwu" extra of the host activity's intent. submitExchange and the confirm
     * dialog both read its id and price.
     */
    private LiWu gift;
    private Map<String, String> requestParams;

    private void initView() {

        phoneView = (TextView) rootView.findViewById(R.id.coin_exchange_fill_phone);
        nameView = (TextView) rootView.findViewById(R.id.coin_exchange_fill_name);
        countyView = (TextView) rootView.findViewById(R.id.coin_exchange_fill_county);
        addressView = (EditText) rootView.findViewById(R.id.coin_exchange_fill_address);
        sureView = (TextView) rootView.findViewById(R.id.coin_exchange_fill_sure);

    }

    /**
     * Walks the province, city and county lists in nested loops. At the first county whose id
     * matches, it sets the text to the three names joined with no separator, for example "A" + "B"
     * + "C" gives "ABC". A null id or no match leaves the text as it was.
     */
    private void showCounty(String countyId) {

        if (countyId != null) {
            for (int i = 0; i < RegionData.getRegions().size(); i++) {
                for (int j = 0; j < RegionData.getRegions().get(i).getCityList().size(); j++) {
                    for (int k = 0; k < RegionData.getRegions().get(i).getCityList().get(j).getCountyList().size(); k++) {
                        if (countyId.equals(RegionData.getRegions().get(i).getCityList().get(j).getCountyList().get(k).getId())) {
                            countyView.setText(RegionData.getRegions().get(i).getName() + RegionData.getRegions().get(i).getCityList().get(j).getName() + RegionData.getRegions().get(i).getCityList().get(j).getCountyList().get(k).getName());
                            return;
                        }
                    }
                }
            }
        }

    }

    private void initListener() {

        countyView.setOnClickListener(this);
        sureView.setOnClickListener(this);

    }

    private void submitExchange() {

        // Name and phone come from the current user, not from the text views. The address is the
        // county text followed by the typed address.
        requestParams = new HashMap<>();
        requestParams.put("user_id", BaseApplication.currentUser.getUserId());
        requestParams.put("liwu_id", gift.getId());
        requestParams.put("name", BaseApplication.currentUser.getTrueName());
        requestParams.put("phone", BaseApplication.currentUser.getPhoneNum());
        requestParams.put("address", countyView.getText().toString() + addressView.getText().toString());
        // The activity is taken on the calling thread so the background task has it in hand when
        // it sets the result and finishes.
        final Activity activity = getActivity();

        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {

                long timestamp = System.currentTimeMillis();
                // The signed string and the query parameter use the same timestamp value.
                String url = Api.addGiftListUrl + SignUtils.sign("addgiftlist" + timestamp + "SIGN_SALT") + "&timestamp=" + timestamp;
                String result = Api.postForm(requestParams, "UTF-8", url);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getString("code").equals("200")) {
                        // Starts a refresh of the user's stored data after a successful exchange,
                        // using the application context.
                        UserInfoSyncManager.startSync(BaseApplication.appContext);
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("liwu",gift);
                        intent.putExtras(bundle);
                        // The caller receives the gift under "liwu" and "2" under "type".
                        intent.putExtra("type", "2");
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    } else if (jsonObject.getString("code").equals("401")) {
                        // The dialog is built on the main thread. Confirming it finishes with
                        // RESULT_OK and an intent that carries no gift and no type.
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ReadySingleFailureDialog dialog = new ReadySingleFailureDialog
                                        .Builder(getContext())
                                        .setMessage("叮咣币不足无法兑换")
                                        .setOnConfirmListener(new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                                getActivity().setResult(Activity.RESULT_OK, new Intent());
                                                getActivity().finish();
                                            }
                                        }).build();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            }
                        });
                    }
                } catch (JSONException e) {
                    ToastUtils.show(getActivity(), "网络异常,请稍后再试");
                }

            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Request code 200 matches the county picker started in onClick. The first three
            // entries of the returned path are joined with no separator, in the same way
            // showCounty does.
            if (requestCode == 200) {
                countyId = data.getStringExtra("id");
                String[] path = RegionData.findRegionPath(countyId);
                countyView.setText(path[0] + path[1] + path[2]);
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.coin_exchange_fill_county: {
                Intent intent = new Intent(getActivity(), ContainerActivityS.class);
                // The picker receives the clicked view's id and the current county id, which may
                // be null if none was chosen yet.
                intent.putExtra("id", v.getId());
                intent.putExtra("address", countyId);
                startActivityForResult(intent, 200);
            }
            break;
            case R.id.coin_exchange_fill_sure: {
                // The county counts as unchosen while the view still shows its placeholder text.
                if (countyView.getText().toString().equals("请选择省市区")) {
                    ToastUtils.showText(getActivity(), "请选择省市区");
                } else if (TextUtils.isEmpty(addressView.getText().toString())) {
                    ToastUtils.showText(getActivity(), "请输入您的收货地址");
                } else {
                    SureSingleDialog dialog = new SureSingleDialog.Builder(getActivity())
                            .setTitle("确定使用"+gift.getPrice()+"叮咣币兑换？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The network is checked only when confirm is tapped. Without
                                    // a network, a toast is shown and nothing is sent, and the
                                    // dialog closes either way.
                                    if (BaseApplication.networkConnected){
                                        submitExchange();
                                    }else {
                                        ToastUtils.showText(getActivity(), "请检查网络连接");
                                    }
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
            break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_coin_exchange_fill, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();
        initView();
        initListener();

        gift = (LiWu) getActivity().getIntent().getSerializableExtra("liwu");

        phoneView.setText(BaseApplication.currentUser.getPhoneNum());
        nameView.setText(BaseApplication.currentUser.getTrueName());
        // The profile county may be null or the literal string "null". In both cases it is
        // skipped, and countyId stays null.
        if (BaseApplication.currentUser.getCounty() != null && !BaseApplication.currentUser.getCounty().equals("null")) {
            countyId = BaseApplication.currentUser.getCounty();
            showCounty(BaseApplication.currentUser.getCounty());
        }
        // An address that is null or the literal string "null" is shown as an empty field, which
        // confirm then rejects.
        addressView.setText((BaseApplication.currentUser.getAddress() == null || BaseApplication.currentUser.getAddress().equals("null")) ? "" : BaseApplication.currentUser.getAddress());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

}
