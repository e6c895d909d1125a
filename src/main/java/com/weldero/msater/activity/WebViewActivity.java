/*
 * Opens a web page inside the app. onCreate picks the title from "type", works out the URL from
 * "path", and loads it into a WebView with JavaScript and DOM storage switched on. onDestroy
 * releases that WebView.
 */
package com.weldero.msater.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.weldero.msater.R;

/**
 * A web page in the app. Extras: "path" (a full URL, or a path on the app's server) and "type"
 * ("1": a system message's page). With no extras it shows the user agreement.
 */
public class WebViewActivity extends Activity {

    private static final String HOST = "http://www.service.example";
    private static final String AGREEMENT_URL = HOST + "/index.php/index/agreement";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        String type = getIntent().getStringExtra("type");
        String path = getIntent().getStringExtra("path");

        TextView titleView = (TextView) findViewById(R.id.web_view_title);
        // Any value other than "1", null included, gets the agreement title, even when a path is
        // given.
        titleView.setText("1".equals(type) ? "消息详情" : "用户协议");
        findViewById(R.id.web_view_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.web_view_webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps clicked links inside this WebView instead of handing them to
        // a browser.
        webView.setWebViewClient(new WebViewClient());

        String url;
        // Null, empty or the text "null" all load the agreement. A relative path gets HOST and one
        // slash: "msg/5" and "/msg/5" both become HOST + "/msg/5".
        if (path == null || path.length() == 0 || path.equals("null")) {
            url = AGREEMENT_URL;
        } else if (path.startsWith("http")) {
            url = path;
        } else {
            url = HOST + (path.startsWith("/") ? path : "/" + path);
        }
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy and then set to null, so a repeated call does nothing.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
