/*
 * Asks for the detail search identified by the given KeySearchData key to be cancelled.
 */
package com.obdaro.android.data.events;

import com.obdaro.android.db.table.favorites.KeySearchData;

public class DetailSearchCancelRequestEvent {

    private final KeySearchData key;

    public DetailSearchCancelRequestEvent(KeySearchData mlsKey) {
        key = mlsKey;
    }

    public KeySearchData getKey() {
        return key;
    }

}
