/*
 * Shows the help page from the bundled local web files in the shared webview layout.
 */
package com.synoza.video.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.synoza.video.R;
import com.synoza.video.utils.ConstantUtil;

/**
 * 帮助界面：显示本地的帮助页面
 */
public class HelpActivity extends BaseFunctionActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		initTitleBar(true, getString(R.string.text_help), null);
		WebView webview = (WebView) findViewById(R.id.webview);
		// Same loading as AgreementActivity, differing only in the title and page name.
		webview.loadUrl(ConstantUtil.DIR_LOCAL_WEB + ConstantUtil.HTML_HELP);
	}
}
