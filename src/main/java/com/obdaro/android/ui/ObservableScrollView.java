package com.obdaro.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scrolls and layout changes. A scroll reaches the
 * ScrollViewListener only when the CancelableScrollViewListener, if any, lets it through.
 */
public class ObservableScrollView extends ScrollView {

    private ScrollViewListener listener = null;
    private CancelableScrollViewListener cancelListener = null;

    public ObservableScrollView(Context context) {
        super(context);
        init();
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (listener != null) {
                    listener.onGlobalLayoutChanged(ObservableScrollView.this);
                }
                if (cancelListener != null) {
                    cancelListener.onGlobalLayoutChanged(ObservableScrollView.this);
                }
            }
        });
    }

    public void setOnScrollListener(ScrollViewListener listener) {
        this.listener = listener;
    }

    public ScrollViewListener getListener() {
        return listener;
    }

    public void setOnScrollCancelListener(CancelableScrollViewListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        boolean report = cancelListener == null
                || cancelListener.onCancelableScrollChanged(this, x, y, oldx, oldy);
        if (report && listener != null) {
            listener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
