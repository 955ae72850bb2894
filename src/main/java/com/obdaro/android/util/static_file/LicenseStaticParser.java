/*
 * Tracks where the downloaded license page lives by writing to the shared AppState. When the file
 * is available, its absolute path is recorded and success is always reported, whatever the fetched
 * flag. An error or an ignored file logs a message and sets the stored path back to null.
 */
package com.obdaro.android.util.static_file;

import com.obdaro.android.AppState;
import com.obdaro.android.util.Log;

import java.io.File;

public class LicenseStaticParser implements StaticFileParser {

	private static final String TAG = LicenseStaticParser.class.getSimpleName();
	private static final String RESOURCE_NAME = "license_html";
	private AppState state;

	public LicenseStaticParser(AppState iAppState) {
		state = iAppState;
	}

	@Override
	public String getBasename() {
		return RESOURCE_NAME;
	}

	@Override
	public boolean staticFileAvailable(File staticFile, boolean fetched)
			throws Exception {
		state.setLicensePagePath(staticFile.getAbsolutePath());

		return true;
	}

	@Override
	public void staticFileError() throws Exception {
		Log.e(TAG, "Unable to download license file");
		state.setLicensePagePath(null);
	}

	@Override
	public void staticFileIgnored() throws Exception {
		Log.w(TAG, "Ignoring license file");
		state.setLicensePagePath(null);
	}
}
