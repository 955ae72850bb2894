/*
 * Detects taps on the search map by recording where a touch went down and comparing it with where
 * it came up. It also gives subclasses null-guarded access to the fragment's state, map, filters
 * and event bus.
 */
package com.obdaro.android.ui;

import android.view.MotionEvent;

import com.obdaro.android.AppState;
import com.obdaro.android.publishers.FiltersManager;
import com.google.android.gms.maps.GoogleMap;

public class DefaultMapTouchListener implements MapTouchListener {
    public static final int IS_TAP_WIGGLE_ROOM = 10;
    final private SearchMapFragment mapFragment;
    /**
     * Position of the last ACTION_DOWN, starting at -1 before any touch.
     */
    private float touchStartX = -1,touchStartY = -1;
    private boolean actionBarShowing = true;
    public DefaultMapTouchListener(SearchMapFragment iMapFragment){
        mapFragment=iMapFragment;
    }

    protected int getIsTapWiggleRoom(){
        return IS_TAP_WIGGLE_ROOM;
    }
    /**
     * A tap means the finger moved less than the wiggle room on both axes: with the default of 10,
     * down at (100,100) and up at (109,95) is a tap, but up at (110,100) is not.
     */
    protected final boolean isTap(MotionEvent event){
        float eventX= event.getX();
        float eventY= event.getY();
        float wiggleRoom =getIsTapWiggleRoom();
        float diffX = Math.abs(eventX - touchStartX);
        float diffY = Math.abs(eventY - touchStartY);
        return diffX < wiggleRoom && diffY < wiggleRoom;
    }

    protected final AppState getState(){
        AppState ret=null;
        if(mapFragment!=null){
            ret=mapFragment.getState();
        }
        return ret;
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                touchStartY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if(isTap(event)){
                }
        }
        // Always returns false, so the event is not consumed and the map still handles it.
        return false;
    }

    protected final void postToBus(Object object) {
        if(mapFragment!=null){
            mapFragment.postToBus(object);
        }

    }

    protected final GoogleMap getMap() {
        GoogleMap map = null;
        if(mapFragment!=null){
            map = mapFragment.getMap();
        }
        return map;
    }

    /**
     * Null when either the fragment or its state is missing.
     */
    protected final FiltersManager getFiltersManager() {
        FiltersManager filtersManager = null;
        if(mapFragment !=null&& mapFragment.getState()!=null){
            filtersManager= mapFragment.getState().getFiltersManager();
        }
        return filtersManager;
    }
}
