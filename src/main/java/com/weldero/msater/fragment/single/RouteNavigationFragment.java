/*
 * Shows a route from the device's current position to an order's destination on an AMap map, and
 * lets the user move the order forward from there. onCreateView reads the Product from the host
 * activity's intent, takes the start point from BaseApplication's stored coordinates and the end
 * point from the product's comma-separated location, then starts a driving search. Tab taps call
 * searchRoute with another mode, and the matching RouteSearch callback either draws the first path
 * with a time, distance and fare tip or, for buses, fills the list. The arrive button either
 * confirms and posts a status change in the background before opening payment, or opens payment
 * directly. A registered broadcast receiver opens a cancel screen, and an OK result from that
 * screen finishes the host activity.
 */
package com.weldero.msater.fragment.single;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.PayMoneyActivity;
import com.weldero.msater.activity.control.ContainerActivityO;
import com.weldero.msater.activity.map.RouteDetailActivity;
import com.weldero.msater.route.adapter.BusRouteAdapter;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.product.Product;
import com.weldero.msater.dialog.SureSingleDialog;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.map.DriveRouteOverlay;
import com.weldero.msater.utils.map.MapFormatter;
import com.weldero.msater.utils.map.RideRouteOverlay;
import com.weldero.msater.utils.map.WalkRouteOverlay;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the click listener and the RouteSearch listener, so every tab tap and every route
 * callback lands in this class and shares its map, result fields and selectedTab.
 */
public class RouteNavigationFragment extends Fragment implements View.OnClickListener, RouteSearch.OnRouteSearchListener {

    private MapView mapView;
    /**
     * Taken from mapView in initMap. Every route callback clears it before drawing, so only the
     * latest result stays visible.
     */
    private AMap map;
    /**
     * Holds the latest successful result for each mode. The tip listeners read these fields when
     * tapped, so a detail screen gets whatever result is stored at that moment.
     */
    private DriveRouteResult driveRouteResult;
    private BusRouteResult busRouteResult;
    private WalkRouteResult walkRouteResult;
    private RideRouteResult rideRouteResult;
    private RouteSearch routeSearch;
    private Product product;
    /**
     * Form fields for the status update. They are rebuilt on each submitOrder call and read by its
     * background runnable.
     */
    private Map<String, String> params;
    private View rootView;
    private AutoRelativeLayout layoutStep1;
    private TextView textStep1;
    private TextView lineStep1;
    private AutoRelativeLayout layoutStep2;
    private TextView textStep2;
    private TextView lineStep2;
    private AutoRelativeLayout layoutStep3;
    private TextView textStep3;
    private TextView lineStep3;
    private AutoRelativeLayout layoutStep4;
    private TextView textStep4;
    private TextView lineStep4;
    private AutoRelativeLayout mapTipLayout;
    private TextView mapTimeDistance, mapPrice;
    private TextView callPhoneView;
    private TextView arriveView;
    private ListView routeListView;
    /**
     * Created and registered once in onCreateView, then unregistered in onDestroy.
     */
    private RouteNavigationReceiver receiver;
    private LoadingDialog loadingDialog;
    /**
     * Mode codes 1 to 4 map to tabs 1 to 4 (drive, bus, walk, ride). They are shared by
     * searchRoute, the tab handlers and the detail intents' "type" extra.
     */
    private final int modeDrive = 0x01, modeBus = 0x02, modeWalk = 0x03, modeRide = 0X04;
    /**
     * Starts at drive because onCreateView opens with a driving search, so tapping the drive tab
     * first does nothing.
     */
    private int selectedTab = modeDrive;
    /**
     * Both points are overwritten in onCreateView before any marker or search uses them.
     */
    private LatLonPoint startPoint = new LatLonPoint(39.942295, 116.335891);
    private LatLonPoint endPoint = new LatLonPoint(39.995576, 116.481288);
    /**
     * Only the bus query uses the city; the other modes ignore it.
     */
    private String cityName = "深圳";

    //初始化控件
    private void initViews() {
        // Must run after rootView is inflated. setListeners and the result callbacks expect every
        // view found here to exist.
        layoutStep1 = rootView.findViewById(R.id.route_navigation_layout1);
        textStep1 = rootView.findViewById(R.id.route_navigation_text1);
        lineStep1 = rootView.findViewById(R.id.route_navigation_line1);
        layoutStep2 = rootView.findViewById(R.id.route_navigation_layout2);
        textStep2 = rootView.findViewById(R.id.route_navigation_text2);
        lineStep2 = rootView.findViewById(R.id.route_navigation_line2);
        layoutStep3 = rootView.findViewById(R.id.route_navigation_layout3);
        textStep3 = rootView.findViewById(R.id.route_navigation_text3);
        lineStep3 = rootView.findViewById(R.id.route_navigation_line3);
        layoutStep4 = rootView.findViewById(R.id.route_navigation_layout4);
        textStep4 = rootView.findViewById(R.id.route_navigation_text4);
        lineStep4 = rootView.findViewById(R.id.route_navigation_line4);
        mapTipLayout = rootView.findViewById(R.id.route_navigation_map_tip_layout);
        mapTimeDistance = rootView.findViewById(R.id.route_navigation_map_time_distance);
        mapPrice = rootView.findViewById(R.id.route_navigation_map_price);
        callPhoneView = rootView.findViewById(R.id.route_navigation_teke_phone);
        arriveView = rootView.findViewById(R.id.route_navigation_arrive);
        routeListView = rootView.findViewById(R.id.route_navigation_listview);
    }

    //初始化点击事件
    private void setListeners() {
        // The four tab layouts plus the phone and arrive views all go to onClick, which tells them
        // apart by view id.
        layoutStep1.setOnClickListener(this);
        layoutStep2.setOnClickListener(this);
        layoutStep3.setOnClickListener(this);
        layoutStep4.setOnClickListener(this);
        callPhoneView.setOnClickListener(this);
        arriveView.setOnClickListener(this);

    }

    //初始化高德地图
    private void initMap() {
        // Keeps an existing AMap instance, but RouteSearch is still recreated and bound to this
        // fragment on every call.
        if (map == null) {
            map = mapView.getMap();

        }
        routeSearch = new RouteSearch(getActivity());
        routeSearch.setRouteSearchListener(this);
    }

    //给地图设置Markers，开始点为start，结束点为end
    private void addMarkers() {
        // Uses the current points, so it must run after onCreateView sets them. The first search
        // callback's map.clear() removes these markers again.
        map.addMarker(new MarkerOptions().position(MapFormatter.toLatLng(startPoint)).icon(BitmapDescriptorFactory.fromResource(R.drawable.start)));
        map.addMarker(new MarkerOptions().position(MapFormatter.toLatLng(endPoint)).icon(BitmapDescriptorFactory.fromResource(R.drawable.end)));
    }

    //提交订单状态更新
    private void submitOrder() {
        // Shows the dialog first; each branch the runnable handles ends by hiding it.
        showProgress();
        params = new HashMap<String, String>();
        // The arrive handler reaches here only when the status is "1", and on success the status
        // becomes "2".
        params.put("sorder_id", product.getId());
        params.put("status", "2");
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                // One timestamp is used both inside the signed string and as the timestamp query
                // parameter, so the two always match.
                long timestamp = System.currentTimeMillis();
                // A blocking UTF-8 form post, run on ThreadUtil's background thread. The reply is
                // parsed as a JSON object.
                String result = Api.postForm(params, "UTF-8",
                        Api.updateOrderUrl + SignUtils.sign("updateorder" + timestamp + "SIGN_SALT_PLACEHOLDER") + "&timestamp=" + timestamp);
                try {
                    JSONObject object = new JSONObject(result);
                    // Only a code equal to the string "200" counts as success. Any other code and
                    // any unparsable reply end in the same failure toast.
                    if (object.getString("code").equals("200")) {
                        // Updates the in-memory product before handing it to PayMoneyActivity, so
                        // the payment screen sees status "2".
                        product.setStatus("2");
                        Intent intent = new Intent(getActivity(), PayMoneyActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("product", product);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        // Broadcasts the OrderReceiver action so listening screens can react, then
                        // finishes the host activity. The hide call is posted to the main thread
                        // after these steps.
                        Intent intent1 = new Intent();
                        intent1.setAction("com.weldero.msater.receiver.OrderReceiver");
                        getActivity().sendBroadcast(intent1);
                        getActivity().finish();
                        hideProgress();
                    } else {
                        hideProgress();
                        ToastUtils.showLong(getActivity(), "提交信息失败");
                    }
                } catch (JSONException e) {
                    hideProgress();
                    ToastUtils.showLong(getActivity(), "提交信息失败");
                }

            }
        });
    }

    //按当前记录的模式，将其文字设为灰色、下划线设为橙色
    private void highlightTab() {
        // onClick calls this before selectedTab changes, so these colours land on the tab being
        // left. A mode outside 1 to 4 matches no case and changes nothing.
        switch (selectedTab) {
            case modeDrive:
                textStep1.setTextColor(0xffcccccc);
                lineStep1.setBackgroundColor(0xffff6600);
                break;
            case modeBus:
                textStep2.setTextColor(0xffcccccc);
                lineStep2.setBackgroundColor(0xffff6600);
                break;
            case modeWalk:
                textStep3.setTextColor(0xffcccccc);
                lineStep3.setBackgroundColor(0xffff6600);
                break;
            case modeRide:
                textStep4.setTextColor(0xffcccccc);
                lineStep4.setBackgroundColor(0xffff6600);
                break;
        }
    }

    //按当前记录的模式，将其文字和下划线设为白色
    private void clearTabHighlight() {
        // onClick calls this after selectedTab is set to the new mode, so the chosen tab ends with
        // white text and a white underline. Swapping the call order in onClick would recolour the
        // wrong tab.
        switch (selectedTab) {
            case modeDrive:
                textStep1.setTextColor(0xffffffff);
                lineStep1.setBackgroundColor(0xffffffff);
                break;
            case modeBus:
                textStep2.setTextColor(0xffffffff);
                lineStep2.setBackgroundColor(0xffffffff);
                break;
            case modeWalk:
                textStep3.setTextColor(0xffffffff);
                lineStep3.setBackgroundColor(0xffffffff);
                break;
            case modeRide:
                textStep4.setTextColor(0xffffffff);
                lineStep4.setBackgroundColor(0xffffffff);
                break;
        }
    }

    //显示loading进度条
    private void showProgress() {
        // Posted to the main thread so submitOrder's background runnable can call it. The dialog
        // must already exist, which onCreateView ensures.
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.show();
            }
        });
    }

    //隐藏loading进度条
    private void hideProgress() {
        // Like showProgress, this posts to the main thread so the background runnable can dismiss
        // the dialog.
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        });
    }

    //查询路线规划
    public void searchRoute(int mode, int routeType) {
        // Each query is asynchronous; the result arrives in the matching on...RouteSearched
        // callback, which clears and redraws the view. A mode outside 1 to 4 starts no search and
        // gets no callback.
        final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(startPoint, endPoint);
        if (mode == modeBus) {
            // routeType is the bus strategy here. This is the only mode that needs the city name,
            // and the last argument is passed as 0.
            RouteSearch.BusRouteQuery query = new RouteSearch.BusRouteQuery(fromAndTo, routeType, cityName, 0);
            routeSearch.calculateBusRouteAsyn(query);
        } else if (mode == modeDrive) {
            // Driving uses routeType as its strategy, null for the two list arguments and an empty
            // string for the last one.
            RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, routeType, null, null, "");
            routeSearch.calculateDriveRouteAsyn(query);
        } else if (mode == modeWalk) {
            // Walk and ride take only the points and routeType; onClick passes 0 for both.
            RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, routeType);
            routeSearch.calculateWalkRouteAsyn(query);
        } else if (mode == modeRide) {
            RouteSearch.RideRouteQuery query = new RouteSearch.RideRouteQuery(fromAndTo, routeType);
            routeSearch.calculateRideRouteAsyn(query);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 101 is the request code RouteNavigationReceiver uses for the cancel screen. An OK result
        // finishes the host activity; any other result keeps this screen open.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int rcode) {
        // Bus plans go to the list rather than the map, so the tip is hidden and the map cleared
        // even on success.
        mapTipLayout.setVisibility(View.GONE);
        map.clear();
        // Success needs rcode 1000 and a non-empty path list. Every other case falls through to
        // the no-result toast.
        if (rcode == 1000) {
            if (busRouteResult != null && busRouteResult.getPaths() != null) {
                if (busRouteResult.getPaths().size() > 0) {
                    this.busRouteResult = busRouteResult;
                    // The adapter gets the whole result, so every bus plan is listed, not only the
                    // first.
                    BusRouteAdapter adapter = new BusRouteAdapter(getActivity(), this.busRouteResult);
                    routeListView.setAdapter(adapter);
                    return;
                }
            }
        }
        ToastUtils.showShort(getActivity(), getResources().getString(R.string.no_result));
    }

    @Override
    public void onClick(View v) {
        SureSingleDialog dialog;
        switch (v.getId()) {
            case R.id.route_navigation_layout1: //选择驾车的方式
                // Order matters: highlightTab styles the old tab, selectedTab moves, then
                // clearTabHighlight styles the new one.
                if (selectedTab != modeDrive) {
                    highlightTab();
                    selectedTab = modeDrive;
                    clearTabHighlight();
                    // Driving uses the default strategy and shows the map with the list hidden.
                    searchRoute(modeDrive, RouteSearch.DrivingDefault);
                    mapView.setVisibility(View.VISIBLE);
                    routeListView.setVisibility(View.GONE);
                }
                break;
            case R.id.route_navigation_layout2: //选择公交的方式
                if (selectedTab != modeBus) {
                    highlightTab();
                    selectedTab = modeBus;
                    clearTabHighlight();
                    // Bus shows the list and hides the map, because onBusRouteSearched fills an
                    // adapter and draws nothing.
                    searchRoute(modeBus, RouteSearch.BusDefault);
                    mapView.setVisibility(View.GONE);
                    routeListView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.route_navigation_layout3: //选择步行的方式
                if (selectedTab != modeWalk) {
                    highlightTab();
                    selectedTab = modeWalk;
                    clearTabHighlight();
                    // Walking and riding pass route type 0 and are drawn on the map like driving.
                    searchRoute(modeWalk, 0);
                    mapView.setVisibility(View.VISIBLE);
                    routeListView.setVisibility(View.GONE);
                }
                break;
            case R.id.route_navigation_layout4: //选择骑行的方式
                if (selectedTab != modeRide) {
                    highlightTab();
                    selectedTab = modeRide;
                    clearTabHighlight();
                    searchRoute(modeRide, 0);
                    mapView.setVisibility(View.VISIBLE);
                    routeListView.setVisibility(View.GONE);
                }
                break;
            case R.id.route_navigation_teke_phone: //联系客户
                // Touching outside does not close this dialog; only its buttons do.
                dialog = new SureSingleDialog.Builder(getContext())
                        .setTitle("是否要拨打电话？")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                                // ACTION_DIAL opens the dialer with the number filled in and does
                                // not place the call. Without a product or phone, confirming only
                                // closes the dialog.
                                if (product != null && product.getPhone() != null) {
                                    Uri uri = Uri.parse("tel:" + product.getPhone());
                                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                                    startActivity(intent);
                                }
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                break;
            case R.id.route_navigation_arrive: //完成订单按钮
                // Needs product and its status to be set. Status "1" goes through the arrive
                // confirmation and a server update; any other status opens payment directly.
                if (product.getStatus().equals("1")) {//状态为1时，先确认是否到达，再提交状态并进入付款界面
                    dialog = new SureSingleDialog.Builder(getContext())
                            .setTitle("是否到达目的地？")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                    // Checks the app-wide network flag before starting the
                                    // background post. When offline, only a toast appears and the
                                    // status stays "1".
                                    if (BaseApplication.networkConnected) {
                                        submitOrder();
                                    } else {
                                        ToastUtils.showShort(getActivity(), "请检查网络连接");
                                    }
                                }
                            }).create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {//否则直接进入付款界面
                    // Passes the product unchanged and finishes the host activity, so leaving
                    // payment does not come back here.
                    Intent intent = new Intent(getActivity(), PayMoneyActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("product", product);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    getActivity().finish();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are inflated and looked up first because setListeners and all later steps use
        // them.
        rootView = inflater.inflate(R.layout.fragment_route_navigation, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();
        initViews();
        setListeners();
        // Must exist before any showProgress call; it is created once per view.
        loadingDialog = new LoadingDialog(getActivity(), "提交中...");
        loadingDialog.setCanceledOnTouchOutside(false);
        // Precondition: the host intent carries a Product under "product", with a status and a
        // location string.
        product = (Product) getActivity().getIntent().getSerializableExtra("product");
        // The guard stops a rebuilt view from registering a second receiver; onDestroy unregisters
        // it.
        if (receiver == null) {
            receiver = new RouteNavigationReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.weldero.msater.receiver.RouteNavigationReceiver");
            getActivity().registerReceiver(receiver, intentFilter);
        }
        mapView = rootView.findViewById(R.id.route_navigation_map);
        // MapView needs the fragment's lifecycle calls forwarded, and onCreate must run before
        // initMap asks for the AMap.
        mapView.onCreate(savedInstanceState);
        initMap();
        // The arrive button is shown only for statuses "1", "2" and "3". The receiver uses the
        // same set to decide whether cancelling is allowed.
        if (product.getStatus().equals("1") || product.getStatus().equals("2") || product.getStatus().equals("3")) {
            arriveView.setVisibility(View.VISIBLE);
        } else {
            arriveView.setVisibility(View.GONE);
        }
        // The start point comes from the app-wide stored coordinates as they are at this moment.
        startPoint = new LatLonPoint(BaseApplication.latitude, BaseApplication.longitude); //设置开始位置为当前用户所在位置
        String loclationStr = product.getSignBuliding();
        String[] split = loclationStr.split(",");
        // The location string holds longitude first: "116.48,39.99" gives latitude 39.99 and
        // longitude 116.48. It needs at least one comma and numeric parts, or this line throws.
        endPoint = new LatLonPoint(Double.parseDouble(split[1]), Double.parseDouble(split[0]));
        // The markers and the first driving search both need the points set above, so they follow
        // them.
        addMarkers();
        // Matches selectedTab's starting value, so the drive tab begins selected with the map
        // shown and the list hidden.
        searchRoute(modeDrive, RouteSearch.DrivingDefault);
        mapView.setVisibility(View.VISIBLE);
        routeListView.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dismisses the loading dialog in case a submit is still showing it.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // Unregisters from the same activity it was registered on in onCreateView.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        // The last of the MapView lifecycle calls this fragment forwards.
        mapView.onDestroy();
        super.onDestroy();
        System.gc();
    }

    //驾车路径的搜索结果回调，这里设置为绘制路径地图
    @Override
    public void onDriveRouteSearched(DriveRouteResult driverRouteResult, int rcode) {
        final DrivePath drivePath;
        // Cleared before the rcode check, so a failed search also leaves the map empty, including
        // the addMarkers markers.
        map.clear();
        if (rcode == 1000) {
            if (driverRouteResult != null && driverRouteResult.getPaths() != null) {
                if (driverRouteResult.getPaths().size() > 0) {
                    this.driveRouteResult = driverRouteResult;
                    // Only the first returned path is drawn and summarised.
                    drivePath = this.driveRouteResult.getPaths().get(0);
                    DriveRouteOverlay driveRouteOverlay = new DriveRouteOverlay(getActivity(), map,
                            drivePath,
                            this.driveRouteResult.getStartPos(),
                            this.driveRouteResult.getTargetPos(), null);
                    driveRouteOverlay.setNodeIconVisibility(false);
                    driveRouteOverlay.setColorfulLine(true);
                    driveRouteOverlay.removeFromMap();
                    driveRouteOverlay.addToMap();
                    // After the overlay is added, zoomToSpan fits the camera to the drawn route.
                    driveRouteOverlay.zoomToSpan();
                    mapTipLayout.setVisibility(View.VISIBLE);
                    // Distance and duration are cast to int before formatting. The label shows
                    // duration, then distance in parentheses.
                    int dis = (int) drivePath.getDistance();
                    int dur = (int) drivePath.getDuration();
                    String des = MapFormatter.formatDuration(dur) + "(" + MapFormatter.formatDistance(dis) + ")";
                    mapTimeDistance.setText(des);
                    mapPrice.setVisibility(View.VISIBLE);
                    // Taxi cost is truncated, not rounded, so 35.8 becomes "打车约35元". Only driving
                    // shows a price; walk and ride hide it.
                    int taxiCost = (int) this.driveRouteResult.getTaxiCost();
                    mapPrice.setText("打车约" + taxiCost + "元");
                    // Replaces any listener from an earlier result. driveRouteResult here is the
                    // field read at tap time, while drivePath is the path captured now.
                    mapTipLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(),
                                    RouteDetailActivity.class);
                            intent.putExtra("type", modeDrive);
                            intent.putExtra("drive_path", drivePath);
                            intent.putExtra("drive_result",
                                    driveRouteResult);
                            startActivity(intent);
                        }
                    });
                    return;
                }
            }
        }
        ToastUtils.showShort(getActivity(), getResources().getString(R.string.no_result));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Page statistics and the map both follow the fragment's pause and resume.
        StatService.onPause(this);
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        mapView.onResume();
    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int rcode) {
        // Same flow as driving (clear, take the first path, draw, zoom, fill the tip) but without
        // a price and with ride extras for the detail screen.
        map.clear();
        if (rcode == 1000) {
            if (rideRouteResult != null && rideRouteResult.getPaths() != null) {
                if (rideRouteResult.getPaths().size() > 0) {
                    this.rideRouteResult = rideRouteResult;
                    final RidePath ridePath = this.rideRouteResult.getPaths()
                            .get(0);
                    RideRouteOverlay rideRouteOverlay = new RideRouteOverlay(getActivity(),
                            map, ridePath,
                            this.rideRouteResult.getStartPos(),
                            this.rideRouteResult.getTargetPos());
                    rideRouteOverlay.removeFromMap();
                    rideRouteOverlay.addToMap();
                    rideRouteOverlay.zoomToSpan();
                    mapTipLayout.setVisibility(View.VISIBLE);
                    int dis = (int) ridePath.getDistance();
                    int dur = (int) ridePath.getDuration();
                    String des = MapFormatter.formatDuration(dur) + "(" + MapFormatter.formatDistance(dis) + ")";
                    mapTimeDistance.setText(des);
                    mapPrice.setVisibility(View.GONE);
                    mapTipLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(),
                                    RouteDetailActivity.class);
                            intent.putExtra("type", modeRide);
                            intent.putExtra("ride_path", ridePath);
                            intent.putExtra("ride_result",
                                    RouteNavigationFragment.this.rideRouteResult);
                            startActivity(intent);
                        }
                    });
                    return;
                }
            }
        }
        ToastUtils.showShort(getActivity(), getResources().getString(R.string.no_result));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView store its state; onCreateView passes that same bundle to
        // mapView.onCreate when the view is rebuilt.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int rcode) {
        // Same flow as driving, but with no price and with walk extras for the detail screen.
        map.clear();
        if (rcode == 1000) {
            if (walkRouteResult != null && walkRouteResult.getPaths() != null) {
                if (walkRouteResult.getPaths().size() > 0) {
                    this.walkRouteResult = walkRouteResult;
                    final WalkPath walkPath = this.walkRouteResult.getPaths()
                            .get(0);
                    WalkRouteOverlay walkRouteOverlay = new WalkRouteOverlay(getActivity(),
                            map, walkPath,
                            this.walkRouteResult.getStartPos(),
                            this.walkRouteResult.getTargetPos());
                    walkRouteOverlay.removeFromMap();
                    walkRouteOverlay.addToMap();
                    walkRouteOverlay.zoomToSpan();
                    mapTipLayout.setVisibility(View.VISIBLE);
                    int dis = (int) walkPath.getDistance();
                    int dur = (int) walkPath.getDuration();
                    String des = MapFormatter.formatDuration(dur) + "(" + MapFormatter.formatDistance(dis) + ")";
                    mapTimeDistance.setText(des);
                    mapPrice.setVisibility(View.GONE);
                    mapTipLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(),
                                    RouteDetailActivity.class);
                            // The "type" extra is the same mode code searchRoute uses; path and
                            // result travel under the walk_ keys.
                            intent.putExtra("type", modeWalk);
                            intent.putExtra("walk_path", walkPath);
                            intent.putExtra("walk_result",
                                    RouteNavigationFragment.this.walkRouteResult);
                            startActivity(intent);
                        }
                    });
                    return;
                }
            }
        }
        ToastUtils.showShort(getActivity(), getResources().getString(R.string.no_result));
    }

    //收到广播后，订单可取消时打开取消订单页面，否则提示不可取消
    public class RouteNavigationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // As an inner class, this reads the enclosing fragment's product, which onCreateView
            // sets before registering. Statuses "1" to "3" allow cancelling; any other status only
            // shows a toast.
            if (!product.getStatus().equals("1") && !product.getStatus().equals("2") && !product.getStatus().equals("3")) {
                ToastUtils.showShort(getActivity(), "该订单不可取消");
            } else {
                // Opened for a result with request code 101, which onActivityResult matches to
                // finish the host activity on RESULT_OK.
                Intent intent1 = new Intent(getActivity(), ContainerActivityO.class);
                intent1.putExtra("id", 123457);
                intent1.putExtra("order_id", product.getId());
                startActivityForResult(intent1, 101);
            }
        }
    }
}
