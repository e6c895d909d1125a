/*
 * Runs a multi-step sign-up wizard. It collects a worker's name, an 18-character ID number, a
 * region and a street address, then hand-held ID card photos and chosen skills. For skill ids 3
 * and 4 it also collects certificate photos, then posts everything to the server. The int
 * currentStep drives the flow: the next button goes to a check for the current step, each check
 * calls advanceStep, and refreshStepUi shows the views for the new step. Photos return through
 * onActivityResult and are sent by uploadImage, which stores the returned server strings in fields
 * that submitInfo sends later. Network work runs off the main thread and returns through
 * ThreadUtil for any UI change.
 */
package com.weldero.msater.activity.login;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.WebViewActivity;
import com.weldero.msater.activity.control.ContainerActivityO;
import com.weldero.msater.activity.control.ContainerActivityT;
import com.weldero.msater.base.BaseActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.dialog.SureSingleDialog;
import com.weldero.msater.ocrhelper.CameraActivity;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.image.ImageUtils;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.utils.region.RegionData;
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
 * Acts as its own click listener for every view wired in setClickListeners, and onClick dispatches
 * on the view id.
 */
public class JoinActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Values sent to the server. The text values are copied from the inputs by validateBasicInfo.
     * The *Url fields hold strings returned by uploadImage, and null means that image is not
     * uploaded yet. skills is a '#'-joined list of skill ids. userId and skillCount come from the
     * launching intent.
     */
    private String userId, trueName, idCardNumber, areaCode, detailAddress, idCardFrontUrl, idCardBackUrl,
            skills, electricianCertUrl, locksmithCertUrl, skillCount;
    /**
     * Rebuilt for each request. The background runnables read this field, not a local copy, so
     * replacing it while a request is running changes what that request sends.
     */
    private Map<String, String> paramMap;
    /**
     * Created by the first request that needs it and reused after that.
     */
    private ApiClient requestClient;
    /**
     * Created in onCreate. It is shown during the registration check, the final submit and every
     * image upload. onResume and onDestroy also dismiss it.
     */
    private LoadingDialog loadingDialog;
    //上传步骤
    private final int stepBasicInfo = 1, stepIdCard = 2, stepSkillChoose = 3, stepSkillCert = 4, stepDone = 5;
    private int currentStep = stepBasicInfo;
    /**
     * Toggled by tapping the agreement row. submitInfo refuses to send while it is false.
     */
    private boolean serviceAgreed = false;//是否接受条款协议
    private TextView nextButton, shareCodeText;
    /**
     * Last image file chosen for upload. onActivityResult overwrites it before each call to
     * uploadImage.
     */
    private String imagePath;
    /**
     * Local files shown as previews when refreshStepUi returns to a step. A non-null path takes
     * priority over loading the user's stored server image.
     */
    private String idCardFrontPath, idCardBackPath, electricianCertPath, locksmithCertPath;//存储已上传图片的本地路径
    /**
     * Recomputed from skills in validateSkills. They decide whether stepSkillCert appears at all,
     * and which of its two image slots is shown and required.
     */
    private boolean needsElectricianCert = false, needsLocksmithCert = false;//是否显示证件照上传步骤区块

    //内容区块ID
    private AutoRelativeLayout backLayout, finishLayout, areaLayout, skillLayout;
    private AutoLinearLayout serviceTipLayout, infoLayout, imageUploadLayout, skillChooseTipLayout, successLayout;
    private ImageView serviceAgreeCheck, step1Icon, step2Icon, //服务协议勾选,两个步骤icon
            cardIdClearIcon, addressClearIcon;//输入提示icon
    private TextView serviceAgreementText, step1Text, step2Text; //服务协议字体,两个步骤提示字
    private EditText nameInput, cardIdInput, addressInput;//内容输入框
    private TextView areaText;
    private TextView frontImageTitle, frontImageTipText, reverseImageTitle, reverseImageTipText, //证照照片标题和提示字
            successTip;
    private ImageView frontImageView, reverseImageView;
    private AutoLinearLayout frontImageTipLayout, reverseImageTipLayout;//证照案例
    private TextView skillText;
    private TextView progressCircle1, progressCircle2, progressCircle3, progressLine1, progressLine2, //三个进度圆点和连线
            progressText1, progressText2, progressText3;//三个进度文字

    //拍照请求代码
    private final int requestIdCardCapture = 1212, requestCardFrontCamera = 1111, requestCardBackCamera = 2222,
            requestSkillCamera1=3333, requestSkillCamera2=4444;

    /**
     * 初始化控件
     */
    private void initViews()
    {
        //公共标签
        //返回
        backLayout = findViewById(R.id.join_back);
        //完成
        finishLayout = findViewById(R.id.join_finish);
        //下一步
        nextButton = findViewById(R.id.join_next);
        //分享
        shareCodeText = findViewById(R.id.join_share_code);

        //提示条目标签
        //立即加入师傅条目
        serviceTipLayout = findViewById(R.id.join_service_tip);
        serviceAgreeCheck = findViewById(R.id.join_service_agree);
        serviceAgreementText = findViewById(R.id.join_service_agreement);
        step1Icon = findViewById(R.id.join_come1);
        step1Text = findViewById(R.id.join_come_text1);
        step2Icon = findViewById(R.id.join_come2);
        step2Text = findViewById(R.id.join_come_text2);

        //信息填写标签
        //整个内容
        infoLayout = findViewById(R.id.join_layout1);
        nameInput = findViewById(R.id.join_name);
        cardIdInput = findViewById(R.id.join_card_id);
        // Both watchers are attached here, before fillUserInfo runs. The setText calls in
        // fillUserInfo therefore fire them, so prefilled values show their icons straight away.
        cardIdInput.addTextChangedListener(cardIdWatcher);
        cardIdClearIcon = findViewById(R.id.join_card_id_tip);
        areaLayout = findViewById(R.id.join_area_street);
        areaText = findViewById(R.id.join_area_street_text);
        addressInput = findViewById(R.id.join_address_detail);
        addressInput.addTextChangedListener(addressWatcher);
        addressClearIcon = findViewById(R.id.join_address_detail_tip);

        //图片上传标签
        //整个内容
        imageUploadLayout = findViewById(R.id.join_layout2);
        //第一张证照
        frontImageTitle = findViewById(R.id.join_image_title1);
        frontImageTipText = findViewById(R.id.join_image_title_tip1);
        frontImageView = findViewById(R.id.join_image1);
        frontImageTipLayout = findViewById(R.id.join_image_tip_layout01);
        //第二张证照
        reverseImageTitle = findViewById(R.id.join_image_title2);
        reverseImageTipText = findViewById(R.id.join_image_title_tip2);
        reverseImageView = findViewById(R.id.join_image2);
        reverseImageTipLayout = findViewById(R.id.join_image_tip_layout02);
        //三步进度圆点和连线
        progressCircle1 = findViewById(R.id.join_pro_iamge1);
        progressLine1 = findViewById(R.id.join_pro_line1);
        progressCircle2 = findViewById(R.id.join_pro_iamge2);
        progressLine2 = findViewById(R.id.join_pro_line2);
        progressCircle3 = findViewById(R.id.join_pro_iamge3);
        //三步进度字段
        progressText1 = findViewById(R.id.join_pro_text1);
        progressText2 = findViewById(R.id.join_pro_text2);
        progressText3 = findViewById(R.id.join_pro_text3);

        //技能选择标签
        //整个内容
        skillChooseTipLayout = findViewById(R.id.join_service_choose_tip);
        skillLayout = findViewById(R.id.join_service_layout);
        skillText = findViewById(R.id.join_service_text);

        //成功提示标签
        //整个内容
        successLayout = findViewById(R.id.join_layout3);
        //成功提示字段
        successTip = findViewById(R.id.join_success_tip);
        // Recolors the characters from index 12 up to, but not including, 23 of the layout's
        // success text. That text must be at least 23 characters long, or setSpan throws.
        SpannableStringBuilder builder = new SpannableStringBuilder(successTip.getText().toString());
        ForegroundColorSpan blueStyle = new ForegroundColorSpan(0xFFF7941D);//设置颜色
        builder.setSpan(blueStyle, 12, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//颜色部分变色
        successTip.setText(builder);
    }

    /**
     * 设置Click内容
     */
    private void setClickListeners()
    {
        // Only these ten views react to taps. A view id added to onClick must also be registered
        // here.
        backLayout.setOnClickListener(this);
        finishLayout.setOnClickListener(this);
        serviceTipLayout.setOnClickListener(this);
        serviceAgreementText.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        shareCodeText.setOnClickListener(this);
        areaLayout.setOnClickListener(this);
        frontImageView.setOnClickListener(this);
        reverseImageView.setOnClickListener(this);
        skillLayout.setOnClickListener(this);
    }

    /**
     * 从BaseApplication中获取用户基本信息，填充输入条目
     */
    private void fillUserInfo()
    {
        // onCreate calls this only when BaseApplication.loggedIn is true. getTrueName must be
        // non-null, because its length is used to put the cursor at the end.
        nameInput.setText(BaseApplication.currentUser.getTrueName());
        nameInput.setSelection(BaseApplication.currentUser.getTrueName().length());
        cardIdInput.setText(BaseApplication.currentUser.getIdCard());
        // The stored county code becomes areaCode directly. A user who never opens the region
        // picker submits this code.
        areaCode = BaseApplication.currentUser.getCounty();
        // findRegionPath must return at least three parts. They are joined with no separator into
        // the displayed region line.
        String[] address = RegionData.findRegionPath(areaCode);
        areaText.setText(address[0] + address[1] + address[2]);
        addressInput.setText(BaseApplication.currentUser.getAddress());
    }

    /**
     * 完成加入流程，返回成功结果
     */
    private void finishWithResult()
    {
        // RESULT_OK tells the launching screen the wizard completed. The share-code button is the
        // only caller.
        setResult(RESULT_OK);
        finish();
    }

    //身份证号输入监听，号码满18位时显示提示icon
    TextWatcher cardIdWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Reads the field rather than s. For non-empty text the icon shows only at exactly 18
            // characters: typing the 17th hides it and the 18th shows it. Empty text leaves its
            // visibility as it was.
            if (!cardIdInput.getText().toString().equals(""))
                cardIdClearIcon.setVisibility(cardIdInput.length() == 18 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    //详细地址输入监听
    TextWatcher addressWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // The address icon follows the field: visible whenever there is any text, gone when it
            // is empty.
            addressClearIcon.setVisibility(addressInput.getText().toString().equals("") ? View.GONE : View.VISIBLE);
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    /**
     * 前进一步，更新当前状态
     */
    private void advanceStep()
    {
        // Only forward moves that open a new screen reach refreshStepUi at the end. The branches
        // that submit return early, and submitInfo's success callback sets stepDone and redraws.
        switch (currentStep)
        {
            case stepBasicInfo:
                currentStep = stepIdCard;
                break;
            case stepIdCard:
                currentStep = stepSkillChoose;
                break;
            case stepSkillChoose:
                // If neither certificate skill was chosen, step 4 is skipped and step 3 submits
                // directly. Otherwise the certificate step comes next.
                if (needsElectricianCert || needsLocksmithCert)
                    currentStep = stepSkillCert;
                else
                {
                    // When offline, the step stays the same and only a toast is shown, so pressing
                    // next again retries.
                    if (BaseApplication.networkConnected)
                        submitInfo();
                    else
                        ToastUtils.show(this, "请检查网络连接");
                    return;
                }
                break;
            case stepSkillCert:
                if (BaseApplication.networkConnected)
                    submitInfo();
                else
                    ToastUtils.show(this, "请检查网络连接");
                return;
            // stepDone and unknown values do nothing.
            case stepDone:
                return;
            default:
                return;
        }
        refreshStepUi();
    }

    /**
     * 后退一步，更新当前状态
     */
    private void goBackStep()
    {
        // Moves back one step without clearing entered text, uploaded URLs or the certificate
        // flags. The click handler calls refreshStepUi right after this.
        switch (currentStep)
        {
            // Neither the first step nor the finished step can go back, so a submitted form is not
            // reopened.
            case stepBasicInfo:
            case stepDone:
                //stepBasicInfo为第一步，这里不再后退
                return;
            case stepIdCard:
                currentStep = stepBasicInfo;
                break;
            case stepSkillChoose:
                currentStep = stepIdCard;
                break;
            case stepSkillCert:
                currentStep = stepSkillChoose;
                break;
        }
        //UI由调用方更新
    }

    /**
     * 处理下一步点击
     */
    private void handleNext()
    {
        // Each step has its own check. Each check calls advanceStep only when it passes, directly
        // or after a server check, so the wizard never moves forward without validation.
        switch (currentStep)
        {
            case stepBasicInfo:
                validateBasicInfo();
                break;
            case stepIdCard:
                showIdCardConfirmDialog();
                break;
            case stepSkillChoose:
                validateSkills();
                break;
            case stepSkillCert:
                checkSkillCertificate();
                break;
            case stepDone:
                //stepDone为最后一步
                break;
        }
    }

    /**
     * 向服务器端发出提交信息请求
     */
    private void submitInfo()
    {
        // Agreement is checked at submit time, not on every next press. A user can fill every step
        // and still be stopped here.
        if (!serviceAgreed)
        {
            ToastUtils.show(this, "请查看服务协议并打钩同意");
            return;
        }

        // showLoading posts to the main thread, so this works whichever thread the caller is on.
        showLoading();
        if (requestClient == null)
            requestClient = new ApiClient();
        paramMap = new HashMap<>();
        paramMap.put("user_id", userId);
        paramMap.put("truename", trueName);
        paramMap.put("id_card", idCardNumber);
        paramMap.put("area", areaCode);
        paramMap.put("province", areaCode);
        paramMap.put("address", detailAddress);
        paramMap.put("idcard_img1", idCardFrontUrl);
        paramMap.put("idcard_img2", idCardBackUrl);
        //skills记录了用户选中的技能Id
        paramMap.put("skill_id", skills);
        //仅在所选技能需要证照时提交对应证照图片
        if (needsElectricianCert)
            paramMap.put("diangong_img", electricianCertUrl);
        if (needsLocksmithCert)
            paramMap.put("suojiang_img", locksmithCertUrl);
        // The POST runs off the main thread. UI changes go back through runOnMainThread or
        // showOnUiThread.
        ThreadUtil.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                long currentTime = System.currentTimeMillis();
                // Signs a method tag joined with the current millis and a fixed string, and sends
                // the same millis as timestamp. For example, time 1000 signs "pillinformation1000"
                // followed by that string.
                String url = Api.pillInformationUrl + SignUtils.sign("pillinformation" + currentTime + "YOUR_SIGN_SALT") + "&timestamp=" + currentTime;
                String result = requestClient.postForm(paramMap, "UTF-8", url);
                try
                {
                    JSONObject json = new JSONObject(result);
                    // Only code "200" counts as success. A missing code makes getString throw,
                    // which leads to the generic failure toast.
                    if (json.getString("code").equals("200"))
                    {
                        ThreadUtil.runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // This is the only place currentStep becomes stepDone, so the
                                // final screen appears only after a confirmed submit.
                                currentStep = stepDone;
                                refreshStepUi();
                                if (BaseApplication.loggedIn)
                                    UserInfoSyncManager.startSync(BaseApplication.appContext);
                            }
                        });
                    } else
                    {
                        ToastUtils.showOnUiThread(JoinActivity.this, json.getString("message"));
                    }

                } catch (JSONException e)
                {
                    ToastUtils.showOnUiThread(JoinActivity.this, "提交信息失败");
                }
                // Reached after success, a server error and a JSON failure alike, so the dialog
                // closes in each of those cases.
                hideLoading();
            }
        });
    }

    /**
     * 检查技能证照图片完备性
     */
    private void checkSkillCertificate()
    {
        // Completeness is judged by the URL fields, not by local paths. A certificate counts once
        // an upload returned a URL, or once refreshStepUi copied a logged-in user's stored one.
        if (needsElectricianCert && electricianCertUrl == null)
        {
            ToastUtils.show(this, "电工作业技能证");
            return;
        }
        if (needsLocksmithCert && locksmithCertUrl == null)
        {
            ToastUtils.show(this, "锁匠技能证");
            return;
        }
        // With both checks passed, advanceStep from stepSkillCert submits instead of moving on.
        advanceStep();
    }

    /**
     * 判断服务类型是否合法
     */
    private void validateSkills()
    {
        // The placeholder text in skillText means nothing is chosen. Any other text is taken to
        // mean skills was set, because skills.split follows without a null check.
        if (skillText.getText().toString().equals("请选择服务种类"))
            ToastUtils.show(this, "请选择服务种类");
        else
        {
            // Flags are reset first. Deselecting a skill on a later pass through this step then
            // also drops its certificate requirement.
            needsElectricianCert = false;
            needsLocksmithCert = false;
            // Example: skills "1#4" splits into ["1","4"]. Only needsLocksmithCert becomes true,
            // so step 4 shows just the second image slot.
            String[] curSkills = skills.split("#");
            for (int i = 0; i < curSkills.length; i++)
            {
                if (curSkills[i].equals("3"))
                    needsElectricianCert = true;
                else if (curSkills[i].equals("4"))
                    needsLocksmithCert = true;
            }
            advanceStep();
        }
    }

    /**
     * 展示身份证确定信息框
     */
    private void showIdCardConfirmDialog()
    {
        // Both sides need an upload URL before the confirmation dialog appears.
        if (idCardFrontUrl == null)
        {
            ToastUtils.show(this, "请上传身份证正面照");
            return;
        }
        if (idCardBackUrl == null)
        {
            ToastUtils.show(this, "请上传身份证反面照");
            return;
        }

        // Confirm moves on to the skill step. The other button only closes the dialog, leaving the
        // user on the photo step to retake pictures.
        SureSingleDialog dialog = new SureSingleDialog.Builder(this)
                .setTitle("确定手持本人身份证拍照，身份证号码清晰可见？如不按照要求上传照片将会审核失败。")
                .setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        advanceStep();
                        dialog.cancel();
                    }
                }).setNegativeButton("重新传照片", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }

                }).create();
        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 检查基本信息完备性，通过后向服务器认证
     */
    private void validateBasicInfo()
    {
        // Checks run in order and stop at the first failure. Text inputs get an inline setError;
        // the region and address problems get a toast.
        if (nameInput.getText().toString().equals(""))
        {
            nameInput.setError("请输入姓名");
            return;
        }
        if (cardIdInput.getText().toString().equals(""))
        {
            cardIdInput.setError("请输入身份证号码");
            return;
        }
        // Only the length is checked here, which must be exactly 18. The content is left to the
        // server check in verifyRegistrationInfo.
        if (cardIdInput.getText().toString().length() != 18)
        {
            cardIdInput.setError("身份证号码位数输入错误");
            return;
        }
        if (areaText.getText().toString().equals(""))
        {
            ToastUtils.show(this, "请选择地址");
            return;
        }
        if (addressInput.getText().toString().equals(""))
        {
            ToastUtils.show(this, "请输入详细地址");
            return;
        }
        // length() counts UTF-16 chars, so a five-character Chinese address passes and a
        // four-character one fails.
        if (addressInput.getText().toString().length() < 5)
        {
            ToastUtils.show(this, "详细地址不能小于5个字");
            return;
        }
        // Fields are copied only after every check passes. verifyRegistrationInfo then sends them.
        trueName = nameInput.getText().toString();
        idCardNumber = cardIdInput.getText().toString();
        detailAddress = addressInput.getText().toString();
        verifyRegistrationInfo();
    }

    /**
     * 向服务器发送认证注册信息请求
     */
    private void verifyRegistrationInfo()
    {
        // Reached from the click handler on the main thread, so the dialog is shown directly, not
        // posted.
        loadingDialog.show();
        if (requestClient == null)
            requestClient = new ApiClient();
        paramMap = new HashMap<>();
        paramMap.put("name", trueName);
        paramMap.put("id_card", idCardNumber);
        paramMap.put("address", detailAddress);
        paramMap.put("area", areaCode);
        paramMap.put("user_id", userId);
        ThreadUtil.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                //带时间戳签名
                long currentTime = System.currentTimeMillis();
                // Same signing scheme as submitInfo, using the tag "checkreginfo".
                String signature = SignUtils.sign("checkreginfo" + currentTime + "YOUR_SIGN_SALT");
                String URL = Api.checkRegInfoUrl + signature + "&timestamp=" + currentTime;
                String regInfo = Api.postForm(paramMap, "UTF-8", URL);
                try
                {
                    JSONObject json = new JSONObject(regInfo);
                    // On code 200 the wizard moves from basic info to the ID photo step. Any other
                    // code closes the dialog, shows the server's message and stays on step 1.
                    if (json.getString("code").equals("200"))
                    {
                        ThreadUtil.runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                loadingDialog.dismiss();
                                advanceStep();
                            }
                        });
                    }
                    else
                    {
                        ThreadUtil.runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                loadingDialog.dismiss();
                            }
                        });
                        ToastUtils.showOnUiThread(JoinActivity.this, json.getString("message"));
                    }
                } catch (JSONException e)
                {
                    // A JSON failure closes the dialog and shows a generic toast, both on the main
                    // thread.
                    ThreadUtil.runOnMainThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            loadingDialog.dismiss();
                            ToastUtils.show(JoinActivity.this, "提交信息失败");
                        }
                    });
                }
            }
        });
    }

    /**
     * 更新UI界面
     */
    private void refreshStepUi()
    {
        // Each case sets the visibility of every main section layout, so what is shown follows
        // currentStep whatever the previous step was.
        switch (currentStep)
        {
            case stepBasicInfo:
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText("下一步");
                shareCodeText.setVisibility(View.INVISIBLE);
                step1Icon.setBackgroundResource(R.mipmap.icon_personal_normal);
                step1Text.setTextColor(getResources().getColor(R.color.text_gray));
                step2Icon.setBackgroundResource(R.mipmap.icon_personal_normal);
                step2Text.setTextColor(getResources().getColor(R.color.text_gray));
                serviceTipLayout.setVisibility(View.INVISIBLE);
                infoLayout.setVisibility(View.VISIBLE);
                imageUploadLayout.setVisibility(View.INVISIBLE);
                skillChooseTipLayout.setVisibility(View.INVISIBLE);
                successLayout.setVisibility(View.INVISIBLE);
                break;
            case stepIdCard:
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText("下一步");
                shareCodeText.setVisibility(View.INVISIBLE);
                step1Icon.setBackgroundResource(R.mipmap.icon_personal_light);
                step1Text.setTextColor(getResources().getColor(R.color.text_light));
                step2Icon.setBackgroundResource(R.mipmap.icon_personal_normal);
                step2Text.setTextColor(getResources().getColor(R.color.text_gray));
                serviceTipLayout.setVisibility(View.INVISIBLE);
                infoLayout.setVisibility(View.INVISIBLE);
                imageUploadLayout.setVisibility(View.VISIBLE);
                frontImageTitle.setVisibility(View.VISIBLE);
                frontImageTitle.setText("手持身份证正面照");
                frontImageTipText.setVisibility(View.VISIBLE);
                frontImageView.setVisibility(View.VISIBLE);
                frontImageTipLayout.setVisibility(View.VISIBLE);
                // A local path from this session comes first. Otherwise a logged-in user's stored
                // image is shown, and its path is also copied into idCardFrontUrl, so the confirm
                // check passes without a new upload.
                if (idCardFrontPath != null)
                    frontImageView.setImageBitmap(BitmapFactory.decodeFile(idCardFrontPath));
                else if (BaseApplication.loggedIn)
                {
                    idCardFrontUrl = BaseApplication.currentUser.getIdCardFront();
                    Picasso.with(BaseApplication.appContext)
                            .load("http://www.service.example" + BaseApplication.currentUser.getIdCardFront())
                            .into(frontImageView);
                }
                reverseImageTitle.setVisibility(View.VISIBLE);
                reverseImageTitle.setText("手持身份证反面照");
                reverseImageTipText.setVisibility(View.VISIBLE);
                reverseImageView.setVisibility(View.VISIBLE);
                reverseImageTipLayout.setVisibility(View.VISIBLE);
                if (idCardBackPath != null)
                    reverseImageView.setImageBitmap(BitmapFactory.decodeFile(idCardBackPath));
                else if (BaseApplication.loggedIn)
                {
                    idCardBackUrl = BaseApplication.currentUser.getIdCardReverse();
                    Picasso.with(BaseApplication.appContext)
                            .load("http://www.service.example" + BaseApplication.currentUser.getIdCardReverse())
                            .into(reverseImageView);
                }
                progressCircle1.setBackgroundResource(R.drawable.circle_black);
                progressLine1.setBackgroundColor(getResources().getColor(R.color.text_gray));
                progressCircle2.setBackgroundResource(R.drawable.circle_gray);
                progressLine2.setBackgroundColor(getResources().getColor(R.color.text_gray));
                progressCircle3.setBackgroundResource(R.drawable.circle_gray);
                progressText1.setTextColor(getResources().getColor(R.color.text_black));
                progressText2.setTextColor(getResources().getColor(R.color.text_gray));
                progressText3.setTextColor(getResources().getColor(R.color.text_gray));
                skillChooseTipLayout.setVisibility(View.INVISIBLE);
                successLayout.setVisibility(View.INVISIBLE);
                break;
            case stepSkillChoose:
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText("下一步");
                shareCodeText.setVisibility(View.INVISIBLE);
                step1Icon.setBackgroundResource(R.mipmap.icon_personal_light);
                step1Text.setTextColor(getResources().getColor(R.color.text_light));
                step2Icon.setBackgroundResource(R.mipmap.icon_personal_normal);
                step2Text.setTextColor(getResources().getColor(R.color.text_gray));
                serviceTipLayout.setVisibility(View.INVISIBLE);
                infoLayout.setVisibility(View.INVISIBLE);
                imageUploadLayout.setVisibility(View.VISIBLE);
                // Runs only while skills is still null, for a logged-in user with a loaded
                // cityList, and only when getSkillNames finds a match. The user's stored ids and
                // names are loaded, and the agreement row and button label are chosen by whether
                // id 3 or 4 is present.
                if (skills == null && BaseApplication.loggedIn && BaseApplication.cityList != null)
                {
                    String skillNames = getSkillNames();
                    if (skillNames != null)
                    {
                        skills = BaseApplication.currentUser.getSkills();
                        String[] curSkills = skills.split("#");
                        skillText.setText(skillNames);
                        String[] cur_skill = skills.split("#");
                        boolean hasElectrician = false, hasLocksmith = false;
                        for (int i = 0; i < curSkills.length; i++)
                        {
                            if (cur_skill[i].equals("3"))
                                hasElectrician = true;
                            else if (cur_skill[i].equals("4"))
                                hasLocksmith = true;
                        }
                        if (!hasElectrician && !hasLocksmith)
                        {
                            serviceTipLayout.setVisibility(View.VISIBLE);
                            nextButton.setText("立即加入师傅");
                        } else
                        {
                            serviceTipLayout.setVisibility(View.INVISIBLE);
                            nextButton.setText("下一步");
                        }
                    }
                }
                // Wrapping in '#' makes each id match exactly. For example, "13#5" becomes
                // "#13#5#", which contains neither "#3#" nor "#4#". There will be no certificate
                // step, so the agreement row and join label appear here.
                if (skills != null && !("#" + skills + "#").contains("#3#") && !("#" + skills + "#").contains("#4#"))
                {
                    serviceTipLayout.setVisibility(View.VISIBLE);
                    nextButton.setText("立即加入师傅");
                }
                frontImageTitle.setVisibility(View.INVISIBLE);
                frontImageTitle.setText("手持身份证正面照");
                frontImageTipText.setVisibility(View.INVISIBLE);
                frontImageView.setVisibility(View.INVISIBLE);
                frontImageTipLayout.setVisibility(View.INVISIBLE);
                reverseImageTitle.setVisibility(View.INVISIBLE);
                reverseImageTitle.setText("手持身份证反面照");
                reverseImageTipText.setVisibility(View.INVISIBLE);
                reverseImageView.setVisibility(View.INVISIBLE);
                reverseImageTipLayout.setVisibility(View.INVISIBLE);
                progressCircle1.setBackgroundResource(R.drawable.circle_black);
                progressLine1.setBackgroundColor(getResources().getColor(R.color.text_black));
                progressCircle2.setBackgroundResource(R.drawable.circle_black);
                progressLine2.setBackgroundColor(getResources().getColor(R.color.text_gray));
                progressCircle3.setBackgroundResource(R.drawable.circle_gray);
                progressText1.setTextColor(getResources().getColor(R.color.text_black));
                progressText2.setTextColor(getResources().getColor(R.color.text_black));
                progressText3.setTextColor(getResources().getColor(R.color.text_gray));
                skillChooseTipLayout.setVisibility(View.VISIBLE);
                successLayout.setVisibility(View.INVISIBLE);
                break;
            // The two ID photo slots are reused for certificates: the front slot for skill 3 and
            // the back slot for skill 4. A slot that is not needed is set to GONE.
            case stepSkillCert:
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText("立即加入师傅");
                shareCodeText.setVisibility(View.INVISIBLE);
                step1Icon.setBackgroundResource(R.mipmap.icon_personal_light);
                step1Text.setTextColor(getResources().getColor(R.color.text_light));
                step2Icon.setBackgroundResource(R.mipmap.icon_personal_normal);
                step2Text.setTextColor(getResources().getColor(R.color.text_gray));
                serviceTipLayout.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.INVISIBLE);
                imageUploadLayout.setVisibility(View.VISIBLE);
                if (needsElectricianCert)
                {
                    frontImageTitle.setVisibility(View.VISIBLE);
                    frontImageTitle.setText("手持电工作业技能证");
                    frontImageTipText.setVisibility(View.VISIBLE);
                    frontImageView.setVisibility(View.VISIBLE);
                    frontImageTipLayout.setVisibility(View.VISIBLE);
                    // Same order of preference as the ID step. When there is neither a local file
                    // nor a login, a bundled sample image is shown.
                    if (electricianCertPath != null)
                        frontImageView.setImageBitmap(BitmapFactory.decodeFile(electricianCertPath));
                    else if (BaseApplication.loggedIn)
                    {
                        electricianCertUrl = BaseApplication.currentUser.getDiangong_img();
                        Picasso.with(BaseApplication.appContext)
                                .load("http://www.service.example" + BaseApplication.currentUser.getDiangong_img())
                                .into(frontImageView);
                    } else
                        frontImageView.setImageResource(R.mipmap.skill_certificate);
                } else
                {
                    frontImageTitle.setVisibility(View.GONE);
                    frontImageTitle.setText("手持电工作业技能证");
                    frontImageTipText.setVisibility(View.GONE);
                    frontImageView.setVisibility(View.GONE);
                    frontImageTipLayout.setVisibility(View.GONE);
                }
                if (needsLocksmithCert)
                {
                    reverseImageTitle.setVisibility(View.VISIBLE);
                    reverseImageTitle.setText("手持锁匠技能证");
                    reverseImageTipText.setVisibility(View.VISIBLE);
                    reverseImageView.setVisibility(View.VISIBLE);
                    reverseImageTipLayout.setVisibility(View.VISIBLE);
                    if (locksmithCertPath != null)
                        reverseImageView.setImageBitmap(BitmapFactory.decodeFile(locksmithCertPath));
                    else if (BaseApplication.loggedIn)
                    {
                        locksmithCertUrl = BaseApplication.currentUser.getSuojiang_img();
                        Picasso.with(BaseApplication.appContext)
                                .load("http://www.service.example" + BaseApplication.currentUser.getSuojiang_img())
                                .into(reverseImageView);
                    } else
                        reverseImageView.setImageResource(R.mipmap.skill_certificate2);
                } else
                {
                    reverseImageTitle.setVisibility(View.GONE);
                    reverseImageTitle.setText("手持锁匠技能证");
                    reverseImageTipText.setVisibility(View.GONE);
                    reverseImageView.setVisibility(View.GONE);
                    reverseImageTipLayout.setVisibility(View.GONE);
                }
                progressCircle1.setBackgroundResource(R.drawable.circle_black);
                progressLine1.setBackgroundColor(getResources().getColor(R.color.text_black));
                progressCircle2.setBackgroundResource(R.drawable.circle_black);
                progressLine2.setBackgroundColor(getResources().getColor(R.color.text_black));
                progressCircle3.setBackgroundResource(R.drawable.circle_black);
                progressText1.setTextColor(getResources().getColor(R.color.text_black));
                progressText2.setTextColor(getResources().getColor(R.color.text_black));
                progressText3.setTextColor(getResources().getColor(R.color.text_black));
                skillChooseTipLayout.setVisibility(View.INVISIBLE);
                successLayout.setVisibility(View.INVISIBLE);
                break;
            case stepDone:
                nextButton.setVisibility(View.INVISIBLE);
                shareCodeText.setVisibility(View.VISIBLE);
                shareCodeText.setText("信息填写完成，请耐心等待审核");
                step1Icon.setBackgroundResource(R.mipmap.icon_personal_light);
                step1Text.setTextColor(getResources().getColor(R.color.text_light));
                step2Icon.setBackgroundResource(R.mipmap.icon_personal_light);
                step2Text.setTextColor(getResources().getColor(R.color.text_light));
                serviceTipLayout.setVisibility(View.INVISIBLE);
                infoLayout.setVisibility(View.INVISIBLE);
                imageUploadLayout.setVisibility(View.INVISIBLE);
                skillChooseTipLayout.setVisibility(View.INVISIBLE);
                successLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Posts to the main thread so background tasks can call it. The dialog therefore shows
     * slightly later, not during this call.
     */
    private void showLoading()
    {
        ThreadUtil.runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                loadingDialog.show();
            }
        });
    }

    /**
     * Same posting as showLoading. Several calls in a row only dismiss a dialog that is already
     * gone.
     */
    private void hideLoading()
    {
        ThreadUtil.runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * 获取当前用户技能Id类型的技能名称
     */
    public String getSkillNames()
    {
        // Matches the user's stored ids against every skill in every cityList entry and joins the
        // titles with '、' in cityList order. Returns null when nothing matches. Example: ids
        // "2#5", with titles A for 2 and B for 5 in one list, gives "A、B". currentUser and
        // cityList must both be non-null.
        String[] curSkills = BaseApplication.currentUser.getSkills().split("#");
        String result = null;
        for (int i = 0; i < BaseApplication.cityList.size(); i++)
        {
            for (int j = 0; j < BaseApplication.cityList.get(i).getSkillsList().size(); j++)
            {
                for (int k = 0; k < curSkills.length; k++)
                {
                    if (BaseApplication.cityList.get(i).getSkillsList().get(j).getId() != null && BaseApplication.cityList.get(i).getSkillsList().get(j).getId().equals(curSkills[k]))
                    {
                        if (result == null)
                            result = BaseApplication.cityList.get(i).getSkillsList().get(j).getTitle();
                        else
                            result += "、" + BaseApplication.cityList.get(i).getSkillsList().get(j).getTitle();
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // This first block handles the region picker (200), the skill picker (400) and image codes
        // 600–603. The second block handles the camera screen, which reports what it captured in
        // the contentType extra.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == 200)
            {
                // The picker returns a region code under "id", which replaces the prefilled county
                // code.
                areaCode = data.getStringExtra("id");
                String[] address = RegionData.findRegionPath(areaCode);
                areaText.setText(address[0] + address[1] + address[2]);
            } else if (requestCode == 400)
            {
                // The skill picker returns ids joined by '#' and a display string. The agreement
                // row and button label update now, but the certificate flags change only when the
                // next press runs validateSkills.
                skills = data.getStringExtra("skills");
                String[] curSkills = skills.split("#");
                skillText.setText(data.getStringExtra("skillsName"));
                String[] cur_skill = skills.split("#");
                boolean hasElectrician = false, hasLocksmith = false;
                for (int i = 0; i < curSkills.length; i++)
                {
                    if (cur_skill[i].equals("3"))
                        hasElectrician = true;
                    else if (cur_skill[i].equals("4"))
                        hasLocksmith = true;
                }
                if (!hasElectrician && !hasLocksmith)
                {
                    serviceTipLayout.setVisibility(View.VISIBLE);
                    nextButton.setText("立即加入师傅");
                } else
                {
                    serviceTipLayout.setVisibility(View.INVISIBLE);
                    nextButton.setText("下一步");
                }
            } else if (requestCode == 600)
            {
                if (!BaseApplication.networkConnected)
                    ToastUtils.show(this, "请检查网络连接");
                else
                {
                    // Saves a sampled copy of imagePath and joins the returned file name onto
                    // SignUtils.imageDir before uploading.
                    imagePath = SignUtils.imageDir + ImageUtils.saveSampledFile(imagePath);
                    // The current step picks the server sort value: "skillimg" on step 4, "idcard"
                    // otherwise.
                    if (currentStep == stepSkillCert)
                        uploadImage(imagePath, "skillimg", 600);
                    else
                        uploadImage(imagePath, "idcard", 600);
                }
            } else if (requestCode == 601)
            {//相册选择照片加入
                Uri uri = data.getData();
                ContentResolver cr = this.getContentResolver();
                // Gallery picks are decoded and written to a new file under imageDir. The bitmap
                // is then recycled, because only the file is uploaded.
                Bitmap bitmap = ImageUtils.decodeUri(cr, uri);
                // A failed decode stops here with a toast, before anything is saved or uploaded.
                if (bitmap == null)
                {
                    //读取失败时提示并停止处理
                    ToastUtils.show(this, "图片读取失败，请重新选择");
                    return;
                }
                imagePath = SignUtils.imageDir + ImageUtils.saveBitmap(bitmap);
                if (bitmap != null && !bitmap.isRecycled())
                {
                    bitmap.recycle();
                    System.gc();
                }
                if (BaseApplication.networkConnected)
                {
                    if (currentStep == stepSkillCert)
                        uploadImage(imagePath, "skillimg", 601);
                    else
                        uploadImage(imagePath, "idcard", 601);
                } else
                    ToastUtils.show(this, "请检查网络连接");
            } else if (requestCode == 602)
            {
                if (!BaseApplication.networkConnected)
                    ToastUtils.show(this, "请检查网络连接");
                else
                {
                    imagePath = SignUtils.imageDir + ImageUtils.saveSampledFile(imagePath);
                    if (currentStep == stepSkillCert)
                        uploadImage(imagePath, "skillimg", 602);
                    else
                        uploadImage(imagePath, "idcard", 602);
                }
            } else if (requestCode == 603)
            {//相册选择照片加入
                Uri uri = data.getData();
                ContentResolver cr = this.getContentResolver();
                Bitmap bitmap = ImageUtils.decodeUri(cr, uri);
                if (bitmap == null)
                {
                    //读取失败时提示并停止处理
                    ToastUtils.show(this, "图片读取失败，请重新选择");
                    return;
                }
                imagePath = SignUtils.imageDir + ImageUtils.saveBitmap(bitmap);
                if (bitmap != null && !bitmap.isRecycled())
                {
                    bitmap.recycle();
                    System.gc();
                }
                if (BaseApplication.networkConnected)
                {
                    if (currentStep == stepSkillCert)
                        uploadImage(imagePath, "skillimg", 603);
                    else
                        uploadImage(imagePath, "idcard", 603);
                } else
                    ToastUtils.show(this, "请检查网络连接");
            }
        }
        // Camera results. requestIdCardCapture sends "IDCardFront" to the front slot (601) and
        // "IDCardBack" to the back slot (602). The other four codes upload only when contentType
        // matches the tag their launch sent; for example requestCardFrontCamera expects
        // "general1".
        if (resultCode == RESULT_OK && data != null)
        {
            String result = data.getStringExtra("contentType");
            if (requestCode == requestIdCardCapture)
            {
                if (TextUtils.isEmpty(result))
                    return;
                // The captured image is read from a fixed file given by SignUtils, not from the
                // returned intent.
                imagePath = SignUtils.getOcrIdCardFile(getApplicationContext()).getAbsolutePath();
                if ("IDCardFront".equals(result))
                    uploadImage(imagePath, "idcard", 601);
                else if ("IDCardBack".equals(result))
                    uploadImage(imagePath, "idcard", 602);
            } else if (requestCode == requestCardFrontCamera)
            {
                if (TextUtils.isEmpty(result))
                    return;
                imagePath = SignUtils.getIdCardFrontFile(getApplicationContext()).getAbsolutePath();
                if ("general1".equals(result))
                    uploadImage(imagePath, "idcard", 601);
            } else if (requestCode == requestCardBackCamera)
            {
                if (TextUtils.isEmpty(result))
                    return;
                imagePath = SignUtils.getIdCardBackFile(getApplicationContext()).getAbsolutePath();
                if ("general2".equals(result))
                    uploadImage(imagePath, "idcard", 602);
            } else if (requestCode == requestSkillCamera1)
            {
                if (TextUtils.isEmpty(result))
                    return;
                imagePath = SignUtils.getElectricianCertFile(getApplicationContext()).getAbsolutePath();
                // Certificates reuse codes 601 and 602, so uploadImage places skill 3 in the front
                // slot and skill 4 in the back slot.
                if ("general3".equals(result))
                    uploadImage(imagePath, "skillimg", 601);
            } else if (requestCode == requestSkillCamera2)
            {
                if (TextUtils.isEmpty(result))
                    return;
                imagePath = SignUtils.getLocksmithCertFile(getApplicationContext()).getAbsolutePath();
                if ("general4".equals(result))
                    uploadImage(imagePath, "skillimg", 602);
            }
        }
    }

    /**
     * 点击处理
     */
    @Override
    public void onClick(final View view)
    {
        switch (view.getId())
        {
            // goBackStep only changes the step, so the screen is redrawn here.
            case R.id.join_back:
                goBackStep();
                refreshStepUi();
                break;
            case R.id.join_finish:
                // After submission, finishing reports RESULT_OK. Before that, leaving asks for
                // confirmation and then finishes without setting a result.
                if (currentStep == stepDone)
                {
                    setResult(RESULT_OK);
                    finish();
                } else
                {
                    SureSingleDialog dialog = new SureSingleDialog.Builder(this)
                            .setTitle("是否确定退出信息填写？")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.cancel();
                                }

                            }).setPositiveButton("确定", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.cancel();
                                    finish();
                                }
                            }).create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
                break;
            case R.id.join_next:
                handleNext();
                break;
            case R.id.join_share_code:
                finishWithResult();
                break;
            case R.id.join_service_tip:
                // Toggles the agreement flag and its checkbox image together.
                if (!serviceAgreed)
                {
                    serviceAgreeCheck.setBackgroundResource(R.mipmap.icon_gou_sellect);
                    serviceAgreed = true;
                } else
                {
                    serviceAgreeCheck.setBackgroundResource(R.mipmap.icon_gou_normal);
                    serviceAgreed = false;
                }
                break;
            case R.id.join_service_agreement:
                if (BaseApplication.networkConnected)
                    startActivity(new Intent(this, WebViewActivity.class));
                else
                    ToastUtils.show(this, "请检查网络连接");
                break;
            case R.id.join_service_layout:
                if (BaseApplication.networkConnected)
                {
                    Intent intent1 = new Intent(this, ContainerActivityT.class);
                    // Sends the current selection and skillCount to the picker. Its answer returns
                    // under request code 400.
                    intent1.putExtra("id", R.id.person_add_skills);
                    intent1.putExtra("type", "join");
                    intent1.putExtra("skills", skills);
                    intent1.putExtra("skillCount", skillCount);
                    startActivityForResult(intent1, 400);
                } else
                    ToastUtils.show(this, "请检查网络连接");
                break;
            // Region picking has no network check, unlike the other pickers and uploads.
            case R.id.join_area_street:
                Intent areaIntent = new Intent(this, ContainerActivityO.class);
                areaIntent.putExtra("id", view.getId());
                areaIntent.putExtra("address", areaCode);
                startActivityForResult(areaIntent, 200);
                break;
            case R.id.join_image1:
                if (BaseApplication.networkConnected)
                {
                    // Only checks the camera permission; nothing here asks for it.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                        ToastUtils.show(this, "APP未获取拍照权限，请到权限中设置！");
                    else
                    {
                        // On step 2 the front slot captures the ID front; on any other step it
                        // captures the electrician certificate. This matches the slot layout in
                        // refreshStepUi.
                        if (currentStep == stepIdCard)
                        {
                            Intent intent = new Intent(this, CameraActivity.class);
                            intent.putExtra("outputFilePath", SignUtils.getIdCardFrontFile(getApplication()).getAbsolutePath());
                            intent.putExtra("contentType", "general1");
                            startActivityForResult(intent, requestCardFrontCamera);
                        } else
                        {
                            Intent intent3 = new Intent(this, CameraActivity.class);
                            intent3.putExtra("outputFilePath", SignUtils.getElectricianCertFile(getApplication()).getAbsolutePath());
                            intent3.putExtra("contentType", "general3");
                            startActivityForResult(intent3, requestSkillCamera1);
                        }
                        Toast.makeText(this, "请将证件放于胸前，拍照是要保证照片清晰", Toast.LENGTH_LONG).show();
                    }
                } else
                    ToastUtils.show(this, "请检查网络连接");
                break;
            case R.id.join_image2:
                if (BaseApplication.networkConnected)
                {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                        ToastUtils.show(this, "APP未获取拍照权限，请到权限中设置！");
                    else
                    {
                        // Same split as the front slot: ID back on step 2, locksmith certificate
                        // otherwise.
                        if (currentStep == stepIdCard)
                        {
                            Intent intent2 = new Intent(this, CameraActivity.class);
                            intent2.putExtra("outputFilePath", SignUtils.getIdCardBackFile(getApplication()).getAbsolutePath());
                            intent2.putExtra("contentType", "general2");
                            startActivityForResult(intent2, requestCardBackCamera);
                        } else
                        {
                            Intent intent4 = new Intent(this, CameraActivity.class);
                            intent4.putExtra("outputFilePath", SignUtils.getLocksmithCertFile(getApplication()).getAbsolutePath());
                            intent4.putExtra("contentType", "general4");
                            startActivityForResult(intent4, requestSkillCamera2);
                        }

                        Toast.makeText(this, "请将证件放于胸前，拍照是要保证照片清晰", Toast.LENGTH_LONG).show();
                    }
                } else
                    ToastUtils.show(this, "请检查网络连接");
                break;
        }
    }

    /**
     * 上传照片
     */
    private void uploadImage(final String filePath, String contentType, final int requestCode)
    {
        // Shows the dialog and sends a multipart POST with the file under "file" and the image
        // kind as the sort query parameter. On success the returned data string is stored by slot
        // and step.
        showLoading();//显示等待画面
        long currentTime = System.currentTimeMillis();
        // Same signing scheme as the other requests, using the tag "updatefile".
        String signature = SignUtils.sign("updatefile" + currentTime + "YOUR_SIGN_SALT");
        String requestURL = Api.updateFileUrl;
        String URL = requestURL + signature + "&timestamp=" + currentTime + "&sort=" + contentType;
        RequestParams params = new RequestParams(URL);
        params.setMultipart(true);
        params.addBodyParameter("file", new File(filePath), null);

        x.http().post(params, new Callback.CommonCallback<String>()
        {
            @Override
            public void onSuccess(String result)
            {
                try
                {
                    JSONObject json = new JSONObject(result);
                    if (json.getString("code").equals("200"))
                    {
                        ToastUtils.show(JoinActivity.this, "上传成功");
                        String url = json.getString("data");
                        // The request code picks the slot: 600/601 front, 602/603 back.
                        // currentStep picks whether it is an ID photo or a certificate. On any
                        // other step the preview changes but no field is stored.
                        switch (requestCode)
                        {
                            case 600:
                            case 601:
                                if (currentStep == stepIdCard)
                                {
                                    idCardFrontPath = filePath;
                                    idCardFrontUrl = url;
                                } else if (currentStep == stepSkillCert)
                                {
                                    electricianCertPath = filePath;
                                    electricianCertUrl = url;
                                }
                                // The preview is decoded from the local file just uploaded, not
                                // downloaded from the server.
                                frontImageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
                                break;
                            case 602:
                            case 603:
                                if (currentStep == stepIdCard)
                                {
                                    idCardBackPath = filePath;
                                    idCardBackUrl = url;
                                } else if (currentStep == stepSkillCert)
                                {
                                    locksmithCertPath = filePath;
                                    locksmithCertUrl = url;
                                }
                                reverseImageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
                                break;
                        }
                        hideLoading();
                    } else
                    {
                        hideLoading();
                        ToastUtils.show(JoinActivity.this, "上传失败,请稍后重试");
                    }
                } catch (JSONException e)
                {
                    hideLoading();
                    ToastUtils.show(JoinActivity.this, "上传失败,请稍后重试");
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback)
            {
                ToastUtils.show(JoinActivity.this, "图片上传失败，请重新上传");
                hideLoading();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex)
            {
                hideLoading();
            }

            @Override
            public void onFinished()
            {
                // xUtils calls onFinished after success, error or cancel, so the dialog is
                // dismissed in every outcome.
                hideLoading();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join);
        AutoLayoutConifg.getInstance().useDeviceSize();
        initViews();
        setClickListeners();

        // Created before any click can start an upload or a check. Uploads, the registration check
        // and the submit all use the same dialog text.
        loadingDialog = new LoadingDialog(this, "图片上传中...");
        loadingDialog.setCanceledOnTouchOutside(false);
        // Draws step 1 before userId and the prefills are read. The step 1 branch of refreshStepUi
        // uses neither.
        refreshStepUi();

        // getStringExtra returns null when the caller omitted these extras, and that null is then
        // sent as-is.
        userId = getIntent().getStringExtra("userId");
        skillCount = getIntent().getStringExtra("skillCount");

        if (BaseApplication.loggedIn)
            fillUserInfo();
    }

    @Override
    protected void onDestroy()
    {
        if (loadingDialog != null)
            loadingDialog.dismiss();
        // Detaches the watchers added in initViews before the views are destroyed.
        cardIdInput.removeTextChangedListener(cardIdWatcher);
        addressInput.removeTextChangedListener(addressWatcher);
        super.onDestroy();
    }

    /**
     * 两次退出才算真的退出,一次退出提示
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Before submission, a first back press only shows a hint. A second press within 2000 ms
        // falls through to the default handling. Example: presses at 0 and 1500 ms exit, while
        // presses at 0 and 2500 ms just show the hint again. exitTime starts at 0, so the first
        // press always shows the hint.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (currentStep != stepDone)
            {
                long currentTime = System.currentTimeMillis();
                if ((currentTime - exitTime) > 2000)
                {
                    ToastUtils.show(this, "在按一次，退出资料填写");
                    exitTime = currentTime;
                    return true;
                } else
                    return super.onKeyUp(keyCode, event);
            } else
            {
                // After submission, back finishes at once with RESULT_OK, and the key still goes
                // on to super.
                setResult(RESULT_OK);
                finish();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Page statistics calls are paired: onPause here and onResume below.
        StatService.onPause(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        StatService.onResume(this);
        // Any loading dialog still showing when the screen resumes is closed.
        loadingDialog.dismiss();
    }
}
