/*
 * Carries a preIdentified value and a return format as a serializable pair. Jackson writes them
 * under the keys "preIdentified" and "returnFormat", which come from the private constants so that
 * the field annotations and the key names stay in step.
 */
package com.obdaro.android.data.search.agents;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public final class SubbrandingAgentData implements Serializable {
    private static final long serialVersionUID = -4153271030394543003L;
    private static final String PREIDENTIFIED_KEY = "preIdentified";
    private static final String RETURN_FORMAT_KEY = "returnFormat";

    @JsonProperty(PREIDENTIFIED_KEY) private String preIdentified;

    @JsonProperty(RETURN_FORMAT_KEY) private String returnFormat;

    public SubbrandingAgentData(String iPreIdentified, String iReturnFormat) {
        preIdentified = iPreIdentified;
        returnFormat = iReturnFormat;
    }

    public String getPreIdentified() {
        return preIdentified;
    }

    public String getReturnFormat() {
        return returnFormat;
    }
}
