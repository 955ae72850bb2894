/*
 * Wraps one favorite listing as search data: the MLS key, a property type, and a server key that
 * can be changed later. The two shorter constructors build a PropertyType from a journal entry's
 * stored string, or from empty strings, and then call the main constructor. Equality and hashing
 * look only at the MLS key, so favorites that differ only in type or server count as equal.
 */
package com.obdaro.android.db.table.favorites;

import com.obdaro.android.data.search.listings.PropertyType;
import com.obdaro.android.publishers.FiltersManager;

public final class FavoriteData implements KeySearchData {

	private static final long serialVersionUID = 3933904078988949805L;

	public final String mlsId;
	public final PropertyType propertyType;
    public String server;

    public FavoriteData(final String iMlsId, final PropertyType iPropertyType, String iServer, FiltersManager filterManager) {
        mlsId = iMlsId;
        // The stored type is whatever sanitizePropertyType returns, which may differ from the
        // argument.
        propertyType = filterManager.sanitizePropertyType(iPropertyType);
        server = iServer;
    }

    public FavoriteData(final FavoriteJournalEntry entry, FiltersManager filterManager) {
        // The entry's single stored type string fills three of the PropertyType constructor
        // arguments, with "All" and null in the other two.
        this(entry.getMlsId(), new PropertyType(entry.getPropertyType(), entry.getPropertyType(), "All", null, entry.getPropertyType()), entry.getMlsServer(), filterManager);
    }

    public FavoriteData(final String mlsId, FiltersManager filterManager) {
        this(mlsId, new PropertyType("", "", "All", null, ""), "", filterManager);
    }

	@Override
	public String getMlsKey() {
		return mlsId;
	}

	@Override
	public PropertyType getPropertyType() {
		return propertyType;
	}

    @Override
	public String getRetsAuthServer() {
		return server;
	}

    @Override
    public void setRetsAuthServer(String retsAuthServerKey) {
        this.server = retsAuthServerKey;
    }

    @Override
	public boolean equalsType(final KeySearchData fav) {
		// Any KeySearchData with the same MLS key matches, whatever its concrete class.
		return fav != null && getMlsKey().equals(fav.getMlsKey());
	}

	@Override
	public boolean equals(final Object fav) {
		return fav instanceof KeySearchData ? equalsType((KeySearchData) fav) : false;
	}

	@Override
	public int hashCode() {
		return getMlsKey().hashCode();
	}
}
