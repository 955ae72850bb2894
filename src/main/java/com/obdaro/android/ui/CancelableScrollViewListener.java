/*
 * Scroll listener whose boolean-returning callback replaces the inherited onScrollChanged, which
 * remains only in deprecated form.
 */
package com.obdaro.android.ui;

public interface CancelableScrollViewListener extends ScrollViewListener {

    @Override
    @Deprecated
    public void onScrollChanged(ObservableScrollView scrollView,
                                int x, int y, int oldx, int oldy);

    public boolean onCancelableScrollChanged(ObservableScrollView scrollView,
                                             int x, int y, int oldx, int oldy);
}
