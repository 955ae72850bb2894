/*
 * Parser event that adds a SearchResult and forwards both the listing search data and the agent
 * search data to the base class.
 */
package com.obdaro.android.data.events;

import com.obdaro.android.data.search.SearchResult;
import com.obdaro.android.data.search.agents.AgentSearchData;
import com.obdaro.android.data.search.listings.SearchData;

public class SearchParserCompleteEvent extends SearchParserEvent {
	private SearchResult result;
	
	/**
	 * Unlike the failed, listing and progress events, this constructor passes real agent data
	 * upward.
	 */
	public SearchParserCompleteEvent(SearchData iSearchData, AgentSearchData iAgentSearchData, SearchResult iResult) {
		super(iSearchData, iAgentSearchData);
		this.result = iResult;
	}
	
	public SearchResult getResult() {
		return this.result;
	}
}
