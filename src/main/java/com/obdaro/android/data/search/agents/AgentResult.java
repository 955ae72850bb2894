/*
 * Holds the outcome of an agent search: a status string, the list of listing agents and a total
 * count, plus the AgentSearchData that produced it. The search is attached afterwards through
 * setSearch rather than passed to a constructor. The class implements Serializable so a result can
 * be passed around whole.
 */
package com.obdaro.android.data.search.agents;

import com.obdaro.android.db.table.subbranded_agents.ListingAgent;

import java.io.Serializable;
import java.util.List;

public final class AgentResult implements Serializable {
    public static final String TOTAL_KEY = "total";
    public static final String STATUS_KEY = "g_status";
    public static final String AGENT_LIST_KEY = "agents";
    public static final String CONTACT_LIST_KEY = "contacts";
    public static final String CONTACT_INDIVIDUAL_KEY = "contactSearch";
    /**
     * The two-argument constructor stores this sentinel when no total is supplied, so getTotal
     * then returns -1.
     */
    public static final int DEFAULT_TOTAL_AGENTS = -1;

    private static final long serialVersionUID = 8678406985014189368L;

    private final int total;

    /**
     * Not final and not set by either constructor, so it stays null until setSearch is called.
     */
    private AgentSearchData search;

    private final String status;

    private final List<ListingAgent> agents;

    public AgentResult(final String iStatus, final List<ListingAgent> iAgents) {
        this(DEFAULT_TOTAL_AGENTS, iStatus, iAgents);
    }

    /**
     * Keeps the list reference as given, so later changes to the caller's list show through
     * getAgents.
     */
    public AgentResult(final int iTotal, final String iStatus, final List<ListingAgent> iAgents) {
        total = iTotal;
        status = iStatus;
        agents = iAgents;
    }

    public void setSearch(final AgentSearchData iSearch) {
        search = iSearch;
    }

    public int getTotal() {
        return total;
    }

    public AgentSearchData getSearch() {
        return search;
    }

    public String getStatus() {
        return status;
    }

    public List<ListingAgent> getAgents() {
        return agents;
    }

}
