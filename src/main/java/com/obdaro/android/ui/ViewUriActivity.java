package com.obdaro.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Utility activity which parses a uri in the intent extra and opens it up
 * then finishes.
 *
 */
public final class ViewUriActivity extends Activity {
	
	/**
	 * The key is the simple class name with no separator, e.g. "ViewUriActivityEXTRA_URI".
	 */
	public static final String EXTRA_URI = ViewUriActivity.class.getSimpleName() + "EXTRA_URI";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This default is used when the intent has no extras or no EXTRA_URI string.
		String uri = "http://www.appmaker.example";
		
		Intent intent = getIntent();
		if(intent != null && intent.getExtras() != null) {
			String theUri = intent.getExtras().getString(EXTRA_URI);
			
			if(theUri != null) {
				uri = theUri;
			}
		}
		
		Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));  
		this.startActivity(urlIntent);
		
		// The activity shows nothing. It finishes right after handing the URI to ACTION_VIEW, so
		// it does not stay on the back stack.
		finish();
	}
	
}
