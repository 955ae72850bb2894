/*
 * Holds the key that identifies one listing: an MLS key string and a PropertyType, plus an
 * optional, changeable RETS auth server value. Equality and hashing use only the key and property
 * type, so two instances differing only in auth server are equal and hash alike.
 */
package com.obdaro.android.data.search.listings;

import com.obdaro.android.db.table.favorites.KeySearchData;

public class DefaultKeySearchData implements KeySearchData {
	private static final long serialVersionUID = -7715375449035644668L;
	private final String mlsKey;
    private final PropertyType propType;
    private String retsAuthServer;
    
    /**
     * Leaves the auth server null; setRetsAuthServer can fill it later.
     */
    public DefaultKeySearchData(final String iMlsKey, final PropertyType iPropType) {
    	this(iMlsKey, iPropType, null);
    }
    
    public DefaultKeySearchData(final String iMlsKey, final PropertyType iPropType, final String iRetsAuthServer) {
    	mlsKey = iMlsKey;
    	propType = iPropType;
    	retsAuthServer = iRetsAuthServer;
    }
    
	@Override
	public String getMlsKey() {
		return mlsKey;
	}
	
	@Override
	public PropertyType getPropertyType() {
		return propType;
	}

	@Override
	public String getRetsAuthServer() {
		return retsAuthServer;
	}

	@Override
	public void setRetsAuthServer(final String retsAuthServerKey) {
		retsAuthServer = retsAuthServerKey;
	}

	@Override
	public boolean equals(final Object keySearchData) {
		return keySearchData != null && keySearchData instanceof KeySearchData && equalsType((KeySearchData)keySearchData);
	}

	@Override
	public boolean equalsType(final KeySearchData keySearchData) {
		// Keys are compared with String.equals and property types with PropertyType.equals, which
		// ignores case in the short name.
		return keySearchData != null && getMlsKey().equals(keySearchData.getMlsKey())
				&& getPropertyType().equals(keySearchData.getPropertyType());
	}
	
	@Override
	public int hashCode() {
		// Sums the two hashes, with a null part counting as 0.
		return hashCode(getMlsKey()) + hashCode(getPropertyType());
	}
	
	private int hashCode(final Object obj) {
	    return obj == null ? 0 : obj.hashCode();
	}

	@Override
	public String toString() {
		return getMlsKey();
	}
}
