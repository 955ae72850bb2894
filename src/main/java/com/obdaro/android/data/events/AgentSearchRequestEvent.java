/*
 * Wraps an AgentSearchData so it can be posted as a search request; the getter returns the same
 * reference that was passed in.
 */
package com.obdaro.android.data.events;

import com.obdaro.android.data.search.agents.AgentSearchData;

public class AgentSearchRequestEvent {

    private AgentSearchData agentSearchData;

    public AgentSearchRequestEvent(AgentSearchData iAgentSearchData) {
        agentSearchData = iAgentSearchData;
    }

    public AgentSearchData getAgentSearchData() {
        return agentSearchData;
    }

}
