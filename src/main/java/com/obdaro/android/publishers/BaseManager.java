/*
 * Base class for the publishers' managers. It holds the application object and reaches shared
 * state through it, so subclasses get other managers, metadata and session data from AppState on
 * each call instead of keeping their own references. postToBus is the common way a manager sends
 * results to bus subscribers.
 */
package com.obdaro.android.publishers;

import android.content.Context;

import com.obdaro.android.AppState;
import com.obdaro.android.DoAppApplication;
import com.obdaro.android.data.ExtList;
import com.obdaro.android.data.search.AppMetaData;
import com.obdaro.android.data.search.AppMetaDataAction;
import com.obdaro.android.data.search.UserData;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.Utils;

public abstract class BaseManager {

    private final DoAppApplication app;

    public <T extends BaseManager> BaseManager(DoAppApplication iApp) {
        app = iApp;
    }

    protected DoAppApplication getApp() {
        return app;
    }

    protected Context getContext() {
        return app.getApplicationContext();
    }

    /**
     * Logs the event first. It then posts a Runnable to the application's UI handler, and that
     * Runnable hands the object to the bus, so subscribers get it later on the handler's thread
     * rather than the caller's. This lets AsyncTask bodies call it directly.
     */
    public void postToBus(final Object response) {
        Log.d("BUS", Utils.getBusLogLine(getApp(),response));

        app.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                app.getBus().post(response);
            }
        });
    }

    /**
     * Each getter below reads AppState again on every call, so it returns whatever the state holds
     * at that moment.
     */
    protected AppState getState() {
        return app.getState();
    }
    public ExtList getExtList() {
        return getState().getExtList();
    }
    public AppMetaData getMetaData() {
        return getState().getMetaData();
    }
    public UserData getUserData() {
        return getState().getSessionManager().getUserData();
    }

    public AppMetaData getMetaData(AppMetaDataAction iAction) {
        return getState().getMetaData(iAction);
    }
    public FavoritesManager getFavoritesManager() {
        return getState().getFavoritesManager();
    }
    public FiltersManager getFiltersManager() {
        return getState().getFiltersManager();
    }
    public SessionManager getSessionManager() {
        return getState().getSessionManager();
    }
    public SubbrandingManager getSubbrandingManager() {
        return getState().getSubbrandingManager();
    }
    public ListingsManager getListingsManager() {
        return getState().getListingsManager();
    }
    public LocationManager getLocationManager(){
    	return getState().getLocationManager();
    }
}
