package com.obdaro.ads.calculator.calculate;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the Intent's WebViewLink, titled by its WebViewTitle. A link typed without a
 * scheme, such as the default rates site "yahoo.com", is opened over http.
 */
public class WebViewActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String link = getIntent().getStringExtra(Constants.BUNDLE_WEBVIEWLINK);
		String title = getIntent().getStringExtra(Constants.BUNDLE_WEBVIEWTITLE);
		if (title != null) {
			setTitle(title);
		}
		WebView webView = new WebView(this);
		// Links followed on the page stay in this view.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		if (!link.contains("://")) {
			link = "http://" + link;
		}
		webView.loadUrl(link);
	}
}
