/*
 * Shows one help guide: a title and subtitle in text views and the guide's page in a WebView, with
 * a loading dialog shown until the page finishes. onCreate displays a serialized Guide taken from
 * the launching Intent. When the Intent carries only an id, it posts a signed form request on a
 * background thread, parses the response into the shared guide field and switches to the main
 * thread to display it. The web view client closes the dialog when a page finishes. A support
 * button opens work orders or login, depending on network and login state.
 */
package com.weldero.msater.fragment.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.activity.WorkOrderActivity;
import com.weldero.msater.activity.login.LoginActivity;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.guide.Guide;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.utils.executor.ThreadUtil;
import com.weldero.msater.utils.net.Api;
import com.weldero.msater.utils.net.ApiClient;
import com.weldero.msater.utils.net.SignUtils;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.zhy.autolayout.AutoRelativeLayout;
import com.zhy.autolayout.config.AutoLayoutConifg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideDetailActivity extends Activity implements View.OnClickListener {

    private AutoRelativeLayout backView;
    private WebView webView;
    private TextView titleView, subtitleView;
    private TextView supportView;

    /**
     * Holds the Guide passed through the Intent, or the one written by the background request and
     * then read by the main-thread runnable that request posts.
     */
    private Guide guide;
    private String guideId;
    private LoadingDialog loadingDialog;

    private Map<String, String> params;
    /**
     * Created only when the guide must be fetched by id, so it stays null when a Guide arrives in
     * the Intent.
     */
    private ApiClient requester;

    /**
     * Indexed by the guide's numeric type minus 2, so types 2 to 7 pick the six entries; for
     * example type "3" gives index 1, the second title.
     */
    private String[] titles = new String[]{"操作入门", "账户提现", "师傅认证", "星级评分", "服务协议", "其它问题"};

    private void initViews() {
        backView = (AutoRelativeLayout) findViewById(R.id.guide_detail_back);
        titleView = (TextView) findViewById(R.id.guide_detail_title);
        subtitleView = (TextView) findViewById(R.id.guide_detail_stitle);
        webView = (WebView) findViewById(R.id.guide_detail_webview);
        supportView = (TextView) findViewById(R.id.guide_detail_support);
    }

    private void bindListeners() {
        backView.setOnClickListener(this);
        supportView.setOnClickListener(this);
    }

    private void requestGuideDetail() {
        params = new HashMap<>();
        params.put("id", guideId);

        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis();
                // The signature covers the action name, the current time in milliseconds and a
                // fixed salt, and the same timestamp is sent as a query parameter, so both must
                // come from this one value.
                String res = requester.postForm(params, "UTF-8", Api.getSmessUrl + SignUtils.sign("getsmess" + timestamp + "YOUR_SIGN_SALT") + "&timestamp=" + timestamp);

                try {
                    Runnable runnable = null;
                    JSONObject object = new JSONObject(res);

                    // The code is compared as a string: 200 builds the display step, 404 builds an
                    // empty-data toast, and anything else shows a network error and returns
                    // without posting.
                    if (object.getString("code").equals("200")) {
                        JSONArray array = object.getJSONArray("data");
                        // Each element replaces guide, so only the last entry in data is kept.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            guide = new Guide();
                            guide.setId(obj.getString("id"));
                            guide.setStitle(obj.getString("stitle"));
                            guide.setTitle(obj.getString("title"));
                            guide.setType(obj.getString("type"));
                            guide.setUrl(obj.getString("url"));
                        }

                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                // onDestroy sets webView to null, so a response that arrives after
                                // the activity is gone skips every view update.
                                if (webView == null) return;
                                try {
                                    // A type that is not a number, or falls outside 2 to 7, throws
                                    // and is swallowed, which leaves the title unchanged.
                                    titleView.setText(titles[Integer.parseInt(guide.getType()) - 2]);
                                } catch (Exception e) {}

                                subtitleView.setText(guide.getTitle());
                                // The guide's relative url is appended to a fixed host; the
                                // loading dialog closes in onPageFinished rather than here.
                                webView.loadUrl("http://www.guide-site.example" + guide.getUrl());
                            }
                        };
                    } else if (object.getString("code").equals("404")) {
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(GuideDetailActivity.this, "暂无数据");
                                // This runnable executes on the main thread, so it dismisses the
                                // dialog directly instead of going through dismissLoading.
                                loadingDialog.dismiss();
                            }
                        };
                    } else {
                        ToastUtils.showAsync(GuideDetailActivity.this, "网络异常，请稍后重试");
                        dismissLoading();
                        return;
                    }

                    // Reached only for 200 or 404, the two branches that assign runnable.
                    ThreadUtil.runOnMainThread(runnable);
                } catch (JSONException e) {
                    // A missing key or a non-JSON body lands here, still on the background thread,
                    // so the toast and the dismissal are both posted asynchronously.
                    ToastUtils.showAsync(GuideDetailActivity.this, "数据解析异常");
                    dismissLoading();
                }
            }
        });
    }

    /**
     * Posts the dismissal to the main thread so the background request can call it; the null check
     * guards against a dialog that was never created.
     */
    private void dismissLoading() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.guide_detail_back:
                finish();
                break;
            case R.id.guide_detail_support:
                // Checks the application's network flag first, then its login flag: logged-in
                // users go to work orders, and everyone else gets a prompt and is sent to the
                // login screen.
                if (BaseApplication.networkConnected) {
                    if (BaseApplication.loggedIn) {
                        intent = new Intent(this, WorkOrderActivity.class);
                    } else {
                        ToastUtils.show(this, "请先登入");
                        intent = new Intent(this, LoginActivity.class);
                    }

                    startActivity(intent);
                } else {
                    ToastUtils.show(this, "请检查网络连接");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_detail);

        AutoLayoutConifg.getInstance().useDeviceSize();

        loadingDialog = new LoadingDialog(this, "加载中...");
        // The dialog stays up until the page finishes or the request fails; touches outside it do
        // not close it.
        loadingDialog.setCanceledOnTouchOutside(false);

        initViews();
        bindListeners();

        // A full Guide in the Intent takes priority, and the id is used only when no Guide was
        // passed. With neither extra, nothing loads and the dialog is never shown.
        guide = (Guide) getIntent().getSerializableExtra("guide");
        guideId = getIntent().getStringExtra("id");

        WebSettings ws = webView.getSettings();
        ws.setBuiltInZoomControls(false);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setSavePassword(true);
        ws.setSaveFormData(true);
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setSupportMultipleWindows(true);

        webView.setWebViewClient(new GuideWebViewClient());

        if (guide != null) {
            loadingDialog.show();
            try {
                titleView.setText(titles[Integer.parseInt(guide.getType()) - 2]);
            } catch (Exception e) {}
            subtitleView.setText(guide.getTitle());
            webView.loadUrl("http://www.guide-site.example" + guide.getUrl());
        } else if (guideId != null) {
            // Without a connection no request is made and only a toast appears; the dialog is not
            // opened, so nothing is left to dismiss.
            if (BaseApplication.networkConnected) {
                loadingDialog.show();

                requester = new ApiClient();
                requestGuideDetail();
            } else {
                ToastUtils.show(this, "请检查网络连接");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) loadingDialog.dismiss();
        super.onDestroy();
        // The page is blanked and loading stopped before destroy, and webView is then nulled,
        // which is the condition the posted display step checks.
        webView.loadUrl("about:blank");
        webView.stopLoading();
        webView.destroy();
        webView = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // 百度统计
        StatService.onPause(this);

        // pauseTimers pauses JavaScript timers for every WebView in the process, so it is paired
        // with resumeTimers in onResume.
        webView.onPause();
        webView.pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();

        // 百度统计
        StatService.onResume(this);

        webView.onResume();
        webView.resumeTimers();
    }

    /**
     * Closes the loading dialog whenever any page finishes loading, including pages reached
     * through links.
     */
    public class GuideWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingDialog.dismiss();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads the URL into this same view when "http" appears after its first character;
            // returning false lets the WebView handle the navigation itself instead of passing it
            // to another app.
            if (url.indexOf("http") > 0) {
                view.loadUrl(url);
            }
            return false;
        }
    }
}
