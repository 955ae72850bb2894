/*
 * Request body for an agent search that groups app metadata, user data and the search parameters.
 * Jackson writes each of the three fields under its field name. Only the search and the metadata
 * have getters.
 */
package com.obdaro.android.data.search.agents;

import com.obdaro.android.data.search.AppMetaData;
import com.obdaro.android.data.search.UserData;

import org.codehaus.jackson.annotate.JsonProperty;

public final class AgentSearch {
    @JsonProperty
    private final AppMetaData metaData;

    @JsonProperty
    private final UserData userData;

    @JsonProperty
    private final AgentSearchData contactSearch;

    public AgentSearch(final AppMetaData iMetaData, final UserData iUserData, final AgentSearchData iContactSearch) {
        metaData = iMetaData;
        userData = iUserData;
        contactSearch = iContactSearch;
    }

    public AgentSearchData getContactSearch() {
        return contactSearch;
    }

    public AppMetaData getMetaData() {
        return metaData;
    }
}
