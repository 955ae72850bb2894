package com.obdaro.android.data.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.obdaro.android.util.Log;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class InstallReceiver extends BroadcastReceiver {
	
	private static final String TAG = InstallReceiver.class.getSimpleName();
	
	private static final String REFERRER_UTM_CAMPAIGN = "utm_campaign",
								REFERRER_UTM_SOURCE = "utm_source",
								REFERRER_UTM_MEDIUM = "utm_medium";
	
	public static final String EXTRA_REFERRER = "referrer";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG,"Received install intent");
		String subbranding = null;
		
		/*
		 * To handle subbranding, we read the utm_campaign value from the "referrer" extra of the
		 * install intent. The extra is expected in the format
		 * "utm_campaign=1234&utm_source=abc&utm_medium=xyz", so each part of the combined string
		 * is checked for utm_campaign before its value is read.
		 */
		
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			// The cast throws ClassCastException if the referrer extra is not a String.
			String referralString = (String) extras.get( EXTRA_REFERRER );
			
			if (referralString != null)
			{
				String[] referralStrings = referralString.split("&");
				for(String item : referralStrings)
				{
					// Matches any part starting with utm_campaign; if several parts match, the
					// last one wins.
					if (item != null && item.startsWith(REFERRER_UTM_CAMPAIGN))
					{
						Log.d(TAG, "Received utm_campaign extra from install intent");
						// With no '=' the index is -1, so the whole part is kept, e.g.
						// "utm_campaign" stays "utm_campaign".
						int equalSign = item.indexOf("=");
						subbranding = item.substring(equalSign + 1);
					}
				}
			}
		}
		else
		{
			Log.e(TAG,"Extras are null");
		}
		
		SharedPreferences settings = context.getSharedPreferences( "PREFS_SUBBRANDING" , Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();
		// Written on every install even when no campaign was found; a null value removes the
		// stored code.
		editor.putString("PREFS_AGENT_CODE", subbranding);
		// Writes synchronously, so the code is stored before the intent is forwarded.
		editor.commit();
		
		/*
		 * The google analytics campaign tracking receiver manages most of the uses
		 * of campaign data, and thus needs to still receive install intents in order to
		 * use them.
		 */
		Log.d(TAG,"Passing install intent on to GA CampaignTrackingReceiver()");
		new CampaignTrackingReceiver().onReceive(context, intent);
	}
}
