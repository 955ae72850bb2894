/*
 * A marker SearchEvent showing that a detail search has started; it carries no data.
 */
package com.obdaro.android.data.events;

public class DetailSearchStartedEvent extends SearchEvent
{
}
