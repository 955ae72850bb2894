/*
 * Marks the start of parsing, handing both listing and agent search data straight to the base
 * class and adding no state of its own.
 */
package com.obdaro.android.data.events;

import com.obdaro.android.data.search.agents.AgentSearchData;
import com.obdaro.android.data.search.listings.SearchData;

public class SearchParserStartEvent extends SearchParserEvent {
	public SearchParserStartEvent(SearchData iSearchData, AgentSearchData iAgentSearchData) {
		super(iSearchData, iAgentSearchData);
	}
}
