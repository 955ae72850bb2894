/*
 * Filter configuration built by Jackson from JSON. The presets and property_types arrays become
 * lists of SearchFilter and PropertyType, and any filters key in the input is ignored rather than
 * mapped.
 */
package com.obdaro.android.data.search;

import com.obdaro.android.data.search.listings.PropertyType;
import com.obdaro.android.data.search.listings.filters.SearchFilter;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties("filters")
public class SearchFilterConfig implements Serializable {

    private List<SearchFilter> presets;
    private List<PropertyType> property_types;


    /**
     * Private, so outside code gets instances through createConfig, the factory Jackson uses as
     * its creator.
     */
    private SearchFilterConfig(final List<SearchFilter> presets,
                               final List<PropertyType> property_types) {
        this.presets = presets;
        this.property_types = property_types;
    }


    public List<SearchFilter> getSearchFilters() {
        return this.presets;
    }


    public List<PropertyType> getPropertyTypes() {
        return property_types;
    }


    /**
     * An argument is null when its key is absent from the JSON. The lists are stored as given and
     * handed back by the getters unchanged.
     */
    @JsonCreator
    public static SearchFilterConfig createConfig(@JsonProperty("presets") final List<SearchFilter> iPresets,
                                                  @JsonProperty("property_types") final List<PropertyType> iPropertyTypes) {
        return new SearchFilterConfig(iPresets, iPropertyTypes);
    }
}
