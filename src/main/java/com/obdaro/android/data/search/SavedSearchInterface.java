/*
 * Contract for a serializable saved search that can be named and described with an Android
 * Context, and turned into a SearchRequestEvent from app state.
 */
package com.obdaro.android.data.search;

import android.content.Context;

import com.obdaro.android.AppState;
import com.obdaro.android.data.events.SearchRequestEvent;

import java.io.Serializable;

public interface SavedSearchInterface extends Serializable {

    String getName(Context context);

    String getDescription(Context context);


    SearchRequestEvent createSearchRequestEvent(AppState state);

}
