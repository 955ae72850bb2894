package com.obdaro.android.ui;

import android.view.MotionEvent;

/**
 * Listener for touch events on the map view
 */
public interface MapTouchListener {

    /**
     * Called with touch events on the map view.
     */
    boolean onTouch(MotionEvent event);

}
