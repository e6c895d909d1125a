/*
 * Shows a web page for the logged-in user inside a WebView, with a progress bar that tracks the
 * load. onCreateView inflates the layout, looks up the two views, configures the WebView settings
 * and its two client callbacks, and then loads a page whose path ends with the current user's id.
 * The chrome client drives the progress bar, and the web client hides the bar and shows a toast
 * when a load fails. onPause and onResume pass the lifecycle to StatService and the WebView, and
 * onDestroy tears the WebView down.
 */
package com.weldero.msater.fragment.mine;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.zhy.autolayout.config.AutoLayoutConifg;

public class AgreementFragment extends Fragment {
  private View rootView;
  private WebView webView;
  private ProgressBar progressBar;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_agreement, container, false);
    AutoLayoutConifg.getInstance().useDeviceSize();

    // initViews must run before setupWebView, which uses webView and installs clients that use
    // progressBar.
    initViews();
    initData();
    setupWebView();
    return rootView;
  }

  private void initViews() {
    webView = (WebView) rootView.findViewById(R.id.agreement_webview);
    progressBar = (ProgressBar) rootView.findViewById(R.id.agreement_progressBar);
  }

  private void initData() {
  }

  private void setupWebView() {
    WebSettings settings = webView.getSettings();
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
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
    webView.setWebViewClient(new AgreementWebClient());
    webView.setWebChromeClient(new AgreementChromeClient());
    // The user id is read from BaseApplication.currentUser, so a current user must be set before
    // this view is created. It is appended to the path by plain concatenation.
    webView.loadUrl("http://www.app-server.example/index.php/index/upShowPic/user_id/" + BaseApplication.currentUser.getUserId());
  }

  public class AgreementChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
      return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      super.onProgressChanged(view, newProgress);
      // Progress runs from 0 to 100, and the bar is hidden only at exactly 100. For example, a
      // load that reports 40 and then 100 shows the bar at 40 and then hides it.
      if (newProgress == 100) {
        progressBar.setVisibility(View.INVISIBLE);
      } else {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(newProgress);
      }
    }
  }

  public class AgreementWebClient extends WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      // Hides the bar so it does not stay visible at a partial value after the error.
      progressBar.setVisibility(View.INVISIBLE);
      Toast.makeText(getActivity(), "网页加载失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // indexOf returns 0 for a URL that starts with http, so loadUrl here runs only when "http"
      // appears later in the string. Returning false lets the WebView load the URL itself in
      // either case.
      if (url.indexOf("http") > 0) {
        view.loadUrl(url);
      }
      return false;
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Blanks the page and detaches both clients before destroy, so no callback reaches progressBar
    // during teardown. webView is nulled afterwards, so nothing may use it after this method.
    webView.loadUrl("about:blank");
    webView.setWebViewClient(null);
    webView.setWebChromeClient(null);
    webView.stopLoading();
    webView.destroy();
    webView = null;
  }

  @Override public void onPause() {
    super.onPause();
    StatService.onPause(this);
    webView.onPause();
    // pauseTimers pauses timers for all WebViews in the process, not only this one. The
    // resumeTimers call in onResume undoes it.
    webView.pauseTimers();
  }

  @Override public void onResume() {
    super.onResume();
    StatService.onResume(this);
    webView.onResume();
    webView.resumeTimers();
  }
}
