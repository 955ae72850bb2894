/*
 * Shows one of two license pages, chosen by the ARG_IS_LICENSE argument, on top of
 * StaticFileFragment. The argument picks the file path from state and the analytics screen name.
 * Both modes share the same bundled fallback asset.
 */
package com.obdaro.android.ui;

import com.obdaro.android.R;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;

public class TermsFragment extends StaticFileFragment {
	public static final String ARG_IS_LICENSE = "ARG_IS_LICENSE";
	
	@Override
	public ActionBarInfoChangeEvent getActionBarInfo(DoAppActivityInterface activity, boolean initialRequest) {
		return ActionBarInfoChangeEvent.create(R.string.menu_item_terms_and_agreement);
	}
	
	@Override
	protected String getStaticFilePath() {
		// True selects the terms license page path, and false selects the registration license
		// page path.
		return isLicense()? getState().getLicensePagePath() : getState().getRegLicensePagePath();
	}

	@Override
	protected String getStaticFileBackupAssetName() {
		// Used by both modes when the chosen path is null or blank.
		return "license.html";
	}

    @Override
    protected String manipulateContent(String content) {
        // The license HTML is shown unchanged.
        return content;
    }

    @Override
	public void onResume() {
		super.onResume();
		if(isLicense()) {
			postToBus(new GoogleAnalyticEvent("Terms And Agreement License Screen"));
		}
		else {
			postToBus(new GoogleAnalyticEvent("Registration License Screen"));
		}
	}
	
	private boolean isLicense() {
		if(getArguments() != null) {
			// A missing key defaults to true, so the license mode is the default.
			boolean isLicense = getArguments().getBoolean(ARG_IS_LICENSE, true);
			return isLicense;
		}
		
		return true;
	}

}
