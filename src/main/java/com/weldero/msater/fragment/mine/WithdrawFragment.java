/*
 * Shows a withdrawal screen: the balance from the current user's getFrozenMoney (held in
 * hundredths and shown divided by 100), an amount field, and a bank card row whose visibility
 * depends on the "remark" extra of the host activity's intent. onCreateView must run first,
 * because it creates the views, loadingDialog and decimalFormat that every later callback uses.
 * The amount watcher keeps the typed value within the balance and to two decimals. On submit, the
 * amount is checked and converted to hundredths, then posted on a background thread with a
 * timestamp-based signature. Each response code is mapped back on the main thread to a dialog or a
 * toast.
 */
package com.weldero.msater.fragment.mine;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.control.ContainerActivityS;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.dialog.SurePayDialog;
import com.weldero.msater.utils.bank.BankCardUtils;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.squareup.picasso.Picasso;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the bank card row, the "withdraw all" text and the confirm
 * button, which bindListeners wires to this instance.
 */
public class WithdrawFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    private AutoRelativeLayout bankCardLayout;
    private ImageView bankCardImage;
    private TextView bankCardName, bankCardId;
    private EditText countInput;
    private TextView totalCountText, withdrawAllText;
    private TextView sureButton;
    private LoadingDialog loadingDialog;
    /**
     * The "remark" extra read in onCreateView; it chooses the bank card row's visibility and is
     * sent unchanged as the "remark" form field.
     */
    private String remark;
    /**
     * Rebuilt on every submit before the background task starts, so the task reads the values
     * taken at that click.
     */
    private Map<String, String> requestParams;
    private DecimalFormat decimalFormat;
    /**
     * Passed to startActivityForResult; onActivityResult matches the same value as a literal, and
     * its parameter of the same name hides this field there.
     */
    private final int requestCode = 102;

    /*获取银行卡图标名称*/
    private String getBankImageName(String bankId) {
        /* BANK_NAME_LIST */
        final String[] bankNameList = new String[]{"农村合作银行", "兴业银行", "工商银行",
                "建设银行", "民生银行", "农业银行", "中国银行", "邮政储蓄银行", "中信银行"};
        /*银行卡图标*/
        final String[] bankImageList = new String[]{"bank_image01.png", "bank_image02.png",
                "bank_image03.png", "bank_image04.png", "bank_image05.png", "bank_image06.png",
                "bank_image07.png", "bank_image08.png", "bank_image09.png", "bank_image10.png"};
        // Substring match in list order, so the first name contained in bankId wins. Example: a
        // bankId containing "工商银行" returns bank_image03.png.
        for (int i = 0; i < bankNameList.length; i++) {
            if (bankId.indexOf(bankNameList[i]) != -1) {
                return bankImageList[i];
            }
        }
        // With no match the tenth image is used; the name list has nine entries, so this one is
        // reached only as the fallback.
        return bankImageList[9];
    }

    private void initViews() {
        bankCardLayout = (AutoRelativeLayout) rootView.findViewById(R.id.with_drawal_bank_card_layout);
        bankCardImage = (ImageView) rootView.findViewById(R.id.with_drawal_bank_card_image);
        bankCardName = (TextView) rootView.findViewById(R.id.with_drawal_bank_card_name);
        bankCardId = (TextView) rootView.findViewById(R.id.with_drawal_bank_card_id);
        countInput = (EditText) rootView.findViewById(R.id.with_drawal_count);
        // The watcher is attached before any text is set, so every later setText on this field,
        // including those inside the watcher, runs it again.
        countInput.addTextChangedListener(amountWatcher);
        totalCountText = (TextView) rootView.findViewById(R.id.with_drawal_total_count);
        withdrawAllText = (TextView) rootView.findViewById(R.id.with_drawal_all);
        sureButton = (TextView) rootView.findViewById(R.id.with_drawal_sure);
    }

    private void bindListeners() {
        bankCardLayout.setOnClickListener(this);
        withdrawAllText.setOnClickListener(this);
        sureButton.setOnClickListener(this);
    }

    /**
     * Reads the field as text and stops with an inline error or toast when it is empty or below
     * 30. Otherwise it builds the form, shows the loading dialog and does the network call off the
     * main thread.
     */
    private void submitWithdraw() {
        final String amount = countInput.getText().toString();
        if (amount.equals("")) {
            countInput.setError("请输入金额");
            return;
        } else if (Float.parseFloat(amount) < 30) {
            ToastUtils.show(getActivity(), "提现金额不能小于30元");
            return;
        }
        showLoading();       // 显示加载对话框
        requestParams = new HashMap<>();
        requestParams.put("user_id", BaseApplication.currentUser.getUserId());
        // Converted to hundredths and rounded so float error does not cut off a cent. Example:
        // "30.5" gives 3050.0, rounded to 3050, then sent as "3050".
        requestParams.put("fee", Math.round(Float.parseFloat(amount) * 100) + "");
        requestParams.put("remark", remark);
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                // 签名: 接口名 + 时间戳 + 盐
                String sign = SignUtils.sign("posmembermoney" + currentTime + "YOUR_SIGN_SALT");
                // Blocking form post; it is safe here only because this runs on the background
                // thread.
                final String result = Api.postForm(requestParams, "UTF-8", Api.posMemberMoneyUrl + sign + "&timestamp=" + currentTime);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Each branch hides the loading dialog first. Dialogs are built inside
                    // runOnMainThread, while the toasts use showSafe from this thread.
                    if (jsonObject.getString("code").equals("200")) { // 提交成功
                        hideLoading();
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment may have been detached while the request was
                                // running, and the dialog builder needs a live activity.
                                if (getActivity() == null) {
                                    return;
                                }
                                SurePayDialog surePayDialog = new SurePayDialog.Builder(getActivity())
                                        .setTitle("提现申请提交成功(预计到账时间1~7天)")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        }).create();
                                surePayDialog.setCanceledOnTouchOutside(false);
                                surePayDialog.show();
                            }
                        });
                    } else if (jsonObject.getString("code").equals("201")) { // 提交成功，已覆盖之前的提现申请
                        hideLoading();
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }
                                SurePayDialog surePayDialog = new SurePayDialog.Builder(getActivity())
                                        .setTitle("提现申请提交成功(预计到账时间1~7天),已覆盖之前提现申请")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        }).create();
                                surePayDialog.setCanceledOnTouchOutside(false);
                                surePayDialog.show();
                            }
                        });
                    } else if (jsonObject.getString("code").equals("401")) { // 银行卡号未填写
                        hideLoading();
                        ToastUtils.showSafe(getActivity(), "银行卡号未填写");
                        return;
                    } else if (jsonObject.getString("code").equals("403")) { // 余额不足
                        hideLoading();
                        ToastUtils.showSafe(getActivity(), "余额不足");
                        return;
                    } else if (jsonObject.getString("code").equals("405")) { // 请至少完成一次订单
                        hideLoading();
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }
                                SurePayDialog surePayDialog = new SurePayDialog.Builder(getContext())
                                        .setTitle("请至少完成一次订单，方可提现")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        }).create();
                                surePayDialog.setCanceledOnTouchOutside(false);
                                surePayDialog.show();
                            }
                        });
                    } else if (jsonObject.getString("code").equals("406")) {
                        hideLoading();
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }
                                SurePayDialog surePayDialog = new SurePayDialog.Builder(getContext())
                                        .setTitle("提现申请已存在，不可重复提交")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        }).create();
                                surePayDialog.setCanceledOnTouchOutside(false);
                                surePayDialog.show();
                            }
                        });
                    } else {
                        hideLoading();
                        ToastUtils.showSafe(getActivity(), "申请提交失败,请重新提交");
                        return;
                    }

                } catch (JSONException e) {
                    hideLoading();
                    ToastUtils.showSafe(getActivity(), "申请提交失败,请重新提交");
                    return;
                }
            }
        });
    }

    /**
     * Posts to the main thread so it can be called from either thread; loadingDialog must already
     * exist, which onCreateView ensures.
     */
    private void showLoading() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.show();
            }
        });
    }

    /**
     * Also posted, so the dismiss runs after any show that was queued earlier.
     */
    private void hideLoading() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 102:
                if (resultCode == Activity.RESULT_OK) {
                    // The card's first six digits are passed to BankCardUtils. The returned text
                    // is split on "." into the bank name at index 0 and a suffix at index 1 that
                    // is appended after the last four digits.
                    String[] bankcardInfo = BankCardUtils.getBankInfo(BaseApplication.currentUser.getBankcard().substring(0, 6).toCharArray(), 0).split("\\.");
                    // If the icon URL fails to load, Picasso falls back to the bundled bank_image.
                    Picasso.with(BaseApplication.appContext)
                            .load("http://www.bank-icons.example/Uploads/master/" + getBankImageName(bankcardInfo[0]))
                            .error(R.mipmap.bank_image)
                            .into(bankCardImage);
                    bankCardName.setText(bankcardInfo[0]);
                    // Takes the card's last four characters. Example: a card ending in 1234 shows
                    // "尾号1234" followed by the suffix.
                    bankCardId.setText("尾号" + BaseApplication.currentUser.getBankcard()
                            .substring(BaseApplication.currentUser.getBankcard().length() - 4,
                                    BaseApplication.currentUser.getBankcard().length()) + bankcardInfo[1]);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.with_drawal_bank_card_layout: // 绑定银行卡
                Intent intent = new Intent(getActivity(), ContainerActivityS.class);
                // The extra is read by ContainerActivityS; only a RESULT_OK reply refreshes the
                // card row.
                intent.putExtra("id", 323455);
                startActivityForResult(intent, requestCode);
                break;
            case R.id.with_drawal_all: // 提现全部金额
                // Fills the field with the whole balance in the display unit. Example: "5000"
                // becomes "50.00". That setText also runs the watcher, which leaves the value in
                // place.
                countInput.setText(decimalFormat.format(Float.parseFloat(BaseApplication.currentUser.getFrozenMoney()) / 100) + "");
                break;
            case R.id.with_drawal_sure: // 提交提现申请
                // Checked before anything else, so an offline tap only shows a toast and sends
                // nothing.
                if (BaseApplication.networkConnected) {
                    submitWithdraw();
                } else {
                    ToastUtils.show(getActivity(), "请检查网络连接");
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
        rootView = inflater.inflate(R.layout.fragment_with_drawal, container, false);
        // Applied before the views are read, so the auto-layout sizing uses the device's screen
        // size.
        AutoLayoutConifg.getInstance().useDeviceSize();
        initViews();
        bindListeners();
        loadingDialog = new LoadingDialog(getActivity(), "提交申请...");
        loadingDialog.setCanceledOnTouchOutside(false);
        decimalFormat = new DecimalFormat("0.00");
        remark = getActivity().getIntent().getStringExtra("remark");
        // "2" shows the card row and fills it as onActivityResult does; null, "1" and any other
        // value hide the row.
        if (remark != null && remark.equals("1")) { // 隐藏银行卡
            bankCardLayout.setVisibility(View.GONE);
        } else if (remark == null) { // 默认
            bankCardLayout.setVisibility(View.GONE);
        } else if (remark.equals("2")) { // 银行卡提现 ---> 显示
            bankCardLayout.setVisibility(View.VISIBLE);
            String[] bankcardInfo = BankCardUtils.getBankInfo(BaseApplication.currentUser.getBankcard().substring(0, 6).toCharArray(), 0).split("\\.");
            Picasso.with(BaseApplication.appContext)
                    .load("http://www.bank-icons.example/Uploads/master/" + getBankImageName(bankcardInfo[0]))
                    .error(R.mipmap.bank_image)
                    .into(bankCardImage);
            bankCardName.setText(bankcardInfo[0]);
            bankCardId.setText("尾号" + BaseApplication.currentUser.getBankcard()
                    .substring(BaseApplication.currentUser.getBankcard().length() - 4,
                            BaseApplication.currentUser.getBankcard().length()) + bankcardInfo[1]);
        } else {
            bankCardLayout.setVisibility(View.GONE);
        }
        // Balance shown in the display unit with two decimals, for example "12345" as "123.45".
        totalCountText.setText("可提余额  " + decimalFormat.format(Float.parseFloat(BaseApplication.currentUser.getFrozenMoney()) / 100) + "元");
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog from outliving the fragment if a request is still
        // pending.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The last value the watcher accepted; it is restored whenever parsing throws, for example
     * when the field holds only ".".
     */
    private String lastAmount = "";
    private TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!countInput.getText().toString().equals("")) {
                try {
                    if (countInput.getText().toString().indexOf(".") == -1) {
                        // Drops one leading zero from a two-digit whole number. Example: "05"
                        // becomes "5", while "0.5" is left alone.
                        if (countInput.getText().toString().length() == 2 && countInput.getText().toString().substring(0, 1).equals("0")) {
                            countInput.setText(countInput.getText().toString().substring(1));
                        }
                    }

                    // Compares in hundredths. Example: with a balance of "5000", typing "60" gives
                    // 6000 > 5000, so the field is set to "50.00".
                    if (Float.parseFloat(countInput.getText().toString()) * 100 > Float.parseFloat(BaseApplication.currentUser.getFrozenMoney())) {
                        countInput.setText(decimalFormat.format(Float.parseFloat(BaseApplication.currentUser.getFrozenMoney()) / 100) + "");
                    }

                    lastAmount = countInput.getText().toString();
                    if (lastAmount.indexOf(".") != -1) {
                        // The slice starts at the dot and leaves out the last character, so it
                        // exceeds 2 only with three or more digits after the dot. Example: "1.234"
                        // gives ".23", and the last character is cut to leave "1.23".
                        String decimals = lastAmount.substring(lastAmount.indexOf("."), lastAmount.length() - 1);
                        if (decimals.length() > 2) {
                            String temp = countInput.getText().toString().substring(0, lastAmount.length() - 1);
                            countInput.setText(temp);
                            lastAmount = countInput.getText().toString();
                        }
                    }
                    // Keeps the cursor at the end, since setText moves it to the start.
                    countInput.setSelection(lastAmount.length());
                } catch (Exception ex) {
                    countInput.setText(lastAmount);
                    countInput.setSelection(lastAmount.length());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // The Baidu stat pause and resume calls are paired with the fragment lifecycle so the
        // page's time is recorded.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

}
