/*
 * Loads a URL into a JavaScript-enabled web view and shows it once loading finishes. onCreateView
 * reads the URL from the fragment arguments or the host activity's intent, sets the activity
 * progress to 10 and hides the view while the page loads. When the page finishes, the callback
 * sets the action-bar title to the page title, sets progress to 100 and makes the view visible.
 * canGoBack and goBack pass back-navigation through to the web view's history and work only after
 * onCreateView has set webView.
 */
package com.obdaro.android.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obdaro.android.R;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.util.Log;

import java.util.Stack;

public class WebLoaderFragment extends BaseFragment {
	public static final String EXTRA_URL = WebLoaderFragment.class.getSimpleName() + ":EXTRA_URL";
	public static final String TAG = WebLoaderFragment.class.getSimpleName();

	private View view;
	private DoAppWebView webView;
	private Stack<String> urls;
	/**
	 * These are the progress values set when loading starts and when a page finishes.
	 */
	private final static int PROGRESS_BEGIN = 10;
	private final static int PROGRESS_END = 100;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		setActionBarInfo(R.string.loading_generic);
		view = inflater.inflate(R.layout.web_loader_fragment, container, false);

		BaseActivity activity = (BaseActivity)getActivity();
		if(activity != null) {
			activity.setActivityProgress(PROGRESS_BEGIN);
		}
		urls = new Stack<String>();
		webView = (DoAppWebView)view.findViewById(R.id.webView);
		// The view stays hidden until the first onPageFinished, so a partly loaded page is never
		// shown.
		webView.setVisibility(View.GONE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.requestFocus(View.FOCUS_DOWN);
		// Taps give the web view focus so fields in the page can get keyboard input; returning
		// false lets the web view still handle the touch.
		webView.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		            case MotionEvent.ACTION_UP:
		                if (!v.hasFocus()) {
		                    v.requestFocus();
		                }
		                break;
		        }
		        return false;
		    }
		});
		String url;
		// Fragment arguments take precedence; otherwise the URL comes from the host activity's
		// intent extras.
		if(getArguments()  != null) {
			url = getArguments().getString(EXTRA_URL);
		} else {
			url = getActivity().getIntent().getExtras().getString(EXTRA_URL);
		}
		Log.d(TAG, "Opening URL: " + url);
		final String initialUrl = url;
		webView.setCallback(new DoAppWebView.DoAppWebViewCallbackEmpty() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The static getActionBarInfo returns null, so the title is set here from the
                    // loaded page instead.
                    setActionBarInfo(view.getTitle(),null);
                    // The progress and visibility changes go through runOnUiThread because views
                    // are changed only on the UI thread.
                    runOnUiThread(new RunnableFragment() {
                        @Override
                        public void run() {
                            BaseActivity activity = (BaseActivity) getActivity();
                            if (activity != null) {
                                activity.setActivityProgress(PROGRESS_END);
                            }
                            view.setVisibility(View.VISIBLE);
                            view.invalidate();
                        }
                    });
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
                    // Each URL the page tries to open is pushed onto urls before the superclass
                    // decides how to handle the load.
                    urls.push(newUrl);
                    return super.shouldOverrideUrlLoading(view, initialUrl);
                }
		});
		webView.loadUrl(url);

		return view;
	}
	
	@Override
	public ActionBarInfoChangeEvent getActionBarInfo(DoAppActivityInterface activity, boolean initialRequest) {
		// Returning null leaves the title to setActionBarInfo, which is set to the loading string
		// first and to the page title later.
		return null;
	}
	
	/**
	 * Relies on webView, which is set only in onCreateView.
	 */
	public boolean canGoBack() {
		return webView.canGoBack();
	}
	public void goBack() {
		webView.goBack();
	}
}
