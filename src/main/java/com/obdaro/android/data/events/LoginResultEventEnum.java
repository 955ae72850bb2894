/*
 * Lists the login outcomes: wrong username or password, several kinds of pin request or pin
 * failure, success with or without a pin, and an internal error.
 */
package com.obdaro.android.data.events;

public enum LoginResultEventEnum {


    FAILED_INVALID_USERNAME,
    FAILED_INVALID_PASSWORD,
    FAILED_PIN_REQUESTED,
    FAILED_APIN_REQUESTED,
    FAILED_NPIN_REQUESTED,
    FAILED_WITH_PIN,
    SUCCEEDED,
    SUCCEEDED_WITH_PIN,
    INTERNAL_ERROR;


}
