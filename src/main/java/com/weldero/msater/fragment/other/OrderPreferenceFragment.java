/*
 * Lets the user pick order filters (skills, area and sort order) from a list driven by
 * OrderPreferenceAdapter. The list is seeded with the "skills", "area" and "tidi" extras of the
 * host activity's intent. The adapter needs BaseApplication.cityList; when that is absent it is
 * loaded on a background thread and the adapter is attached on the main thread. A selection change
 * from the adapter asks the home screen to locate the device, and the inner receiver, registered
 * in onCreateView and unregistered in onDestroy, handles the location broadcast. Tapping complete
 * returns the three choices with RESULT_OK and finishes the activity.
 */
package com.weldero.msater.fragment.other;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.adapter.OrderPreferenceAdapter;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.dialog.SwitchCityDialog;
import com.weldero.msater.utils.ToastUtil.ToastUtils;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.region.RegionData;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.HashMap;
import java.util.Map;

public class OrderPreferenceFragment extends Fragment implements View.OnClickListener, OrderPreferenceAdapter.SelectionListener {

    private View rootView;

    private ListView listView;
    private TextView resetView;
    private TextView completeView;

    private OrderPreferenceAdapter adapter;
    private OrderPreferenceLocationReceiver locationReceiver;
    private String skills;
    private String area;
    private String sortType;
    private void initViews() {
        listView = rootView.findViewById(R.id.order_preference_listview);
        resetView = rootView.findViewById(R.id.order_preference_reset);
        completeView = rootView.findViewById(R.id.order_preference_complete);
    }

    private void bindListeners() {
        resetView.setOnClickListener(this);
        completeView.setOnClickListener(this);
    }

    /**
     * 上传用户数据
     */
    private void uploadUserInfo() {
        // The request runs on a background thread because it does network I/O. The sign input is
        // "upduserinfo" followed by the timestamp and a fixed salt, and the same timestamp value
        // is appended to the URL. The response from postForm is not read.
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("user_id", BaseApplication.currentUser.getUserId());
                map.put("city", RegionData.findCurrentCityCode(RegionData.getRegions()));
                long timestamp = System.currentTimeMillis();
                String orig = "upduserinfo" + timestamp + "YOUR_SIGN_SALT";
                ApiClient client = new ApiClient();
                client.postForm(map, "UTF-8", Api.updUserInfoUrl + SignUtils.sign(orig) + "&timestamp="+timestamp);

            }
        });
    }

    @Override
    public void onSelectionChanged() {
        // Shows a locating hint and sends a type "3" broadcast to the home activity's receiver; no
        // location is returned from this method.
        ToastUtils.showHint(getActivity(), "定位中...");

        Intent intent = new Intent();
        intent.setAction("com.weldero.msater.receiver.HomeActicityMsgReceiver");
        intent.putExtra("type", "3");
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.order_preference_reset:
                // Reset only clears the adapter's selection; nothing is returned and the activity
                // stays open. The null check covers taps before the background load has attached
                // an adapter.
                if (adapter != null) {
                    adapter.clearSelection();
                }
                break;
            case R.id.order_preference_complete:
                // Complete is ignored until an adapter exists and at least one of skills, areas or
                // sort order is non-null. The sort order travels under the key "tidi", the same
                // key read in onCreateView.
                if (adapter != null && (adapter.getSelectedSkills() != null
                        || adapter.getSelectedAreas() != null|| adapter.getSortOrder() != null)) {
                    Intent data = new Intent();
                    data.putExtra("skills", adapter.getSelectedSkills());
                    data.putExtra("area", adapter.getSelectedAreas());
                    data.putExtra("tidi", adapter.getSortOrder());
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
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

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_preference, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();

        // 注册广播接收者（监听定位到的结果）
        if (locationReceiver == null) {
            // The null check keeps a second onCreateView on the same fragment instance from
            // registering a second receiver; the matching unregister is in onDestroy.
            locationReceiver = new OrderPreferenceLocationReceiver();
            IntentFilter locationFilter = new IntentFilter();
            locationFilter.addAction("com.weldero.msater.receiver.OrderPreferenceLocationReceiver");
            getActivity().registerReceiver(locationReceiver, locationFilter);
        }

        skills = getActivity().getIntent().getStringExtra("skills");
        area = getActivity().getIntent().getStringExtra("area");
        sortType = getActivity().getIntent().getStringExtra("tidi");
        initViews();
        bindListeners();

        // Uses the shared BaseApplication.cityList when present; otherwise the background branch
        // calls Api.loadCategories and checks the field again.
        if (BaseApplication.cityList != null) {
            adapter = new OrderPreferenceAdapter(BaseApplication.cityList, this, skills,area,sortType);
            listView.setAdapter(adapter);
        } else {
            ThreadUtil.runInBackground(new Runnable() {
                @Override
                public void run() {
                    Api.loadCategories();
                    if (BaseApplication.cityList != null) {
                        // The adapter is created and attached on the main thread because
                        // setAdapter touches the ListView.
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter = new OrderPreferenceAdapter(BaseApplication.cityList, OrderPreferenceFragment.this, skills,area,sortType);
                                listView.setAdapter(adapter);
                            }
                        });
                    } else {
                        ToastUtils.showMessage(getActivity(), "网络异常，获取失败");
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver from onCreateView before the superclass teardown, while the
        // fragment is still attached to the activity it was registered with.
        if (locationReceiver != null) {
            getActivity().unregisterReceiver(locationReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    /**
     * 广播（监听定位到的结果）
     */
    public class OrderPreferenceLocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The located city name arrives in the "address" extra. If it equals
            // BaseApplication.defaultCity, only a hint with the name is shown; otherwise a dialog
            // offers to switch.
            String cityName = intent.getStringExtra("address");
            if (!BaseApplication.defaultCity.equals(cityName)) {
                // Dialog texts show the name with every 市 character removed by replace, while the
                // value stored on switching keeps the full name.
                SwitchCityDialog dialog = new SwitchCityDialog.Builder(getActivity())
                        .setTitle("切换城市")
                        .setMessage("示例应用定位到您在" + cityName.replace("市", "") + "，是否切换")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("切换到" + cityName.replace("市", ""), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After defaultCity is updated, the home activity gets a type "4"
                                // broadcast and SingleReceiver gets one with no extras. The
                                // adapter's areas are then refreshed, and the new city is uploaded
                                // only for a logged-in user.
                                BaseApplication.defaultCity = cityName;

                                Intent intent = new Intent();
                                intent.setAction("com.weldero.msater.receiver.HomeActicityMsgReceiver");
                                intent.putExtra("type", "4");
                                getActivity().sendBroadcast(intent);

                                Intent intent4 = new Intent();
                                intent4.setAction("com.weldero.msater.receiver.SingleReceiver");
                                getActivity().sendBroadcast(intent4);

                                adapter.refreshAreas();
                                if (BaseApplication.loggedIn) {
                                    uploadUserInfo();
                                }
                                dialog.cancel();
                            }
                        })
                        .create();
                // Outside touches do not dismiss the dialog, so it is meant to close through its
                // buttons.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
                ToastUtils.showHint(getActivity(), cityName);
            }
        }
    }
}
