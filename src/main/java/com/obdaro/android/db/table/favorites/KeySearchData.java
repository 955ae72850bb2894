package com.obdaro.android.db.table.favorites;

import com.obdaro.android.data.search.listings.PropertyType;

import java.io.Serializable;

/**
 * Provides data used to retrieve a listing from a RETS server
 */
public interface KeySearchData extends Serializable {

	public String getMlsKey();
	public PropertyType getPropertyType();

    public String getRetsAuthServer();
    public void setRetsAuthServer(String retsAuthServerKey);

	/**
	 * Compares by MLS key only. FavoriteData's equals delegates here.
	 */
	public boolean equalsType(KeySearchData fav);
}
