// Stand-in for Google Analytics' CampaignTrackingReceiver (com.google.android.gms.analytics), part of
// Google Play services, which is not served here. It takes the install referrer of the Play
// Store's INSTALL_REFERRER broadcast and logs the campaign it names.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        Log.i(GoogleAnalytics.TAG, context.getPackageName() + " installed from campaign " + referrer);
    }
}
