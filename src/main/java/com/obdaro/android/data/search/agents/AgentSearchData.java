/*
 * Describes one agent lookup as a term, a preIdentified value, the repository to search, the
 * search type and the response format. The constructor is private, so every instance comes from
 * one of the static factories, and each factory fixes the combination of type and repository for
 * its use case. The fields are final and are written by Jackson under their own names.
 */
package com.obdaro.android.data.search.agents;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public final class AgentSearchData implements Serializable {

    /**
     * Fuzzy match on free text against the given repository; preIdentified is fixed to "-1" and
     * the format to JSON.
     */
    public static AgentSearchData createFuzzySearch(final String iTerm, final AgentRepository iRepo) {
        return new AgentSearchData(iTerm, "-1", iRepo, AgentSearchType.FUZZY_SEARCH, Format.JSON);
    }

    /**
     * Exact lookup by agent id, returned as JSON; the overload below lets the caller choose the
     * format, for example MOBILE_HTML.
     */
    public static AgentSearchData createAgentSearch(final String iAgentId, final AgentRepository iRepo) {
        return new AgentSearchData(iAgentId, "-1", iRepo, AgentSearchType.KEY_SEARCH, Format.JSON);
    }

    public static AgentSearchData createAgentSearch(final String iAgentId, final AgentRepository iRepo, Format format) {
        return new AgentSearchData(iAgentId, "-1", iRepo, AgentSearchType.KEY_SEARCH, format);
    }

    /**
     * Keyed lookup by phone number in the agent directory. The number travels in preIdentified
     * while term is left empty, which is the reverse of createAgentSearch.
     */
    public static AgentSearchData createLookup(final String phoneNumber) {
        return new AgentSearchData("", phoneNumber, AgentRepository.AGENT_DIRECTORY, AgentSearchType.KEY_SEARCH, Format.JSON);
    }

    /**
     * Lists everything in the saved-searches repository, so both term and preIdentified are empty.
     */
    public static AgentSearchData createRetsSavedSearch() {
        return new AgentSearchData("", "", AgentRepository.SAVED_SEARCHES, AgentSearchType.LIST_ALL, Format.JSON);
    }

    private static final long serialVersionUID = 623247668887969046L;

    public enum Format {
        JSON("JSON"), MOBILE_HTML("MOBILE_HTML");

        private final String value;

        Format(final String iValue) {
            value = iValue;
        }

        public String getValue() {
            return value;
        }
    }

    public enum AgentSearchType {
        KEY_SEARCH("KEY_SEARCH"), FUZZY_SEARCH("FUZZY_SEARCH"), LIST_ALL("LIST_ALL");

        private final String value;

        AgentSearchType(final String iValue) {
            value = iValue;
        }

        public String getValue() {
            return value;
        }
    }

    public enum AgentRepository {
        CONTACT("CONTACT"), AGENT_DIRECTORY("AGENT_DIRECTORY"), SAVED_SEARCHES("SAVED_SEARCHES");

        private final String value;

        AgentRepository(final String iValue) {
            value = iValue;
        }

        public String getValue() {
            return value;
        }

        /**
         * Returns the stored value, so string concatenation gives the same text as getValue.
         */
        @Override
        public String toString() {
            return value;
        }
    }

    @JsonProperty
    private final String term;

    @JsonProperty
    private final String preIdentified;

    @JsonProperty
    private final AgentRepository repository;

    @JsonProperty
    private final AgentSearchType type;

    @JsonProperty
    private final Format format;

    private AgentSearchData(final String iTerm, final String iPreIdentified,
            final AgentRepository iRepo, final AgentSearchType iType, final Format iFormat) {
        term = iTerm;
        preIdentified = iPreIdentified;
        repository = iRepo;
        type = iType;
        format = iFormat;
    }

    public String getTerm() {
        return term;
    }

    public String getPreIdentified() {
        return preIdentified;
    }

    public AgentRepository getRepository() {
        return repository;
    }

    public AgentSearchType getType() {
        return type;
    }

    /**
     * Returns the format's string value rather than the enum. Throws NullPointerException if the
     * instance was created with a null format through the three-argument createAgentSearch.
     */
    public String getFormat() {
        return format.getValue();
    }
}
