/*
 * Shows the user agreement from a bundled local page in the shared webview layout.
 */
package com.synoza.video.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.synoza.video.R;
import com.synoza.video.utils.ConstantUtil;

/**
 * 用户协议界面：显示本地的协议页面
 */
public class AgreementActivity extends BaseFunctionActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		initTitleBar(true, getString(R.string.label_agreement), null);
		WebView webview = (WebView) findViewById(R.id.webview);
		// The page path is the local web directory constant joined directly with the agreement
		// file name.
		webview.loadUrl(ConstantUtil.DIR_LOCAL_WEB + ConstantUtil.HTML_AGREEMENT);
	}
}
