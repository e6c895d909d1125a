/*
 * Shows one order, read from the host activity's intent as a serializable Product extra, as a
 * detail screen with image, title, address, note, price and straight-line distance from the
 * device. onCreateView inflates the layout, finds the views, wires the call and route buttons,
 * registers a receiver for cancel broadcasts and fills the views. If BaseApplication holds no
 * latitude yet, it starts a one-shot AMap location whose listener stores the fix there and fills
 * the views again. The cancel receiver opens ContainerActivityS with request code 100, and
 * onActivityResult closes the host activity when that request returns RESULT_OK. onDestroy
 * releases the receiver and the location client.
 */
package com.weldero.msater.fragment.single;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.control.ContainerActivityS;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.product.Product;
import com.weldero.msater.dialog.SureSingleDialog;
import com.weldero.msater.utils.toast.ToastUtils;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.text.DecimalFormat;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class OrderDetailsForFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    private ImageView titleImage;
    private TextView titleView;
    private TextView addressView;
    private TextView noteView;
    private TextView countView;
    private TextView distanceView;
    private TextView callPhoneView;
    private TextView gotoView;
    /**
     * Images skip the memory cache and decode as RGB_565, which takes 2 bytes per pixel instead of
     * 4.
     */
    private ImageOptions imageOptions = new ImageOptions.Builder()
            .setUseMemCache(false)
            .setConfig(Bitmap.Config.RGB_565)
            .build();
    /**
     * Registered on the host activity in onCreateView and unregistered from it in onDestroy; both
     * calls must use the same activity.
     */
    private OrderDetailsForFragment.OrderDetailCancleReceiver cancelReceiver;
    /**
     * Stays null when the intent has no "product" extra; then fillData is never called and the
     * cancel receiver returns at once.
     */
    private Product product;
    public AMapLocationClient locationClient = null;
    public AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // Only one fix is wanted, so the client is stopped and released on the first callback,
            // whether or not the fix succeeded.
            locationClient.stopLocation();
            locationClient.onDestroy();
            if (amapLocation != null) {
                // Error code 0 is success; on any other code the stored latitude stays 0, so the
                // distance shows "0" and the route button shows the location-failed toast.
                if (amapLocation.getErrorCode() == 0) {
                    BaseApplication.latitude = amapLocation.getLatitude();
                    BaseApplication.longitude = amapLocation.getLongitude();
                    BaseApplication.defaultCity = amapLocation.getCity();
                    fillData();
                }
            }
        }
    };
    public AMapLocationClientOption locationOption = null;

    //<editor-fold desc="初始化视图">
    private void initViews() {
        // rootView must already be inflated, so this runs after inflate in onCreateView.
        titleImage = (ImageView) rootView.findViewById(R.id.order_detail_title_image);
        titleView = (TextView) rootView.findViewById(R.id.order_detail_title);
        addressView = (TextView) rootView.findViewById(R.id.order_detail_address);
        noteView = (TextView) rootView.findViewById(R.id.order_detail_note);
        countView = (TextView) rootView.findViewById(R.id.order_detail_count);
        distanceView = (TextView) rootView.findViewById(R.id.order_detail_distance);
        callPhoneView = (TextView) rootView.findViewById(R.id.order_detail_call_phone);
        gotoView = (TextView) rootView.findViewById(R.id.order_detail_goto);
    }
    //</editor-fold>

    //<editor-fold desc="填充数据">
    private void fillData() {
        x.image().bind(titleImage, "http://www.orderhost.example" + product.getFile(), imageOptions);
        titleView.setText(product.getTitle());
        addressView.setText(product.getVagueAdd());
        // The note is compared with the literal text "null", so a server value spelled that way
        // shows the placeholder note instead.
        if (product.getCause().equals("null")) {
            noteView.setText("暂无备注");
        } else {
            noteView.setText("备注：" + product.getCause());
        }
        // A price of exactly "0.00" shows the negotiable label; any other price is cut to a whole
        // number, so "12.80" shows 12.
        if (product.getPrice1().equals("0.00")) {
            countView.setText("面议");
        } else {
            countView.setText(((int) Double.parseDouble(product.getPrice1())) + "");
        }

        // Distance needs a known device position (latitude not 0) and coordinates in SignBuliding;
        // otherwise it falls to "0".
        if (BaseApplication.latitude != 0 && !product.getSignBuliding().equals("null") && !product.getSignBuliding().equals("暂未查询到地址")) {
            String longitude = product.getSignBuliding();
            // SignBuliding holds "longitude,latitude", so index 1 goes into LatLng as latitude and
            // index 0 as longitude.
            String[] longitudes = longitude.split(",");
            // calculateLineDistance returns metres; dividing by 1000 gives kilometres.
            float distance = AMapUtils.calculateLineDistance(new LatLng(BaseApplication.latitude, BaseApplication.longitude), new LatLng(Double.parseDouble(longitudes[1]), Double.parseDouble(longitudes[0]))) / 1000;
            int dis = (int) distance;
            // Under 1 km one decimal is shown, so 0.46 shows "0.5"; 0.03 formats as "0.0" and is
            // replaced with "0.1", so a nearby order never reads as zero distance.
            if (dis == 0) {
                DecimalFormat decimalFormat = new DecimalFormat("0.0");
                distanceView.setText(decimalFormat.format(distance));
                if ("0.0".equals(decimalFormat.format(distance))) {
                    distanceView.setText("0.1");
                }
            } else {
                // At 1 km or more the value is cut, not rounded: 3.9 km shows "3".
                distanceView.setText(dis + "");
            }
        } else {
            distanceView.setText("0");
        }
    }
    //</editor-fold>

    //<editor-fold desc="绑定事件">
    private void bindClickListeners() {
        callPhoneView.setOnClickListener(this);
        gotoView.setOnClickListener(this);
    }
    //</editor-fold>

    //<editor-fold desc="定位">
    private void startLocation() {
        // The client is built on the application context held in BaseApplication.
        locationClient = new AMapLocationClient(BaseApplication.appContext);
        locationClient.setLocationListener(locationListener);
        locationOption = new AMapLocationClientOption();
        //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // One fix only, taking the latest result, and with the cache disabled so a stored position
        // is not returned.
        locationOption.setOnceLocation(true);
        locationOption.setOnceLocationLatest(true);
        //设置网络请求超时时间
        locationOption.setHttpTimeOut(20000);
        locationOption.setLocationCacheEnable(false);
        //给定位客户端对象设置定位参数
        locationClient.setLocationOption(locationOption);
        // The ready flag is set before the fix arrives, whatever its outcome.
        BaseApplication.locationReady = true;
        //启动定位
        locationClient.startLocation();
    }
    //</editor-fold>

    //<editor-fold desc="接收到结果">
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 is the one the cancel receiver starts with; only a RESULT_OK return
        // closes the host activity.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }
    //</editor-fold>

    //<editor-fold desc="单击事件处理">
    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            //拨打电话
            case R.id.order_detail_call_phone:
                // A confirmation dialog comes before dialing; ACTION_DIAL opens the dialer with
                // the number filled in rather than placing the call.
                SureSingleDialog.Builder builder = new SureSingleDialog.Builder(getContext()).setTitle("是否要拨打电话？")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // The positive button checks product and phone for null, because
                                // the dialog can be shown even when no product was passed.
                                if (product != null && product.getPhone() != null) {
                                    //用intent启动拨打电话
                                    Uri uri = Uri.parse("tel:" + product.getPhone());
                                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, uri);
                                    startActivity(dialIntent);
                                }
                            }
                        });
                SureSingleDialog sureSingleDialog = builder.create();
                // Touching outside does not close the dialog, so the user has to choose one of the
                // two buttons.
                sureSingleDialog.setCanceledOnTouchOutside(false);
                sureSingleDialog.show();
                break;
            //跳转地图
            case R.id.order_detail_goto:
                // The route screen needs both a network connection and a known position; each
                // missing condition has its own toast.
                if (BaseApplication.networkConnected) {
                    if (BaseApplication.latitude != 0) {
                        intent = new Intent(getActivity(), ContainerActivityS.class);
                        // The clicked view's id goes in as "id" together with the product, and the
                        // host activity is finished once the new screen starts.
                        intent.putExtra("id", view.getId());
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("product", product);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        ToastUtils.show(getActivity(), "定位失败，无法显示路线");
                    }
                } else {
                    ToastUtils.show(getActivity(), "请检查网络连接");
                }
                break;
        }
    }
    //</editor-fold>

    //<editor-fold desc="创建视图">
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_detail_for, container, false);
        // AutoLayout is set to scale from the device's own screen size before the views are used.
        AutoLayoutConifg.getInstance().useDeviceSize();
        initViews();
        bindClickListeners();
        //取消订单广播
        cancelReceiver = new OrderDetailCancleReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.weldero.msater.receiver.OrderDetailCancleReceiver");
        // Any sender of this action string triggers the cancel flow for the order shown here.
        getActivity().registerReceiver(cancelReceiver, intentFilter);

        product = (Product) getActivity().getIntent().getSerializableExtra("product");
        if (product != null) {
            fillData();
            // A location request starts only when no position is stored; otherwise the stored
            // position is used as is.
            if (BaseApplication.latitude == 0) {
                startLocation();
            }
        }
        return rootView;
    }
    //</editor-fold>

    //<editor-fold desc="onCreate">
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    //</editor-fold>

    //<editor-fold desc="destroy">
    @Override
    public void onDestroy() {
        // cancelReceiver is always set in onCreateView, so this check only matters if the view was
        // never created.
        if (cancelReceiver != null) {
            getActivity().unregisterReceiver(cancelReceiver);
        }
        // The listener may already have stopped and released the client; this covers a fix that
        // had not arrived before the fragment is destroyed.
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        super.onDestroy();
    }
    //</editor-fold>

    //<editor-fold desc="baidu">
    @Override
    public void onPause() {
        super.onPause();
        // StatService pause and resume calls are paired so page time is tracked for this fragment.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
    //</editor-fold>

    //<editor-fold desc="取消广播">
    public class OrderDetailCancleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //跳转到取消订单页面
            if (product == null) return;
            // Only status "1", "2" or "3" can be cancelled; other statuses just show a toast.
            if (product.getStatus().equals("1") || product.getStatus().equals("2") || product.getStatus().equals("3")) {
                Intent intent1 = new Intent(getActivity(), ContainerActivityS.class);
                intent1.putExtra("id", 123456);
                intent1.putExtra("order_id", product.getId());
                // Started for result with request code 100, so onActivityResult closes the host
                // activity once the cancel screen returns RESULT_OK.
                startActivityForResult(intent1, 100);
            } else {
                ToastUtils.show(getActivity(), "该订单不可取消");
            }
        }
    }
    //</editor-fold>
}
