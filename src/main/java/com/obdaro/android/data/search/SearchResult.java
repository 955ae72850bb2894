/*
 * Bundles what one parsed search response yields: listing results, response metadata, agent
 * results, RetsSavedSearch entries and an overload result. The SearchData and AgentSearchData it
 * came from are carried by the SearchParserEvent base. Every part except the listing result set is
 * fixed at construction, so setResultSet can replace the listings while the rest stays the same.
 */
package com.obdaro.android.data.search;

import com.obdaro.android.data.events.SearchParserEvent;
import com.obdaro.android.data.search.agents.AgentResult;
import com.obdaro.android.data.search.agents.AgentSearchData;
import com.obdaro.android.data.search.listings.SearchData;

import java.io.Serializable;
import java.util.List;

public class SearchResult extends SearchParserEvent implements Serializable {


    private static final long serialVersionUID = -2858584981335409033L;
    private final SearchResultDescription resultDescription;
    /**
     * The only non-final field here, so the listings can be swapped after construction.
     */
    private ListingResultSet resultSet;
    private final AgentResult agents;
    private final List<RetsSavedSearch> retsSavedSearches;
    private final SearchDataOverload overload;

    public SearchResult(final SearchData iSearchData,
                        final SearchResultDescription metadata,
                        final ListingResultSet resultSet,
                        final AgentSearchData iAgentSearchData,
                        final AgentResult iAgents,
                        final List<RetsSavedSearch> iRetsSavedSearches,
                        final SearchDataOverload iOverload) {
        // The search and agent inputs go to the base class, so they are read through its accessors
        // rather than through fields in this class.
        super(iSearchData, iAgentSearchData);
        this.resultDescription = metadata;
        this.resultSet = resultSet;
        this.agents = iAgents;
        this.retsSavedSearches = iRetsSavedSearches;
        this.overload = iOverload;
    }

    public SearchResultDescription getResultDescription() {
        return resultDescription;
    }

    public ListingResultSet getResultSet() {
        return resultSet;
    }

    public AgentResult getAgentResult() {
        return this.agents;
    }

    public List<RetsSavedSearch> getRetsSavedSearches() {
        return this.retsSavedSearches;
    }

    public SearchDataOverload getOverload() {
        return this.overload;
    }


    public void setResultSet(final ListingResultSet listingResultSet) {
        this.resultSet = listingResultSet;
    }
}
