/*
 * A SearchEvent subtype with no fields, so the instance's class is the whole signal.
 */
package com.obdaro.android.data.events;

public class SearchStartedEvent extends SearchEvent {
}
