/*
 * Callbacks for scroll changes and layout passes on an ObservableScrollView.
 */
package com.obdaro.android.ui;

public interface ScrollViewListener {

	void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy);

	void onGlobalLayoutChanged(ObservableScrollView scrollView);

}
