package com.obdaro.android.data.events;

/**
 * Common base of the bus events of a listing search and of a detail search.
 */
public class SearchEvent {
}
