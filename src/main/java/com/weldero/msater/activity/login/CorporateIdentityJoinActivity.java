/*
 * Runs a four-step sign-up form. It collects a company's name, registration number and licence
 * photo, then the legal representative's name, ID number and front and back ID photos, and submits
 * them all. Each of the first two steps is checked locally and then sent to a check endpoint. Only
 * a "200" code moves on, through showStepTwo or showStepThree, and confirming on the review panel
 * posts everything through submitInfo before the success panel appears. Photos are taken by
 * CameraActivity into fixed files, come back through onActivityResult, and are uploaded by
 * uploadImage. onUploadResult then stores the server path that later checks and the final
 * submission need. Text watchers copy input into fields read by the review panel and submitInfo,
 * and network calls run in the background with UI changes posted to the main thread.
 */
package com.weldero.msater.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.base.BaseActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.dialog.SureSingleDialog;
import com.weldero.msater.ocrhelper.CameraActivity;
import com.weldero.msater.utils.ToastUtil;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.squareup.picasso.Picasso;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Four panels (enterpriseScroll, personageScroll, reviewLayout, successLayout) are shown one at a
 * time, and their visibility is the only record of the current step. Both back paths check whether
 * successLayout is visible to decide between finishing with RESULT_OK and asking the user to
 * confirm leaving.
 */
public class CorporateIdentityJoinActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 信息确认与提交成功部分
     */
    private TextView enterpriseNameText;
    private TextView enterpriseIdText;
    private TextView personageNameText;
    private TextView personageIdText;
    /**
     * sureSubmit sends the whole form through submitInfo. fillAgain returns to the enterprise
     * panel and keeps every value already entered or uploaded.
     */
    private TextView sureSubmit;
    private TextView fillAgain;
    private AutoLinearLayout successLayout;
    private TextView successTip;
    private TextView finishButton;


    /**
     * 公共部分
     */
    private LoadingDialog loadingDialog;
    /**
     * Used only by the two scroll touch listeners to hide the soft keyboard when the user touches
     * outside the inputs.
     */
    private InputMethodManager inputMethodManager;
    /**
     * Read from the launching intent's "userId" extra and sent as user_id with every check and
     * submit request.
     */
    private String userId;
    /**
     * Read from the "active" extra. It is added as is_active_s to the final submission only when
     * the extra was present.
     */
    private String activeFlag;
    /**
     * Created lazily by submitInfo or submitStep on their first call.
     */
    private ApiClient apiClient;
    /**
     * Shared request map. Every request path first assigns a new HashMap and then fills it, so a
     * background request reads the map built just before it started.
     */
    private Map<String, String> postParams;

    /**
     * 企业部分
     */
    private AutoRelativeLayout enterpriseBack;
    /**
     * Four step-indicator images plus labels. register_bar01 always marks step one, bar05 marks
     * the current later step, bar04 a passed one and bar03 one not yet reached. Labels use
     * 0xFFFF6600 once reached and 0xFFAAAAAA before.
     */
    private ImageView stepBar1;
    private ImageView stepBar2;
    private ImageView stepBar3;
    private ImageView stepBar4;
    private TextView stepText1;
    private TextView stepText2;
    private TextView stepText3;
    private TextView stepText4;
    private ScrollView enterpriseScroll;
    private EditText enterpriseNameInput;
    private ImageView enterpriseNameTip;
    private EditText enterpriseIdInput;
    private AutoRelativeLayout enterprisePhotoDelete;
    private ImageView enterpriseIdTip;
    private AutoRelativeLayout enterprisePhotoLayout;
    private ImageView enterprisePhoto;
    private ImageView enterprisePhotoTip;
    private ImageView enterprisePhototack;
    private ImageView enterprisePhotoExample;
    private TextView enterpriseNext;

    /**
     * 个人部分
     */
    private ScrollView personageScroll;
    private EditText personageNameInput;
    private ImageView personageNameTip;
    private EditText personageIdInput;
    private ImageView personageIdTip;
    private TextView personagePhotoTip;
    private AutoRelativeLayout personagePhotoDelete;
    private AutoRelativeLayout personagePhotoLayout;
    private ImageView personagePhoto;
    private ImageView personagePhotoTipImage;
    private ImageView personagePhotoFront;
    private ImageView personagePhotoReverse;
    private ImageView personagePhotoExample;
    private TextView personageNext;

    /**
     * 模块三
     */
    private AutoLinearLayout reviewLayout;

    /**
     * Request codes that onActivityResult uses to tell which camera capture returned: licence, ID
     * front or ID back.
     */
    private final int companyPhotoRequest = 1111;
    private final int idFrontRequest = 3333;
    private final int idReverseRequest = 4444;

    /**
     * companyName, companyNo, trueName and idCard are written only by the text watchers. The
     * review panel and submitInfo read them, not the inputs.
     */
    private String companyName;
    private String companyNo;
    /**
     * The *Img fields hold server-side paths returned by uploads, and the *Path fields hold the
     * local capture files. A photo counts as provided only when its *Img field is non-null.
     */
    private String companyImg;
    private String companyLicensePath;
    private String idCardFrontImg;
    private String idCardReverseImg;
    private String idCardFrontPath;
    private String idCardReversePath;
    private String trueName;                     //法人姓名
    private String idCard;                       //法人证件号码
    /**
     * Tells which image the shared personagePhoto preview shows: "1" front, "2" back, "3" example.
     * The delete button acts on whichever of these is set.
     */
    private String personagePhotoMode = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_corporate_identity);
        // Switches the auto-layout library to size against the real device screen before any views
        // are measured.
        AutoLayoutConifg.getInstance().useDeviceSize();
        // A single dialog instance serves photo uploads and both kinds of form submission. Callers
        // run on the main thread or go through showLoading.
        loadingDialog = new LoadingDialog(CorporateIdentityJoinActivity.this, "图片上传中...");
        loadingDialog.setCanceledOnTouchOutside(false);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Both extras may be absent and then stay null. A null activeFlag is simply left out of
        // submitInfo's parameters.
        userId = getIntent().getStringExtra("userId");
        activeFlag = getIntent().getStringExtra("active");

        // initViews must run before bindClicks and before the indicator setup below, because both
        // use the view fields it assigns.
        initViews();
        bindClicks();
        // Starts on step one: only the first bar and label are highlighted, and only the
        // enterprise panel is visible.
        stepBar1.setBackgroundResource(R.mipmap.register_bar01);
        stepBar2.setBackgroundResource(R.mipmap.register_bar03);
        stepBar3.setBackgroundResource(R.mipmap.register_bar03);
        stepBar4.setBackgroundResource(R.mipmap.register_bar03);
        stepText1.setTextColor(0xFFFF6600);
        stepText2.setTextColor(0xFFAAAAAA);
        stepText3.setTextColor(0xFFAAAAAA);
        stepText4.setTextColor(0xFFAAAAAA);
        enterpriseScroll.setVisibility(View.VISIBLE);
        personageScroll.setVisibility(View.GONE);
        reviewLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);

        // Prefills from the signed-in user. Each setText fires the matching TextWatcher, which
        // stores the non-empty value into companyName, companyNo, trueName or idCard without the
        // user typing.
        if (BaseApplication.loggedIn) {
            enterpriseNameInput.setText(BaseApplication.currentUser.getCompanyName());
            // Puts the cursor after the prefilled company name. The name must be non-null here
            // because its length is read.
            enterpriseNameInput.setSelection(BaseApplication.currentUser.getCompanyName().length());
            enterpriseIdInput.setText(BaseApplication.currentUser.getCompanyNo());

            personageNameInput.setText(BaseApplication.currentUser.getTrueName());
            personageIdInput.setText(BaseApplication.currentUser.getIdCard());
            // Server images are loaded only when the app-wide network flag is set. An empty stored
            // path means nothing was uploaded before.
            if (BaseApplication.networkConnected) {
                if (!BaseApplication.currentUser.getCompanyImg().equals("")) {
                    companyImg = BaseApplication.currentUser.getCompanyImg();
                    // Calling onClick directly with companyImg already set takes the preview
                    // branch. Because companyLicensePath is still null, the licence is loaded from
                    // the server into the large preview.
                    onClick(enterprisePhototack);
                }
                if (!BaseApplication.currentUser.getIdCardFront().equals("")) {
                    idCardFrontImg = BaseApplication.currentUser.getIdCardFront();
                    Picasso.with(BaseApplication.appContext).load("http://www.appserver.example" + idCardFrontImg).into(personagePhotoFront);
                    // Takes the front preview branch the same way: personagePhotoMode becomes "1"
                    // and the large preview shows the server image.
                    onClick(personagePhotoFront);
                }
                // The back image only fills its thumbnail and idCardReverseImg. The shared preview
                // keeps showing the front.
                if (!BaseApplication.currentUser.getIdCardReverse().equals("")) {
                    idCardReverseImg = BaseApplication.currentUser.getIdCardReverse();
                    Picasso.with(BaseApplication.appContext).load("http://www.appserver.example" + idCardReverseImg).into(personagePhotoReverse);
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with StatService.onPause below so the statistics library can time how long this
        // screen is visible.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    private void initViews() {
        enterpriseBack = (AutoRelativeLayout) findViewById(R.id.corporate_back);
        stepBar1 = (ImageView) findViewById(R.id.corporate_image_bar01);
        stepBar2 = (ImageView) findViewById(R.id.corporate_image_bar02);
        stepBar3 = (ImageView) findViewById(R.id.corporate_image_bar03);
        stepBar4 = (ImageView) findViewById(R.id.corporate_image_bar04);
        stepText1 = (TextView) findViewById(R.id.corporate_text_bar01);
        stepText2 = (TextView) findViewById(R.id.corporate_text_bar02);
        stepText3 = (TextView) findViewById(R.id.corporate_text_bar03);
        stepText4 = (TextView) findViewById(R.id.corporate_text_bar04);

        enterpriseScroll = (ScrollView) findViewById(R.id.corporate_layout01);
        // Touching either scroll panel hides the keyboard, and the listener lets the touch
        // continue to scroll.
        enterpriseScroll.setOnTouchListener(new EnterpriseTouchListener());

        enterpriseNameInput = (EditText) findViewById(R.id.corporate_enterprise_name);
        enterpriseNameTip = (ImageView) findViewById(R.id.corporate_enterprise_name_tip);
        // Each input's watcher updates its tick or note icon and the matching field as the user
        // types.
        enterpriseNameInput.addTextChangedListener(enterpriseNameWatcher);

        enterpriseIdInput = (EditText) findViewById(R.id.corporate_enterprise_id);
        enterprisePhotoDelete = (AutoRelativeLayout) findViewById(R.id.corporate_enterprise_photo_delete);
        enterpriseIdInput.addTextChangedListener(enterpriseIdWatcher);
        enterpriseIdTip = (ImageView) findViewById(R.id.corporate_enterprise_id_tip);

        enterprisePhotoLayout = (AutoRelativeLayout) findViewById(R.id.corporate_enterprise_photo_layout);
        enterprisePhoto = (ImageView) findViewById(R.id.corporate_enterprise_photo);
        enterprisePhotoTip = (ImageView) findViewById(R.id.corporate_enterprise_photo_tip);
        enterprisePhototack = (ImageView) findViewById(R.id.corporate_enterprise_photo_tack);
        enterprisePhotoExample = (ImageView) findViewById(R.id.corporate_enterprise_photo_example);
        enterpriseNext = (TextView) findViewById(R.id.corporate_enterprise_next);

        personageScroll = (ScrollView) findViewById(R.id.corporate_layout02);
        personageScroll.setOnTouchListener(new PersonageTouchListener());
        personageNameInput = (EditText) findViewById(R.id.corporate_personage_name);
        personageNameTip = (ImageView) findViewById(R.id.corporate_personage_name_tip);
        personageNameInput.addTextChangedListener(personageNameWatcher);

        personageIdInput = (EditText) findViewById(R.id.corporate_personage_id);
        personageIdTip = (ImageView) findViewById(R.id.corporate_personage_id_tip);
        personageIdInput.addTextChangedListener(personageIdWatcher);

        personagePhotoTip = (TextView) findViewById(R.id.corporate_personage_photo_tip);
        personagePhotoDelete = (AutoRelativeLayout) findViewById(R.id.corporate_personage_photo_delete);

        personagePhotoLayout = (AutoRelativeLayout) findViewById(R.id.corporate_personage_photo_layout);
        personagePhoto = (ImageView) findViewById(R.id.corporate_personage_photo);
        personagePhotoTipImage = (ImageView) findViewById(R.id.corporate_personage_photo_tip_image);
        personagePhotoFront = (ImageView) findViewById(R.id.corporate_personage_photo_front);
        personagePhotoReverse = (ImageView) findViewById(R.id.corporate_personage_photo_reverse);
        personagePhotoExample = (ImageView) findViewById(R.id.corporate_personage_photo_example);
        personageNext = (TextView) findViewById(R.id.corporate_personage_next);

        reviewLayout = (AutoLinearLayout) findViewById(R.id.corporate_layout03);
        enterpriseNameText = (TextView) findViewById(R.id.corporate_enterprise_name_text);
        enterpriseIdText = (TextView) findViewById(R.id.corporate_enterprise_id_text);
        personageNameText = (TextView) findViewById(R.id.corporate_personage_name_text);
        personageIdText = (TextView) findViewById(R.id.corporate_personage_id_text);

        sureSubmit = (TextView) findViewById(R.id.corporate_sure_submit);
        fillAgain = (TextView) findViewById(R.id.corporate_fill_again);

        successLayout = (AutoLinearLayout) findViewById(R.id.corporate_layout04);
        successTip = (TextView) findViewById(R.id.corporate_success_tip);
        // Rebuilds the success text from the layout as a span so one part can be coloured.
        SpannableStringBuilder builder = new SpannableStringBuilder(successTip.getText().toString());
        ForegroundColorSpan highlightSpan = new ForegroundColorSpan(0xFFF7941D);
        // Colours characters 12 to 22, since the end index is exclusive. The layout text must be
        // at least 23 characters long or setSpan throws IndexOutOfBoundsException.
        builder.setSpan(highlightSpan, 12, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        successTip.setText(builder);
        finishButton = (TextView) findViewById(R.id.corporate_finish);
    }


    /**
     * Every clickable view is dispatched to this activity's onClick, which branches on the view
     * id.
     */
    private void bindClicks() {
        enterpriseBack.setOnClickListener(this);
        enterprisePhotoDelete.setOnClickListener(this);
        enterprisePhototack.setOnClickListener(this);
        enterprisePhotoExample.setOnClickListener(this);
        enterpriseNext.setOnClickListener(this);

        personagePhotoDelete.setOnClickListener(this);
        personagePhotoFront.setOnClickListener(this);
        personagePhotoReverse.setOnClickListener(this);
        personagePhotoExample.setOnClickListener(this);
        personageNext.setOnClickListener(this);

        sureSubmit.setOnClickListener(this);
        fillAgain.setOnClickListener(this);
        finishButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        SureSingleDialog dialog;
        SureSingleDialog.Builder builder;
        Intent intent;
        // Buttons that need a connection check BaseApplication.networkConnected first and show a
        // toast instead when it is false.
        switch (view.getId()) {
            case R.id.corporate_back:
                // After a successful submission, back closes with RESULT_OK so the caller can
                // react. Earlier it asks for confirmation first.
                if (successLayout.getVisibility() == View.VISIBLE) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    builder = new SureSingleDialog.Builder(this);
                    builder.setTitle("是否确定退出信息填写？");
                    builder.setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    builder.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // Finishes without setResult, so the caller gets the
                                    // activity's default cancelled result.
                                    finish();
                                }
                            });
                    dialog = builder.create();
                    // Only the two buttons can close the dialog. Touching outside it does nothing.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
                break;
            case R.id.corporate_enterprise_photo_tack:
                // The network is required even just to preview, because capturing leads straight
                // into an upload.
                if (BaseApplication.networkConnected) {
                    // A photo is already uploaded: scroll to the preview and show it instead of
                    // taking a new one.
                    if (companyImg != null) {
                        enterpriseScroll.smoothScrollTo(0, enterprisePhotoLayout.getTop());
                        // A local capture from this session is decoded from disk. Otherwise the
                        // stored server path is appended to the host prefix and loaded with
                        // Picasso.
                        if (companyLicensePath != null) {
                            enterprisePhoto.setImageBitmap(BitmapFactory.decodeFile(companyLicensePath));
                        } else {
                            Picasso.with(BaseApplication.appContext).load("http://www.appserver.example" + companyImg).into(enterprisePhoto);
                        }
                        enterprisePhotoDelete.setVisibility(View.VISIBLE);
                        enterprisePhotoTip.setVisibility(View.VISIBLE);
                    } else {
                        // Without the camera permission the user is only told to enable it in
                        // settings, and the click ends here.
                        if (ContextCompat.checkSelfPermission(CorporateIdentityJoinActivity.this,
                                android.Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            ToastUtil.ToastUtils.showMessage(CorporateIdentityJoinActivity.this, "APP未获取拍照权限，请到权限中设置！");
                            return;
                        }
                        // Resets the preview to the licence placeholder before launching, so a
                        // cancelled capture leaves the placeholder showing.
                        enterprisePhoto.setImageResource(R.mipmap.registed_business_license);
                        enterprisePhotoDelete.setVisibility(View.GONE);
                        enterprisePhotoTip.setVisibility(View.GONE);
                        intent = new Intent(CorporateIdentityJoinActivity.this, CameraActivity.class);
                        // The camera writes to this fixed file. onActivityResult works out the
                        // same path again from SignUtils instead of reading it from the result.
                        intent.putExtra("outputFilePath", SignUtils.getCompanyPhotoFile(getApplication()).getAbsolutePath());
                        // CameraActivity hands this value back. onActivityResult uploads only when
                        // the returned contentType matches, and onUploadResult uses it to choose
                        // the field to fill.
                        intent.putExtra("contentType", "general1");
                        startActivityForResult(intent, companyPhotoRequest);
                        Toast.makeText(CorporateIdentityJoinActivity.this, "请将证件放于胸前，拍照是要保证照片清晰", Toast.LENGTH_LONG).show();
                    }
                } else {
                    ToastUtil.ToastUtils.showMessage(CorporateIdentityJoinActivity.this, "请检查网络连接");
                }
                break;
            // Once confirmed, both the local path and the server path are cleared, so tapping
            // "next" fails with "please upload licence" until a new photo is uploaded.
            case R.id.corporate_enterprise_photo_delete:
                builder = new SureSingleDialog.Builder(this);
                builder.setTitle("是否要放弃上传该图片？");
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                companyLicensePath = null;
                                companyImg = null;
                                enterprisePhoto.setImageResource(R.mipmap.registed_business_license);
                                enterprisePhotoDelete.setVisibility(View.GONE);
                                enterprisePhotoTip.setVisibility(View.GONE);
                                dialog.cancel();
                            }
                        });

                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                break;
            // Shows the example licence in the preview only. companyImg is left unchanged, and the
            // delete controls are hidden so the example cannot be deleted.
            case R.id.corporate_enterprise_photo_example:
                enterpriseScroll.smoothScrollTo(0, enterprisePhotoLayout.getTop());
                enterprisePhoto.setImageResource(R.mipmap.registed_photo_enterprise_example);
                enterprisePhotoDelete.setVisibility(View.GONE);
                enterprisePhotoTip.setVisibility(View.GONE);
                break;
            // Checks run in this order and stop at the first failure: name, registration number,
            // uploaded licence. The inputs' current text is checked, not the watcher fields.
            case R.id.corporate_enterprise_next:
                if (TextUtils.isEmpty(enterpriseNameInput.getText().toString())) {
                    ToastUtil.ToastUtils.showMessage(CorporateIdentityJoinActivity.this, "请输入企业名称");
                } else if (TextUtils.isEmpty(enterpriseIdInput.getText().toString())) {
                    ToastUtil.ToastUtils.showMessage(CorporateIdentityJoinActivity.this, "请输入营业执照注册号");
                } else if (companyImg == null) {
                    ToastUtil.ToastUtils.showMessage(CorporateIdentityJoinActivity.this, "请上传营业执照");
                } else {
                    // A fresh map holding only company_no. submitStep adds user_id and the company
                    // fields, overwriting company_no with the same text.
                    postParams = new HashMap<>();
                    postParams.put("company_no", enterpriseIdInput.getText().toString());
                    submitStep("1");
                }
                break;

            // The mode is set to "1" before the permission check, so a later delete targets the
            // front even if the camera never opens.
            case R.id.corporate_personage_photo_front:
                if (BaseApplication.networkConnected) {
                    personagePhotoMode = "1";
                    // Front already uploaded: preview it, decoded from the local capture when one
                    // exists, otherwise loaded from the server path.
                    if (idCardFrontImg != null) {
                        personageScroll.smoothScrollTo(0, personagePhotoLayout.getTop());
                        personagePhotoTip.setText("法人手持身份证照片(正面一张)");
                        if (idCardFrontPath != null) {
                            personagePhoto.setImageBitmap(BitmapFactory.decodeFile(idCardFrontPath));
                        } else {
                            Picasso.with(BaseApplication.appContext).load("http://www.appserver.example" + idCardFrontImg).into(personagePhoto);
                        }
                        personagePhotoDelete.setVisibility(View.VISIBLE);
                        personagePhotoTipImage.setVisibility(View.VISIBLE);
                    } else {
                        if (ContextCompat.checkSelfPermission(CorporateIdentityJoinActivity.this,
                                android.Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            ToastUtil.ToastUtils.showMessage(CorporateIdentityJoinActivity.this, "APP未获取拍照权限，请到权限中设置！");
                            return;
                        }
                        // Resets the shared preview to the front placeholder and text, then
                        // captures into the front file with contentType "general3".
                        personagePhotoTip.setText("请上传法人手持身份证照片(正面一张)");
                        personagePhoto.setImageResource(R.mipmap.registed_id_card_front);
                        personagePhotoDelete.setVisibility(View.GONE);
                        personagePhotoTipImage.setVisibility(View.GONE);
                        intent = new Intent(CorporateIdentityJoinActivity.this, CameraActivity.class);
                        intent.putExtra("outputFilePath", SignUtils.getIdCardFrontFile(getApplication()).getAbsolutePath());
                        intent.putExtra("contentType", "general3");
                        startActivityForResult(intent, idFrontRequest);
                        Toast.makeText(CorporateIdentityJoinActivity.this, "请将证件放于胸前，拍照是要保证照片清晰", Toast.LENGTH_LONG).show();
                    }
                } else {
                    ToastUtil.ToastUtils.showMessage(CorporateIdentityJoinActivity.this, "请检查网络连接");
                }
                break;
            // Mirrors the front branch for the back of the ID: mode "2", the back file,
            // contentType "general4" and idReverseRequest.
            case R.id.corporate_personage_photo_reverse:
                if (BaseApplication.networkConnected) {
                    personagePhotoMode = "2";
                    if (idCardReverseImg != null) {
                        personageScroll.smoothScrollTo(0, personagePhotoLayout.getTop());
                        personagePhotoTip.setText("法人手持身份证照片(反面一张)");
                        if (idCardReversePath != null) {
                            personagePhoto.setImageBitmap(BitmapFactory.decodeFile(idCardReversePath));
                        } else {
                            Picasso.with(BaseApplication.appContext).load("http://www.appserver.example" + idCardReverseImg).into(personagePhoto);
                        }
                        personagePhotoDelete.setVisibility(View.VISIBLE);
                        personagePhotoTipImage.setVisibility(View.VISIBLE);
                    } else {
                        if (ContextCompat.checkSelfPermission(CorporateIdentityJoinActivity.this,
                                android.Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            ToastUtil.ToastUtils.showMessage(CorporateIdentityJoinActivity.this, "APP未获取拍照权限，请到权限中设置！");
                            return;
                        }
                        personagePhotoTip.setText("请上传法人手持身份证照片(反面一张)");
                        personagePhoto.setImageResource(R.mipmap.registed_id_card_reverse);
                        personagePhotoDelete.setVisibility(View.GONE);
                        personagePhotoTipImage.setVisibility(View.GONE);
                        intent = new Intent(CorporateIdentityJoinActivity.this, CameraActivity.class);
                        intent.putExtra("outputFilePath", SignUtils.getIdCardReverseFile(getApplication()).getAbsolutePath());
                        intent.putExtra("contentType", "general4");
                        startActivityForResult(intent, idReverseRequest);
                        Toast.makeText(CorporateIdentityJoinActivity.this, "请将证件放于胸前，拍照是要保证照片清晰", Toast.LENGTH_LONG).show();
                    }
                } else {
                    ToastUtil.ToastUtils.showMessage(CorporateIdentityJoinActivity.this, "请检查网络连接");
                }
                break;
            // Deletion targets whichever image the shared preview shows. For example, after the
            // back thumbnail is tapped the mode is "2", so confirming clears idCardReversePath and
            // idCardReverseImg.
            case R.id.corporate_personage_photo_delete:
                if (personagePhotoMode.equals("1")) {
                    builder = new SureSingleDialog.Builder(this);
                    builder.setTitle("是否要放弃上传该图片？");
                    builder.setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    builder.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    idCardFrontPath = null;
                                    idCardFrontImg = null;
                                    personagePhotoTip.setText("请上传法人手持身份证照片(正面一张)");
                                    personagePhoto.setImageResource(R.mipmap.registed_id_card_front);
                                    // Also resets the front thumbnail to its example image, since
                                    // onUploadResult had replaced it with the captured photo.
                                    personagePhotoFront.setImageResource(R.mipmap.registed_photo_front_example);
                                    personagePhotoDelete.setVisibility(View.GONE);
                                    personagePhotoTipImage.setVisibility(View.GONE);
                                    dialog.cancel();
                                }
                            });

                    dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else if (personagePhotoMode.equals("2")) {
                    builder = new SureSingleDialog.Builder(this);
                    builder.setTitle("是否要放弃上传该图片？");
                    builder.setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    builder.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    idCardReversePath = null;
                                    idCardReverseImg = null;
                                    personagePhotoTip.setText("请上传法人手持身份证照片(反面一张)");
                                    personagePhoto.setImageResource(R.mipmap.registed_id_card_reverse);
                                    personagePhotoReverse.setImageResource(R.mipmap.registed_photo_reverse_example);
                                    personagePhotoDelete.setVisibility(View.GONE);
                                    personagePhotoTipImage.setVisibility(View.GONE);
                                    dialog.cancel();
                                }
                            });

                    dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {
                    personagePhotoDelete.setVisibility(View.GONE);
                    personagePhotoTipImage.setVisibility(View.GONE);
                }
                break;
            case R.id.corporate_personage_photo_example:
                personageScroll.smoothScrollTo(0, personagePhotoLayout.getTop());
                // Setting mode "3" makes a later delete tap clear nothing.
                personagePhotoMode = "3";
                personagePhotoTip.setText("示例手持身份证照片");
                personagePhoto.setImageResource(R.mipmap.registed_photo_personal_example);
                personagePhotoDelete.setVisibility(View.GONE);
                personagePhotoTipImage.setVisibility(View.GONE);
                break;
            // Validation order: name, ID number, front upload, back upload. Both ID images must
            // have server paths before the check request is sent.
            case R.id.corporate_personage_next:
                if (TextUtils.isEmpty(personageNameInput.getText().toString())) {
                    ToastUtil.ToastUtils.showMessage(CorporateIdentityJoinActivity.this, "请输入法人姓名");
                } else if (TextUtils.isEmpty(personageIdInput.getText().toString())) {
                    ToastUtil.ToastUtils.showMessage(CorporateIdentityJoinActivity.this, "请输入法人的的身份证号码");
                } else if (idCardFrontImg == null) {
                    ToastUtil.ToastUtils.showMessage(CorporateIdentityJoinActivity.this, "请上法人手持身份证正面照片");
                } else if (idCardReverseImg == null) {
                    ToastUtil.ToastUtils.showMessage(CorporateIdentityJoinActivity.this, "请上法人手持身份证反面照片");
                } else {
                    // A fresh map for step two. submitStep adds user_id, name, id_card again and
                    // the company fields from the first panel.
                    postParams = new HashMap<>();
                    postParams.put("id_card", personageIdInput.getText().toString());
                    submitStep("2");
                }
                break;
            // The final submission needs the network flag. The review panel stays showing if it is
            // off.
            case R.id.corporate_sure_submit:
                if (BaseApplication.networkConnected) {
                    submitInfo();
                } else {
                    ToastUtil.ToastUtils.showMessage(CorporateIdentityJoinActivity.this, "请检查网络连接");
                }
                break;
            // Resets the indicator to step one. personageScroll was already hidden by
            // showStepThree, so only the review panel needs hiding. All inputs and uploaded photos
            // are kept.
            case R.id.corporate_fill_again:
                stepBar1.setBackgroundResource(R.mipmap.register_bar01);
                stepBar2.setBackgroundResource(R.mipmap.register_bar03);
                stepBar3.setBackgroundResource(R.mipmap.register_bar03);
                stepBar4.setBackgroundResource(R.mipmap.register_bar03);
                stepText1.setTextColor(0xFFFF6600);
                stepText2.setTextColor(0xFFAAAAAA);
                stepText3.setTextColor(0xFFAAAAAA);
                stepText4.setTextColor(0xFFAAAAAA);

                reviewLayout.setVisibility(View.GONE);
                enterpriseScroll.setVisibility(View.VISIBLE);
                break;
            case R.id.corporate_finish:
                // The finish button is only reachable from the success panel, so it always returns
                // RESULT_OK.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    /**
     * Called on the main thread after the step-one check returns "200". It marks step two as
     * current and swaps in the representative panel.
     */
    private void showStepTwo() {
        stepBar1.setBackgroundResource(R.mipmap.register_bar01);
        stepBar2.setBackgroundResource(R.mipmap.register_bar05);
        stepBar3.setBackgroundResource(R.mipmap.register_bar03);
        stepBar4.setBackgroundResource(R.mipmap.register_bar03);
        stepText1.setTextColor(0xFFFF6600);
        stepText2.setTextColor(0xFFFF6600);
        stepText3.setTextColor(0xFFAAAAAA);
        stepText4.setTextColor(0xFFAAAAAA);

        enterpriseScroll.setVisibility(View.GONE);
        personageScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Called after the step-two check succeeds. The review texts come from the watcher-updated
     * fields, which hold the last non-empty value typed into each input.
     */
    private void showStepThree() {
        stepBar1.setBackgroundResource(R.mipmap.register_bar01);
        stepBar2.setBackgroundResource(R.mipmap.register_bar04);
        stepBar3.setBackgroundResource(R.mipmap.register_bar05);
        stepBar4.setBackgroundResource(R.mipmap.register_bar03);
        stepText1.setTextColor(0xFFFF6600);
        stepText2.setTextColor(0xFFFF6600);
        stepText3.setTextColor(0xFFFF6600);
        stepText4.setTextColor(0xFFAAAAAA);

        personageScroll.setVisibility(View.GONE);
        reviewLayout.setVisibility(View.VISIBLE);

        enterpriseNameText.setText(companyName);
        enterpriseIdText.setText(companyNo);
        personageNameText.setText(trueName);
        personageIdText.setText(idCard);
    }

    /**
     * Sends the full form in one signed POST. Every field comes from the watcher fields and the
     * uploaded server paths.
     */
    private void submitInfo() {
        if (apiClient == null) {
            apiClient = new ApiClient();
        }
        // showLoading posts to the main thread, so the dialog appears after this click handler
        // returns.
        showLoading();
        // Replaces the map used by the step checks. company_name and company_no here come from the
        // watcher fields, not from the inputs.
        postParams = new HashMap<>();
        postParams.put("user_id", userId);
        postParams.put("truename", trueName);
        postParams.put("id_card", idCard);
        postParams.put("idcard_img1", idCardFrontImg);
        postParams.put("idcard_img2", idCardReverseImg);
        postParams.put("company_name", companyName);
        postParams.put("company_img", companyImg);
        postParams.put("company_no", companyNo);
        if (activeFlag != null) {
            postParams.put("is_active_s", activeFlag);
        }

        // The blocking postForm call runs off the main thread and returns the response body as a
        // string.
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis();
                // The signature covers the action name, the millisecond timestamp and a fixed
                // suffix. The same timestamp is sent as a query parameter, so the server can
                // recompute the signature. For example, a timestamp of 1000 signs
                // "pillinformation1000" followed by the suffix.
                String sign = SignUtils.sign("pillinformation" + timestamp + "YOUR_SIGN_SALT");
                // The signature is appended directly to the endpoint constant, which must end
                // where the sign value belongs, and the timestamp follows as its own parameter.
                String result = apiClient.postForm(postParams, "UTF-8", Api.pillInformationUrl + sign + "&timestamp=" + timestamp);

                try {
                    JSONObject json = new JSONObject(result);
                    // The server's code field is compared as the string "200". Any other code
                    // shows the server's message.
                    if (json.getString("code").equals("200")) {
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (BaseApplication.loggedIn) {
                                    // A signed-in user's stored profile is refreshed so it carries
                                    // the newly submitted details.
                                    UserInfoSyncManager.startSync(BaseApplication.appContext);
                                }
                                // A second post to the main thread applies the success UI after
                                // the sync call returns: every label is highlighted, bar four
                                // becomes current, and the success panel replaces the review.
                                ThreadUtil.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        stepBar1.setBackgroundResource(R.mipmap.register_bar01);
                                        stepBar2.setBackgroundResource(R.mipmap.register_bar04);
                                        stepBar3.setBackgroundResource(R.mipmap.register_bar04);
                                        stepBar4.setBackgroundResource(R.mipmap.register_bar05);
                                        stepText1.setTextColor(0xFFFF6600);
                                        stepText2.setTextColor(0xFFFF6600);
                                        stepText3.setTextColor(0xFFFF6600);
                                        stepText4.setTextColor(0xFFFF6600);
                                        reviewLayout.setVisibility(View.GONE);
                                        successLayout.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        });
                    } else {
                        ToastUtil.ToastUtils.showToast(CorporateIdentityJoinActivity.this, json.getString("message"));
                    }
                    // Reached for both "200" and non-200 codes. The dismissal is posted to the
                    // main thread.
                    hideLoading();
                } catch (JSONException e) {
                    ToastUtil.ToastUtils.showToast(CorporateIdentityJoinActivity.this, "提交信息失败");
                    hideLoading();
                }
            }
        });
    }

    /**
     * Checks one step with the server. Precondition: the caller has just put a new map in
     * postParams. type "1" checks the enterprise panel and any other value checks the
     * representative panel.
     */
    private void submitStep(final String type) {
        if (apiClient == null) {
            apiClient = new ApiClient();
        }
        postParams.put("user_id", userId);
        // Only step two adds the representative's name and ID number.
        if (type.equals("2")) {
            postParams.put("name", personageNameInput.getText().toString());
            postParams.put("id_card", personageIdInput.getText().toString());
        }
        // Company name and number go with both steps, taken from the current input text.
        postParams.put("company_name", enterpriseNameInput.getText().toString());

        postParams.put("company_no", enterpriseIdInput.getText().toString());
        // Called from onClick on the main thread, so the dialog is shown directly rather than
        // through showLoading.
        loadingDialog.show();
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis();
                // Signed the same way as submitInfo but with the action name "checkreginfo", and
                // sent to the check endpoint.
                String sign = SignUtils.sign("checkreginfo" + timestamp + "YOUR_SIGN_SALT");
                String result = Api.postForm(postParams, "UTF-8", Api.checkRegInfoUrl + sign + "&timestamp=" + timestamp);

                try {
                    JSONObject json = new JSONObject(result);
                    // On "200" the panel advances: type "1" goes to step two, anything else to the
                    // review step.
                    if (json.getString("code").equals("200")) {
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                if (type.equals("1")) {
                                    showStepTwo();
                                } else {
                                    showStepThree();
                                }
                            }
                        });
                    } else {
                        // On a non-200 code the panel stays where it is. The dialog is dismissed
                        // on the main thread and the server's message is shown.
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                            }
                        });
                        ToastUtil.ToastUtils.showToast(CorporateIdentityJoinActivity.this, json.getString("message"));
                    }
                } catch (JSONException e) {
                    // An unparsable response dismisses the dialog and shows a generic failure
                    // message, both on the main thread.
                    ThreadUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            ToastUtil.ToastUtils.showMessage(CorporateIdentityJoinActivity.this, "提交信息失败");
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts to the main thread so background callers can show the dialog.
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
     * Posted to the main thread for the same reason. Several upload callbacks call this for one
     * request.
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
     * Keeps companyName in step with the enterprise name input.
     */
    TextWatcher enterpriseNameWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Non-empty text sets the tick icon and stores the text. Empty text only restores the
            // note icon, so the field keeps the last value. For example, typing "AB" and then
            // deleting it leaves companyName as "AB", though the next-step check still rejects the
            // empty input.
            if (!enterpriseNameInput.getText().toString().equals("")) {
                enterpriseNameTip.setBackgroundResource(R.mipmap.icon_confirm);
                companyName = enterpriseNameInput.getText().toString();
            } else {
                enterpriseNameTip.setBackgroundResource(R.mipmap.icon_note);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    /**
     * Same pattern for the registration number: companyNo keeps the last non-empty text.
     */
    TextWatcher enterpriseIdWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!enterpriseIdInput.getText().toString().equals("")) {
                enterpriseIdTip.setBackgroundResource(R.mipmap.icon_confirm);
                companyNo = enterpriseIdInput.getText().toString();
            } else {
                enterpriseIdTip.setBackgroundResource(R.mipmap.icon_note);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    /**
     * Same pattern for the representative's name, stored in trueName.
     */
    TextWatcher personageNameWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!personageNameInput.getText().toString().equals("")) {
                personageNameTip.setBackgroundResource(R.mipmap.icon_confirm);
                trueName = personageNameInput.getText().toString();
            } else {
                personageNameTip.setBackgroundResource(R.mipmap.icon_note);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    /**
     * Same pattern for the representative's ID number, stored in idCard.
     */
    TextWatcher personageIdWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!personageIdInput.getText().toString().equals("")) {
                personageIdTip.setBackgroundResource(R.mipmap.icon_confirm);
                idCard = personageIdInput.getText().toString();
            } else {
                personageIdTip.setBackgroundResource(R.mipmap.icon_note);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    /**
     * Handles the camera result for the three photo requests and starts the matching upload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or a missing result intent is ignored, so the preview keeps the
        // placeholder set before launch.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String contentType = data.getStringExtra("contentType");
            String fileName;
            if (requestCode == companyPhotoRequest) {
                // Without a contentType the result is dropped before any local path is recorded.
                if (TextUtils.isEmpty(contentType)) {
                    return;
                }
                // Recomputed from SignUtils and identical to the outputFilePath given to
                // CameraActivity. It is set before uploading, and uploadImage's onError clears it
                // again.
                companyLicensePath = SignUtils.getCompanyPhotoFile(getApplicationContext()).getAbsolutePath();

                fileName = companyLicensePath;
                // Uploads only when the returned contentType matches the one sent. All three
                // photos use the upload sort "idcard".
                if ("general1".equals(contentType)) {
                    uploadImage(fileName, "idcard", "general1");
                }
            } else if (requestCode == idFrontRequest) {
                if (TextUtils.isEmpty(contentType)) {
                    return;
                }

                // Same handling for the front of the ID, keyed on "general3".
                idCardFrontPath = SignUtils.getIdCardFrontFile(getApplicationContext()).getAbsolutePath();
                fileName = idCardFrontPath;
                if ("general3".equals(contentType)) {
                    uploadImage(fileName, "idcard", "general3");
                }
            } else if (requestCode == idReverseRequest) {
                if (TextUtils.isEmpty(contentType)) {
                    return;
                }
                // Same handling for the back of the ID, keyed on "general4".
                idCardReversePath = SignUtils.getIdCardReverseFile(getApplicationContext()).getAbsolutePath();
                fileName = idCardReversePath;
                if ("general4".equals(contentType)) {
                    uploadImage(fileName, "idcard", "general4");
                }
            }
        }
    }

    /**
     * Uploads a local file as a multipart POST. contentType later chooses which field the returned
     * server path goes into.
     */
    private void uploadImage(final String filepath, String sort, final String contentType) {
        showLoading();
        long timestamp = System.currentTimeMillis();
        // Signed like the form requests but with the action "updatefile". sort is added as an
        // extra query parameter.
        String sign = SignUtils.sign("updatefile" + timestamp + "YOUR_SIGN_SALT");
        RequestParams params = new RequestParams(Api.updateFileUrl + sign + "&timestamp=" + timestamp + "&sort=" + sort);
        params.setMultipart(true);
        // The file goes in the "file" part. The null argument leaves the part's content type
        // unspecified.
        params.addBodyParameter("file", new File(filepath), null);

        // The xUtils request runs asynchronously, and its callbacks below report the outcome.
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The parsed server path is stored only when the response code is "200".
                onUploadResult(result, contentType, filepath);
            }

            @Override
            public void onError(Throwable arg0, boolean arg1) {
                ToastUtil.ToastUtils.showMessage(CorporateIdentityJoinActivity.this, "图片上传失败，请重新上传");
                // A failed upload clears only the local path for that photo. Any earlier server
                // path stays, so the preview falls back to the server image.
                if (contentType.equals("general1")) {
                    companyLicensePath = null;
                } else if (contentType.equals("general3")) {
                    idCardFrontPath = null;
                } else if (contentType.equals("general4")) {
                    idCardReversePath = null;
                }
                hideLoading();
            }

            @Override
            public void onCancelled(Callback.CancelledException arg0) {
                // A cancelled request only hides the dialog, and the local path stays set.
                hideLoading();
            }

            @Override
            public void onFinished() {
                // Runs after success, error or cancel, so the dialog is hidden on every outcome
                // even when another callback hid it already.
                hideLoading();
            }
        });
    }

    /**
     * Reads the upload response. On "200", data holds the server path, which is stored in the
     * field chosen by contentType, and the previews are redrawn from the local file.
     */
    private void onUploadResult(String result, String contentType, String photoPath) {
        try {
            JSONObject json = new JSONObject(result);
            if (json.getString("code").equals("200")) {
                ToastUtil.ToastUtils.showMessage(CorporateIdentityJoinActivity.this, "上传成功");
                String imgUrl = json.getString("data");
                if (contentType.equals("general1")) {
                    // Storing companyImg is what lets the enterprise "next" check pass and the
                    // server copy be previewed later.
                    companyImg = imgUrl;
                    enterprisePhoto.setImageBitmap(BitmapFactory.decodeFile(photoPath));
                    enterprisePhotoDelete.setVisibility(View.VISIBLE);
                    enterprisePhotoTip.setVisibility(View.VISIBLE);
                } else if (contentType.equals("general3")) {
                    idCardFrontImg = imgUrl;
                    personagePhotoTip.setText("法人手持身份证照片(正面一张)");
                    personagePhoto.setImageBitmap(BitmapFactory.decodeFile(photoPath));
                    // The front thumbnail also shows the capture, which is why deleting the front
                    // resets it to the example image.
                    personagePhotoFront.setImageBitmap(BitmapFactory.decodeFile(photoPath));
                    personagePhotoDelete.setVisibility(View.VISIBLE);
                    personagePhotoTipImage.setVisibility(View.VISIBLE);
                } else if (contentType.equals("general4")) {
                    idCardReverseImg = imgUrl;
                    personagePhotoTip.setText("法人手持身份证照片(反面一张)");
                    personagePhoto.setImageBitmap(BitmapFactory.decodeFile(photoPath));
                    // Likewise the back thumbnail shows the capture until the back photo is
                    // deleted.
                    personagePhotoReverse.setImageBitmap(BitmapFactory.decodeFile(photoPath));
                    personagePhotoDelete.setVisibility(View.VISIBLE);
                    personagePhotoTipImage.setVisibility(View.VISIBLE);
                }
                hideLoading();
            } else {
                hideLoading();
                ToastUtil.ToastUtils.showMessage(CorporateIdentityJoinActivity.this, "上传失败,请稍后重试");
            }

        } catch (JSONException e) {
            // An unparsable response is handled the same way as a failed code.
            hideLoading();
            ToastUtil.ToastUtils.showMessage(CorporateIdentityJoinActivity.this, "上传失败,请稍后重试");
        }

    }

    /**
     * Hides the keyboard for either enterprise input on any touch of the enterprise panel.
     */
    private class EnterpriseTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Each input is checked on its own, so the keyboard hides whichever input opened it.
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(enterpriseNameInput.getWindowToken(), 0);
            }

            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(enterpriseIdInput.getWindowToken(), 0);
            }

            // Returning false leaves the touch to the ScrollView, so scrolling still works.
            return false;
        }
    }

    /**
     * Same behaviour for the representative panel's two inputs.
     */
    private class PersonageTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(personageNameInput.getWindowToken(), 0);
            }

            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(personageIdInput.getWindowToken(), 0);
            }
            // Returns false so the representative panel keeps scrolling.
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy stops a still-showing dialog from outliving its
        // window.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
        // Only requests a collection from the runtime. It does not force one.
        System.gc();
    }

    /**
     * Time of the last warned back press in milliseconds. Starting at 0 means the first press is
     * always further than 2000 ms from it.
     */
    private long lastBackPressTime = 0;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (successLayout.getVisibility() == View.VISIBLE) {
                setResult(RESULT_OK);
                finish();
            } else {
                long currentTime = System.currentTimeMillis();
                // For example, a press at time T shows the warning and records T. A second press
                // at T+1500 gives 1500, which is not above 2000, so the key goes to the
                // superclass. A second press at T+2500 warns again.
                if (currentTime - lastBackPressTime > 2000) {
                    ToastUtil.ToastUtils.showMessage(this, "在按一次，退出资料填写");
                    lastBackPressTime = currentTime;
                    // Returning true consumes the first press, so the activity stays open.
                    return true;
                } else {
                    return super.onKeyUp(keyCode, event);
                }
            }
        }
        // Keys other than back go to the superclass unchanged.
        return super.onKeyUp(keyCode, event);
    }
}
