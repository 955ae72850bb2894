/*
 * Records the text of recent search queries under a fixed authority so the system search UI can
 * offer them as suggestions.
 */
package com.obdaro.android.search;

import android.content.SearchRecentSuggestionsProvider;

public class SearchPropertySuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.obdaro.android.search.SearchPropertySuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SearchPropertySuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

}
