/*
 * Maps the first path segment of a launch URI to an action; fromConfig matches exactly and
 * case-sensitively and returns NONE for null or unknown text.
 */
package com.obdaro.android.data.startup;

public enum StartupIntentAction {
	NONE(""), SUBBRANDING("subBrandContact"), GEO_QUERY("geoQuery");

	private final String config;

	private StartupIntentAction(final String iConfig) {
		config = iConfig;
	}

	public static StartupIntentAction fromConfig(final String iConfig) {
		for (final StartupIntentAction action : StartupIntentAction.values()) {
			if ( action.config.equals(iConfig) ) {
				return action;
			}
		}
		return NONE;
	}
}
