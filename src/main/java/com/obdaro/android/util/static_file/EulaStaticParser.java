/*
 * Tracks where the downloaded EULA page lives by writing to the shared AppState. When the file is
 * available, its absolute path is stored and true is returned whatever the fetched flag says. An
 * error or an ignored file logs and resets the stored path to null.
 */
package com.obdaro.android.util.static_file;

import com.obdaro.android.AppState;
import com.obdaro.android.util.Log;

import java.io.File;

public class EulaStaticParser implements StaticFileParser {
	private static final String TAG = EulaStaticParser.class.getSimpleName();

	private static final String RESOURCE_NAME = "eula_html";
	private AppState state;

	public EulaStaticParser(AppState iAppState) {
		state = iAppState;
	}

	@Override
	public String getBasename() {
		return RESOURCE_NAME;
	}

	@Override
	public boolean staticFileAvailable(File staticFile, boolean fetched)
			throws Exception {
		state.setEulaPagePath(staticFile.getAbsolutePath());

		return true;
	}

	@Override
	public void staticFileError() {
		Log.e(TAG, "Unable to download EULA file");
		state.setEulaPagePath(null);
	}

	@Override
	public void staticFileIgnored() {
		Log.w(TAG, "Ignoring EULA file");
		state.setEulaPagePath(null);
	}
}
