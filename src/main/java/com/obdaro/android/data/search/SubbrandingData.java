/*
 * Jackson-mapped pair of app metadata and an agent-list section, written under the keys metaData
 * and agentList.
 */
package com.obdaro.android.data.search;

import com.obdaro.android.data.search.agents.SubbrandingAgentData;

import org.codehaus.jackson.annotate.JsonProperty;

public final class SubbrandingData {

    private static final String METADATA_KEY = "metaData";
    private static final String AGENT_LIST_KEY = "agentList";
    private static final String RETURN_FORMAT_VALUE = "JSON";

    @JsonProperty(METADATA_KEY) private AppMetaData metaData;
    @JsonProperty(AGENT_LIST_KEY) private SubbrandingAgentData agentList;

    public SubbrandingData(final AppMetaData iMetaData,
                           final String iPreIdentified,
                           final String iReturnFormat) {
        this.metaData = iMetaData;
        // The agent-list part is always built here from the two strings, never passed in
        // ready-made.
        this.agentList = new SubbrandingAgentData(iPreIdentified, iReturnFormat);
    }

    public SubbrandingData(final AppMetaData iMetaData) {
        // The short form uses an empty pre-identified value and the JSON return format.
        this(iMetaData, "", RETURN_FORMAT_VALUE);
    }

    public AppMetaData getMetaData() {
        return metaData;
    }

    public SubbrandingAgentData getAgentData() {
        return agentList;
    }
}
