/*
 * Announces that filters changed; clearListings says whether listings should be cleared and can be
 * read as a field or through the getter.
 */
package com.obdaro.android.data.events;

public class FiltersChangedEvent
{
    public final boolean clearListings;

    public FiltersChangedEvent(boolean clearListings)
    {
        this.clearListings = clearListings;
    }

    public boolean isClearListings()
    {
        return clearListings;
    }
}
