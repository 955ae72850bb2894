/*
 * Bundles the three parts of a listing search, app metadata, user data and the search parameters,
 * into one Serializable object. Jackson builds it from JSON properties named metaData, userData
 * and searchData, and each part can be replaced afterward through its setter.
 */
package com.obdaro.android.data.search.listings;

import com.obdaro.android.data.search.AppMetaData;
import com.obdaro.android.data.search.UserData;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class Search implements Serializable{
	private static final long serialVersionUID = 2074481702210264978L;
	
	private AppMetaData metaData;
	private UserData userData;
	private SearchData searchData;

	@JsonCreator
	public Search(@JsonProperty("metaData") final AppMetaData metaData, @JsonProperty("userData") final UserData userData, @JsonProperty("searchData") final SearchData searchData) {
		this.metaData = metaData;
		this.userData = userData;
		this.searchData = searchData;
	}

	public AppMetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(final AppMetaData metaData) {
		this.metaData = metaData;
	}

	public UserData getUserData() {
		return userData;
	}

	public void setUserData(final UserData userData) {
		this.userData = userData;
	}

	public SearchData getSearchData() {
		return searchData;
	}

	public void setSearchData(final SearchData searchData) {
		this.searchData = searchData;
	}
}
