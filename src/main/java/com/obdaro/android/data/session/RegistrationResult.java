/*
 * Outcomes of a registration attempt: success or one of five failure causes.
 */
package com.obdaro.android.data.session;

public enum RegistrationResult {
	FAILED_INVALID_NAME, FAILED_INVALID_USERNAME, FAILED_INVALID_PASSWORD, FAILED_COMM, FAILED_ALREADY_EXISTS, SUCCEEDED;
}
