/*
 * Shows one exchanged gift, read from the hosting activity's intent under "liwu": its image,
 * title, intro and price go into views, and its URL is loaded into a WebView. A loading dialog is
 * shown as the page load starts, and the inner WebViewClient dismisses it when the page finishes;
 * onDestroy also dismisses it. The WebView is paused and resumed with the fragment and torn down
 * in onDestroy. The back button finishes the hosting activity.
 */
package com.weldero.msater.fragment.coin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.liwu.LiWu;
import com.weldero.msater.view.dialog.LoadingDialog;
import com.squareup.picasso.Picasso;
import com.zhy.autolayout.config.AutoLayoutConifg;

public class ExchangeSuccessFragment extends Fragment {

    private View rootView;

    private ImageView imageView;
    private TextView nameView;
    private TextView contentView;
    private TextView countView;
    private WebView webView;
    private TextView backButton;

    /**
     * Null when the intent has no "liwu" extra; the views then stay empty and no page loads.
     */
    private LiWu gift;

    /**
     * Shared with ExchangeSuccessWebClient, which dismisses it when a page finishes.
     */
    private LoadingDialog loadingDialog;

    //---------------------------------------------------------------------------------

    private void initViews() {
        imageView = (ImageView) rootView.findViewById(R.id.coin_exchange_success_image);
        nameView = (TextView) rootView.findViewById(R.id.coin_exchange_success_name);
        contentView = (TextView) rootView.findViewById(R.id.coin_exchange_success_content);
        countView = (TextView) rootView.findViewById(R.id.coin_exchange_success_count);
        webView = (WebView) rootView.findViewById(R.id.coin_exchange_success_webview);
        backButton = (TextView) rootView.findViewById(R.id.coin_exchange_success_back);
    }

    private void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
    }

    private void initWebView() {
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(false);
        // Single-column layout with a wide viewport and overview mode fits the page to the screen
        // width.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        // Pages loaded here can run scripts and use DOM storage; passwords and form data are not
        // saved.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(false);
        // The custom client decides which navigations load inside this WebView and closes the
        // loading dialog.
        webView.setWebViewClient(new ExchangeSuccessWebClient());
    }

    //---------------------------------------------------------------------------------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_coin_exchange_success,container,false);
        AutoLayoutConifg.getInstance().useDeviceSize();

        loadingDialog = new LoadingDialog(getActivity(), "加载中...");
        // A touch outside hides the dialog before the page finishes.
        loadingDialog.setCanceledOnTouchOutside(true);

        initViews();
        initListeners();

        initWebView();

        // Read from the activity's intent, not from fragment arguments, so the activity must be
        // started with "liwu" set.
        gift = (LiWu) getActivity().getIntent().getSerializableExtra("liwu");

        if (gift != null) {
            // getImg holds a path that is appended to a fixed site prefix to form the full image
            // URL.
            Picasso.with(BaseApplication.appContext).load("http://www.craftbot.example"+gift.getImg()).into(imageView);
            nameView.setText(gift.getTitle());
            contentView.setText(gift.getContent());
            countView.setText(gift.getPrice());

            // Shown just before loadUrl; ExchangeSuccessWebClient.onPageFinished dismisses it.
            loadingDialog.show();
            webView.loadUrl(gift.getUrl());
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
        // The WebView loads a blank page, stops, and is destroyed; the field is then nulled so it
        // cannot be reused.
        webView.loadUrl("about:blank");
        webView.stopLoading();
        webView.destroy();
        webView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
        // pauseTimers pauses timers for every WebView in the process, not just this one;
        // resumeTimers in onResume undoes it.
        webView.onPause();
        webView.pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        webView.onResume();
        webView.resumeTimers();
    }

    //---------------------------------------------------------------------------------

    public class ExchangeSuccessWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Runs for each finished page, including later navigations inside the WebView.
            loadingDialog.dismiss();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This is true only when "http" occurs after the first character, so a URL starting
            // with it is not passed to loadUrl here. A URL loaded here is reported as handled; any
            // other is left for the WebView to load itself.
            if (url.indexOf("http")>0) {
                view.loadUrl(url);
                return true;
            }
            return false;
        }
    }
}
