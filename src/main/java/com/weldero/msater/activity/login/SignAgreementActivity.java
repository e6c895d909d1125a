/*
 * Guides the current user through signing an agreement, driven by the integer step and branching
 * on whether BaseApplication.currentUser.getIsCompany() is "0" (individual) or "1" (company).
 * Individuals go through these stages: confirm details, preview page, hand-drawn signature
 * uploaded with xUtils, terms plus a code dialog, signed result shown, PDF download, then open the
 * file. Companies skip the drawing and instead fetch a terms page from the server before entering
 * the code. The Next button, the back and finish controls and the hardware back key all read step,
 * and network results move it forward or back. Requests run off the main thread through ThreadUtil
 * and ApiClient, and their UI updates are posted back. The fields fileUrl, fileName, pdfPath and
 * signImageName carry server results from one step into the next.
 */
package com.weldero.msater.activity.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.base.BaseActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.base.UserInfoSyncManager;
import com.weldero.msater.dialog.ObtainCodeDialog;
import com.weldero.msater.dialog.SureSingleDialog;
import com.weldero.msater.utils.FileIntents;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.weldero.msater.view.draw.DrawView;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Implements DrawView.DrawListener so the signature pad can report export results and whether it
 * currently holds any strokes.
 */
public class SignAgreementActivity extends BaseActivity implements View.OnClickListener, DrawView.DrawListener {

    private AutoRelativeLayout backLayout, finishLayout, genderLayout, drawLayout;
    private TextView tipText, nameLabel, nameText, genderLabel, genderText, idCardLabel, idCardText, phoneLabel, phoneText;
    private AutoLinearLayout messageLayout;
    private ScrollView scrollView;
    private WebView webView;
    private ProgressBar progressBar;
    private TextView contentText, drawTip, redoLabel, redoButton, undoLabel, undoButton, sureLabel, sureButton, nextText;
    private DrawView drawView;
    private ObtainCodeDialog codeDialog;
    private LoadingDialog loadingDialog;
    private ApiClient httpClient;
    /**
     * Form body for the next ApiClient.postForm call; it is rebuilt for each request and read by
     * the background thread that sends it.
     */
    private Map<String, String> formParams;

    private RotateAnimation tipRotateAnimation;
    private AnimationSet buttonFadeAnimation;
    private AnimationSet tipShowAnimation;
    /**
     * Length in milliseconds of the animated hint and button transitions; the instant variant in
     * initAnimations uses 0 instead.
     */
    private long animDuration = 300;

    /**
     * Parallel to genderTitles, indexed by selectedGender (0 or 1): genderTitles labels the picker
     * choices, while this array gives the short value written into the gender row.
     */
    private String[] genderNames = {"男", "女"};
    private String[] genderTitles = {"男士", "女士"};
    private int selectedGender = 0;

    /**
     * Server name of the uploaded signature image, sent as signimg with the code; it stays null on
     * the company path, which never uploads one.
     */
    private String signImageName;
    /**
     * fileName and pdfPath come from the code confirmation response and are used to build both the
     * download URL and the local save path.
     */
    private String fileName;
    /**
     * Page shown in the WebView, overwritten at each stage: company terms, the page returned by
     * the signature upload, and finally the signed-contract image.
     */
    private String fileUrl;
    private String pdfPath;

    /**
     * Position in the flow, starting at 1. Individuals: 1 confirm, 2 preview, 3 draw, 4 terms and
     * code, 5 signed and download, 6 open. Companies: 1 confirm, 2 terms request, 3 code, 4 signed
     * and download, 5 open.
     */
    private int step = 1;
    /**
     * Decides where scrollToContent lands after a page loads: true scrolls to contentText's top,
     * false to the top of the scroll view.
     */
    private boolean showingAgreement = false;
    /**
     * False while a download is in flight, so pressing Next at the download step cannot start a
     * second one.
     */
    private boolean downloadIdle = true;
    /**
     * Time of the last back-key press that only showed the exit toast; used to detect a second
     * press within two seconds.
     */
    private long lastBackPressTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_agreement);

        // Makes AutoLayout base its scaling on the device size.
        AutoLayoutConifg.getInstance().useDeviceSize();

        // One loading dialog is shared by every network action; it cannot be dismissed by touching
        // outside it.
        loadingDialog = new LoadingDialog(this, "上传中...");
        loadingDialog.setCanceledOnTouchOutside(false);
        httpClient = new ApiClient();

        // Views must be bound before listeners, animations and WebView setup touch them;
        // showConfirmInfo then renders step 1.
        bindViews();
        setClickListeners();
        initAnimations();
        setupWebView();
        showConfirmInfo();
    }

    private void bindViews() {
        backLayout = findViewById(R.id.sign_agreement_back);
        finishLayout = findViewById(R.id.sign_agreement_finish);
        tipText = findViewById(R.id.sign_agreement_tip);

        messageLayout = findViewById(R.id.sign_agreement_message_layout);
        nameLabel = findViewById(R.id.sign_agreement_name_text);
        nameText = findViewById(R.id.sign_agreement_name);
        genderLayout = findViewById(R.id.sign_agreement_gender_layout);
        genderLabel = findViewById(R.id.sign_agreement_gender_text);
        genderText = findViewById(R.id.sign_agreement_gender);
        idCardLabel = findViewById(R.id.sign_agreement_idcard_text);
        idCardText = findViewById(R.id.sign_agreement_idcard);
        phoneLabel = findViewById(R.id.sign_agreement_phonenum_text);
        phoneText = findViewById(R.id.sign_agreement_phonenum);

        scrollView = findViewById(R.id.sign_agreement_scrollview);
        webView = findViewById(R.id.sign_agreement_webview);
        progressBar = findViewById(R.id.sign_agreement_progressBar);
        contentText = findViewById(R.id.sign_agreement_textview);

        drawLayout = findViewById(R.id.sign_agreement_draw_layout);
        drawTip = findViewById(R.id.sign_agreement_draw_tip);
        drawView = findViewById(R.id.sign_agreement_drawview);
        redoLabel = findViewById(R.id.sign_agreement_redo);
        redoButton = findViewById(R.id.sign_agreement_redo_click);
        undoLabel = findViewById(R.id.sign_agreement_undo);
        undoButton = findViewById(R.id.sign_agreement_undo_click);
        sureLabel = findViewById(R.id.sign_agreement_sure);
        sureButton = findViewById(R.id.sign_agreement_sure_click);

        nextText = findViewById(R.id.sign_agreement_next);
    }

    private void setClickListeners() {
        backLayout.setOnClickListener(this);
        finishLayout.setOnClickListener(this);
        genderLayout.setOnClickListener(this);
        drawView.setListener(this);
        redoButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        nextText.setOnClickListener(this);
    }

    private void initAnimations() {
        LinearInterpolator linearInterp = new LinearInterpolator();

        // Quarter turn about the view's centre; setFillAfter keeps the hint at 90° once the 300 ms
        // run ends.
        tipRotateAnimation = new RotateAnimation(0, 90,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        tipRotateAnimation.setDuration(animDuration);
        tipRotateAnimation.setInterpolator(linearInterp);
        tipRotateAnimation.setRepeatCount(0);
        tipRotateAnimation.setFillAfter(true);

        RotateAnimation rotateAnim = new RotateAnimation(0, 90,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(animDuration);
        rotateAnim.setInterpolator(linearInterp);
        rotateAnim.setRepeatCount(0);
        rotateAnim.setFillAfter(true);
        AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
        alphaAnim.setInterpolator(linearInterp);
        alphaAnim.setDuration(animDuration);
        alphaAnim.setFillAfter(true);
        alphaAnim.setRepeatCount(0);
        // false lets each child keep its own interpolator, so the labels rotate and fade in
        // together; this single instance is started on all three labels in showDrawStep.
        buttonFadeAnimation = new AnimationSet(false);
        buttonFadeAnimation.addAnimation(rotateAnim);
        buttonFadeAnimation.addAnimation(alphaAnim);
        buttonFadeAnimation.setFillAfter(true);

        // Same end pose as the pair above but with zero duration, so the hint appears already
        // rotated and opaque; onDirtyChanged uses it when the pad is cleared.
        RotateAnimation initRotate = new RotateAnimation(0, 90,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        initRotate.setDuration(0);
        initRotate.setInterpolator(linearInterp);
        initRotate.setRepeatCount(0);
        initRotate.setFillAfter(true);
        AlphaAnimation initAlpha = new AlphaAnimation(0, 1);
        initAlpha.setInterpolator(linearInterp);
        initAlpha.setDuration(0);
        initAlpha.setFillAfter(true);
        initAlpha.setRepeatCount(0);
        tipShowAnimation = new AnimationSet(false);
        tipShowAnimation.addAnimation(initRotate);
        tipShowAnimation.addAnimation(initAlpha);
        tipShowAnimation.setFillAfter(true);
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        // Pinch zoom through the built-in controls, with the on-screen zoom buttons hidden.
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // A wide viewport plus overview mode opens pages zoomed out to fit the screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");

        // The client handles link loads and load errors; the chrome client drives the progress bar
        // and the post-load scroll.
        webView.setWebViewClient(new AgreementWebViewClient());
        webView.setWebChromeClient(new ProgressChromeClient());
    }

    /**
     * Runs each time loading reaches 100%. It waits one second off the main thread, then scrolls
     * on the UI thread according to showingAgreement. An interrupted sleep skips the scroll.
     */
    private void scrollToContent() {
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (showingAgreement) {
                                scrollView.scrollTo(0, contentText.getTop());
                            } else {
                                scrollView.scrollTo(0, 0);
                            }
                        }
                    });
                } catch (InterruptedException e) {
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the final open-file branches fill this in.
        Intent openIntent;
        switch (view.getId()) {
            case R.id.sign_agreement_back:
                // At step 1 back does nothing. Once signing is finished it returns RESULT_OK and
                // closes; otherwise it moves back one step and redraws.
                if (step != 1) {
                    // Signing counts as finished at individual steps 5–6 or company steps 4–5; the
                    // finish case and onKeyUp repeat the same test.
                    boolean isLastStep = BaseApplication.currentUser.getIsCompany().equals("0") &&
                            (step == 5 || step == 6);
                    isLastStep = isLastStep || BaseApplication.currentUser.getIsCompany().equals("1") &&
                            (step == 4 || step == 5);

                    if (!isLastStep) {
                        step--;
                        // Company step 2 is only the terms request and has no screen of its own,
                        // so backing into it drops to step 1. For example, a company at step 3
                        // goes 3 → 2 → 1.
                        if (BaseApplication.currentUser.getIsCompany().equals("1") && step == 2) {
                            step--;
                        }
                        restoreStep();
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
                break;
            // Before signing is finished, leaving needs a confirmation and closes without setting
            // a result; after it, RESULT_OK is set and the screen closes at once.
            case R.id.sign_agreement_finish:
                boolean isLastStep = BaseApplication.currentUser.getIsCompany().equals("0") &&
                        (step == 5 || step == 6);
                isLastStep = isLastStep || BaseApplication.currentUser.getIsCompany().equals("1") &&
                        (step == 4 || step == 5);

                if (!isLastStep) {
                    SureSingleDialog confirmDialog = new SureSingleDialog.Builder(this)
                            .setTitle("是否确定退出协议签订？(退出签订协议将无法抢单)")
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
                                    finish();
                                }
                            })
                            .create();
                    confirmDialog.setCanceledOnTouchOutside(false);
                    confirmDialog.show();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case R.id.sign_agreement_gender_layout:
                // Only individuals can change gender; on the company path this row shows the
                // credit code, so taps are ignored.
                if (BaseApplication.currentUser.getIsCompany().equals("0")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // which is 0 or 1 and indexes both gender arrays; picking an item closes the
                    // dialog and rewrites the row.
                    builder.setSingleChoiceItems(genderTitles, selectedGender, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            selectedGender = which;
                            genderText.setText(genderNames[selectedGender]);
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.show();
                }
                break;
            case R.id.sign_agreement_next:
                if (BaseApplication.currentUser.getIsCompany().equals("0")) {
                    // Individuals stop incrementing at 4, because steps 5 and 6 are reached only
                    // through submitVerificationCode and the download callback. At those steps
                    // Next repeats the download or open action. For example, at step 3 the
                    // simulated press after an upload makes step 4.
                    if (step < 4) {
                        step++;
                    }
                    if (step == 2) {
                        showStep(0);
                    } else if (step == 3) {
                        showDrawStep();
                    } else if (step == 4) {
                        // The first arrival at step 4 comes from the drawing screen, where the
                        // WebView is hidden, so the terms are loaded and showStep(1) opens the
                        // code dialog itself. A later press with the terms visible just reopens
                        // the dialog.
                        if (webView.getVisibility() != View.VISIBLE) {
                            showStep(1);
                        } else {
                            showCodeDialog();
                        }
                    } else if (step == 5) {
                        if (!downloadIdle) {
                            return;
                        }
                        // pdfPath is the server path including the file name, so removing fileName
                        // leaves its directory; for example /x/y/a.pdf with fileName a.pdf gives
                        // /x/y/.
                        downloadAgreement(fileName, pdfPath.replace(fileName, ""));
                    } else {
                        // Last individual step: opens the file saved in DOWNLOAD_DIR with the
                        // intent FileIntents builds.
                        openIntent = FileIntents.getOpenFileIntent(SignUtils.DOWNLOAD_DIR + fileName);
                        startActivity(openIntent);
                    }
                } else {
                    // Companies stop incrementing at 3; steps 4 and 5 come from
                    // submitVerificationCode and the download callback. Step 2 is entered here,
                    // and requestCompanySign undoes it on failure, so the next press retries.
                    if (step < 3) {
                        step++;
                    }
                    if (step == 2) {
                        requestCompanySign();
                    } else if (step == 3) {
                        // Each press at step 3 reopens the code dialog until a code is accepted.
                        showCodeDialog();
                    } else if (step == 4) {
                        if (!downloadIdle) {
                            return;
                        }
                        downloadAgreement(fileName, pdfPath.replace(fileName, ""));
                    } else {
                        openIntent = FileIntents.getOpenFileIntent(SignUtils.DOWNLOAD_DIR + fileName);
                        startActivity(openIntent);
                    }
                }
                break;
            case R.id.sign_agreement_undo_click:
                drawView.saveImage();
                break;
            case R.id.sign_agreement_sure_click:
                // The loading dialog stays up until onExported reports a failure or the upload
                // callbacks finish.
                loadingDialog.show();
                drawView.exportPng();
                break;
            case R.id.sign_agreement_redo_click:
                drawView.clearDrawing(true);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Once signing is finished, back closes with RESULT_OK; before that, the first press only
        // shows a toast and is consumed by returning true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean isLastStep = BaseApplication.currentUser.getIsCompany().equals("0") &&
                    (step == 5 || step == 6);
            isLastStep = isLastStep || BaseApplication.currentUser.getIsCompany().equals("1") &&
                    (step == 4 || step == 5);

            if (isLastStep) {
                setResult(RESULT_OK);
                finish();
            } else {
                // A second press within two seconds falls through to the default back handling
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastBackPressTime > 2000) {
                    ToastUtils.show(this, "在按一次，退出协议签订");
                    lastBackPressTime = currentTime;
                    return true;
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onExported(boolean success, String path) {
        if (success) {
            uploadSignImage(path);
        } else {
            loadingDialog.dismiss();
            ToastUtils.show(this, path == null ? "请绘制签名" : "图片保存失败");
        }
    }

    @Override
    public void onDirtyChanged(boolean isDirty) {
        drawTip.clearAnimation();
        if (isDirty) {
            drawTip.setVisibility(View.GONE);
        } else {
            drawTip.setVisibility(View.VISIBLE);
            drawTip.startAnimation(tipShowAnimation);
        }
        drawView.setDrawTipVisible(drawTip.getVisibility());
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        webView.onResume();
        webView.resumeTimers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
        webView.onPause();
        webView.pauseTimers();
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        drawTip.clearAnimation();
        redoLabel.clearAnimation();
        undoLabel.clearAnimation();
        sureLabel.clearAnimation();

        super.onDestroy();
        System.gc();
        webView.loadUrl("about:blank");
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        webView.stopLoading();
        webView.destroy();
        webView = null;
    }

    /**
     * Redraws the screen for step after a back press. Individual step 2 also clears the signature,
     * so a fresh one must be drawn, and step 4 reloads the terms through showStep(1), which opens
     * the code dialog again. Companies only land on 1 here, because onClick skips step 2.
     */
    private void restoreStep() {
        if (BaseApplication.currentUser.getIsCompany().equals("0")) {
            if (step == 1) {
                showConfirmInfo();
            } else if (step == 2) {
                drawView.clearDrawing(true);
                showStep(0);
            } else if (step == 3) {
                showDrawStep();
            } else if (step == 4) {
                showStep(1);
            }
        } else {
            if (step == 1) {
                showConfirmInfo();
            }
        }
    }

    /**
     * Step 1 shows the four label/value rows and hides the web and drawing areas. Individuals see
     * name, gender, ID card number and phone; companies reuse the same rows for company name,
     * unified social credit code, legal representative name and that person's ID number.
     */
    private void showConfirmInfo() {
        tipText.setText("个人信息确认");

        messageLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        drawLayout.setVisibility(View.GONE);
        drawView.setDrawTipVisible(View.GONE);

        nextText.setVisibility(View.VISIBLE);
        nextText.setText("确认信息");

        if (BaseApplication.currentUser.getIsCompany().equals("0")) {
            nameLabel.setText("姓名");
            nameText.setText(BaseApplication.currentUser.getTrueName());

            genderLabel.setText("性别");
            genderText.setText(genderNames[selectedGender]);

            idCardLabel.setText("身份证号码");
            idCardText.setText(BaseApplication.currentUser.getIdCard());

            phoneLabel.setText("手机号");
            phoneText.setText(BaseApplication.currentUser.getPhoneNum());
        } else {
            nameLabel.setText("企业名称");
            nameText.setText(BaseApplication.currentUser.getCompanyName());

            genderLabel.setText("统一社会信用代码");
            genderText.setText(BaseApplication.currentUser.getCompanyNo());

            idCardLabel.setText("法人姓名");
            idCardText.setText(BaseApplication.currentUser.getTrueName());

            phoneLabel.setText("法人身份证号");
            phoneText.setText(BaseApplication.currentUser.getIdCard());
        }
    }

    /**
     * Company step 2 posts user_id to the company-sign endpoint, whose query carries a signature
     * of the endpoint key plus the timestamp, and the timestamp itself. Code "200" turns
     * data.upload_url, prefixed with the host, into the terms page and shows it. Any other code or
     * unparsable JSON toasts and drops step back to 1, so Next retries.
     */
    private void requestCompanySign() {
        loadingDialog.show();
        formParams = new HashMap<>();
        formParams.put("user_id", BaseApplication.currentUser.getUserId());

        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis();
                String response = httpClient.postForm(formParams, "UTF-8",
                        Api.companySignUrl + SignUtils.sign("companysign" + timestamp + "YOUR_API_SALT") +
                                "&timestamp=" + timestamp);
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.getString("code").equals("200")) {
                        String url = result.getJSONObject("data").getString("upload_url");
                        fileUrl = "http://www.contract-app.example" + url;
                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                showStep(1);
                            }
                        });
                    } else {
                        String message = result.getString("message");
                        ToastUtils.showOnUiThread(SignAgreementActivity.this, message);
                        hideLoading();
                        step--;
                    }
                } catch (JSONException e) {
                    ToastUtils.showOnUiThread(SignAgreementActivity.this, "解析失败");
                    hideLoading();
                    step--;
                }
            }
        });
    }

    /**
     * Index 0 is the individual preview at step 2: a fixed page loaded with showingAgreement
     * false, so it scrolls to the top. Index 1 shows fileUrl as the terms, scrolls to contentText
     * once loaded and, for individuals only, opens the code dialog right away.
     */
    private void showStep(int stepIndex) {
        tipText.setText("合同条款");
        messageLayout.setVisibility(View.GONE);
        drawLayout.setVisibility(View.GONE);
        drawView.setDrawTipVisible(View.GONE);
        nextText.setVisibility(View.VISIBLE);

        switch (stepIndex) {
            case 0:
                nextText.setText("手写签字");
                webView.setVisibility(View.VISIBLE);
                fileUrl = "http://www.contract-app.example/index.php/index/upShowPic";
                showingAgreement = false;
                webView.loadUrl(fileUrl);
                break;
            case 1:
                webView.setVisibility(View.VISIBLE);
                showingAgreement = true;
                webView.loadUrl(fileUrl);
                nextText.setText("我同意上述条款，确认签署");

                if (BaseApplication.currentUser.getIsCompany().equals("0")) {
                    showCodeDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the exported signature PNG as the multipart field file, with sort and user_id in the
     * signed query string. onFinished hides the loading dialog whatever the outcome, and onError
     * also shows a retry toast.
     */
    private void uploadSignImage(String path) {
        long timestamp = System.currentTimeMillis();
        String url = Api.updateFileUrl + SignUtils.sign("updatefile" + timestamp + "YOUR_API_SALT") +
                "&timestamp=" + timestamp + "&sort=hetong&user_id=" + BaseApplication.currentUser.getUserId();
        RequestParams params = new RequestParams(url);
        params.setMultipart(true);
        params.addBodyParameter("file", new File(path), null);

        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                handleUploadResponse(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtils.show(SignAgreementActivity.this, "图片上传失败，请重新上传");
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
     * Code "200" keeps data.upload_src for the code submission and makes data.upload_url the next
     * page. On the main thread it then clears the pad, closes the dialog and simulates Next, which
     * moves an individual from step 3 to 4. Any other code or bad JSON only toasts, leaving the
     * user on the drawing screen to try again.
     */
    private void handleUploadResponse(String response) {
        try {
            JSONObject result = new JSONObject(response);
            if (result.getString("code").equals("200")) {
                signImageName = result.getJSONObject("data").getString("upload_src");
                String imageUrl = result.getJSONObject("data").getString("upload_url");
                fileUrl = "http://www.contract-app.example" + imageUrl;

                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        drawView.clearDrawing(false);
                        loadingDialog.dismiss();
                        onClick(nextText);
                    }
                });
            } else {
                hideLoading();
                ToastUtils.show(this, "上传失败,请稍后重试");
            }
        } catch (JSONException e) {
            hideLoading();
            ToastUtils.show(this, "上传失败,请稍后重试");
        }
    }

    /**
     * Builds the code dialog once and reuses it. Back or an outside touch may cancel it, which
     * leaves step unchanged, so Next reopens it.
     */
    private void showCodeDialog() {
        if (codeDialog == null) {
            codeDialog = new ObtainCodeDialog.Builder(this)
                    .setOnConfirmListener(new ObtainCodeDialog.OnCodeConfirmListener() {
                        @Override
                        public void onConfirm(ObtainCodeDialog dialog, String code) {
                            dialog.dismiss();
                            submitVerificationCode(code);
                        }
                    })
                    .build();
            codeDialog.setCanceledOnTouchOutside(true);
            codeDialog.setCancelable(true);
        }
        codeDialog.show();
    }

    /**
     * Posts user_id, eqb_id from getFieldOne, the entered code and, when an image was uploaded,
     * signimg. Success here is code "202", not "200". Any other code toasts the server message and
     * keeps step, so the dialog can be reopened.
     */
    private void submitVerificationCode(String code) {
        loadingDialog.show();
        formParams = new HashMap<String, String>();
        formParams.put("user_id", BaseApplication.currentUser.getUserId());
        formParams.put("eqb_id", BaseApplication.currentUser.getFieldOne());
        formParams.put("code", code);

        if (signImageName != null) {
            formParams.put("signimg", signImageName);
        }

        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis();
                String response = httpClient.postForm(formParams, "UTF-8",
                        Api.userSignPdfUrl + SignUtils.sign("usersignpdf" + timestamp + "YOUR_API_SALT") +
                                "&timestamp=" + timestamp);
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.getString("code").equals("202")) {
                        // All three values sit under data.self.file_info; a missing key throws
                        // JSONException and takes the parse-failure branch.
                        pdfPath = result.getJSONObject("data").getJSONObject("self").getJSONObject("file_info").getString("dstPdfFile");
                        fileName = result.getJSONObject("data").getJSONObject("self").getJSONObject("file_info").getString("fileName");
                        fileUrl = "http://www.contract-app.example" +
                                result.getJSONObject("data").getJSONObject("self").getJSONObject("file_info").getString("pdfimg");

                        ThreadUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Sets the shared user's field two to "1" and starts
                                // UserInfoSyncManager. step then advances (individual 4 → 5,
                                // company 3 → 4) and the signed preview is loaded.
                                BaseApplication.currentUser.setFieldTwo("1");
                                UserInfoSyncManager.startSync(BaseApplication.appContext);
                                loadingDialog.dismiss();
                                step++;
                                tipText.setText("签署成功");
                                nextText.setText("下载合同");
                                webView.setVisibility(View.VISIBLE);
                                showingAgreement = true;
                                webView.loadUrl(fileUrl);
                            }
                        });
                    } else {
                        String message = result.getString("message");
                        ToastUtils.showOnUiThread(SignAgreementActivity.this, message);
                        hideLoading();
                    }
                } catch (JSONException e) {
                    ToastUtils.showOnUiThread(SignAgreementActivity.this, "数据解析失败");
                    hideLoading();
                }
            }
        });
    }

    /**
     * Saves the file at host + dstPdfFile + fileName into DOWNLOAD_DIR; mkdir creates only the
     * last directory level. The target is rejected before any request unless it resolves inside
     * that directory.
     */
    private void downloadAgreement(String fileName, String dstPdfFile) {
        File dir = new File(SignUtils.DOWNLOAD_DIR);
        if (!dir.exists()) {
            dir.mkdir();
        }

        String filePath = SignUtils.DOWNLOAD_DIR + fileName;
        if (!isInsideDir(dir, new File(filePath))) {
            ToastUtils.show(SignAgreementActivity.this, "协议下载失败");
            return;
        }
        RequestParams params = new RequestParams("http://www.contract-app.example" + dstPdfFile + fileName);
        params.setSaveFilePath(filePath);
        downloadIdle = false;

        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                ToastUtils.show(SignAgreementActivity.this, "协议已下载到Download文件夹");
                downloadIdle = true;
                step++;
                nextText.setText("打开协议");
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtils.show(SignAgreementActivity.this, "协议下载失败");
                downloadIdle = true;
            }

            @Override
            public void onCancelled(CancelledException cex) {
                downloadIdle = true;
            }

            @Override
            public void onFinished() {
                downloadIdle = true;
            }

            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
            }
        });
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The appended
     * separator stops a sibling such as /d/Download2/x from matching the base /d/Download. For
     * example, a fileName of ../x.pdf resolves outside and returns false, as does any IOException.
     */
    private boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Individual step 3 shows only the signing pad and hides Next, because the pad's confirm
     * button advances the flow through export and upload. The hint turns 90° and the three button
     * labels rotate and fade in over 300 ms.
     */
    private void showDrawStep() {
        tipText.setText("手绘签名");
        messageLayout.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        drawLayout.setVisibility(View.VISIBLE);
        drawView.setDrawTipVisible(View.VISIBLE);
        nextText.setVisibility(View.GONE);

        drawTip.clearAnimation();
        drawTip.startAnimation(tipRotateAnimation);

        redoLabel.clearAnimation();
        redoLabel.startAnimation(buttonFadeAnimation);

        undoLabel.clearAnimation();
        undoLabel.startAnimation(buttonFadeAnimation);

        sureLabel.clearAnimation();
        sureLabel.startAnimation(buttonFadeAnimation);
    }

    /**
     * Can be called from any thread, since the dismissal is posted to the main thread.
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
     * Keeps link navigation inside this WebView; on a load error it hides the progress bar and
     * shows a toast.
     */
    public class AgreementWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.indexOf("http") > 0) {
                view.loadUrl(url);
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            progressBar.setVisibility(View.GONE);
            Toast.makeText(SignAgreementActivity.this, "网页加载失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the progress bar with the current percentage while a page loads; at 100 it hides the
     * bar and schedules scrollToContent.
     */
    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
                scrollToContent();
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }
    }
}
