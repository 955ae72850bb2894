/*
 * Starts a map-bounds search when a drag gesture ends. On touch up that is not a tap, it hands the
 * visible region to the filters manager, at most once per cooldown period.
 */
package com.obdaro.android.ui;

import android.view.MotionEvent;

import com.google.android.gms.maps.model.LatLngBounds;

public class BoundsSearchMapTouchListener extends DefaultMapTouchListener {

    private LatLngBounds touchStartBounds = null;
    private long lastDynamicSearchTime = -1;
    /**
     * Initialised after the superclass constructor returns, so getState() must already work at
     * that point.
     */
    private final long cooldownTimeout = getState().getExtList().getDynamicMapSearchCooldown();


    public BoundsSearchMapTouchListener(SearchMapFragment iMapFragment) {
        super(iMapFragment);
    }

    @Override
    public boolean onTouch(MotionEvent motionEvent) {
        super.onTouch(motionEvent);
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartBounds = getMap().getProjection().getVisibleRegion().latLngBounds;
                break;
            case MotionEvent.ACTION_UP:
                if (!isTap(motionEvent) && isMapDifferent()) {
                    if (isCooldownExpired()) {
                        getState().getFiltersManager().setCurrentBounds(getMap().getProjection().getVisibleRegion().latLngBounds, true);
                    }
                }
                break;
        }
        // Returning false leaves the touch event unconsumed.
        return false;
    }

    private boolean isMapDifferent() {
        return true;
    }

    /**
     * Records the time only on success, so rejected attempts do not extend the wait. With a 2000
     * ms cooldown and a search at 10000, an attempt at 11500 fails and one at 12000 passes.
     */
    private boolean isCooldownExpired() {
        long currentTime = System.currentTimeMillis();
        if (currentTime >= lastDynamicSearchTime + cooldownTimeout) {
            lastDynamicSearchTime = currentTime;
            return true;
        }
        return false;
    }
}
