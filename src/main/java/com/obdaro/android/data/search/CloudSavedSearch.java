/*
 * Saved search held in the cloud, pairing a local id with the server id, a name and SearchData
 * criteria. Jackson maps id, name and searchData and ignores unknown JSON properties.
 * getDescription turns the criteria into a one-line label.
 */
package com.obdaro.android.data.search;

import android.content.Context;

import com.obdaro.android.AppState;
import com.obdaro.android.R;
import com.obdaro.android.data.events.SearchRequestEvent;
import com.obdaro.android.data.search.listings.SearchData;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties( ignoreUnknown = true )
public final class CloudSavedSearch implements SavedSearchInterface
{
	private static final long serialVersionUID = -1938958302760954826L;

	protected static final String
		NAME_KEY = "name",
		ID_KEY	 = "id",
		SEARCH_DATA_KEY = "searchData",
		JSON_FORMAT = "JSON";

	/**
	 * Not annotated, so it never appears in JSON; the three-argument constructor sets it to 0.
	 */
	private final long localId;
	@JsonProperty( ID_KEY )
	private final long cloudId;
	@JsonProperty( NAME_KEY )
	private String name;
	@JsonProperty( SEARCH_DATA_KEY )
	private SearchData searchData;

	public CloudSavedSearch(long iId, long iCloudId, String iName, SearchData iSearch)
	{
		localId = iId;
		cloudId = iCloudId;
		name = iName;
		searchData = iSearch;
	}
	
	/**
	 * Leaves localId at 0, for a search known only by its cloud id.
	 */
	public CloudSavedSearch(long iCloudId, String iName, SearchData iSearch)
	{
		localId = 0;
		cloudId = iCloudId;
		name = iName;
		searchData = iSearch;
	}

	public long getLocalId()
	{
		return localId;
	}
	
	public long getCloudId()
	{
		return cloudId;
	}

	@Override
	public String getName( Context activity )
	{
		return name;
	}

	@Override
	public String getDescription( Context activity )
	{
		// searchData must be non-null. The prefix follows a fixed priority: search term, then
		// drawn shape, then near-me, otherwise map bounds.
		SearchData search = getSearchData();
		String prefix;
		if ( search.hasTerm() )
		{
			prefix = search.getTerm() + ": ";
		}
		else if ( search.hasShape() )
		{
			prefix = activity.getString( R.string.savesearch_description_prefix_lasso ) + ": ";
		}
		else if ( search.isNearMe() )
		{
			prefix = activity.getString( R.string.savesearch_description_prefix_nearme ) + ": ";
		}
		else
		{
			prefix = activity.getString( R.string.savesearch_description_prefix_bounds ) + ": ";
		}
		// For term "Downtown" this gives "Downtown: " plus the property type name, " - ", and the
		// applied-filters text.
		return prefix + search.getPropType().getName() + " - " + search.getActiveFiltersAppliedString( activity );
	}

	@Override
	public SearchRequestEvent createSearchRequestEvent( AppState state )
	{
		return null;
	}
	
	public void setName(String iName)
	{
		name = iName;
	}

	public SearchData getSearchData()
	{
		return searchData;
	}
	
	public void setSearch(SearchData search)
	{
		searchData = search;
	}
}
