/*
 * Describes a listing search request in one of several forms and turns it into concrete SearchData
 * objects when getSearchData is called. Static factories choose a private constructor that fills
 * at most one source: a prepared SearchData, a JSON query string, or an array of key records; with
 * none set, the live filter state supplies the search. getSearchData reads property type, term,
 * lasso, map bounds and filter values from the FiltersManager, then builds one or more SearchData
 * from the first source present. Static helpers convert between Google Maps LatLngBounds, the
 * app's four-corner LatLng arrays and Boundary objects.
 */
package com.obdaro.android.data.events;

import com.obdaro.android.AppState;
import com.obdaro.android.data.LatLng;
import com.obdaro.android.data.exceptions.InitializationException;
import com.obdaro.android.data.search.Boundary;
import com.obdaro.android.data.search.BoundaryWithGoogleMaps;
import com.obdaro.android.data.search.SearchResult;
import com.obdaro.android.data.search.listings.DefaultKeySearchData;
import com.obdaro.android.data.search.listings.PropertyType;
import com.obdaro.android.data.search.listings.SearchData;
import com.obdaro.android.data.search.listings.filters.SearchFilter;
import com.obdaro.android.data.search.listings.filters.SearchFilterValue;
import com.obdaro.android.db.table.favorites.KeySearchData;
import com.obdaro.android.db.table.listings.Listing;
import com.obdaro.android.publishers.FiltersManager;
import com.obdaro.android.util.json.JsonUtil;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchRequestEvent {

	private static final String TAG = SearchRequestEvent.class.getSimpleName();
	
	/**
	 * Reuses the caller's SearchData, re-applying its own internal type to it, and flags the
	 * request as a next-page list fetch.
	 */
	public static SearchRequestEvent createForListNextPage(SearchData iSearchData) {
		return new SearchRequestEvent(iSearchData, iSearchData.getInternalType(), true);
	}

	/**
	 * Same as the next-page factory with the flag false; the SearchData must not be null because
	 * the constructor calls setInternalType on it.
	 */
	public static SearchRequestEvent createForSearchData(SearchData iSearchData) {
		return new SearchRequestEvent(iSearchData, iSearchData.getInternalType(), false);
	}

	/**
	 * With no keys, data or query, getSearchData reaches its last branch and builds a NORMAL
	 * search from the current filter state.
	 */
	public static SearchRequestEvent createForBounds() {
		return new SearchRequestEvent(null, SearchData.Type.NORMAL);
	}

	/**
	 * Wraps the id as a single key record with null property type; the saved-search branch of
	 * getSearchData joins the keys into the term.
	 */
	public static SearchRequestEvent createForRetsSavedSearch(String id) {
		return new SearchRequestEvent(adapt(Collections.singletonList(id)), SearchData.Type.SAVED_SEARCHES);
	}

	/**
	 * Only the three display types tested in isHyperlinkSearch reach the branch that uses the
	 * title; any other type falls to the key-batch branch and the title is unused.
	 */
	public static SearchRequestEvent createForHyperlinkSearch(String id, String title, SearchData.Type type) {
		return new SearchRequestEvent(adapt(Collections.singletonList(id)), type, title);
	}

	/**
	 * Built the same way as createForBounds and createLasso; term, lasso and bounds all come from
	 * the FiltersManager when getSearchData runs, not from the event.
	 */
	public static SearchRequestEvent createTerm() {
		return new SearchRequestEvent(null, SearchData.Type.NORMAL);
	}

	public static SearchRequestEvent createLasso() {
		return new SearchRequestEvent(null, SearchData.Type.NORMAL);
	}

	/**
	 * Sets NEAR_ME as the internal type with no keys; getSearchData does not copy it onto the
	 * built SearchData, so receivers read it through getInternalType.
	 */
	public static SearchRequestEvent createNearMe() {
		return new SearchRequestEvent(SearchData.InternalType.NEAR_ME, null, SearchData.Type.NORMAL, null);
	}

	/**
	 * With at least one key, isDetailSearch reports true whatever the type, and
	 * getDetailKeySearchData returns the first key.
	 */
	public static SearchRequestEvent createDetail(KeySearchData... keys) {
		return new SearchRequestEvent(keys, SearchData.Type.KEY_SEARCH);
	}

	/**
	 * LISTING_CHANGED makes setListingChanged return "true", which is passed into each SearchData
	 * built for these keys.
	 */
	public static SearchRequestEvent createListingEdit(KeySearchData... keys) {
		return new SearchRequestEvent(keys, SearchData.Type.LISTING_CHANGED);
	}

	/**
	 * Marks the request FAVORITE so each key-batch SearchData is tagged FAVORITE; an empty list
	 * yields zero keys and a plain NORMAL search from filter state instead.
	 */
	public static SearchRequestEvent createFavorite(List<String> mlsKeys) {
		return new SearchRequestEvent(SearchData.InternalType.FAVORITE, adapt(mlsKeys), SearchData.Type.NORMAL, null);
	}

  /**
   * The text is kept raw and is not parsed into a SearchData until getSearchData runs.
   */
  public static SearchRequestEvent createFromQuery(String query) {
    return new SearchRequestEvent(query);
  }

  /**
   * Expands two corners into four in the order NE, NW, SW, SE; e.g. NE (10,20) and SW (0,5) give
   * (10,20), (10,5), (0,5), (0,20). Null in gives null out.
   */
  public static LatLng[] createBounds(LatLngBounds iBounds) {
		LatLng[] bounds = null;
		if (iBounds != null) {
			bounds = new LatLng[4];
			bounds[0] = new LatLng(iBounds.northeast);
			bounds[1] = new LatLng(iBounds.northeast.latitude, iBounds.southwest.longitude);
			bounds[2] = new LatLng(iBounds.southwest);
			bounds[3] = new LatLng(iBounds.southwest.latitude, iBounds.northeast.longitude);
		}
		return bounds;
	}

	/**
	 * Inverse of createBounds: index 2 is read as southwest and index 0 as northeast, and the
	 * other two corners are ignored; a null array or any length other than four gives null.
	 */
	public static LatLngBounds createLatLngBounds(LatLng[] latLngs) {
		LatLngBounds iBounds = null;
        if(latLngs != null && latLngs.length == 4) {
    		iBounds = new LatLngBounds(new com.google.android.gms.maps.model.LatLng(latLngs[2].getLatitude(),
					latLngs[2].getLongitude()), 
					new com.google.android.gms.maps.model.LatLng(latLngs[0].getLatitude(),
    					latLngs[0].getLongitude())); 
        }
		return iBounds;
	}

	public static LatLngBounds createLatLngBounds(SearchResult lastSearchResult) {
		LatLngBounds bounds = null;
		// A null result or a null result set gives null bounds.
		if (lastSearchResult != null && lastSearchResult.getResultSet() != null) {
			// Favorites are fitted around the listing coordinates instead of the server boundary.
			// With no listings the bounds stay null, since LatLngBounds.Builder.build would throw.
			if (lastSearchResult.getSearchData().isFavorite()) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				boolean included = false;
				for (Listing listing : lastSearchResult.getResultSet().getListings()) {
					builder.include(new com.google.android.gms.maps.model.LatLng(listing.getLatitude(),
							listing.getLongitude()));
					included = true;
				}
				if (included) {
					bounds = builder.build();
				}
			} else {
				bounds = createLatLngBounds(lastSearchResult.getResultSet().getBoundary());
			}
		}
		return bounds;
	}

	/**
	 * Converts a server boundary to map bounds after passing it through sanitizeBoundary; the
	 * southwest corner is (south, west) and the northeast corner is (north, east).
	 */
	public static LatLngBounds createLatLngBounds(BoundaryWithGoogleMaps tmpBoundary) {
		LatLngBounds bounds = null;
		if (tmpBoundary != null) {
			Boundary boundary = sanitizeBoundary(tmpBoundary);
			bounds = new LatLngBounds(new com.google.android.gms.maps.model.LatLng(boundary.getSouthernBound(),
					boundary.getWesternBound()),
					new com.google.android.gms.maps.model.LatLng(boundary.getNorthernBound(),
							boundary.getEasternBound()));
		}
		return bounds;
	}

	/**
	 * When the east value is below the west value, the four values are copied into a plain
	 * Boundary through its constructor in north, south, west, east order; otherwise the input,
	 * already a Boundary, is returned unchanged.
	 */
	public static Boundary sanitizeBoundary(BoundaryWithGoogleMaps tmpBoundary) {
		Boundary boundary = null;
		if (tmpBoundary != null) {
			if (tmpBoundary.getEasternBound() < tmpBoundary.getWesternBound()) {
				boundary = new Boundary(tmpBoundary.getNorthernBound(), tmpBoundary.getSouthernBound(),
						tmpBoundary.getWesternBound(), tmpBoundary.getEasternBound());
			} else {
				boundary = tmpBoundary;
			}
		}
		return boundary;
	}

	/**
	 * Each constructor sets at most one of query, searchData and keys; isDetailSearch and
	 * getSearchData check searchData first, then query, then keys.
	 */
	private final String query;
	private final SearchData searchData;
	private final KeySearchData[] keys;
	/**
	 * Null for SearchData- and query-based requests; getSearchData returns through its first two
	 * branches for those, before anything reads this field.
	 */
	private final SearchData.Type searchType;
	/**
	 * Set by the SearchData, near-me and favorite factories; null for the other requests.
	 */
	private final SearchData.InternalType internalType;
	private final boolean listNextPageSearch;
	private final String title;

	/**
	 * Turns each MLS id into a key record with a null property type, keeping list order, so
	 * getSearchData later uses the selected property type for them.
	 */
	private static KeySearchData[] adapt(final List<String> mlsKeys) {
		KeySearchData[] keys = new KeySearchData[mlsKeys.size()];
		int i = 0;
		for (String mlsId : mlsKeys) {
			keys[i++] = new DefaultKeySearchData(mlsId, null);
		}
		return keys;
	}

	/**
	 * Collects the MLS keys back out of the records; a null array gives an empty list.
	 */
	private static List<String> unadapt(KeySearchData[] keys) {
		List<String> keysList = new ArrayList<>();
		if (keys != null) {
			for (KeySearchData key : keys) {
				keysList.add(key.getMlsKey());
			}
		}
		return keysList;
	}

	/**
	 * Changes the passed SearchData itself by setting its internal type, so the caller's object
	 * sees the new value.
	 */
	private SearchRequestEvent(final SearchData iSearchData, final SearchData.InternalType iInternalType,
			                   boolean iNextPageSearch) {
		this.searchData = iSearchData;
		this.searchData.setInternalType(iInternalType);
		this.query = null;
		this.keys = null;
		this.searchType = null;
		this.internalType = iInternalType;
		this.listNextPageSearch = iNextPageSearch;
		this.title = null;
	}

  private SearchRequestEvent(String query) {
    this.query = query;

    this.searchData = null;
    this.keys = null;
    this.searchType = null;
    this.internalType = null;
    this.listNextPageSearch = false;
    this.title = null;
  }
	/**
	 * Delegates with a null internal type, so isFavorite and isSavedSearch report false.
	 */
	private SearchRequestEvent(final KeySearchData[] datum, SearchData.Type iSearchType) {
		this(null, datum, iSearchType, null);
	}

	private SearchRequestEvent(final KeySearchData[] datum, SearchData.Type iSearchType, String title) {
		this(null, datum, iSearchType, title);
	}

	private SearchRequestEvent(final SearchData.InternalType iInternalType,
								final KeySearchData[] datum,
							   	final SearchData.Type iSearchType,
							   	final String title) {
		this.internalType = iInternalType;
		this.searchData = null;
		this.keys = datum;
		this.title = title;
		this.searchType = iSearchType;
		this.query = null;
		this.listNextPageSearch = false;
	}

	/**
	 * The first source present decides: a SearchData's type detail level, false for a query, true
	 * for any non-empty key array, otherwise the request type's detail level.
	 */
	public boolean isDetailSearch() {
		boolean detailSearch;
		if (this.searchData != null) {
			detailSearch = this.searchData.getType().getResultDetailLevel().isFull();
		} else if (this.query != null) {
			detailSearch = false;
		} else if (this.keys != null && this.keys.length > 0) {
			detailSearch = true;
		} else {
			detailSearch = this.searchType.getResultDetailLevel().isFull();
		}
		return detailSearch;
	}
	/**
	 * A SearchData yields a new key built from its term and property type; otherwise the first key
	 * record is returned, or null when there is neither.
	 */
	public KeySearchData getDetailKeySearchData() {
		KeySearchData key = null;
		if (this.searchData != null) {
			key = new DefaultKeySearchData(this.searchData.getTerm(), this.searchData.getPropType());
		} else if (this.keys != null && this.keys.length > 0) {
			key = this.keys[0];
		}
		return key;
	}
	public boolean isRetsSavedSearch() {
		return SearchData.Type.SAVED_SEARCHES.equals(this.searchType);
	}

	public boolean isHyperlinkSearch() {
		return SearchData.Type.SEARCH_DISPLAY_CART.equals(this.searchType)
				|| SearchData.Type.SEARCH_DISPLAY_FAVORITES.equals(this.searchType)
				|| SearchData.Type.SEARCH_DISPLAY_POSSIBILITIES.equals(this.searchType);
	}

	public boolean isFavorite() {
		return SearchData.InternalType.FAVORITE.equals(this.internalType);
	}

	public boolean isSavedSearch() {
		return SearchData.InternalType.SAVE_SEARCH.equals(this.internalType);
	}
	public boolean isListNextPageSearch() {
		return this.listNextPageSearch;
	}

	public SearchData.InternalType getInternalType() {
		return this.internalType;
	}

  /**
   * Reads every filter input before branching, even for branches that ignore them; the first
   * matching branch then builds the list.
   */
  public List<? extends SearchData> getSearchData(AppState state) throws InitializationException {
    FiltersManager mgr = state.getFiltersManager();
    PropertyType setPropertyType = mgr.getSelectedPropertyType();
    String setSearchTerm = mgr.getCurrentSearchTerm();
    List<LatLng> setLassoTerm = mgr.getLassoTerm();
    LatLng[] setBounds = createBounds(mgr.getCurrentSearchBounds());
    Map<SearchFilter, SearchFilterValue> filterValues = state.getFiltersManager().getSearchFilterValues(false);
    // The filter values go in as an array in the map's iteration order.
    SearchFilterValue[] setFilterValues = filterValues.values().toArray(new SearchFilterValue[0]);

    List<SearchData> searches;
    if(this.searchData != null) {
      searches = Collections.singletonList(this.searchData);
    }
    else if(this.query != null) {
      searches = Collections.singletonList(JsonUtil.parse(query, SearchData.class));
    }
    else if(SearchData.Type.SAVED_SEARCHES.equals(searchType)) {
      searches = Collections.singletonList(new SearchData(searchType,
                                                          setPropertyType,
                                                          getTermFromList(unadapt(keys)),
                                                          setBounds,
                                                          setLassoTerm,
                                                          setFilterValues,
                                                          setListingChanged()));
    } else if (isHyperlinkSearch()) {
      // Display searches drop bounds and lasso, so only the joined keys and the filters apply, and
      // they carry the title.
      SearchData data = new SearchData(searchType,
                                       setPropertyType, 
                                       getTermFromList(unadapt(keys)),
                                       null,
                                       null,
                                       setFilterValues,
                                       setListingChanged());
      data.setTitle(title);
      searches = Collections.singletonList(data);
    }
    else if(keys != null && keys.length > 0) {
      searches = new ArrayList<>();
      // group the MLS keys by property type
      final Map<PropertyType,List<String>> batches = new HashMap<>();
      for(KeySearchData data : keys) {
        // A null property type is a valid HashMap key, so untyped records share one batch.
        List<String> mlsIds = batches.get(data.getPropertyType());
        if(mlsIds == null) {
          mlsIds = new ArrayList<>();
        }
        mlsIds.add(data.getMlsKey());
        // The put is what stores a newly created list; for an existing list it replaces the entry
        // with the same object.
        batches.put(data.getPropertyType(),mlsIds);
      }
      Set<PropertyType> propTypes = batches.keySet();
      // One SearchData per batch; e.g. keys A and C typed house plus an untyped B give terms "A,C"
      // and "B", the second using the selected property type. Batch order follows HashMap
      // iteration.
      for(PropertyType propType : propTypes) {
        SearchData search = new SearchData(SearchData.Type.KEY_SEARCH,
                                           propType != null ? propType : setPropertyType,
                                           getTermFromList(batches.get(propType)),
                                           setBounds,
                                           null,
                                           setFilterValues,
            										           setListingChanged());
        if (isFavorite()) {
        	search.setInternalType(SearchData.InternalType.FAVORITE);
        }
        searches.add(search);
      }
    }
    else {
      // Fallback with no explicit source: the live filter term, bounds and lasso define a search
      // of the request's type.
      searches = Collections.singletonList(new SearchData(searchType,
                                                          setPropertyType,
                                                          setSearchTerm,
                                                          setBounds,
                                                          setLassoTerm,
                                                          setFilterValues,
                                                          setListingChanged()));
    }
    return searches;
  }
  /**
   * Joins ids with commas and no spaces, e.g. A, B, C gives "A,B,C"; null or empty input gives an
   * empty string.
   */
  private String getTermFromList(List<String> mlsIds) {
    final StringBuilder sb = new StringBuilder();
    String sep = "";
    if(mlsIds != null) {
      for(String mlsId : mlsIds) {
        sb.append(sep).append(mlsId);
        sep = ",";
      }
    }
    return sb.toString();
  }
  /**
   * Returns the string "true" for LISTING_CHANGED requests and null otherwise; searchType must be
   * non-null here.
   */
  private String setListingChanged() {
  	return (searchType.equals(SearchData.Type.LISTING_CHANGED)) ? "true" : null;
  }
}
