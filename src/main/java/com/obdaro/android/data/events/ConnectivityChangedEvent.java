/*
 * Pairs a download flag fixed at construction with live checks of system services through the
 * stored Context. Every call to isDataEnabled, isGPSLocEnabled or isNetworkLocEnabled queries the
 * system again, so the answer reflects the state at the moment of the call, not when the event was
 * posted. isLocationEnabled combines the two location checks.
 */
package com.obdaro.android.data.events;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChangedEvent
{

    private boolean mFileDownloadPossible;
    private final Context mContext;

    public ConnectivityChangedEvent(Context context, final boolean fileDownloadPossible)
    {
        super();
        mContext = context;
        mFileDownloadPossible = fileDownloadPossible;
    }

    public boolean isDataEnabled()
    {
        // A null ConnectivityManager or no active network leaves isEnabled false.
        ConnectivityManager cm =
            (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isEnabled = false;
        if (cm != null)
        {
	        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	        if(activeNetwork != null) {
		        isEnabled = activeNetwork.isConnected();
	        }
        }
        // Both parts must hold: a connected network and a true construction flag. A connected
        // network with the flag false still returns false.
        return isEnabled && mFileDownloadPossible;
    }

    public boolean isLocationEnabled()
    {
        // Either provider is enough; it is false only when neither GPS nor network location is
        // enabled.
        return isGPSLocEnabled() || isNetworkLocEnabled();
    }

    public boolean isGPSLocEnabled()
    {
        boolean isEnabled = false;
        LocationManager lm =
            (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        // Without a LocationManager the provider counts as disabled.
        if (lm != null)
            isEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        return isEnabled;
    }

    public boolean isNetworkLocEnabled()
    {
        boolean isEnabled = false;
        LocationManager lm =
            (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null)
            isEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return isEnabled;
    }

    public boolean isFileDownloadPossible()
    {
        return mFileDownloadPossible;
    }
}
