/*
 * Abstract base for parser events: it stores listing SearchData and AgentSearchData, and
 * subclasses add their own payloads on top.
 */
package com.obdaro.android.data.events;

import com.obdaro.android.data.search.agents.AgentSearchData;
import com.obdaro.android.data.search.listings.SearchData;

public abstract class SearchParserEvent extends SearchEvent {
	private SearchData searchData;
	/**
	 * The failed, listing and progress subclasses pass null here, so callers must check
	 * getAgentSearchData before using it.
	 */
	private AgentSearchData agentSearchData;

	public SearchParserEvent(SearchData iSearchData, AgentSearchData iAgentSearchData) {
		this.searchData = iSearchData;
		this.agentSearchData = iAgentSearchData;
	}
	
	public SearchData getSearchData() {
		return this.searchData;
	}

	public AgentSearchData getAgentSearchData() {
		return this.agentSearchData;
	}
}
