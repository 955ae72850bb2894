/*
 * Builds a delete request whose idList holds the cloud ids as strings, e.g. [12, 7] becomes
 * ["12","7"].
 */
package com.obdaro.android.data.search.listings;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(using=JsonSerializer.None.class)
public class SearchDataDeleteSavedSearch extends SearchDataSavedSearch {
	@JsonProperty("idList")
	private final String[] cloudIds;
	
	public SearchDataDeleteSavedSearch(final List<Long> iCloudIds) {
		// Null input gives an empty idList; elements must be non-null for toString.
		if(iCloudIds==null){
			this.cloudIds = new String[0];
		}else{
			this.cloudIds = new String[iCloudIds.size()];
			int i = 0;
			for(Long s: iCloudIds){
				cloudIds[i++] = s.toString();
			}
		}
	}
}
