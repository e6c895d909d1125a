/*
 * Runs one order screen through two stages picked from the Product passed as the "product" extra.
 * Status "2" shows a construction timer that the control button starts and then finishes, each
 * step posting a signed status update in the background. Status "3" shows the payment view, where
 * a bottom popup offers a WeChat QR code or a client-side payment request. The QR path first makes
 * sure a JPush alias is set (stored under "JPUSH_NAME") and then requests the code. A receiver
 * waits for this order's paid status and closes the flow. The shared `params` map, the `counting`
 * flag and `loadingDialog` link the background work to the UI thread.
 */
package com.weldero.msater.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.control.ContainerActivityO;
import com.weldero.msater.base.BaseActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.product.Product;
import com.weldero.msater.dialog.CancelOrderSuccessDialog;
import com.weldero.msater.dialog.QrCodeDialog;
import com.weldero.msater.dialog.SureSingleDialog;
import com.weldero.msater.utils.ToastUtil.ToastUtils;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.rom.DeviceRomUtils;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * The activity is started with a serializable Product under "product"; without it, or with a null
 * status, no stage is set up and nothing is bound.
 */
public class PayMoneyActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout backLayout;     //返回按钮
    private TextView titleText;            //标题栏
    private TextView orderNumText;         //订单编号
    private ImageView titleImage;          //活动图片
    private TextView productTitleText;     //活动标题
    private TextView addressText;          //活动地址
    private TextView noteText;             //订单备注
    private AutoLinearLayout constructionLayout;//施工布局
    private TextView countdownText;        //施工倒计时
    private AutoRelativeLayout paymentLayout;   //收款方式布局
    private EditText otherPriceInput;      //其它费用输入框
    private TextView countText;            //订单费用
    private AutoRelativeLayout totalPriceLayout;//总金额布局
    private TextView totalPriceText;       //总金额
    private TextView tipText;              //提示文字
    private TextView controlButton;        //操作按钮

    private PopupWindow popupWindow;       //支付方式弹窗

    private Product product;               //活动实体类
    private QrCodeDialog qrCodeDialog;     //二维码弹窗
    private LoadingDialog loadingDialog;   //加载弹窗
    private SureSingleDialog waitingDialog;//确认弹窗

    /**
     * Rebuilt at the start of every request method and read later by that method's background
     * runnable, so a newer request replaces the map that an older runnable still reads.
     */
    private Map<String, String> params;    //请求参数
    private ApiClient apiClient;           //网络请求客户端

    private SharedPreferences prefs;       //本地存储
    private String mobileId;               //移动设备标识
    /**
     * "1" and "2" mark an alias taken from BaseApplication.cityName or districtName after a ROM
     * check, and "0" marks a serial- or time-based alias; the value is sent as phone_type and
     * decides whether the QR request waits for the alias callback.
     */
    private String phoneType = "0";        //设备类型
    private PayMoneyReceiver payReceiver;  //支付接收器
    /**
     * Volatile because the timer loop reads it on a background thread while the UI thread and
     * result callbacks set it.
     */
    private volatile boolean counting = true;       //是否正在计时
    private SureSingleDialog startConfirmDialog;  //开始施工确认框
    private SureSingleDialog finishConfirmDialog; //结算施工确认框

    /**
     * Memory caching is off, so each bind loads the product image again.
     */
    private ImageOptions imageOptions = new ImageOptions.Builder()
            .setUseMemCache(false)
            .setConfig(Bitmap.Config.ARGB_8888)
            .build();
    /**
     * Always two decimals, e.g. 12.5 becomes "12.50".
     */
    private DecimalFormat priceFormat = new DecimalFormat("0.00");

    /**
     * 极光推送别名设置回调
     */
    private final TagAliasCallback aliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                // Once the alias is accepted it is saved, so later taps on the QR button take the
                // stored-alias branch; for type "0" the QR request is made only here, because the
                // click handler sends it at once only for types "1" and "2".
                case 0:
                    //保存唯一标识
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("JPUSH_NAME", mobileId);
                    editor.commit();

                    if (!phoneType.equals("1") && !phoneType.equals("2")) {
                        requestWxQrCode();
                    }
                    break;
                // The same alias is sent again after 60 seconds through message 1001; for type "0"
                // the loading dialog is closed and an error shown, since no QR request follows
                // this attempt.
                case 6002:
                    aliasHandler.sendMessageDelayed(aliasHandler.obtainMessage(
                            1001, alias), 1000 * 60);
                    if (!phoneType.equals("1") && !phoneType.equals("2")) {
                        hideLoading();
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showError(PayMoneyActivity.this, "二维码生成失败，请稍后再试");
                            }
                        });
                    }
                    break;
                // Sent again at once with the alias cut to its first 40 characters.
                case 6004:
                    aliasHandler.sendMessage(aliasHandler.obtainMessage(
                            1001, alias.substring(0, 40)));
                    break;
                default:
                    hideLoading();
                    if (!phoneType.equals("1") && !phoneType.equals("2")) {
                        hideLoading();
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showError(PayMoneyActivity.this, "二维码生成失败，请稍后再试");
                            }
                        });
                    }
                    break;
            }
        }
    };
    /**
     * alias设置
     */
    private final Handler aliasHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1001:
                    JPushInterface.setAliasAndTags(PayMoneyActivity.this, (String) msg.obj,
                            null, aliasCallback);
                    break;
            }
        }
    };

    /**
     * 其它费用输入监听
     */
    TextWatcher priceWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The field is read as a whole number in the same unit as price1; an empty field shows
            // price1 alone.
            if (!otherPriceInput.getText().toString().equals("")) {
                // Values over 10000 are replaced with "10000", which fires this listener again
                // with a value that passes, and the cursor goes after the fifth digit.
                if (Long.parseLong(otherPriceInput.getText().toString()) > 10000) {
                    otherPriceInput.setText("10000");
                    otherPriceInput.setSelection(5);
                }
                // E.g. price1 "120.00" and input "30" give "¥150.00".
                totalPriceText.setText("¥" + priceFormat.format(Float.parseFloat(product.getPrice1()) +
                        Float.parseFloat(otherPriceInput.getText().toString())) + "");
            } else {
                totalPriceText.setText("¥" + priceFormat.format(Float.parseFloat(product.getPrice1())) + "");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 格式化已用时间
     *
     * @param time 已用毫秒数
     * @return 时:分:秒 格式的字符串
     */
    private String formatCountdown(long time) {
        // Each unit is counted from the whole elapsed time and then floored, e.g. 65,000 ms gives
        // 65 seconds, 1 minute and 0 hours.
        long second = (long) Math.floor(time / 1000.00f);
        long minute = (long) Math.floor((time / 60) / 1000.00f);
        long hours = (long) Math.floor((time / 60 / 60) / 1000.00f);
        // Under an hour the seconds are taken from what is left after whole minutes, e.g. 65,000
        // ms gives "00:01:05".
        if (hours == 0) {
            if (minute == 0) {
                return second < 10 ? "00:00:0" + second : "00:00:" + second;
            } else if (minute < 10) {

                // Long division runs before the value becomes a double, so the result is already a
                // whole number of seconds.
                double second2 = (time - (minute * 60 * 1000)) / 1000;
                return (long) Math.floor(second2) < 10 ? "00:0" + minute + ":0" + (long) Math.floor(second2) :
                        "00:0" + minute + ":" + (long) Math.floor(second2);

            } else {
                double second2 = (time - (minute * 60 * 1000)) / 1000;
                return (long) Math.floor(second2) < 10 ? "00:" + minute + ":0" + (long) Math.floor(second2) :
                        "00:" + minute + ":" + (long) Math.floor(second2);
            }
        } else if (hours < 10) {
            long time2 = time - (hours * 60 * 60 * 1000);
            // Both divisions are integer divisions on longs, so minute2 is a whole number before
            // the floor.
            double minute2 = (time2 / 60) / (long) 1000.0;
            if ((long) Math.floor(minute2) < 10) {
                double second2 = (time2 - ((long) Math.floor(minute2) * 60 * 1000)) / 1000;
                return (long) Math.floor(second2) < 10 ? "0" + hours + ":0" + (long) Math.floor(minute2) + ":0" + (long) Math.floor(second2) :
                        "0" + hours + ":0" + (long) Math.floor(minute2) + ":" + (long) Math.floor(second2);
            } else {
                double second2 = (time2 - ((long) Math.floor(minute2) * 60 * 1000)) / 1000;
                return (long) Math.floor(second2) < 10 ? "0" + hours + ":" + (long) Math.floor(minute2) + ":0" + (long) Math.floor(second2) :
                        "0" + hours + ":" + (long) Math.floor(minute2) + ":" + (long) Math.floor(second2);
            }
        } else {
            long time2 = time - (hours * 60 * 60 * 1000);
            double minute2 = (time2 / 60) / (long) 1000.0;
            if ((long) Math.floor(minute2) < 10) {
                double second2 = (time2 - ((long) Math.floor(minute2) * 60 * 1000)) / 1000;
                return (long) Math.floor(second2) < 10 ? hours + ":0" + (long) Math.floor(minute2) + ":0" + (long) Math.floor(second2) :
                        hours + ":0" + (long) Math.floor(minute2) + ":" + (long) Math.floor(second2);
            } else {
                double second2 = (time2 - ((long) Math.floor(minute2) * 60 * 1000)) / 1000;
                return (long) Math.floor(second2) < 10 ? hours + ":" + (long) Math.floor(minute2) + ":0" + (long) Math.floor(second2) :
                        hours + ":" + (long) Math.floor(minute2) + ":" + (long) Math.floor(second2);
            }
        }
    }


    /**
     * 显示生成的二维码
     */
    private void showQrCode(final String codeUrl) {
        // Posted to the UI thread because requestWxQrCode calls it from a background thread; the
        // dialog is kept in a field so the payment receiver can dismiss it.
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                qrCodeDialog = new QrCodeDialog.Builder(PayMoneyActivity.this)
                        .setTitleAndQrContent("微信扫码支付", codeUrl)
                        .setCancelButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).build();
                qrCodeDialog.setCanceledOnTouchOutside(false);
                qrCodeDialog.show();
            }
        });
    }

    /**
     * 开始施工计时
     */
    private void startCountdown(final String startTime) {
        // startTime is epoch seconds as text, from startConstruction or the stored arrival time;
        // the loop updates the label until `counting` is set false.
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                //开始时间
                final long startSeconds = Long.parseLong(startTime);

                while (counting) {
                    //更新时间
                    ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            //当前时间
                            long currentMillis = System.currentTimeMillis();
                            // Elapsed milliseconds, e.g. start 1000 s and now 1,065,000 ms give
                            // 65,000 ms, shown as "00:01:05".
                            long currentSeconds = currentMillis - startSeconds * 1000;

                            //设置时间
                            String time = formatCountdown(currentSeconds);
                            countdownText.setText(time);
                        }
                    });

                    //线程等待
                    try {
                        // About ten label updates per second; an interrupt is ignored and the loop
                        // keeps checking the flag.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {

                    }
                }
            }
        });
    }

    /**
     * 绑定界面控件
     */
    private void bindViews() {
        backLayout = (RelativeLayout) findViewById(R.id.pay_money_back);              //返回按钮
        titleText = (TextView) findViewById(R.id.pay_money_title);                    //标题
        orderNumText = (TextView) findViewById(R.id.pay_money_order_num);             //订单编号
        titleImage = (ImageView) findViewById(R.id.pay_money_title_image);            //活动图片
        productTitleText = (TextView) findViewById(R.id.pay_money_title_title);       //活动标题
        addressText = (TextView) findViewById(R.id.pay_money_address);                //活动地址
        noteText = (TextView) findViewById(R.id.pay_money_note);                      //订单备注
        constructionLayout = (AutoLinearLayout) findViewById(R.id.pay_money_layout1); //施工布局
        countdownText = (TextView) findViewById(R.id.pay_money_time_countdown);       //倒计时
        paymentLayout = (AutoRelativeLayout) findViewById(R.id.pay_money_layout2);    //支付方式布局
        otherPriceInput = (EditText) findViewById(R.id.pay_money_other_price);        //其它费用输入框
        // Attached before bindProduct fills the field, so the stored extra charge also updates the
        // total.
        otherPriceInput.addTextChangedListener(priceWatcher);
        countText = (TextView) findViewById(R.id.pay_money_count);                    //订单费用
        totalPriceLayout = (AutoRelativeLayout) findViewById(R.id.pay_money_total_price_layout);//总金额布局
        totalPriceText = (TextView) findViewById(R.id.pay_money_total_price);         //总金额
        tipText = (TextView) findViewById(R.id.pay_money_tip);                        //提示文字
        controlButton = (TextView) findViewById(R.id.pay_money_control);              //操作按钮
    }

    /**
     * 绑定活动信息
     */
    private void bindProduct() {
        orderNumText.setText(product.getOrderNo());
        // The product's file path is appended to a fixed host to build the image URL.
        x.image().bind(titleImage, "http://www.shop.example" + product.getFile(), imageOptions);
        productTitleText.setText(product.getTitle());
        addressText.setText(product.getVagueAdd());
        // The text "null" from the server means there is no note.
        noteText.setText(product.getCause().equals("null") ? "暂无备注" : "备注：" + product.getCause());
        // A price1 of exactly "0.00" shows 面议 instead of an amount; the total still uses the
        // number.
        countText.setText(product.getPrice1().equals("0.00") ? "面议" : "¥" + priceFormat.format(Float.parseFloat(product.getPrice1())));
        totalPriceText.setText("¥" + priceFormat.format(Float.parseFloat(product.getPrice1())));

        // price2 is held in hundredths and shown in whole units through integer division, e.g.
        // "3050" shows as "30".
        if (product.getPrice2() != null && !product.getPrice2().equals(null) && !product.getPrice2().equals("null")) {
            // This setText fires priceWatcher, which adds the charge to the total shown.
            otherPriceInput.setText(Long.parseLong(product.getPrice2()) / 100 + "");
            // Puts the cursor after the last digit.
            otherPriceInput.setSelection(otherPriceInput.getText().toString().length());
        }
    }

    /**
     * 显示支付弹窗
     */
    private void showPopup(View parent) {
        //设置contentView
        View contentView = getLayoutInflater().inflate(R.layout.popwindow_pay, null, false);
        // A full-width, wrap-height, focusable popup anchored to the bottom of the window that
        // holds the tapped view.
        popupWindow = new PopupWindow(contentView,
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.popup);
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

        // Any touch that reaches the content view closes the popup and clears the field; returning
        // false lets the event keep going.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                return false;
            }
        });

        //弹窗按钮事件
        setupPopupButtons(contentView);
    }

    /**
     * 设置弹窗按钮事件
     */
    private void setupPopupButtons(View view) {
        //微信扫码支付
        TextView qrCodePay = (TextView) view.findViewById(R.id.pay_qr_code);
        qrCodePay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //显示加载框
                showLoading();
                // A missing stored alias means no alias has been registered yet, so one must be
                // chosen and sent to JPush.
                mobileId = prefs.getString("JPUSH_NAME", null);
                if (mobileId == null) {
                    // The ROM checks pick BaseApplication.cityName or districtName as the alias
                    // when set.
                    if (DeviceRomUtils.isPrimaryRom() && BaseApplication.cityName != null) {
                        mobileId = BaseApplication.cityName;
                        phoneType = "1";
                    } else if (DeviceRomUtils.isSecondaryRom() && BaseApplication.districtName != null) {
                        mobileId = BaseApplication.districtName;
                        phoneType = "2";
                    } else {
                        //获取手机设备号
                        String serial = null;
                        try {
                            // Reads the hidden "ro.serialno" property by reflection with "unknown"
                            // as its default; any failure leaves serial null.
                            Class<?> clazz = Class.forName("android.os.SystemProperties");
                            Method get = clazz.getMethod("get", String.class, String.class);
                            serial = (String) get.invoke(clazz, "ro.serialno", "unknown");
                        } catch (Exception e) {

                        }
                        //根据设备号生成标识
                        if ("unknown".equals(serial)) {
                            mobileId = System.currentTimeMillis() + BaseApplication.currentUser.getPhoneNum();
                        } else if (serial != null) {
                            mobileId = serial + BaseApplication.currentUser.getPhoneNum();
                        } else {
                            mobileId = System.currentTimeMillis() + BaseApplication.currentUser.getPhoneNum();
                        }
                        phoneType = "0";
                    }
                    // Types "1" and "2" request the QR code at once without waiting for the alias
                    // callback; type "0" waits for callback code 0.
                    if (phoneType.equals("1") || phoneType.equals("2")) {
                        if (BaseApplication.networkConnected) {
                            requestWxQrCode();
                        } else {
                            hideLoading();
                            ToastUtils.showError(PayMoneyActivity.this, "请检查网络连接");
                        }
                    }
                    // Cut to 40 characters before it is sent to JPush.
                    if (mobileId.length() > 40) {
                        mobileId = mobileId.substring(0, 40);
                    }
                    aliasHandler.sendMessage(aliasHandler.obtainMessage(
                            1001, mobileId));
                } else {
                    // With a stored alias, these ROMs register the current value again only when
                    // it differs from the stored one; the QR request below is made either way.
                    if (DeviceRomUtils.isPrimaryRom()) {
                        if (BaseApplication.cityName != null && !mobileId.equals(BaseApplication.cityName)) {
                            mobileId = BaseApplication.cityName;
                            phoneType = "1";
                            aliasHandler.sendMessage(aliasHandler.obtainMessage(
                                    1001, mobileId));
                        } else if (mobileId.equals(BaseApplication.cityName)) {
                            phoneType = "1";
                        }
                    } else if (DeviceRomUtils.isSecondaryRom()) {
                        if (BaseApplication.districtName != null && !mobileId.equals(BaseApplication.districtName)) {
                            mobileId = BaseApplication.districtName;
                            phoneType = "2";
                            aliasHandler.sendMessage(aliasHandler.obtainMessage(
                                    1001, mobileId));
                        } else if (mobileId.equals(BaseApplication.districtName)) {
                            phoneType = "2";
                        }
                    } else {
                        phoneType = "0";
                    }
                    if (BaseApplication.networkConnected) {
                        requestWxQrCode();
                    } else {
                        hideLoading();
                        ToastUtils.showError(PayMoneyActivity.this, "请检查网络连接");
                    }
                }
                // Runs last, after the loading dialog and any requests have been started.
                popupWindow.dismiss();
            }
        });

        //客户端支付
        TextView clientPay = (TextView) view.findViewById(R.id.pay_client);
        clientPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // payByClient shows its own loading dialog, so none is shown here.
                if (BaseApplication.networkConnected) {
                    payByClient();
                } else {
                    ToastUtils.showError(PayMoneyActivity.this, "请检查网络连接");
                }
                popupWindow.dismiss();
            }
        });
    }

    /**
     * 设置按钮监听事件
     */
    private void setListeners() {
        backLayout.setOnClickListener(this);
        controlButton.setOnClickListener(this);
    }

    /**
     * 显示开始施工确认框
     */
    private void showStartConfirm() {
        startConfirmDialog = new SureSingleDialog.Builder(this)
                .setTitle("是否开始施工？")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (BaseApplication.networkConnected) {
                            startConstruction();
                        } else {
                            ToastUtils.showError(PayMoneyActivity.this, "请检查网络连接");
                        }
                    }
                }).create();
        startConfirmDialog.setCanceledOnTouchOutside(false);
        startConfirmDialog.show();
    }

    /**
     * 显示结算施工确认框
     */
    private void showFinishConfirm() {
        finishConfirmDialog = new SureSingleDialog.Builder(this)
                .setTitle("是否完成施工？")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (BaseApplication.networkConnected) {
                            finishConstruction();
                        } else {
                            ToastUtils.showError(PayMoneyActivity.this, "请检查网络连接");
                        }
                    }
                }).create();
        finishConfirmDialog.setCanceledOnTouchOutside(false);
        finishConfirmDialog.show();
    }

    /**
     * 开始施工
     */
    private void startConstruction() {
        //保存参数
        params = new HashMap<>();
        // Status "2" with start_time in epoch seconds marks the start of construction.
        params.put("sorder_id", product.getId());
        params.put("status", "2");
        long currentMillis = System.currentTimeMillis();
        long currentSecond = currentMillis / 1000;
        params.put("start_time", currentSecond + "");
        // Set before the request so the next tap goes to the finish dialog; if the request fails
        // it is reset to "null".
        product.setArrcTime(currentSecond + "");

        //更新视图
        counting = true;
        startCountdown(currentSecond + "");
        controlButton.setText("施工完成");

        //发送请求
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                //生成签名
                long currentSeconds = System.currentTimeMillis();
                String sourceSignString = "updateorder" + currentSeconds + "SIGN_SALT_PLACEHOLDER";
                String signString = SignUtils.sign(sourceSignString);
                //发送请求
                String result = Api.postForm(params,
                        "UTF-8",
                        Api.updateOrderUrl + signString + "&timestamp=" + currentSeconds);
                boolean success = false;
                try {
                    // A reply that fails to parse, or a code other than "200", counts as failure.
                    success = new JSONObject(result).getString("code").equals("200");
                } catch (Exception e) {
                }
                if (!success) {
                    // Failure stops the timer, clears the arrival time and restores the start
                    // label.
                    ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            counting = false;
                            product.setArrcTime("null");
                            controlButton.setText("开始施工");
                        }
                    });
                    // Called from the background thread; the toast helper posts the message
                    // itself.
                    ToastUtils.postError(PayMoneyActivity.this, "提交信息失败");
                    return;
                }
                //发送广播
                Intent intent = new Intent();
                intent.setAction("com.weldero.msater.receiver.OrderReceiver");
                sendBroadcast(intent);
            }
        });
    }

    /**
     * 结算施工
     */
    private void finishConstruction() {
        // One client is created on first use and shared by the finish, QR and client-payment
        // requests.
        if (apiClient == null) {
            apiClient = new ApiClient();
        }

        //保存参数
        params = new HashMap<>();
        params.put("sorder_id", product.getId());
        params.put("status", "3");

        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                //生成签名
                long currentSeconds = System.currentTimeMillis();
                String sourceSignString = "updateorder" + currentSeconds + "SIGN_SALT_PLACEHOLDER";
                String signString = SignUtils.sign(sourceSignString);
                //发送请求
                String result = apiClient.postForm(params, "UTF-8", Api.updateOrderUrl + signString + "&timestamp=" + currentSeconds);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // On success the product moves to status "3" and the screen switches to the
                    // same payment layout onCreate builds for that status.
                    if (jsonObject.getString("code").equals("200")) {
                        product.setStatus("3");
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                counting = false;
                                titleText.setText("费用支付");
                                constructionLayout.setVisibility(View.GONE);
                                paymentLayout.setVisibility(View.VISIBLE);
                                totalPriceLayout.setVisibility(View.VISIBLE);
                                tipText.setVisibility(View.VISIBLE);
                                controlButton.setText("选择费用支付方式");

                                // Opens ContainerActivityO with the extras "id" and "orderId", the
                                // second taken from the product's catId.
                                Intent intent = new Intent(PayMoneyActivity.this, ContainerActivityO.class);
                                intent.putExtra("id", 423456);
                                intent.putExtra("orderId", product.getCatId());
                                startActivity(intent);
                            }
                        });
                        //发送广播
                        Intent intent = new Intent();
                        intent.setAction("com.weldero.msater.receiver.OrderReceiver");
                        sendBroadcast(intent);
                    } else {
                        // A reply that is not "200", or that fails to parse, leaves the screen in
                        // the construction stage with the timer running.
                        ToastUtils.postError(PayMoneyActivity.this, "提交信息失败");
                    }
                } catch (JSONException e) {
                    ToastUtils.postError(PayMoneyActivity.this, "提交信息失败");
                }
            }
        });
    }

    /**
     * 请求微信扫码
     */
    private void requestWxQrCode() {
        if (apiClient == null) {
            apiClient = new ApiClient();
        }

        params = new HashMap<>();
        params.put("user_id", BaseApplication.currentUser.getUserId());

        // The fee is in hundredths, e.g. price1 "120.50" plus input "30" gives 12050 + 3000 =
        // 15050; rounding stops binary float error from losing a unit.
        long fee = Math.round(Double.parseDouble(product.getPrice1()) * 100);
        String other = otherPriceInput.getText().toString();
        if (!other.equals("")) {
            fee += 100 * Long.parseLong(otherPriceInput.getText().toString());
        }
        params.put("fee", fee + "");

        params.put("order_id", product.getId());
        // The alias and type chosen in the popup handler go with the request, so mobileId must be
        // set before this runs.
        params.put("mobileid", mobileId);
        params.put("phone_type", phoneType);

        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long currentSeconds = System.currentTimeMillis();
                String sourceSignString = "wxqrcode" + currentSeconds + "SIGN_SALT_PLACEHOLDER";
                String signString = SignUtils.sign(sourceSignString);

                String result = apiClient.postForm(params, "UTF-8", Api.wxQrCodeUrl + signString + "&timestamp=" + currentSeconds);
                //解析
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getString("code").equals("200")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String codeUrl = data.getString("code_url");
                        // showQrCode and hideLoading both post to the UI thread, so they are safe
                        // to call from here.
                        showQrCode(codeUrl);
                        hideLoading();
                    } else {
                        hideLoading();
                        ToastUtils.postError(PayMoneyActivity.this, "价格无效,获取微信支付二维码失败");
                    }
                } catch (JSONException e) {
                    hideLoading();
                    ToastUtils.postError(PayMoneyActivity.this, "获取微信支付二维码失败");
                }
            }
        });
    }

    /**
     * 通知客户端付款
     */
    private void payByClient() {
        // Called from a click handler on the UI thread, so the dialog is shown directly.
        loadingDialog.show();

        if (apiClient == null) {
            apiClient = new ApiClient();
        }

        params = new HashMap<>();
        params.put("sorder_id", product.getId());

        // Only the extra charge is sent, in hundredths, as price1, e.g. input "30" gives "3000"
        // and an empty field gives "0".
        long fee = 0;
        String other = otherPriceInput.getText().toString();
        if (!other.equals("")) {
            fee += 100 * Long.parseLong(otherPriceInput.getText().toString());
        }
        params.put("price1", fee + "");

        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long currentSeconds = System.currentTimeMillis();
                String sourceSignString = "paybyclient" + currentSeconds + "SIGN_SALT_PLACEHOLDER";
                String signString = SignUtils.sign(sourceSignString);

                String result = apiClient.postForm(params, "UTF-8", Api.payByClientUrl + signString + "&timestamp=" + currentSeconds);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getString("code").equals("200")) {
                        //发送广播
                        Intent intent = new Intent();
                        intent.setAction("com.weldero.msater.receiver.OrderReceiver");
                        sendBroadcast(intent);
                        //显示等待支付弹窗
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Confirm closes the activity and cancel closes only the dialog;
                                // the field lets the payment receiver dismiss it.
                                waitingDialog = new SureSingleDialog.Builder(PayMoneyActivity.this)
                                        .setTitle("正在等待客户在可噢客户端支付")
                                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                                finish();
                                            }
                                        }).create();
                                waitingDialog.setCanceledOnTouchOutside(false);
                                waitingDialog.show();
                            }
                        });
                    } else {
                        ToastUtils.postError(PayMoneyActivity.this, "通知失败，请重试");
                    }
                    // The loading dialog is closed on success and on a non-"200" reply.
                    hideLoading();
                } catch (JSONException e) {
                    ToastUtils.postError(PayMoneyActivity.this, "通知失败，请重试");
                    hideLoading();
                }
            }
        });
    }

    /**
     * 显示加载布局
     */
    private void showLoading() {
        // Posted to the UI thread so background runnables can call it.
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.show();
            }
        });
    }

    /**
     * 关闭加载布局
     */
    private void hideLoading() {
        // Posted as well, so that a dismiss from a worker thread runs in the same queue as any
        // pending show.
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pay_money_back:
                finish();
                break;
            case R.id.pay_money_control:
                // Status "2" with no arrival time ("null") means construction has not started; any
                // other arrival time means it is under way and can be finished.
                if (product.getStatus().equals("2")) {
                    if (product.getArrcTime().equals("null")) {//开始施工
                        // Each confirm dialog is built on first use and reused after that.
                        if (startConfirmDialog == null) {
                            showStartConfirm();
                        } else {
                            startConfirmDialog.show();
                        }
                    } else {
                        if (finishConfirmDialog == null) {//结算施工
                            showFinishConfirm();
                        } else {
                            finishConfirmDialog.show();
                        }
                    }
                } else if (product.getStatus().equals("3")) {//支付弹窗
                    showPopup(v);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_money);
        // Tells AutoLayout to scale by the device's screen size.
        AutoLayoutConifg.getInstance().useDeviceSize();

        //绑定组件
        bindViews();

        //设置监听器
        setListeners();

        //初始化SharedPreferences
        prefs = getSharedPreferences("Msater", Context.MODE_PRIVATE);

        //初始化并注册支付广播
        payReceiver = new PayMoneyReceiver();
        IntentFilter payIntentFilter = new IntentFilter();
        payIntentFilter.addAction("com.weldero.msater.receiver.PayMoneyReceiver");
        // Registered with a permission string, so only senders that hold it can deliver this
        // action.
        registerReceiver(payReceiver, payIntentFilter, "com.weldero.msater.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);

        //获取传递参数
        Intent intent = getIntent();
        product = (Product) intent.getSerializableExtra("product");

        //初始化加载Dialog
        loadingDialog = new LoadingDialog(this, "获取支付码...");
        // The same dialog serves the QR request and the client payment request.
        loadingDialog.setCanceledOnTouchOutside(false);

        if (product != null && product.getStatus() != null) {
            //根据状态设置操作按钮
            if (product.getStatus().equals("2")) {
                titleText.setText("开始施工");
                constructionLayout.setVisibility(View.VISIBLE);
                paymentLayout.setVisibility(View.GONE);
                totalPriceLayout.setVisibility(View.GONE);
                tipText.setVisibility(View.GONE);

                // If the arrival time is missing, the exception falls back to the start label.
                try {
                    if (product.getArrcTime().equals("null")) {
                        controlButton.setText("开始施工");
                    } else {
                        //启动计时
                        counting = true;
                        // Resumes the timer from the stored start, so the elapsed time survives
                        // leaving and reopening the screen.
                        startCountdown(product.getArrcTime());
                        controlButton.setText("施工完成");
                    }
                } catch (Exception e) {
                    controlButton.setText("开始施工");
                }
            } else if (product.getStatus().equals("3")) {
                titleText.setText("费用支付");
                constructionLayout.setVisibility(View.GONE);
                paymentLayout.setVisibility(View.VISIBLE);
                totalPriceLayout.setVisibility(View.VISIBLE);
                tipText.setVisibility(View.VISIBLE);
                controlButton.setText("选择费用支付方式");
            }
            // Runs after the stage is set up, for either status.
            bindProduct();
        }
    }

    @Override
    protected void onDestroy() {
        // Ends the timer loop so it stops posting to views that are gone.
        counting = false;
        // Drops pending alias retries, including the 60-second one, so they do not fire after the
        // activity is gone.
        aliasHandler.removeCallbacksAndMessages(null);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (payReceiver != null) {
            unregisterReceiver(payReceiver);
        }
        // Removed after the receiver is unregistered, which stops total updates after teardown.
        otherPriceInput.removeTextChangedListener(priceWatcher);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports the page pause to the Baidu statistics SDK, paired with onResume.
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    /**
     * 支付广播接收器
     */
    public class PayMoneyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //接收到广播
            //确定为当前订单广播
            if (intent != null && intent.getStringExtra("order_id").equals(product.getId())) {
                //确定已支付成功
                if (intent.getStringExtra("status").equals("4")) {
                    if (qrCodeDialog != null) {
                        qrCodeDialog.dismiss();
                    }
                    if (waitingDialog != null) {
                        waitingDialog.dismiss();
                    }
                    CancelOrderSuccessDialog successDialog = new CancelOrderSuccessDialog.Builder(PayMoneyActivity.this)
                            .setTitle("订单支付成功")
                            .setClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // Closing the success dialog also closes the activity.
                                    finish();
                                }
                            }).create();
                    successDialog.setCanceledOnTouchOutside(false);
                    successDialog.show();
                }
            }
        }
    }
}
