/*
 * Lets the current user bind a bank card. The holder name is prefilled from the current user, and
 * the card number is either typed or read by OCR from a photo of the card. The confirm button
 * checks both fields, then posts the card number with its spaces removed, together with the user
 * id, to a signed update URL in the background. On code "200" it stores the number on the current
 * user, saves the user locally, starts a sync, sends a broadcast and finishes the host activity
 * with RESULT_OK. The OCR token is requested when the view is built, and accessTokenReady decides
 * whether a photo tap can open the camera at once.
 */
package com.weldero.msater.fragment.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.ocrhelper.CameraActivity;
import com.weldero.msater.ocrhelper.OcrHelper;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.CardNumberFormatter;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.weldero.msater.view.edittext.EditTextWithClear;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.ex.DbException;

public class BankCardFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    private EditText bankCardNameEdit;//银行卡姓名
    private EditTextWithClear bankCardIdEdit;//银行卡号码
    private ImageView takePhotoButton;
    private TextView sureButton;

    private LoadingDialog loadingDialog;
    /**
     * Rebuilt on every submit and read later by the background runnable, so the values are fixed
     * at the moment the submit starts.
     */
    private Map<String, String> requestParams;
    /**
     * Tags the camera launch so that onActivityResult only reacts to the result of that launch.
     */
    private final int requestCode = 100;

    /**
     * Set to true only by the two OCR token success callbacks. While it is false, a photo tap must
     * first fetch a token before the camera can open.
     */
    private boolean accessTokenReady = false;

    /**
     * Splits on single spaces and joins the pieces back together. For example "6222 0200" gives
     * parts "6222" and "0200", so the result is "62220200". Two spaces in a row produce an empty
     * part, which adds nothing to the result.
     */
    private String removeSpaces(String source) {
        String[] parts = source.split(" ");
        String result = "";
        for (int i = 0; i < parts.length; i++)
            result += parts[i];
        return result;
    }

    private void findViews() {
        bankCardNameEdit = (EditText) rootView.findViewById(R.id.bank_card_name);
        bankCardIdEdit = (EditTextWithClear) rootView.findViewById(R.id.bank_card_id);
        // The number field has CardNumberFormatter attached, so the text read back in
        // submitBankCard may not be digits only, which is why that text goes through removeSpaces
        // before it is sent.
        CardNumberFormatter.attach(bankCardIdEdit);

        takePhotoButton = (ImageView) rootView.findViewById(R.id.bank_card_id_take);
        sureButton = (TextView) rootView.findViewById(R.id.bank_card_sure);
    }

    private void setListeners() {
        takePhotoButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
    }

    /**
     * onActivityResult reads the photo from SignUtils.getCameraOutputFile again, so this path and
     * that one must point to the same file. The contentType "bankCard" is passed to the camera
     * screen alongside the path.
     */
    private void startCamera() {
        Intent cameraIntent = new Intent(getActivity(), CameraActivity.class);
        cameraIntent.putExtra("outputFilePath",
                SignUtils.getCameraOutputFile(getActivity().getApplication()).getAbsolutePath());
        cameraIntent.putExtra("contentType", "bankCard");
        startActivityForResult(cameraIntent, requestCode);
    }

    /**
     * Asynchronous. Success only sets the ready flag. On error the stack trace is printed and the
     * flag stays false, so the next photo tap goes through initOcrTokenAndCapture instead.
     */
    private void initOcrToken() {
        OCR.getInstance().initAccessTokenWithAkSk(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken result) {
                result.getAccessToken();
                accessTokenReady = true;
            }

            @Override
            public void onError(OCRError error) {
                error.printStackTrace();
            }
        }, getActivity().getApplicationContext(), "YOUR_OCR_API_KEY", "YOUR_OCR_SECRET_KEY");
    }

    /**
     * Same token request as initOcrToken, but on success it also opens the camera, so one tap both
     * gets the token and starts the capture. On error the camera is not opened.
     */
    private void initOcrTokenAndCapture() {
        OCR.getInstance().initAccessTokenWithAkSk(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken result) {
                accessTokenReady = true;
                result.getAccessToken();
                startCamera();
            }

            @Override
            public void onError(OCRError error) {
                error.printStackTrace();
            }
        }, getActivity().getApplicationContext(), "YOUR_OCR_API_KEY", "YOUR_OCR_SECRET_KEY_2");
    }

    /**
     * Checks run in order: empty name, empty number, then a number text shorter than 19
     * characters. Each check sets an error on its field and returns before the loading dialog
     * appears. The length test counts the raw text, so "6222 0200 1234 5678" (16 digits plus 3
     * spaces) is 19 characters and passes.
     */
    private void submitBankCard() {
        String bankcard_name = bankCardNameEdit.getText().toString();
        final String bankcard_id = bankCardIdEdit.getText().toString();
        if (TextUtils.isEmpty(bankcard_name)) {
            bankCardNameEdit.setError("请输入持卡人姓名");
            return;
        }
        if (TextUtils.isEmpty(bankcard_id)) {
            bankCardIdEdit.setError("请输入银行卡号码");
            return;
        }
        if (bankCardIdEdit.getText().toString().length() < 19) {
            bankCardIdEdit.setError("银行卡号码位数输入错误");
            return;
        }
        showLoading();
        requestParams = new HashMap<String, String>();
        requestParams.put("user_id", BaseApplication.currentUser.getUserId());
        requestParams.put("bank_card", removeSpaces(bankcard_id));
        // The HTTP call and the JSON parsing run through ThreadUtil.runInBackground. Showing and
        // hiding the dialog is sent back to the main thread by showLoading and hideLoading.
        ThreadUtil.runInBackground(new Runnable() {

            @Override
            public void run() {
                long timestamp = System.currentTimeMillis();
                // The same timestamp goes into the signed string ("upduserinfo" + timestamp +
                // salt) and into the timestamp query parameter, so the two always match.
                String userInfo = Api.postForm(requestParams, "UTF-8",
                        Api.updUserInfoUrl + SignUtils.sign("upduserinfo" + timestamp + "SIGN_SALT_PLACEHOLDER")
                                + "&timestamp=" + timestamp);
                try {
                    JSONObject jsonObject = new JSONObject(userInfo);
                    if (jsonObject.getString("code").equals("200")) {
                        // The number stored locally is the field text as entered, while the
                        // request carried the version with spaces removed.
                        BaseApplication.currentUser.setBankcard(bankcard_id);
                        try {
                            // A DbException here is ignored, and the success path still continues.
                            BaseApplication.dbManager.saveOrUpdate(BaseApplication.currentUser);
                        } catch (DbException e) {
                        }
                        hideLoading();
                        ToastUtils.show(getActivity(), "绑定银行卡号成功");
                        UserInfoSyncManager.startSync(getActivity().getApplicationContext());
                        Intent intent = new Intent();
                        // Sends an implicit broadcast with this action string to whichever
                        // receivers are registered for it.
                        intent.setAction("com.weldero.msater.receiver.StarRatingReceiver");
                        getActivity().sendBroadcast(intent);
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        hideLoading();
                        ToastUtils.show(getActivity(), "绑定银行卡号失败,请重新提交");
                    }
                } catch (JSONException e) {
                    hideLoading();
                    ToastUtils.show(getActivity(), "绑定银行卡号失败,请重新提交");
                }
            }
        });

    }

    /**
     * Sends the show call to the main thread, because submitBankCard may be followed by work that
     * runs off it.
     */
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
     * Handles only this fragment's camera request, and only when it finished with RESULT_OK. A
     * cancelled capture does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                OcrHelper.recognizeBankCard(SignUtils.getCameraOutputFile(getActivity().getApplicationContext()).getAbsolutePath(),
                        new OcrHelper.OcrResultListener() {
                            @Override
                            public void onResult(final String result) {
                                // The listener reports failure with the literal text "扫描失败". Any
                                // other text is taken as the card number and written into the
                                // field. Both branches hop to the main thread before touching
                                // views.
                                if (result.equals("扫描失败")) {
                                    ThreadUtil.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new AlertDialog.Builder(getActivity()).setTitle("")
                                                    .setMessage("扫描失败").setPositiveButton("确定", null).show();
                                        }
                                    });
                                } else {
                                    ThreadUtil.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            bankCardIdEdit.setText(result);
                                            ToastUtils.showShort(getActivity(), "扫描成功");
                                        }
                                    });
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bank_card, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();

        findViews();
        setListeners();
        // Starts the token request early, so a later photo tap can usually open the camera
        // directly.
        initOcrToken();
        loadingDialog = new LoadingDialog(getActivity(), "绑定银行卡...");
        loadingDialog.setCanceledOnTouchOutside(false);
        bankCardNameEdit.setText(BaseApplication.currentUser.getTrueName());
        // Puts the cursor after the prefilled name, so the user can keep typing at its end.
        bankCardNameEdit.setSelection(BaseApplication.currentUser.getTrueName().length());
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bank_card_id_take:
                // With no token yet, the token is fetched first and the camera opens from its
                // success callback.
                if (accessTokenReady) {
                    startCamera();
                } else {
                    initOcrTokenAndCapture();
                }
                break;

            case R.id.bank_card_sure:
                // Without a network connection, the submit is refused with a toast before any
                // validation runs.
                if (BaseApplication.networkConnected) {
                    submitBankCard();
                } else {
                    ToastUtils.showShort(getActivity(), "请检查网络连接");
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog so it is not left open after its activity is gone.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with StatService.onResume in onResume so the page-visit statistics start and stop
        // together.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
