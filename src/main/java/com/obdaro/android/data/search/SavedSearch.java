/*
 * Holds a user's saved search as an id, a display name and a Search, and turns that Search's
 * SearchData into a one-line description. The description's prefix comes from the first kind of
 * location data found, checked in this order: term, drawn shape, near-me, then map bounds. The
 * property type name and the applied-filter summary follow the prefix.
 */
package com.obdaro.android.data.search;

import android.content.Context;

import com.obdaro.android.AppState;
import com.obdaro.android.R;
import com.obdaro.android.data.events.SearchRequestEvent;
import com.obdaro.android.data.search.listings.Search;
import com.obdaro.android.data.search.listings.SearchData;

public final class SavedSearch implements SavedSearchInterface {


    private static final long serialVersionUID = -1938088302760950112L;
    /**
     * Set once at construction, while name and search can be replaced later through their setters.
     */
    private final long id;
    private String               name;
    private Search   search;


    public SavedSearch(final long iId,
                       final String iName,
                       final Search iSearch) {
        id = iId;
        name = iName;
        search = iSearch;
    }


    public long getId() {
        return this.id;
    }

    @Override
    public String getName(final Context context) {
        return this.name;
    }


    public String getName() {
        return this.name;
    }


    @Override
    public String getDescription(final Context context) {
        SearchData data = this.getSearch().getSearchData();

        // Add the search description data
        String desc;
        // Because the checks run in this order, a search with both a term and a shape is described
        // by its term, for example "Condos: ". The bounds prefix is used only when none of the
        // first three cases hold.
        if (data.hasTerm()) {
            desc = data.getTerm() + ": ";
        } else if (data.hasShape()) {
            desc = context.getString(R.string.savesearch_description_prefix_lasso) + ": ";
        } else if (data.isNearMe()) {
            desc = context.getString(R.string.savesearch_description_prefix_nearme) + ": ";
        } else {
            desc = context.getString(R.string.savesearch_description_prefix_bounds) + ": ";
        }

        // Add the proptype and attributes
        desc += data.getPropType().getName() + " - " +
                data.getActiveFiltersAppliedString(context);

        // The result takes the form prefix, colon, property type name, " - ", filter summary.
        return desc;
    }


    @Override
    public SearchRequestEvent createSearchRequestEvent(final AppState state) {
        return null;
    }


    public void setName(final String name) {
        this.name = name;
    }


    public Search getSearch() {
        return search;
    }


    public void setSearch(final Search search) {
        this.search = search;
    }
}
