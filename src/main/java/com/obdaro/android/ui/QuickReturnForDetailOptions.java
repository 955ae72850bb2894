package com.obdaro.android.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Quick return for the listing details' options bar: scrolling the details down slides the bar
 * (its anchor) off the bottom of the screen, scrolling back up brings it back.
 */
public class QuickReturnForDetailOptions implements ScrollViewListener {

    public static final int STATE_ONSCREEN = 0;
    public static final int STATE_OFFSCREEN = 1;

    private static final long ANIMATION_DURATION = 250;

    private final View optionsMenuView;
    private final View anchorView;
    private int mState = STATE_ONSCREEN;

    public QuickReturnForDetailOptions(View optionsMenuView, View anchorView) {
        this.optionsMenuView = optionsMenuView;
        this.anchorView = anchorView;
    }

    /**
     * Slides the view up from one height below its place into its place, and keeps it there.
     */
    public static Animation createRevealAnimation(View view) {
        Animation animation = new TranslateAnimation(0, 0, view.getHeight(), 0);
        animation.setDuration(ANIMATION_DURATION);
        animation.setFillAfter(true);
        return animation;
    }

    private static Animation createHideAnimation(View view, int distance) {
        Animation animation = new TranslateAnimation(0, 0, 0, distance);
        animation.setDuration(ANIMATION_DURATION);
        animation.setFillAfter(true);
        return animation;
    }

    public void setmState(int state) {
        mState = state;
    }

    private void reveal() {
        anchorView.startAnimation(createRevealAnimation(anchorView));
        mState = STATE_ONSCREEN;
    }

    /**
     * Hides once the details have scrolled further down than the bar is high; any scroll up
     * reveals it again.
     */
    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        int barHeight = optionsMenuView.getHeight();
        if (y > oldy && mState == STATE_ONSCREEN && y > barHeight) {
            anchorView.startAnimation(createHideAnimation(anchorView, Math.max(barHeight, anchorView.getHeight())));
            mState = STATE_OFFSCREEN;
        } else if (y < oldy && mState == STATE_OFFSCREEN) {
            reveal();
        }
    }

    /**
     * A layout change that leaves the details at the top (e.g. shorter content) shows the bar.
     */
    @Override
    public void onGlobalLayoutChanged(ObservableScrollView scrollView) {
        if (mState == STATE_OFFSCREEN && scrollView.getScrollY() == 0) {
            reveal();
        }
    }
}
