/*
 * Carries a Context to the handler that scans for the user's photos.
 */
package com.obdaro.android.data.events;

import android.content.Context;

public class MyPhotosScanEvent {

    private Context context;

    public MyPhotosScanEvent(Context iContext){
        context = iContext;
    }

    public Context getContext() {
        return context;
    }
}
