/*
 * Shows a fixed web page in a WebView under a title passed in the intent. Links open in the same
 * view, a progress dialog covers the first load and is dismissed on finish or error, and Back
 * moves through the page history before leaving the screen.
 */
package com.synoza.video.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.synoza.video.R;
import com.synoza.video.utils.ConstantNetUtil;
import com.synoza.video.utils.MyLogUtil;
import com.synoza.video.utils.ToastUtil;
import com.synoza.video.utils.UIUtil;

public class UniseduActivity extends BaseFunctionActivity {
    private WebView webview;

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unisedu);
        mContext = this;

        initTitleBar(true, getIntent().getStringExtra("home_func_name"), null);
        webview = (WebView) findViewById(R.id.webview);
        webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings webSettings = webview.getSettings();
        webSettings.setPluginsEnabled(true);// 支持插件
        webSettings.setJavaScriptEnabled(true);// 支持js
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link in this WebView; returning true keeps the WebView from handing
                // the URL elsewhere.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                MyLogUtil.e("errorCode = " + errorCode);
                // The dialog is also dismissed on error, so a failed load does not leave it
                // showing.
                ToastUtil.showToast(getString(R.string.error_net));
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                MyLogUtil.e("onPageStarted");
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                MyLogUtil.e("onPageFinished");
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
                super.onPageFinished(view, url);
            }

        });
        webview.loadUrl(ConstantNetUtil.URL_UNISEDU_ZIXUN);
        // It is safe to show this after loadUrl because WebViewClient callbacks run on the main
        // thread after onCreate returns, so mProgressDialog is set before onPageFinished or
        // onReceivedError can read it.
        mProgressDialog = UIUtil.showProgressDialog(this, mProgressDialog,
                getResources().getString(R.string.progress_web));
        // Cancelable, so the user can dismiss it without waiting for the page.
        mProgressDialog.setCancelable(true);
    }

    @Override
    public void onBackPressed() {
        // Goes back a page in the WebView while it has history; the activity closes only when
        // there is none.
        if (webview != null && webview.canGoBack())
            webview.goBack();
        else
            super.onBackPressed();
    }
}
