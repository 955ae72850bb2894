/*
 * Shows a local HTML file in a web view, with subclasses choosing the file path, a bundled
 * fallback asset and a hook that can rewrite the text before display. onCreateView builds the
 * view, reads the file through Utils, passes the text through manipulateContent and loads it as
 * HTML. If the path is null or blank, the bundled asset loads instead. If the file can't be read,
 * or the web view reports a load error, the bundled 404 page is shown.
 */
package com.obdaro.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obdaro.android.util.Log;
import com.obdaro.android.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public abstract class StaticFileFragment extends BaseFragment {

	private static final String TAG = StaticFileFragment.class.getSimpleName();

	abstract protected String getStaticFilePath();
	abstract protected String getStaticFileBackupAssetName();
    abstract protected String manipulateContent(String content);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DoAppWebView webview = new DoAppWebView(inflater.getContext());
		boolean success = false;

        // Any load error redirects to the bundled 404 page; the failing-URL check stops an endless
        // reload if the 404 page itself fails.
        webview.setCallback(new DoAppWebView.DoAppWebViewCallbackEmpty(){
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if(!failingUrl.equals("file:///android_asset/404.html")) {
                    webview.loadUrl("file:///android_asset/404.html");
                }
            }
        });

		String path = getStaticFilePath();
		
		// Only a blank or null path selects the backup asset; a non-blank path that fails to read
		// goes to the 404 page instead.
		if(path != null && path.trim().length() != 0) {
			try {
                String content = Utils.readStringFromStream(new FileInputStream(new File(path)));
                content = manipulateContent(content);
				// A null base URL is passed, and the text is labelled with the platform default
				// charset.
				webview.loadDataWithBaseURL(null, content, "text/html", Charset.defaultCharset().name(), null);

				success = true;
			}
			catch(IOException e) {
				// On an IOException, success stays false, so the 404 page loads below.
				Log.e(TAG, "Failed to open about page from cache");
			}
		}
		else {
			webview.loadUrl("file:///android_asset/" + getStaticFileBackupAssetName());
			success = true;
		}
		
		if(!success) {
			webview.loadUrl("file:///android_asset/404.html");
		}
		
		return webview;
	}
}
