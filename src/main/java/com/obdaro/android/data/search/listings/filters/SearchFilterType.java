/*
 * Turns the backend's filter type identifier into an enum constant, accepting a numeric id, a
 * constant name or an alternate name from the alternates table, and returns null when none
 * matches, null input included, since its parse failure is caught.
 */
package com.obdaro.android.data.search.listings.filters;

import android.util.Pair;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public enum SearchFilterType {

    BOOLEAN(4), STRING_ENTRY(6), RANGE(1), STRLIST(2), MULTI_STRLIST(5),;
    
    // Alternate names that map onto a filter type.
    @SuppressWarnings("unchecked")
    public static Pair<String,SearchFilterType>[] alternates = new Pair[] {
          Pair.create("STR_ITEM", SearchFilterType.STRING_ENTRY)  
    };

    private int id;

    private SearchFilterType(int id) {
        this.id = id;
    }
    
    public int getId() {
        return this.id;
    }

    @JsonCreator
    public static SearchFilterType getById(@JsonProperty String filter_type) {
        // Stays -1 when the text is not a number; no constant has id -1, so such text can only
        // match by name below.
        int iFilterTypeId = -1;
        try {
            iFilterTypeId = Integer.parseInt(filter_type);
        } catch (Exception x) {
            // not a numeric id, match by name instead
        }
        SearchFilterType[] entries = SearchFilterType.values();
        for (SearchFilterType type : entries) {
            if (iFilterTypeId == type.id || type.name().equals(filter_type)) return type;
        }

        // Checked only after every constant has failed to match, so "STR_ITEM" yields
        // STRING_ENTRY.
        for(Pair<String, SearchFilterType> config : alternates) {
            if(config.first.equals(filter_type)) {
                return config.second;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return this.name();
    }
}
