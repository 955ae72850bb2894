/*
 * Carries one search term to be added to history; the term is fixed at construction.
 */
package com.obdaro.android.data.events;

public class AddHistoryRequestEvent
{
	private final String term;

	public AddHistoryRequestEvent(String term)
	{
		this.term = term;
	}

	public String getTerm()
	{
		return term;
	}
}
