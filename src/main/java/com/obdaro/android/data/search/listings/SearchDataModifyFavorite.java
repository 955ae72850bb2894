/*
 * Builds a favorites change request whose idList holds the MLS key of each given KeySearchData, in
 * list order; property types are not sent.
 */
package com.obdaro.android.data.search.listings;

import com.obdaro.android.db.table.favorites.KeySearchData;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(using=JsonSerializer.None.class)
public class SearchDataModifyFavorite extends SearchDataFavorite {
	@JsonProperty("idList")
	private final String[] mlsIds;
	
	public SearchDataModifyFavorite(final List<KeySearchData> iMlsIds) {
		// Null input gives an empty idList rather than null.
		if(iMlsIds==null){
			mlsIds = new String[0];
		}else{
			mlsIds = new String[iMlsIds.size()];
			int i = 0;
			for(KeySearchData s: iMlsIds){
				mlsIds[i++] = s.getMlsKey();
			}
		}
	}

}
