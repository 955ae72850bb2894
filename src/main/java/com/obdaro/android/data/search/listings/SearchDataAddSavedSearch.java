/*
 * Builds a request listing cloud saved searches to add, written by Jackson as an idList array of
 * CloudSavedSearch objects; JsonSerializer.None marks that no custom serializer is set on this
 * class.
 */
package com.obdaro.android.data.search.listings;

import com.obdaro.android.data.search.CloudSavedSearch;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(using=JsonSerializer.None.class)
public class SearchDataAddSavedSearch extends SearchDataSavedSearch {
	@JsonProperty("idList")
	private final CloudSavedSearch[] searches;
	
	public SearchDataAddSavedSearch(final List<CloudSavedSearch> iSearches) {
		// A null list yields an empty array, so idList is never null; otherwise items are copied
		// in iteration order.
		if(iSearches==null){
			this.searches = new CloudSavedSearch[0];
		}else{
			this.searches = new CloudSavedSearch[iSearches.size()];
			int i = 0;
			for(CloudSavedSearch css: iSearches){
				searches[i++] = css;
			}
		}
	}
	
	public SearchDataAddSavedSearch(final CloudSavedSearch search) {
		this.searches = new CloudSavedSearch[1];
		this.searches[0] = search;
	}
}
