package com.obdaro.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.obdaro.android.R;

/**
 * Opens the app store page for a given package and then closes. It sets no layout of its own.
 */
public class InstallThirdPartyActivity extends Activity {

    /**
     * The extra key is built from this value, giving "InstallThirdPartyActivity_package".
     */
    private static final String TAG = InstallThirdPartyActivity.class.getSimpleName();

    // Extras - Always needed
    public static final String EXTRA_APP_PACKAGE = TAG+"_package";

    public static final String FACEBOOK_PAGES_PACKAGE = "com.facebook.pages.app";
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    public static final String TWITTER_PACKAGE = "com.twitter.android";
    public static final String YAHOO_MAIL = "com.yahoo.mobile.client.android.mail";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CharSequence runningPackage = getIntent().getCharSequenceExtra(EXTRA_APP_PACKAGE);
        if(runningPackage == null || runningPackage.length() == 0) {
            //We really don't know what to do here.
            // No package was defined.
            finish();
            return;
        }

        // Open the app's page in the market
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+runningPackage));
        // If no app handles market links, startActivity throws, and a short toast is shown
        // instead.
        try {
            startActivity(marketIntent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.install_app_error, Toast.LENGTH_SHORT).show();
        }
        // Finishes in every case, whether or not the store page opened.
        finish();
    }
}
