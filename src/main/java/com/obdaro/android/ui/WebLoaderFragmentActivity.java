package com.obdaro.android.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Shows the page at the intent's WebLoaderFragment.EXTRA_URL in a WebLoaderFragment, which gets
 * the intent's extras as its arguments. Back goes through the page history first.
 */
public class WebLoaderFragmentActivity extends SingleFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra(EXTRA_FRAGMENT_CLASS, WebLoaderFragment.class.getName());
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getCurrentFragment();
		if (fragment instanceof WebLoaderFragment && ((WebLoaderFragment) fragment).canGoBack()) {
			((WebLoaderFragment) fragment).goBack();
		} else {
			super.onBackPressed();
		}
	}
}
