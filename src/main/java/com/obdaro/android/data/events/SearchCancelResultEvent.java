/*
 * Has no fields or methods, so the instance's class is the whole signal.
 */
package com.obdaro.android.data.events;

public class SearchCancelResultEvent {
}
