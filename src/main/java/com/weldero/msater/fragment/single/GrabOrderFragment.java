/*
 * Displays a single order on a map with its time, price, note and distance, and lets the signed-in
 * worker book it. onCreateView takes the Product from the host activity's intent, geocodes its
 * region to place the marker, and fills the text either at once, when BaseApplication already
 * holds coordinates, or after a one-shot location request. A tap on the confirm button passes the
 * account-state and deposit checks in onClick, then an optional agreement step in tryGrabOrder
 * that re-enters through onActivityResult, then the booking dialog, whose confirm runs grabOrder.
 * grabOrder posts a signed form on a background thread and turns the response code into
 * main-thread dialogs and broadcasts.
 */
package com.weldero.msater.fragment.single;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.control.ContainerActivityS;
import com.weldero.msater.activity.login.CorporateIdentityJoinActivity;
import com.weldero.msater.activity.login.JoinActivity;
import com.weldero.msater.activity.login.SignAgreementActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.bean.product.Product;
import com.weldero.msater.dialog.BackMarginDialog;
import com.weldero.msater.dialog.ReadySingleDialog;
import com.weldero.msater.dialog.ReadySingleFailureDialog;
import com.weldero.msater.dialog.ReadySingleSuccessDialog;
import com.weldero.msater.utils.countdown.DateFormatUtil;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.map.MapFormatter;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.region.RegionData;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * 接单页面
 */
public class GrabOrderFragment extends Fragment implements View.OnClickListener,
        GeocodeSearch.OnGeocodeSearchListener{

    // 视图
    private View rootView;
    // 时间
    private TextView timeText;
    // 标题
    private ImageView titleImage;
    private TextView titleText;
    // 地址
    private TextView addressText;
    // 备注
    private TextView noteText;
    // 金额
    private TextView countText;
    // 距离
    private TextView distanceText;
    // 我要接单
    private TextView sureButton;
    // 返回
    private TextView backButton;
    // 地图
    private MapView mapView = null;

    // 底部面板
    private SlidingDrawer drawer;

    // 上拉、下拉
    private ImageView pullUpImage;
    /**
     * The pull-up pair is meant for the closed drawer and the pull-down pair for the open one; the
     * drawer listeners in setListeners swap their visibility on each open or close.
     */
    private TextView pullUpText;
    private ImageView pullDownImage;
    private TextView pullDownText;

    // 订单
    private Product product;

    // 参数
    private Map<String,String> requestParams;

    // 加载弹窗
    private LoadingDialog loadingDialog;

    // 抢单弹窗
    private ReadySingleDialog readySingleDialog;

    // 高德地图
    private AMap map;
    // 标记
    private Marker marker;
    // 地图搜索
    private GeocodeSearch geocodeSearch;
    // 图片加载设置
    private ImageOptions imageOptions = new ImageOptions.Builder()
            // 不使用内存缓存
            .setUseMemCache(false)
            .setConfig(Bitmap.Config.ARGB_8888)
            .build();

    // 定位
    //声明AMapLocationClient类对象
    public AMapLocationClient locationClient = null;
    //异步获取定位结果
    public AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // The client was configured in startLocation for a single result, so it is stopped and
            // released on the first callback whatever the outcome; onDestroy also stops and
            // releases it while the field is non-null.
            locationClient.stopLocation();
            locationClient.onDestroy();
            if (amapLocation != null) {
                // Only an error code of 0 counts as a position; on any other code, or a null
                // location, the stored coordinates stay unchanged and refreshOrderInfo is not
                // called from this callback.
                if (amapLocation.getErrorCode() == 0) {
                    // The position goes into the application-wide fields, so the next time this
                    // fragment is created onCreateView sees a non-zero latitude and fills the
                    // order details without starting a new request.
                    BaseApplication.latitude = amapLocation.getLatitude();
                    BaseApplication.longitude = amapLocation.getLongitude();
                    refreshOrderInfo();
                }
            }
        }
    };
    //声明AMapLocationClientOption对象
    public AMapLocationClientOption locationOption = null;

    /**
     * 初始化视图
     */
    private void bindViews() {
        timeText = rootView.findViewById(R.id.grab_order_time);
        titleImage = rootView.findViewById(R.id.grab_order_title_image);
        titleText = rootView.findViewById(R.id.grab_order_title);
        addressText = rootView.findViewById(R.id.grab_order_address);
        noteText = rootView.findViewById(R.id.grab_order_note);
        countText = rootView.findViewById(R.id.grab_order_count);
        distanceText = rootView.findViewById(R.id.grab_order_distance);
        sureButton = rootView.findViewById(R.id.grab_order_sure);
        backButton = rootView.findViewById(R.id.grab_order_back);

        // The drawer's open and close callbacks are wired in setListeners, which must run after
        // this method because it dereferences these fields.
        drawer = rootView.findViewById(R.id.grab_order_show);
        pullUpImage = rootView.findViewById(R.id.grab_order_image_pull_up);
        pullUpText = rootView.findViewById(R.id.grab_order_text_pull_up);
        pullDownImage = rootView.findViewById(R.id.grab_order_image_pull_down);
        pullDownText = rootView.findViewById(R.id.grab_order_text_pull_down);
    }

    /**
     * 显示提示弹窗
     */
    private void showRemindDialog(String message) {
        // Used when the deposit check in onClick fails. Cancel only closes it; the positive button
        // closes it and opens ContainerActivityS, passing R.id.mine_certification under the key
        // id.
        BackMarginDialog dialog = new BackMarginDialog.Builder(getActivity())
                .setMessage(message)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("前往", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(getActivity(), ContainerActivityS.class);
                        intent.putExtra("id",R.id.mine_certification);
                        startActivity(intent);
                    }
                })
                .create();
        // A touch outside does not close the dialog, so it ends through one of its two buttons or
        // the back key, which this setting does not cover.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 预约抢单
     */
    private void grabOrder(String price,String time) {
        // Each branch of the response handling below closes the spinner again, either with
        // hideLoading or, in the 200 branch, with a direct dismiss on the main thread.
        showLoading();
        // A fresh map is built on each call and stored in the requestParams field, which the
        // background Runnable reads when it posts the form.
        requestParams = new HashMap<String,String>();
        requestParams.put("user_id",BaseApplication.currentUser.getUserId());
        requestParams.put("order_id",product.getOrderId());
        requestParams.put("time",time);
        // A price of 面议 is sent as 0, mirroring refreshOrderInfo, which shows 面议 for a stored
        // price of 0.00; any other string, null included, is put in as given.
        if (price != null && price.equals("面议")) {
            requestParams.put("price","0");
        }
        else {
            requestParams.put("price",price);
        }

        // 后台提交预约请求
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The timestamp is taken once and used both inside the signed text and as the
                // timestamp query parameter, so the two always carry the same value.
                long time = System.currentTimeMillis();

                // 签名加密
                String sign = SignUtils.sign("createorderready" + time + "SIGN_SALT_PLACEHOLDER");
                // The signature is appended directly after Api.createOrderReadyUrl and the
                // timestamp follows as its own query parameter; the signed text is the action
                // name, this timestamp and a fixed suffix concatenated in that order.
                String url = Api.createOrderReadyUrl + sign + "&timestamp=" + time;
                // Api.postForm runs synchronously on this worker thread and its string result is
                // parsed below; a body that is not JSON, or that lacks a code field, throws
                // JSONException and lands in the catch at the end.
                String result = Api.postForm(requestParams,"UTF-8",url);

                try {
                    // The body must be a JSON object; code and message are read as strings with
                    // getString, which throws when the field is absent.
                    JSONObject jsonObject = new JSONObject(result);

                    // The code is compared as text. 200 is success, each other listed code picks a
                    // fixed message, and 407 or any unlisted code shows the server's message
                    // instead.
                    if (jsonObject.getString("code").equals("200")) {
                        // On success the server's data string, and a readyState of the literal
                        // text null, are written into the shared Product before any UI work is
                        // posted.
                        product.setReadyData(jsonObject.getString("data"));
                        product.setReadyState("null");
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // This branch dismisses the spinner directly because it already
                                // runs inside a main-thread Runnable, unlike the other branches,
                                // which call hideLoading.
                                loadingDialog.dismiss();
                                ReadySingleSuccessDialog dialog =
                                        new ReadySingleSuccessDialog.Builder(getActivity())
                                                .setMessage("订单正在PK中，预计30分钟后结束")
                                                .setOnConfirmListener(new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                        // Confirming any result dialog in this method
                                                        // finishes the host activity, so the user leaves
                                                        // this order instead of staying on it.
                                                        getActivity().finish();
                                                    }
                                                })
                                                .build();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();

                                // 刷新状态广播
                                Intent intent = new Intent();
                                // Three broadcasts follow in this order: a plain SingleReceiver
                                // action, an OrderReceiver action with type 9, and a
                                // HomeActicityReceiver action with type 3. Receivers match these
                                // exact action strings, spelling included.
                                intent.setAction("com.weldero.msater.receiver.SingleReceiver");
                                getActivity().sendBroadcast(intent);

                                // 刷新订单广播
                                intent = new Intent();
                                intent.putExtra("type","9");
                                intent.setAction("com.weldero.msater.receiver.OrderReceiver");
                                getActivity().sendBroadcast(intent);

                                // 刷新首页状态广播
                                intent = new Intent();
                                intent.setAction("com.weldero.msater.receiver.HomeActicityReceiver");
                                intent.putExtra("type","3");
                                getActivity().sendBroadcast(intent);
                            }
                        });
                    }
                    else if (jsonObject.getString("code").equals("410")) {
                        // Code 410 means the order was already taken. The spinner is hidden, a
                        // failure dialog is posted, and SingleReceiver is notified, here straight
                        // from the worker thread, since Context.sendBroadcast may be called from
                        // any thread.
                        hideLoading();
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ReadySingleFailureDialog dialog =
                                        new ReadySingleFailureDialog.Builder(getContext())
                                                .setMessage("抱歉，该订单已被抢，请重新选择")
                                                .setOnConfirmListener(new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                        getActivity().finish();
                                                    }
                                                })
                                                .build();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            }
                        });

                        // 刷新状态广播
                        Intent intent = new Intent();
                        intent.setAction("com.weldero.msater.receiver.SingleReceiver");
                        getActivity().sendBroadcast(intent);
                    }
                    else if (jsonObject.getString("code").equals("404")) {
                        // Code 404 gives only a toast; the activity stays open, so the user can
                        // try again.
                        hideLoading();
                        // 抢单失败
                        ToastUtils.showOnUiThread(getActivity(),"抱歉，抢单失败");
                    }
                    else if (jsonObject.getString("code").equals("405")) {
                        // Code 405 (too many orders in PK) shows a dialog without any broadcast,
                        // as do 402 and 406 below.
                        hideLoading();
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ReadySingleFailureDialog dialog =
                                        new ReadySingleFailureDialog.Builder(getContext())
                                                .setMessage("抱歉，请休息一会，PK中订单数量过多")
                                                .setOnConfirmListener(new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                        getActivity().finish();
                                                    }
                                                })
                                                .build();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            }
                        });
                    }
                    else if (jsonObject.getString("code").equals("401")) {

                        // Code 401 (the order's bookings are full) and 403 below (already booked)
                        // also send the SingleReceiver broadcast after posting their dialog.
                        hideLoading();
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ReadySingleFailureDialog dialog =
                                        new ReadySingleFailureDialog.Builder(getContext())
                                                .setMessage("抱歉，该订单预约数已满，清重新选择")
                                                .setOnConfirmListener(new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                        getActivity().finish();
                                                    }
                                                })
                                                .build();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            }
                        });

                        // 刷新状态广播
                        Intent intent = new Intent();
                        intent.setAction("com.weldero.msater.receiver.SingleReceiver");
                        getActivity().sendBroadcast(intent);
                    }
                    else if (jsonObject.getString("code").equals("403")) {
                        hideLoading();
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ReadySingleFailureDialog dialog =
                                        new ReadySingleFailureDialog.Builder(getContext())
                                                .setMessage("该订单已预约成功，请勿重复选择")
                                                .setOnConfirmListener(new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                        getActivity().finish();
                                                    }
                                                })
                                                .build();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            }
                        });

                        // 刷新状态广播
                        Intent intent = new Intent();
                        intent.setAction("com.weldero.msater.receiver.SingleReceiver");
                        getActivity().sendBroadcast(intent);
                    }
                    else if (jsonObject.getString("code").equals("402")) {
                        // Code 402 refuses the booking because too many orders are still
                        // unfinished; no broadcast is sent.
                        hideLoading();
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ReadySingleFailureDialog dialog =
                                        new ReadySingleFailureDialog.Builder(getContext())
                                                .setMessage("抱歉，预约失败，待完成订单过多，请先完成后再抢")
                                                .setOnConfirmListener(new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                        getActivity().finish();
                                                    }
                                                })
                                                .build();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            }
                        });
                    }
                    else if (jsonObject.getString("code").equals("406")) {
                        // Code 406 reports an insufficient 叮咚币 balance with a fixed message.
                        hideLoading();
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ReadySingleFailureDialog dialog =
                                        new ReadySingleFailureDialog.Builder(getContext())
                                                .setMessage("叮咚币不足无法抢单")
                                                .setOnConfirmListener(new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                        getActivity().finish();
                                                    }
                                                })
                                                .build();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            }
                        });
                    }
                    else if (jsonObject.getString("code").equals("407")) {
                        hideLoading();
                        // The message is read here on the worker thread and captured as final for
                        // the main-thread Runnable; if the field is missing, getString throws
                        // before any dialog is posted and the catch shows the generic toast.
                        final String message = jsonObject.getString("message");
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ReadySingleFailureDialog dialog =
                                        new ReadySingleFailureDialog.Builder(getContext())
                                                .setMessage(message)
                                                .setOnConfirmListener(new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                        getActivity().finish();
                                                    }
                                                })
                                                .build();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            }
                        });
                    }
                    else {
                        // Any code not listed above is handled like 407, showing the server's
                        // message text; only the explicit match on 407 tells the two apart.
                        hideLoading();
                        final String message = jsonObject.getString("message");
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ReadySingleFailureDialog dialog =
                                        new ReadySingleFailureDialog.Builder(getContext())
                                                .setMessage(message)
                                                .setOnConfirmListener(new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                        getActivity().finish();
                                                    }
                                                })
                                                .build();
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // Reached when the response is not JSON, or lacks code or a needed message
                    // field; the spinner is hidden and a toast is shown without finishing the
                    // activity.
                    hideLoading();
                    // 抢单失败
                    ToastUtils.showOnUiThread(getActivity(),"抱歉，抢单失败");
                }
            }
        });
    }

    /**
     * 刷新订单信息
     */
    private void refreshOrderInfo() {
        // With timeType -1, serviceTime is read as epoch seconds and shown as 今天HH:mm, or as a
        // full date and time when it is not today. timeType 0 shows 24小时后, and null or any other
        // value shows 24小时内.
        if (product.getTimeType() != null && product.getTimeType().equals("-1")) {
            try {
                long timestamp = Long.parseLong(product.getServiceTime());
                // Seconds become milliseconds here; the multiplication is done on a long.
                Date date = new Date(timestamp*1000);
                // isToday receives the raw seconds string, not the Date built above, and only its
                // exact result 今天 selects the short format.
                if (DateFormatUtil.isToday(product.getServiceTime()).equals("今天")) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                    timeText.setText("今天" + dateFormat.format(date));
                }
                else {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    timeText.setText(dateFormat.format(date));
                }
            }
            catch (NumberFormatException exception) {
                // A serviceTime that is not a whole number leaves the time text blank.
                timeText.setText("");
            }
        }
        else if (product.getTimeType() != null && product.getTimeType().equals("0")) {
            timeText.setText("24小时后");
        }
        else {
            timeText.setText("24小时内");
        }
        // The image path is appended to a fixed host prefix and loaded with imageOptions, which
        // turns the memory cache off.
        x.image().bind(titleImage, "http://www.image-host.example" + product.getImagePath(),imageOptions);
        titleText.setText(product.getTitle());
        addressText.setText(product.getAddress());
        // A note equal to the text null shows 暂无备注; any other note is prefixed with 备注：.
        if (product.getNote().equals("null")) {
            noteText.setText("暂无备注");
        }
        else {
            noteText.setText("备注：" + product.getNote());
        }
        // Only the exact string 0.00 counts as negotiable. Other prices are parsed and truncated
        // toward zero, so 149.99 shows as ¥149 and 0.5 as ¥0.
        if (product.getPrice().equals("0.00")) {
            countText.setText("面议");
        }
        else {
            countText.setText("¥" + (int)(Double.parseDouble(product.getPrice())));
        }
        // 距离计算
        if (BaseApplication.latitude != 0  &&
            !product.getLocation().equals("null") &&
            !product.getLocation().equals("暂未查询到地址")) {
            // The location text is a comma-separated pair read longitude first: s[0] becomes the
            // longitude and s[1] the latitude of the LatLng. A cached latitude of exactly 0 counts
            // as no device position, and the texts null and 暂未查询到地址 count as no order location.
            String[] s = product.getLocation().split(",");
            // 计算距离
            int distance = (int)(AMapUtils.calculateLineDistance(
                    new LatLng(BaseApplication.latitude,BaseApplication.longitude),
                    new LatLng(Double.parseDouble(s[1]),Double.parseDouble(s[0])))
                    /1000);
            // calculateLineDistance returns metres, and dividing by 1000 and casting gives whole
            // kilometres, so 2600 m shows as 2. Below 1 km the value is recomputed as a float and
            // shown with one decimal, so 420 m shows 0.4; anything that formats to 0.0, such as 30
            // m, is raised to 0.1, so a nearby order never reads as zero.
            if (distance == 0) {
                DecimalFormat df = new DecimalFormat("0.0");
                float jl = AMapUtils.calculateLineDistance(
                        new LatLng(BaseApplication.latitude, BaseApplication.longitude),
                        new LatLng(Double.parseDouble(s[1]), Double.parseDouble(s[0])))
                        /1000;
                distanceText.setText(df.format(jl));
                if ("0.0".equals(df.format(jl))) {
                    distanceText.setText("0.1");
                }
            }
            else {
                distanceText.setText(distance + "");
            }
        }
        else {
            // Shown whenever either side lacks coordinates, including an order location of null or
            // the not-found text.
            distanceText.setText("定位失败");
        }
    }

    /**
     * 监听
     */
    private void setListeners() {
        // Both buttons go to onClick, which tells them apart by view id.
        sureButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // The scroll callbacks are empty; only the open and close listeners below change anything.
        drawer.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {
            @Override
            public void onScrollStarted() {

            }

            @Override
            public void onScrollEnded() {

            }
        });
        // Opening hides the pull-up hint and shows the pull-down hint; closing does the reverse,
        // so after any drawer movement exactly one pair is visible.
        drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                pullUpImage.setVisibility(View.GONE);
                pullUpText.setVisibility(View.GONE);
                pullDownImage.setVisibility(View.VISIBLE);
                pullDownText.setVisibility(View.VISIBLE);
            }
        });

        drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                pullUpImage.setVisibility(View.VISIBLE);
                pullUpText.setVisibility(View.VISIBLE);
                pullDownImage.setVisibility(View.GONE);
                pullDownText.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 请求存储读写权限
     */
    private void requestStoragePermission() {
        // Both permissions are requested together when either one is missing, with request code
        // 8888. The request goes through the activity, so its result is delivered to the
        // activity's permission callback, not to onActivityResult here.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    8888);
        }
    }

    /**
     * 填写加入信息
     */
    private void navigateToJoin() {
        // Reached when onClick sees account state 0: the toast says the review did not pass, then
        // the join form that matches the account type opens.
        ToastUtils.show(getActivity(),"审核暂未通过，请重新填写信息提交");
        Intent intent;
        // isCompany 1 selects the company form and any other value the individual form; in both
        // cases the user id goes along as the userId extra.
        if (BaseApplication.currentUser.getIsCompany().equals("1")) {
            intent = new Intent(getActivity(),CorporateIdentityJoinActivity.class);
        }
        else {
            intent = new Intent(getActivity(),JoinActivity.class);
        }
        intent.putExtra("userId", BaseApplication.currentUser.getUserId());
        startActivity(intent);
    }

    /**
     * 抢单
     */
    private void tryGrabOrder() {
        // When fieldSix is 1, fieldOne is neither null nor the text null, and fieldTwo is 0, the
        // user is routed to SignAgreementActivity, which here needs both storage permissions, and
        // the booking dialog is not reached on this call. After RESULT_OK, onActivityResult calls
        // this method again, which re-evaluates these same fields, so the dialog opens only once
        // they no longer match.
        if (BaseApplication.currentUser.getFieldSix() != null &&
                BaseApplication.currentUser.getFieldSix().equals("1") &&
                BaseApplication.currentUser.getFieldOne() != null &&
                !BaseApplication.currentUser.getFieldOne().equals("null") &&
                BaseApplication.currentUser.getFieldTwo() != null &&
                BaseApplication.currentUser.getFieldTwo().equals("0")) {
            // 有读写权限
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                ToastUtils.show(getActivity(),"请先签署师傅版电子协议");
                // Request code 108 ties the agreement screen's result back to onActivityResult.
                startActivityForResult(new Intent(getActivity(), SignAgreementActivity.class),108);
            }
            else {
                // Without both permissions the agreement screen is not opened; the permission
                // prompt is raised instead.
                ToastUtils.show(getActivity(),"无访问SD卡权限，请先设置，否则无法抢单");
                requestStoragePermission();
            }
            return;
        }
        // The booking dialog is built once per fragment and reused on later taps, so its listener
        // and settings are set only here.
        if (readySingleDialog == null) {
            readySingleDialog = new ReadySingleDialog.Builder(getActivity())
                    .setOnConfirmListener(new ReadySingleDialog.OnSingleConfirmListener() {
                        @Override
                        public void onConfirm(ReadySingleDialog dialog,
                                              String price, String time) {
                            // The network flag is checked at confirm time, not when the dialog
                            // opened; in either case the dialog is cancelled afterwards.
                            if (BaseApplication.networkConnected) {
                                grabOrder(price,time);
                            }
                            else {
                                ToastUtils.show(getActivity(),"请检查网络连接");
                            }
                            dialog.cancel();
                        }
                    })
                    .build();
            // A touch outside does not dismiss the booking dialog; it closes through its confirm
            // callback, which cancels it after every confirm.
            readySingleDialog.setCanceledOnTouchOutside(false);
        }
        readySingleDialog.show();
    }

    /**
     * 初始化地图
     */
    private void initMap() {
        // The map and marker are created only on the first call; the marker is anchored at the
        // icon's centre, uses the default marker at hue 240, and is moved later by
        // onGeocodeSearched.
        if (map == null) {
            map = mapView.getMap();
            marker = map.addMarker(
                    new MarkerOptions()
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.defaultMarker(240.0F))
            );
        }
        // A new GeocodeSearch is made on every call, with this fragment as the listener for both
        // forward and reverse results.
        geocodeSearch = new GeocodeSearch(getActivity());
        //设置监听
        geocodeSearch.setOnGeocodeSearchListener(this);

        // 地址匹配
        String[] s = RegionData.findRegionPath(product.getRegion());
        // findRegionPath turns the order's region into a path array. When it returns null no
        // search starts and the map keeps its initial view; searchAddress reads three entries, so
        // a non-null path needs at least three.
        if (s != null) {
            searchAddress(s);
        }
    }

    /**
     * 启动定位功能
     */
    private void startLocation() {
        //初始化定位
        locationClient = new AMapLocationClient(BaseApplication.appContext);
        //设置定位回调监听
        locationClient.setLocationListener(locationListener);

        //初始化AMapLocationClientOption对象
        locationOption = new AMapLocationClientOption();
        //高精度定位模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //获取一次定位结果
        locationOption.setOnceLocation(true);
        //获取最近精度最高的一次定位结果
        locationOption.setOnceLocationLatest(true);
        //单位是毫秒
        locationOption.setHttpTimeOut(20*1000);
        //关闭缓存机制
        locationOption.setLocationCacheEnable(false);
        //给定位客户端对象设置定位参数
        locationClient.setLocationOption(locationOption);
        // locationReady is set before the client starts; the single result then arrives in
        // locationListener, which releases the client and fills the order details.
        BaseApplication.locationReady = true;
        //启动定位
        locationClient.startLocation();
    }

    /**
     * 显示菊花
     */
    private void showLoading() {
        // Both loading helpers post to the main thread because grabOrder calls hideLoading from
        // its worker thread.
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.show();
            }
        });
    }

    /**
     * 隐藏菊花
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
     * 地理编码检索地址
     */
    public void searchAddress(String[] s) {
        // 异步地理编码查询
        GeocodeQuery query = new GeocodeQuery(s[0] + s[1] + s[2] + product.getStreetAddress(), s[1]);
        // The query text joins the three region-path entries with the order's street address, and
        // the second entry serves as the city; the result arrives asynchronously in
        // onGeocodeSearched.
        geocodeSearch.getFromLocationNameAsyn(query);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 108 comes from the agreement screen started in tryGrabOrder. Only RESULT_OK
        // retries, so backing out of the agreement does nothing further.
        if (requestCode == 108 && resultCode == Activity.RESULT_OK) {
            tryGrabOrder();
        }
    }

    @Override
    public void onClick(View v) {
        // The grab button checks the account state in BaseApplication.currentUser. Active "1" means
        // the account is under review and blocks booking. "2" and "3" go on to the deposit check.
        // "0" opens the join form. Any other value does nothing.
        switch (v.getId()) {
            case R.id.grab_order_back:
                // 返回
                getActivity().finish();
                break;
            case R.id.grab_order_sure:
                // 我要接单
                if (BaseApplication.currentUser.getActive().equals("1")) {
                    ToastUtils.show(getActivity(),"您的信息处于审核中，暂无法接单");
                    return;
                }
                else if (BaseApplication.currentUser.getActive().equals("2") ||
                            BaseApplication.currentUser.getActive().equals("3")) {
                    // Company and individual accounts use separate flag and threshold pairs:
                    // getIsBondMoneyCompany with getBondMoneyCompany, and getIsBondMoney with
                    // getBondMoneyUser. A flag of 0 skips the comparison; otherwise the
                    // getBondMoney balance must be at least the threshold. With a threshold of
                    // 1000, a balance of 500 shows the top-up dialog, 0 shows the pay-first dialog
                    // and 1000 proceeds. Long.parseLong throws NumberFormatException on text that
                    // is not a whole number, such as 500.00.
                    if (BaseApplication.currentUser.getIsCompany().equals("1")) {
                        // 企业师傅
                        if (BaseApplication.currentUser.getIsBondMoneyCompany().equals("0") ||
                            Long.parseLong(BaseApplication.currentUser.getBondMoney()) >=
                        Long.parseLong(BaseApplication.currentUser.getBondMoneyCompany())) {
                            tryGrabOrder();
                        }
                        else {
                            // The balance is compared here as text, so only the exact string 0
                            // gets the pay-first message; any other shortfall gets the top-up
                            // message.
                            if (BaseApplication.currentUser.getBondMoney().equals("0")) {
                                showRemindDialog("请先进入个人页面支付保证金，方可进行抢单");
                            }
                            else {
                                showRemindDialog("保证金余额不足，请前往保证金页面支付，否则无法抢单");
                            }
                        }
                    }
                    else {
                        // 普通师傅
                        if (BaseApplication.currentUser.getIsBondMoney().equals("0") ||
                                Long.parseLong(BaseApplication.currentUser.getBondMoney()) >=
                                        Long.parseLong(BaseApplication.currentUser.getBondMoneyUser())) {
                            tryGrabOrder();
                        }
                        else {
                            if (BaseApplication.currentUser.getBondMoney().equals("0")) {
                                showRemindDialog("请先进入个人页面支付保证金，方可进行抢单");
                            }
                            else {
                                showRemindDialog("保证金余额不足，请前往保证金页面支付，否则无法抢单");
                            }
                        }
                    }
                }
                else if (BaseApplication.currentUser.getActive().equals("0")) {
                    navigateToJoin();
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
                             Bundle savedInstanceState) {
        // The layout is inflated without attaching it; views are bound and listeners set before
        // anything else reads these fields.
        rootView = inflater.inflate(R.layout.fragment_grab_order,container,false);
        AutoLayoutConifg.getInstance().useDeviceSize();
        bindViews();
        setListeners();
        // The order comes from the host activity's intent extra product rather than from fragment
        // arguments.
        product = (Product)getActivity().getIntent().getSerializableExtra("product");

        // 地图
        mapView = rootView.findViewById(R.id.grab_order_map);
        //在activity执行onCreate时执行mapView.onCreate(savedInstanceState)，实现地图生命周期管理
        mapView.onCreate(savedInstanceState);
        // mapView.onCreate must run first, because initMap calls getMap and reads product for the
        // geocode search.
        initMap();

        // The loading dialog is created here, before any tap can reach grabOrder, which calls show
        // and dismiss on it.
        loadingDialog = new LoadingDialog(getActivity(),"抢单中...");
        loadingDialog.setCanceledOnTouchOutside(false);

        if (product != null) {
            // A non-zero cached latitude is reused as the device position; otherwise a one-shot
            // location request starts, and refreshOrderInfo runs from locationListener when it
            // succeeds.
            if (BaseApplication.latitude != 0) {
                refreshOrderInfo();
            }
            else {
                startLocation();
            }
        }

        // 信息同步
        if (BaseApplication.networkConnected) {
            // Runs alongside this screen. The account checks in onClick read whatever BaseApplication.currentUser
            // holds at the moment of the tap.
            UserInfoSyncManager.startSync(BaseApplication.appContext);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The loading dialog is dismissed so it is not left showing, and a location request that
        // is still active is stopped and released before the map view is destroyed.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        super.onDestroy();
        // The map view gets the create, resume, pause, save-state and destroy calls from the
        // matching fragment callbacks.
        mapView.onDestroy();
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int resultCode) {
        // A non-success result code is ignored without a message, while a success with an empty
        // list shows the failure toast. Only the first match is used: the camera animates to it at
        // zoom 15 and the marker is moved onto it.
        if (resultCode == AMapException.CODE_AMAP_SUCCESS) {
            if (geocodeResult != null && geocodeResult.getGeocodeAddressList() != null
                    && geocodeResult.getGeocodeAddressList().size() > 0) {
                GeocodeAddress address = geocodeResult.getGeocodeAddressList().get(0);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        MapFormatter.toLatLng(address.getLatLonPoint()), 15));
                marker.setPosition(MapFormatter.toLatLng(address.getLatLonPoint()));
            }
            else {
                // 对不起，定位失败
                ToastUtils.show(getActivity(),"对不起，定位失败");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with StatService.onResume in onResume below.
        StatService.onPause(this);
        //在activity执行onPause时执行mapView.onPause ()，实现地图生命周期管理
        mapView.onPause();
    }

    /**
     * Left empty because this fragment only issues forward geocode queries.
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int resultCode) {

    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        //在activity执行onResume时执行mapView.onResume ()，实现地图生命周期管理
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mapView.onSaveInstanceState (outState)，实现地图生命周期管理
        mapView.onSaveInstanceState(outState);
    }
}
