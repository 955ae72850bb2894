/*
 * Saved search identified by a string id. Its description starts empty until setDescription
 * supplies the search text. Running it creates a request event from the id alone.
 */
package com.obdaro.android.data.search;

import android.content.Context;

import com.obdaro.android.AppState;
import com.obdaro.android.data.events.SearchRequestEvent;

public final class RetsSavedSearch implements SavedSearchInterface
{
	private static final long serialVersionUID = -7708197720726020024L;

	public static final String
			USER_KEY_FIELD = "user_key",
			VALUE_FIELD = "value";


	private final String id;
	private final String name;
	private String search;
	
	public RetsSavedSearch(String iId, String iName)
	{
		id = iId;
		name = iName;
		// Starting with an empty string keeps getDescription non-null until setDescription is
		// called.
		search = "";
	}

	public String getId()
	{
		return id;
	}

	@Override
	public String getName( Context activity )
	{
		return name;
	}

	@Override
	public String getDescription( Context activity )
	{
		return search;
	}

	@Override
	public SearchRequestEvent createSearchRequestEvent( AppState state )
	{
		return SearchRequestEvent.createForRetsSavedSearch( id );
	}
	
	public void setDescription( String iSearch )
	{
		search = iSearch;
	}
}
