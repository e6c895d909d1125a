/*
 * Shows one gift's detail page and lets the user pick it when their coins cover its price.
 * onCreateView reads the gift from the host activity's intent and fills the image, name, content
 * and price. It loads the gift's page into a WebView while a loading dialog shows, and
 * ProductWebViewClient dismisses that dialog when the page finishes. The price is rounded and
 * compared with the user's pay points, once to set the button's label and background and again on
 * click. If the check passes, the click finishes the activity with the gift as RESULT_OK. The
 * WebView is paused and resumed with the fragment and destroyed in onDestroy.
 */
package com.weldero.msater.fragment.coin;

import android.app.Activity;
import android.content.Intent;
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

public class ExchangeProductFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private ImageView productImage;
    private TextView nameView;
    private TextView contentView;
    private TextView countView;
    private WebView webView;
    private TextView sureView;
    private LiWu product;

    /**
     * Created in onCreateView before initWebView, because the client dismisses it in
     * onPageFinished. A tap outside it also dismisses it.
     */
    private LoadingDialog loadingDialog;

    private void initView() {

        productImage = (ImageView) rootView.findViewById(R.id.coin_exchange_product_image);
        nameView = (TextView) rootView.findViewById(R.id.coin_exchange_product_name);
        contentView = (TextView) rootView.findViewById(R.id.coin_exchange_product_content);
        countView = (TextView) rootView.findViewById(R.id.coin_exchange_product_count);
        webView = (WebView) rootView.findViewById(R.id.coin_exchange_product_webview);
        sureView = (TextView) rootView.findViewById(R.id.coin_exchange_product_sure);

    }

    private void initListener() {

        sureView.setOnClickListener(this);

    }

    private void initWebView() {

        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(false);//是否可以缩放，默认false
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);//缩放至屏幕的大小
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);//不保存表单数据
        // JavaScript and DOM storage are turned on for the gift's page.
        webSettings.setJavaScriptEnabled(true);

        // 启用DOM存储
        webSettings.setDomStorageEnabled(true);

        // 不另开新窗口，链接在当前页面打开
        webSettings.setSupportMultipleWindows(false);

        webView.setWebViewClient(new ProductWebViewClient());
    }

    public class ProductWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Dismisses the dialog shown just before loadUrl in onCreateView, as soon as the page
            // finishes.
            loadingDialog.dismiss();
        }

        /**
         * A URL loaded here is reported as handled; any other is left for the WebView to load
         * itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.indexOf("http")>0) {
                view.loadUrl(url);
                return true;
            }
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.coin_exchange_product_sure) {
            // The price string is parsed as a float and rounded to the nearest whole number, with
            // halves going to the even one. For example, "99.5" gives 100 and "100.5" gives 100.
            Long price = (long)Math.rint(Float.parseFloat(product.getPrice()));
            // When the pay points are below the rounded price, the click does nothing. This
            // matches the "not enough coins" label set in onCreateView.
            if (Long.parseLong(BaseApplication.currentUser.getPayPoints()) >= price) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("liwu",product);
                intent.putExtras(bundle);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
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
        rootView = inflater.inflate(R.layout.fragment_coin_exchange_product, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();

        loadingDialog = new LoadingDialog(getActivity(), "加载中...");
        loadingDialog.setCanceledOnTouchOutside(true);

        initView();
        initListener();
        initWebView();

        // With no gift extra, the views stay empty, no page loads and the loading dialog is never
        // shown.
        product = (LiWu) getActivity().getIntent().getSerializableExtra("liwu");
        if (product != null) {
            Picasso.with(BaseApplication.appContext)
                    .load("http://www.shop.example" + product.getImage())
                    .into(productImage);
            nameView.setText(product.getName());
            contentView.setText(product.getContent());
            countView.setText(product.getPrice());

            loadingDialog.show();
            webView.loadUrl(product.getUrl());

            // Uses the same rounding and comparison as onClick, so the label agrees with what a
            // click will do.
            Long price = (long)Math.rint(Float.parseFloat(product.getPrice()));
            if (Long.parseLong(BaseApplication.currentUser.getPayPoints()) >= price){
                sureView.setText("立即兑换");
                sureView.setBackgroundResource(R.drawable.coin_exchange_apply_big);
            }else {
                sureView.setText("叮咣币不足");
                sureView.setBackgroundResource(R.drawable.coin_exchange_apply_big2);
            }

        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        // resumeTimers and pauseTimers act on all WebViews in the process, not only this one.
        webView.onResume();
        webView.resumeTimers();
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
        webView.onPause();
        webView.pauseTimers();
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before the fragment is torn down, so it cannot stay on screen
        // after the page.
        if (loadingDialog != null){
            loadingDialog.dismiss();
        }
        super.onDestroy();

        // The WebView is sent to a blank page, stopped and destroyed, then the field is cleared.
        webView.loadUrl("about:blank");
        webView.stopLoading();
        webView.destroy();
        webView = null;

    }

}
