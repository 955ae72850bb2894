/*
 * Keeps AppState pointed at the downloaded RegLicense page. When the file is available, its
 * absolute path is stored as the RegLicense page path and true is returned, whatever the fetched
 * flag. An error or an ignored file is logged, and the stored path is cleared to null.
 */
package com.obdaro.android.util.static_file;

import com.obdaro.android.AppState;
import com.obdaro.android.util.Log;

import java.io.File;

public class RegLicenseStaticParser implements StaticFileParser {
	private static final String TAG = RegLicenseStaticParser.class.getSimpleName();

	private static final String RESOURCE_NAME = "reglicense_html";
	private AppState state;

	public RegLicenseStaticParser(AppState iAppState) {
		state = iAppState;
	}

	@Override
	public String getBasename() {
		return RESOURCE_NAME;
	}

	@Override
	public boolean staticFileAvailable(File staticFile, boolean fetched)
			throws Exception {
		state.setRegLicensePagePath(staticFile.getAbsolutePath());

		return true;
	}

	@Override
	public void staticFileError() throws Exception {
		Log.e(TAG, "Unable to download RegLicense file");
		state.setRegLicensePagePath(null);
	}

	@Override
	public void staticFileIgnored() throws Exception {
		Log.w(TAG, "Ignoring RegLicense file");
		state.setRegLicensePagePath(null);
	}
}
