/*
 * Shows the user's profile screen and sends taps on each row to login, editing, certification,
 * agreement or payment screens. The screen shows the avatar, nickname, address, a masked phone
 * number and bank card, and certification and agreement status. Every displayed value is read from
 * BaseApplication.currentUser, and refreshUserInfo repaints the screen on each resume and each
 * broadcast that PersonalReceiver gets. The avatar change runs popup, then camera or gallery, then
 * onActivityResult, uploadImage, handleUploadResult and updateHeadImage, with the loading dialog
 * shown and hidden on the main thread. A personal-to-company upgrade may start a WeChat SDK
 * payment in startWxPay, which sets BaseApplication.defaultCode to "4" so the receiver knows to
 * offer the company form after payment.
 */
package com.weldero.msater.fragment.mine;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.WorkOrderActivity;
import com.weldero.msater.activity.control.ContainerActivityS;
import com.weldero.msater.activity.control.ContainerActivityT;
import com.weldero.msater.activity.login.CorporateIdentityJoinActivity;
import com.weldero.msater.activity.login.JoinActivity;
import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.activity.login.SignAgreementActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.dialog.BackMarginDialog;
import com.weldero.msater.utils.WxPayRequests;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.image.ImageUtils;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.weldero.msater.view.head.CircleImageView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * Acts as the single click listener for every row layout; setClickListeners registers this
 * instance and onClick switches on the clicked view's id.
 */
public class PersonalInfoFragment extends Fragment implements View.OnClickListener {
    /**
     * Inflated once in onCreateView; bindViews looks up every child view from it, so bindViews
     * must run after inflation.
     */
    private View rootView;

    private ApiClient apiClient;
    /**
     * Shared form map, rebuilt as a new HashMap by startWxPay and updateHeadImage on the calling
     * thread before their background task reads it.
     */
    private Map<String, String> requestParams;

    /**
     * Created anew for each payment attempt and kept so the main-thread runnable can register the
     * app id and send the request.
     */
    private IWXAPI wxApi;

    /**
     * Set when the avatar popup opens and cleared to null when a touch on the popup's own root
     * dismisses it.
     */
    private PopupWindow photoPopup;

    /**
     * Created in onCreateView with the avatar-upload text and reused as the busy indicator for
     * payment too; dismissed again in onDestroy and in the receiver.
     */
    private LoadingDialog loadingDialog;

    private CircleImageView headImage;
    private TextView nickText, addressText, phoneText, changeText, signAgreeText, bankIdText;
    private TextView changeTip, addSkillsTip;
    private ImageView changeImage, signAgreeImage;
    private AutoRelativeLayout headLayout, nickLayout, addressLayout, certificationLayout, marginLayout,
            signAgreeLayout, passwordLayout, phoneLayout, addSkillsLayout, addMasterLayout, bindCardLayout,
            workOrderLayout;

    /**
     * Avatar binding skips the in-memory image cache and decodes as RGB_565, which takes 2 bytes
     * per pixel instead of 4 for ARGB_8888, so a 256x256 avatar needs 128 KB rather than 256 KB.
     */
    private ImageOptions imageOptions = new ImageOptions.Builder()
            .setUseMemCache(false)
            .setConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * Registered on the host activity the first time onCreateView runs, and unregistered in
     * onDestroy.
     */
    private PersonalReceiver receiver;


    /**
     * 申请读写SD卡，CAMERA权限
     */
    private void requestCameraPermissions() {
        // Checks all three permissions. If any one is missing, all three are requested together
        // with request code 9999, so a user who granted only the camera is asked again for storage
        // as well.
        if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 9999);
        }
    }

    /**
     * 打开容器Activity
     */
    private void openContainer(int id) {
        // The row id travels as the "id" extra; ContainerActivityT uses it to decide which page to
        // show.
        Intent intent = new Intent(getActivity(), ContainerActivityT.class);
        intent.putExtra("id", id);
        startActivity(intent);
    }

    /**
     * 弹出PopWindow，更换头像
     */
    private void showPhotoPopup(View view) {
        // Inflated with a null parent, so the popup gets its size from the PopupWindow
        // constructor, not from layout params.
        View root = getActivity().getLayoutInflater().inflate(R.layout.popwindow_head, null, false);
        // Width -1 is MATCH_PARENT, height -2 is WRAP_CONTENT, and true makes the popup focusable
        // so it takes touch and back-key input.
        photoPopup = new PopupWindow(root, -1, -2, true);
        photoPopup.setAnimationStyle(R.style.popup);
        // Anchored to the tapped view's window and pinned to the bottom edge with zero offset.
        photoPopup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch that reaches the root itself, not one consumed by a button, closes the
                // popup. Returning false leaves the event unconsumed.
                if (photoPopup!=null && photoPopup.isShowing()) {
                    photoPopup.dismiss();
                    photoPopup = null;
                }
                return false;
            }
        });

        // The button handlers are bound after showAtLocation. They call photoPopup.dismiss()
        // through the field, so they depend on the field still pointing at this popup.
        bindPopupListeners(root);

    }

    /**
     * 微信支付
     */
    private void startWxPay(String fee) {
        // With no network it only shows a toast; no dialog, API object or request is created.
        if (BaseApplication.networkConnected) {
            // Shown here, not through showLoading, because this method runs on the main thread
            // from a dialog button.
            loadingDialog.show();
            wxApi = WXAPIFactory.createWXAPI(getActivity(), Api.wxAppId);
            requestParams = new HashMap<>();
            requestParams.put("user_id", BaseApplication.currentUser.getUserId());
            requestParams.put("fee", fee);
            ThreadUtil.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // Builds the pay request off the main thread from the shared requestParams
                    // map. A null result is treated as a failed request.
                    final PayReq payReq = WxPayRequests.createPayRequest(requestParams);
                    if (payReq == null) {
                        hideLoading();
                        ToastUtils.showToast(getActivity(), "对不起，支付请求失败");
                        return;
                    }
                    // A request without an appId is read as "bond already paid", and a user-info
                    // sync is started so local bond values catch up.
                    if (payReq.appId == null) {
                        hideLoading();
                        ToastUtils.showToast(getActivity(), "已经支付过保证金,请勿重复支付.");
                        UserInfoSyncManager.startSync(getActivity().getApplicationContext());
                        return;
                    }
                    // Sending the request goes back to the main thread. The success path does not
                    // hide the loading dialog here; PersonalReceiver.onReceive dismisses it when
                    // its broadcast arrives.
                    ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Marks that a bond payment is in progress. PersonalReceiver checks
                            // for "4" before offering the company upgrade form, then resets the
                            // value to "0".
                            BaseApplication.defaultCode = "4";
                            wxApi.registerApp(Api.wxAppId);
                            wxApi.sendReq(payReq);
                        }
                    });
                }
            });

        } else {
            ToastUtils.showToastMessage(getActivity(), "请检查网络连接");
        }
    }

    /**
     * 上传图片
     */
    private void uploadImage(String path, String sort) {
        showLoading();
        // One timestamp is used both inside the signed string and as the timestamp query
        // parameter, so the signature and the parameter always carry the same value.
        final String currentTime = String.valueOf(System.currentTimeMillis());
        RequestParams requestParams = new RequestParams(Api.updateFileUrl + SignUtils.sign("updatefile" + currentTime + "your_sign_salt")
                + "&timestamp=" + currentTime + "&sort=" + sort);
        // Multipart is needed so the file body parameter is sent as a file part. The null content
        // type is passed straight to xUtils.
        requestParams.setMultipart(true);
        requestParams.addBodyParameter("file", new File(path), null);
        // On any outcome onFinished also calls hideLoading. This happens even after a successful
        // upload, while updateHeadImage may still be working in the background.
        x.http().post(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                handleUploadResult(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtils.showToastMessage(getActivity(), "图片上传失败，请重新上传");
                hideLoading();
            }

            @Override
            public void onCancelled(CancelledException cex) {
                hideLoading();
            }

            @Override
            public void onFinished() {
                hideLoading();
            }
        });
    }

    /**
     * Every cast assumes the view type in fragment_person. A changed layout type would throw
     * ClassCastException here at view creation.
     */
    private void bindViews() {
        headLayout = (AutoRelativeLayout) rootView.findViewById(R.id.person_change_head);
        headImage = (CircleImageView) rootView.findViewById(R.id.person_change_head_image);
        nickLayout = (AutoRelativeLayout) rootView.findViewById(R.id.person_change_nick);
        nickText = (TextView) rootView.findViewById(R.id.person_nick);
        addressLayout = (AutoRelativeLayout) rootView.findViewById(R.id.person_change_address);
        addressText = (TextView) rootView.findViewById(R.id.person_address);
        certificationLayout = (AutoRelativeLayout) rootView.findViewById(R.id.person_change_certification);
        marginLayout = (AutoRelativeLayout) rootView.findViewById(R.id.person_change_margin);
        changeText = (TextView) rootView.findViewById(R.id.person_change_text);
        changeImage = (ImageView) rootView.findViewById(R.id.person_change_image);
        changeTip = (TextView) rootView.findViewById(R.id.person_change_tip);
        signAgreeLayout = (AutoRelativeLayout) rootView.findViewById(R.id.person_sign_agree);
        signAgreeText = (TextView) rootView.findViewById(R.id.person_sign_agree_text);
        signAgreeImage = (ImageView) rootView.findViewById(R.id.person_sign_agree_image);
        passwordLayout = (AutoRelativeLayout) rootView.findViewById(R.id.person_change_password);
        phoneLayout = (AutoRelativeLayout) rootView.findViewById(R.id.person_change_phone);
        phoneText = (TextView) rootView.findViewById(R.id.person_phone);
        addSkillsLayout = (AutoRelativeLayout) rootView.findViewById(R.id.person_add_skills);
        addSkillsTip = (TextView) rootView.findViewById(R.id.person_add_skills_tip);
        addMasterLayout = (AutoRelativeLayout) rootView.findViewById(R.id.person_add_master);
        bindCardLayout = (AutoRelativeLayout) rootView.findViewById(R.id.person_bind_card);
        bankIdText = (TextView) rootView.findViewById(R.id.person_bankid);
        workOrderLayout = (AutoRelativeLayout) rootView.findViewById(R.id.person_work_order);
    }

    private void bindPopupListeners(View root) {
        ((TextView)root.findViewById(R.id.tack_photo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without EXTRA_OUTPUT the camera app returns only a small thumbnail in the "data"
                // extra, which onActivityResult case 800 reads. The popup is dismissed after the
                // activity is launched.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 800);
                photoPopup.dismiss();
            }
        });

        ((TextView)root.findViewById(R.id.tack_choose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, 801);
                photoPopup.dismiss();
            }
        });

        ((TextView)root.findViewById(R.id.tack_cancle)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoPopup.dismiss();
            }
        });
    }

    /**
     * 上传成功后，处理返回信息
     */
    private void handleUploadResult(String response) {
        try {
            // Only a "code" of "200" counts as success. A missing key or a body that is not JSON
            // throws JSONException and gets the same failure toast as any other code.
            final JSONObject json = new JSONObject(response);
            String code = json.getString("code");
            if (code.equals("200")) {
                // The server's "data" string is the new avatar path. updateHeadImage sends it to
                // the profile endpoint and the loading dialog is left to that call.
                updateHeadImage(json.getString("data"));
            } else {
                hideLoading();
                ToastUtils.showToastMessage(getActivity(), "上传失败,请重新上传");
            }
        } catch (JSONException e) {
            hideLoading();
            ToastUtils.showToastMessage(getActivity(), "上传失败,请重新上传");
        }
    }

    private void setClickListeners() {
        headLayout.setOnClickListener(this);
        nickLayout.setOnClickListener(this);
        addressLayout.setOnClickListener(this);
        certificationLayout.setOnClickListener(this);
        signAgreeLayout.setOnClickListener(this);
        marginLayout.setOnClickListener(this);
        passwordLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        addSkillsLayout.setOnClickListener(this);
        addMasterLayout.setOnClickListener(this);
        bindCardLayout.setOnClickListener(this);
        workOrderLayout.setOnClickListener(this);
    }

    /**
     * 更新头像，发送到服务器，更新本地内存
     */
    private void updateHeadImage(String headUrl) {
        // Built on the calling thread. The background runnable reads this field, so a second call
        // before the first runnable starts would replace the map it sees.
        requestParams = new HashMap<>();
        requestParams.put("user_id", BaseApplication.currentUser.getUserId());
        requestParams.put("face", headUrl);
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                String currentTime = String.valueOf(System.currentTimeMillis());
                // Blocking POST, which is why it runs in the background. It is signed the same way
                // as uploadImage: the method name plus timestamp, with the timestamp repeated as a
                // query parameter.
                String response = apiClient.postForm(requestParams, "UTF-8", Api.updUserInfoUrl + SignUtils.sign("upduserinfo" + currentTime + "your_sign_salt")
                    + "&timestamp=" + currentTime);
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getString("code").equals("200")) {
                        // The in-memory user is updated first. If the database save then throws
                        // DbException, the exception is dropped and the new avatar shows only
                        // until the user is reloaded.
                        BaseApplication.currentUser.setHeadAddress(headUrl);
                        try {
                            BaseApplication.dbManager.saveOrUpdate(BaseApplication.currentUser);
                        } catch (DbException e) {
                        }
                        // Binding into headImage touches a view, so it is posted to the main
                        // thread. The toast below is called straight from the background thread.
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                x.image().bind(headImage, "http://www.repair-service.example" + BaseApplication.currentUser.getHeadAddress(), imageOptions);
                            }
                        });

                        hideLoading();
                        ToastUtils.showToast(getActivity(), "更换头像成功");
                    } else {
                        hideLoading();
                        ToastUtils.showToast(getActivity(), "更换头像失败,请重新上传");
                    }
                } catch (JSONException e) {
                    hideLoading();
                    ToastUtils.showToast(getActivity(), "更换头像失败,请重新上传");
                }
            }
        });
    }

    /**
     * 申请读写SD卡权限
     */
    private void requestStoragePermissions() {
        // Request code 8888 tells this storage-only request apart from the 9999 camera request.
        if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 8888);
        }
    }

    /**
     * 部分隐藏显示登录用户的电话号码
     */
    private void showMaskedPhone() {
        // Masks positions 3 to 6. For example, "13812345678" becomes "138****5678". A number that
        // is not exactly 11 characters leaves phoneText unchanged, so it keeps whatever was shown
        // before.
        char[] chars = BaseApplication.currentUser.getPhoneNum().toCharArray();
        if (chars.length == 11) {
            String phone = "";
            for (int i = 0; i < 11; i++) {
                if (i == 3 || i == 4 || i == 5 || i == 6) {
                    phone = phone + "*";
                } else {
                    phone = phone + chars[i];
                }
            }
            phoneText.setText(phone);
        }
    }

    /**
     * 部分隐藏显示登录用户的银行卡卡号
     */
    private void showMaskedBankcard() {
        // Empty, null and the literal string "null" all count as no card, and the row keeps its
        // previous text.
        if (BaseApplication.currentUser.getBankcard() == null || BaseApplication.currentUser.getBankcard().equals("") ||
                BaseApplication.currentUser.getBankcard().equals("null") || BaseApplication.currentUser.getBankcard().equals(null)) {
            return;
        } else {
            // Keeps the first and last four characters around a fixed "****". For example,
            // "6222021234567890" shows as "6222****7890". A card shorter than four characters
            // makes substring throw.
            bankIdText.setText(BaseApplication.currentUser.getBankcard().substring(0, 4) + "****" + BaseApplication.currentUser.getBankcard().substring(
                    BaseApplication.currentUser.getBankcard().length() - 4, BaseApplication.currentUser.getBankcard().length()));
        }
    }

    /**
     * Posts to the main thread so xUtils callbacks and background runnables can call it without
     * touching the dialog from another thread.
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
     * The main-thread counterpart of showLoading, called from background runnables in startWxPay
     * and updateHeadImage.
     */
    private void hideLoading() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        });
    }

    private void refreshUserInfo() {
        if (BaseApplication.loggedIn) {   // 用户已经登入
            x.image().bind(headImage, "http://www.repair-service.example" + BaseApplication.currentUser.getHeadAddress(), imageOptions);
            // The account name is shown as the nickname only when it differs from the phone
            // number. Otherwise a company account shows the company name and a personal one shows
            // the true name.
            if (!BaseApplication.currentUser.getUserName().equals(BaseApplication.currentUser.getPhoneNum())) {
                nickText.setText(BaseApplication.currentUser.getUserName());
            } else {
                if (BaseApplication.currentUser.getIsCompany().equals("1")) {
                    nickText.setText(BaseApplication.currentUser.getCompanyName());
                } else {
                    nickText.setText(BaseApplication.currentUser.getTrueName());
                }
            }
            addressText.setText(BaseApplication.currentUser.getAddress());
            showMaskedPhone();
            showMaskedBankcard();
            // isCompany "1" switches the certification row to company wording, hides the
            // add-skills row and compares the paid bond against the company requirement.
            if (BaseApplication.currentUser.getIsCompany().equals("1")) {
                addSkillsLayout.setVisibility(View.GONE);
                changeText.setText("认证公司");
                signAgreeText.setText("认证公司协议签订");
                try {
                    // The bond values are numeric strings. A paid amount below the requirement
                    // shows the unselected icon. A missing or non-numeric value makes parseLong
                    // throw, and the catch also falls back to the unselected icon.
                    if (Long.parseLong(BaseApplication.currentUser.getBondMoney()) < Long.parseLong(BaseApplication.currentUser.getBondMoneyCompany())) {
                        changeImage.setImageResource(R.mipmap.personal_qiye_normal);
                    } else {
                        changeImage.setImageResource(R.mipmap.personal_qiye_select);
                    }
                } catch (Exception e) {
                    changeImage.setImageResource(R.mipmap.personal_qiye_normal);
                }
                if (BaseApplication.currentUser.getActive().equals("0")) {  //审核未通过
                    changeTip.setVisibility(View.VISIBLE);
                    changeTip.setText("审核未通过，请重新填写");
                } else if (BaseApplication.currentUser.getActive().equals("1")) {  //审核中
                    changeTip.setVisibility(View.VISIBLE);
                    changeTip.setText("企业信息审核中");
                } else {
                    changeTip.setVisibility(View.GONE);
                }
            } else {
                addSkillsLayout.setVisibility(View.VISIBLE);
                // The skills tip is recalculated only when fieldFive is not "1". If fieldFive is
                // "1", the tip keeps its previous visibility.
                if ((BaseApplication.currentUser.getFieldFive()==null) || (!BaseApplication.currentUser.getFieldFive().equals("1"))) {
                    try {
                        // Counts skills as '#'-separated entries after removing entry 117. For
                        // example, "117#5#8" becomes "5#8", which is 2 entries, so a skill count
                        // of "3" shows the tip. An empty skills string still splits into 1 entry.
                        if (Integer.parseInt(BaseApplication.currentUser.getSkillCount())> (BaseApplication.currentUser.getSkills().replace("#117", "").replace("117#",
                                "").split("#").length)) {
                            addSkillsTip.setVisibility(View.VISIBLE);
                        } else {
                            addSkillsTip.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        addSkillsTip.setVisibility(View.GONE);
                    }
                }
                changeText.setText("认证师傅");
                signAgreeText.setText("认证师傅协议签订");
                if (BaseApplication.currentUser.getActive().equals("0")) {  //审核未通过
                    changeTip.setVisibility(View.VISIBLE);
                    changeTip.setText("审核未通过，请重新填写");
                } else if (BaseApplication.currentUser.getActive().equals("1")) {  //审核中
                    changeTip.setVisibility(View.VISIBLE);
                    changeTip.setText("个人信息审核中");
                } else if (BaseApplication.currentUser.getActive().equals("3")) {  //审核中 个人升级企业
                    changeTip.setVisibility(View.VISIBLE);
                    changeTip.setText("企业信息审核中");
                } else {
                    // Any other active value, such as an approved personal account, offers the
                    // company upgrade through the tip text.
                    changeTip.setVisibility(View.VISIBLE);
                    changeTip.setText("升级企业");
                }
                try {
                    if (Long.parseLong(BaseApplication.currentUser.getBondMoney()) < Long.parseLong(BaseApplication.currentUser.getBondMoneyUser())) {
                        changeImage.setImageResource(R.mipmap.personal_shifu_normal);
                    } else {
                        changeImage.setImageResource(R.mipmap.personal_shifu_select);
                    }
                } catch (Exception e) {
                    changeImage.setImageResource(R.mipmap.personal_shifu_normal);
                }
            }

            // The agreement row shows when fieldTwo is present and not "0", or when fieldSix is
            // "1"; otherwise it is hidden.
            if ((BaseApplication.currentUser.getFieldTwo()!=null && !BaseApplication.currentUser.getFieldTwo().equals("0")) ||
                    (BaseApplication.currentUser.getFieldSix()!=null && BaseApplication.currentUser.getFieldSix().equals("1"))) {
                signAgreeLayout.setVisibility(View.VISIBLE);
            } else {
                signAgreeLayout.setVisibility(View.GONE);
            }

            // Only an exact "0" in fieldTwo gives the unselected agreement icon. A null fieldTwo
            // gets the selected icon even though the row itself is hidden.
            if (BaseApplication.currentUser.getFieldTwo()!=null && BaseApplication.currentUser.getFieldTwo().equals("0")) {
                signAgreeImage.setImageResource(R.mipmap.personal_shifu_normal);
            } else {
                signAgreeImage.setImageResource(R.mipmap.personal_shifu_select);
            }

        } else {   // 没有登入
            // Resets every field to its logged-out default so a previous user's data does not stay
            // on screen after logout.
            headImage.setImageResource(R.mipmap.mine_head);
            addressText.setText("");
            nickText.setText("");
            phoneText.setText("");
            addSkillsLayout.setVisibility(View.VISIBLE);
            changeText.setText("认证师傅");
            signAgreeText.setText("认证师傅协议签订");
            changeImage.setImageResource(R.mipmap.personal_shifu_normal);
            changeTip.setVisibility(View.VISIBLE);
            changeTip.setText("升级企业");
            signAgreeImage.setImageResource(R.mipmap.personal_shifu_normal);
            signAgreeLayout.setVisibility(View.GONE);
            addSkillsTip.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. A cancelled camera or gallery returns without an upload or a
        // toast.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 800:   //照相机获取的图片
                        // Reads the thumbnail the camera app put in the "data" extra, since no
                        // output file was requested.
                        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                        // Scales the image to 256x256, saves it, and joins the returned name to
                        // imageDir to build the upload path. The bitmap is recycled only after it
                        // has been saved.
                        String path = SignUtils.imageDir + ImageUtils.compressAndSave(bitmap, 256, 256);
                        bitmap.recycle();
                        if (BaseApplication.networkConnected) {
                            uploadImage(path, "face");
                        } else {
                            ToastUtils.showToastMessage(getActivity(), "请检查网络连接");
                        }
                        break;
                    case 801:     // 相册中获取的图片
                        Uri selectedImage = data.getData();
                        ContentResolver contentResolver = getActivity().getContentResolver();
                        // A Uri that cannot be decoded gives null, and the switch breaks with a
                        // failure toast before anything is saved.
                        Bitmap bitmap1 = ImageUtils.decodeUri(contentResolver, selectedImage);
                        if (bitmap1 == null) {
                            ToastUtils.showToastMessage(getActivity(), "图片上传失败，请重新上传");
                            break;
                        }
                        // Goes through the same 256x256 save as the camera case. The decoded
                        // bitmap is not recycled here.
                        String path1 = SignUtils.imageDir + ImageUtils.compressAndSave(bitmap1, 256, 256);
                        if (BaseApplication.networkConnected) {
                            uploadImage(path1, "face");
                        } else {
                            ToastUtils.showToastMessage(getActivity(), "请检查网络连接");
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each case either starts its own screen and returns, or sets intent and breaks to the
        // shared startActivity at the end. Every path that breaks assigns a non-null intent first.
        Intent intent = null;
        int containerId;
        switch (v.getId()) {
            case R.id.person_change_head:
                if (BaseApplication.loggedIn) {
                    showPhotoPopup(v);
                    return;
                } else {
                    ToastUtils.showToastMessage(getActivity(), "请先登入");
                    intent = new Intent(getActivity(), LoginActivity.class);
                }
                break;
            case R.id.person_change_nick:
            case R.id.person_change_address:
            case R.id.person_change_phone:
            case R.id.person_change_password:
                if (BaseApplication.loggedIn) {
                    // Passes the row's own view id to the container, so each of these rows opens
                    // the page matching its id.
                    containerId = v.getId();
                    openContainer(containerId);
                    return;
                } else {
                    ToastUtils.showToastMessage(getActivity(), "请先登入");
                    intent = new Intent(getActivity(), LoginActivity.class);
                }
                break;
            case R.id.person_change_certification:// 认证
                if (BaseApplication.loggedIn) {
                    if (BaseApplication.currentUser.getIsCompany().equals("1")) {
                        if (BaseApplication.currentUser.getActive().equals("0")) {
                            intent = new Intent(getActivity(), CorporateIdentityJoinActivity.class);
                            intent.putExtra("userId", BaseApplication.currentUser.getUserId());
                        } else if (BaseApplication.currentUser.getActive().equals("1")) { // 审核中，不能认证
                            ToastUtils.showToastMessage(getActivity(), "您的企业信息处于审核中，请耐心等待");
                            return;
                        } else {
                            // For an approved company, the bond page opens only when the paid bond
                            // is below the company requirement. Otherwise the tap does nothing.
                            if (Long.parseLong(BaseApplication.currentUser.getBondMoney()) < Long.parseLong(BaseApplication.currentUser.getBondMoneyCompany())) {
                                containerId = R.id.mine_certification;
                                Intent intent1 = new Intent(getActivity(), ContainerActivityS.class);
                                intent1.putExtra("id", containerId);
                                startActivity(intent1);
                            }
                            return;
                        }
                    } else {
                        if (BaseApplication.currentUser.getActive().equals("0")) {
                            intent = new Intent(getActivity(), JoinActivity.class);
                            intent.putExtra("userId", BaseApplication.currentUser.getUserId());
                        } else if (BaseApplication.currentUser.getActive().equals("1")) {
                            ToastUtils.showToastMessage(getActivity(), "您的个人信息处于审核中，请耐心等待");
                            return;
                        } else if (BaseApplication.currentUser.getActive().equals("2")) {
                            // Active "2" is the state where a personal account can upgrade. The
                            // fee is the company bond requirement minus the bond already paid, and
                            // non-numeric values end the tap silently.
                            long fee;
                            try {
                                fee = Long.parseLong(BaseApplication.currentUser.getBondMoneyCompany()) - Long.parseLong(BaseApplication.currentUser.getBondMoney());
                            } catch (NumberFormatException e) {
                                return;
                            }
                            if (fee > 0) {// 补交保证金
                                DecimalFormat decimalFormat = new DecimalFormat("0.00"); //构造方法的字符格式这里如果小数不足2位,会以0补足.
                                // Amounts are held in hundredths of the displayed unit. For
                                // example, a fee of 12345 formats as "123.45", and a fee of 50
                                // formats as "0.50".
                                final String p = decimalFormat.format(fee / 100f);
                                BackMarginDialog dialogBm = new BackMarginDialog.Builder(getContext())
                                        .setMessage("        是否升级为企业账户，享受更多特权？升级企业立即享受以下特权：\n        1、企业认证特权标识；\n        2、全天接单不限类别；\n        3、优先推荐给下单客户；"
                                                + "\n        升级企业需缴纳1万元保证金（还需支付" + p + "元），随时可退，确定现在升级吗？")
                                        .setNegativeButton("取消",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                })
                                        .setPositiveButton("去支付", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                // Passes the undivided fee, 12345 in the example, as
                                                // the payment amount, not the formatted string.
                                                startWxPay(fee + "");
                                            }
                                        })
                                        .create();
                                dialogBm.setCanceledOnTouchOutside(false);
                                dialogBm.show();
                            } else {
                                // When the bond already covers the company requirement, no payment
                                // is needed and the dialog goes straight to the company form.
                                BackMarginDialog dialogBm = new BackMarginDialog.Builder(getContext())
                                        .setMessage("是否升级为企业账户，享受更多特权？")
                                        .setNegativeButton("取消",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                })
                                        .setPositiveButton("去升级", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                Intent intent1 = new Intent(getActivity(), CorporateIdentityJoinActivity.class);
                                                intent1.putExtra("userId", BaseApplication.currentUser.getUserId());
                                                // Active "3" marks the form as a personal-to-company
                                                // upgrade, matching the "3" review state in
                                                // refreshUserInfo.
                                                intent1.putExtra("active", "3");
                                                startActivity(intent1);
                                            }
                                        })
                                        .create();
                                dialogBm.setCanceledOnTouchOutside(false);
                                dialogBm.show();
                            }
                            return;
                        } else if (BaseApplication.currentUser.getActive().equals("3")) {
                            ToastUtils.showToastMessage(getActivity(), "您的升级信息暂处于审核中，请耐心等待");
                            return;
                        } else {
                            return;
                        }
                    }

                } else {
                    ToastUtils.showToastMessage(getActivity(), "请先登入");
                    intent = new Intent(getActivity(), LoginActivity.class);
                }
                break;
            case R.id.person_change_margin: // 充值保证金
                if (BaseApplication.loggedIn) {
                    containerId = R.id.mine_certification;
                    intent = new Intent(getActivity(), ContainerActivityS.class);
                    intent.putExtra("id", containerId);
                } else {
                    ToastUtils.showToastMessage(getActivity(), "请先登入");
                    intent = new Intent(getActivity(), LoginActivity.class);
                }
                break;
            case R.id.person_sign_agree:    // 签订协议
                if (BaseApplication.loggedIn) {
                    // The storage permissions must be granted before any agreement screen opens.
                    // Otherwise they are requested with code 8888 and the tap ends.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ToastUtils.showToastMessage(getActivity(), "无访问SD卡权限，请先设置");
                        requestStoragePermissions();
                        return;
                    }
                    if (BaseApplication.currentUser.getActive().equals("1")) {
                    ToastUtils.showToastMessage(getActivity(), "您的信息处于审核中，请审核通过后签署协议");
                    return;
                } else if (BaseApplication.currentUser.getActive().equals("0")) {
                    ToastUtils.showToastMessage(getActivity(), "审核暂未通过，请重新填写信息提交");
                    if (BaseApplication.currentUser.getIsCompany().equals("1")) {
                        intent = new Intent(getActivity(), CorporateIdentityJoinActivity.class);
                    } else {
                        intent = new Intent(getActivity(), JoinActivity.class);
                    }
                    intent.putExtra("userId", BaseApplication.currentUser.getUserId());
                    break;
                } else if (BaseApplication.currentUser.getActive().equals("2") || BaseApplication.currentUser.getActive().equals("3")) {
                    // fieldTwo "0" leads to SignAgreementActivity, but only if fieldOne holds a
                    // real value. A null or "null" fieldOne starts a user-info sync and asks the
                    // user to resubmit.
                    if (BaseApplication.currentUser.getFieldTwo()!=null && BaseApplication.currentUser.getFieldTwo().equals("0")) {
                        if (BaseApplication.currentUser.getFieldOne()==null || BaseApplication.currentUser.getFieldOne().equals("null")) {
                            UserInfoSyncManager.startSync(BaseApplication.appContext);
                            ToastUtils.showToastMessage(getActivity(), "您的信息填写有误，请重新提交");
                            return;
                        }

                        intent = new Intent(getActivity(), SignAgreementActivity.class);
                        break;
                    } else {
                        if (BaseApplication.networkConnected) {
                            // This literal id is passed as the container "id" extra in place of a
                            // layout id. It needs the network, unlike the SignAgreementActivity
                            // path.
                            containerId = 723456;
                            intent = new Intent(getActivity(), ContainerActivityS.class);
                            intent.putExtra("id", containerId);
                        } else {
                            ToastUtils.showToastMessage(getActivity(), "当前网络不可用，请重新网络");
                            return;
                        }
                    }

                } else {
                    return;
                }
                } else {
                    ToastUtils.showToastMessage(getActivity(), "请先登入");
                    intent = new Intent(getActivity(), LoginActivity.class);
                }
                break;
            case R.id.person_add_skills: //添加技能
                if (BaseApplication.loggedIn) {
                    containerId = v.getId();
                    openContainer(containerId);
                    return;
                } else {
                    ToastUtils.showToastMessage(getActivity(), "请先登入");
                    intent = new Intent(getActivity(), LoginActivity.class);
                }
                break;
            case R.id.person_add_master: // 分享名片
                // Unlike the other rows, sharing the card needs no login and no network check.
                containerId = R.id.mine_card_share;
                intent = new Intent(getActivity(), ContainerActivityT.class);
                intent.putExtra("id", containerId);
                break;
            case R.id.person_bind_card:
                if (BaseApplication.loggedIn) {
                    if (BaseApplication.networkConnected) {
                        // Like 723456, this literal id is passed as the container "id" extra,
                        // opened through openContainer.
                        containerId = 323455;
                        openContainer(containerId);
                        return;
                    } else {
                        ToastUtils.showToastMessage(getActivity(), "请检查网络连接");
                        return;
                    }
                } else {
                    ToastUtils.showToastMessage(getActivity(), "请先登入");
                    intent = new Intent(getActivity(), LoginActivity.class);
                }
                break;
            case R.id.person_work_order:
                // The network is checked before login, so an offline, logged-out user sees the
                // network toast and is not sent to login.
                if (BaseApplication.networkConnected) {
                    if (BaseApplication.loggedIn) {
                        intent = new Intent(getActivity(), WorkOrderActivity.class);
                    } else {
                        ToastUtils.showToastMessage(getActivity(), "请先登入");
                        intent = new Intent(getActivity(), LoginActivity.class);
                    }
                    break;
                } else {
                    ToastUtils.showToastMessage(getActivity(), "请检查网络连接");
                    return;
                }
            default:
                return;
        }
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        rootView = inflater.inflate(R.layout.fragment_person, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();
        // The null check stops a recreated view, such as after the fragment returns from the back
        // stack, from registering a second receiver on the activity.
        if (receiver == null) {
            receiver = new PersonalReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.weldero.msater.receiver.PersonalReceiver");
            getActivity().registerReceiver(receiver, intentFilter);
        }
        // Order matters: bindViews fills the view fields, then setClickListeners uses them, and
        // onResume's refreshUserInfo depends on both.
        bindViews();
        setClickListeners();
        // Asked once when the view is created, before the user has tapped the avatar.
        requestCameraPermissions();
        apiClient = new ApiClient();
        loadingDialog = new LoadingDialog(getActivity(), "头像上传中...");
        loadingDialog.setCanceledOnTouchOutside(false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dismissing here stops the dialog window from staying attached to the activity as it is
        // torn down.
        if (loadingDialog!=null) {
            loadingDialog.dismiss();
        }
        if (receiver != null) {
            // Unregisters from the same activity that onCreateView registered on, since
            // registration went through getActivity().
            getActivity().unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the page-visit timing that StatService.onResume started.
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        // Repainting on every resume means values edited in the screens opened from this fragment
        // show as soon as the user comes back.
        refreshUserInfo();
    }

    private class PersonalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast repaints the profile and dismisses any loading dialog, whatever
            // extras it carries.
            refreshUserInfo();
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            if (intent.getStringExtra("is_active_s") != null) {
                // The upgrade dialog appears only when the broadcast reports "1" and defaultCode
                // is still "4" from startWxPay, so a broadcast with no payment in progress does
                // not trigger it.
                if (intent.getStringExtra("is_active_s").equals("1") && BaseApplication.defaultCode.equals("4")) {
                    UserInfoSyncManager.startSync(getActivity().getApplicationContext());
                    BackMarginDialog dialogBm = new BackMarginDialog.Builder(getContext())
                            .setMessage("保证金支付成功，是否立即填写资料，升级为企业账户，享受更多特权？")
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    })
                            .setPositiveButton("去升级", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Intent intent1 = new Intent(getActivity(), CorporateIdentityJoinActivity.class);
                                    intent1.putExtra("userId", BaseApplication.currentUser.getUserId());
                                    intent1.putExtra("active", "3");
                                    startActivity(intent1);
                                }
                            })
                            .create();
                    dialogBm.setCanceledOnTouchOutside(false);
                    dialogBm.show();
                } else if (!intent.getStringExtra("is_active_s").equals("0")) {
                    return;
                }
                // Reached for "1" (with or without the dialog) and for "0", ending the payment
                // flow that startWxPay marked.
                BaseApplication.defaultCode = "0";
            }
        }
    }
}
