/*
 * Lists each outcome of a login attempt with the string resource used for its error message, and
 * turns a backend reason into one of them.
 */
package com.obdaro.android.data.session;

import com.obdaro.android.R;

/** The results of a login attempt, with the error message to show for each. */
public enum LoginResult {

    /**
     * SUCCEEDED uses -1 because it has no error message; several failures share the generic
     * message.
     */
    FAILED_ALREADY_LOGGED_IN(R.string.generic_error_message), FAILED_NETWORK_ERROR(R.string.generic_error_message), FAILED_UNKNOWN_ERROR(R.string.generic_error_message), FAILED_INVALID_USERNAME(R.string.login_error_password), FAILED_INVALID_CLIENT_USERNAME(R.string.consumer_login_bad_username), FAILED_INVALID_PASSWORD(R.string.login_error_password), FAILED_INVALID_PIN_PASSWORD(R.string.login_error_pin), SUCCEEDED(-1),;

    private final int errorMessageResource;

    private LoginResult(int iErrorMessageResource) {
        this.errorMessageResource = iErrorMessageResource;
    }

    public static LoginResult createFromReason(Reason reason) {
        LoginResult result;
        // A missing reason is read as a wrong password.
        if ( reason == null ) {
            result = FAILED_INVALID_PASSWORD;
        } else {
            switch ( reason ) {
                case FAIL:
                    result = FAILED_UNKNOWN_ERROR;
                    break;
                case PIN_PASS:
                    result = FAILED_INVALID_PIN_PASSWORD;
                    break;
                // A DUPLICATE_USER reason is shown as an invalid username, and every reason not
                // named here falls to FAILED_INVALID_PASSWORD.
                case DUPLICATE_USER:
                    result = FAILED_INVALID_USERNAME;
                    break;
                default:
                    result = FAILED_INVALID_PASSWORD;
            }
        }
        return result;
    }

    public int getErrorMessageResource() {
        return this.errorMessageResource;
    }

}
