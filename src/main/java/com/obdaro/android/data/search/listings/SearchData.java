/*
 * Holds the parameters of one listing search (type, property type, free-text term, map bounds or
 * drawn shape, filter values, paging and sort) and is written by Jackson as JSON, with unknown
 * incoming fields ignored. The search Type picks the detail level (resultType) requested, and
 * setInternalType then adjusts page size and detail level for favorites, saved searches, hyperlink
 * searches and my listings. Title and internal type are never written to JSON. Helpers turn filter
 * values into display text and compare two searches loosely.
 */
package com.obdaro.android.data.search.listings;

import android.content.Context;

import com.obdaro.android.R;
import com.obdaro.android.data.JsonEnum;
import com.obdaro.android.data.LatLng;
import com.obdaro.android.data.search.listings.filters.SearchFilterValue;
import com.obdaro.android.db.table.listings.ListingComparatorInterface;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class SearchData implements Serializable, SearchDataResult {
	private static final long serialVersionUID = -292696008539266762L;

	/**
	 * Default page size; it is a mutable static, read by both constructors and by setInternalType.
	 */
	public static int RETURN_RESULT_COUNT = 50;

	public enum InternalType {
		FAVORITE, SAVE_SEARCH, NEAR_ME
	}

	public enum ResultDetailLevel {
		NONE(0, "shortListing"), SHORT(1, "shortListing"), FULL(2, "fullListing");
		private int lvl;
		private String json;

		/**
		 * Matches the JSON name without case; unknown or null input gives NONE. NONE and SHORT
		 * share "shortListing", so that string parses to NONE, the first match.
		 */
		public static ResultDetailLevel parse(final String json) {
			ResultDetailLevel ret = NONE;
			for (final ResultDetailLevel rdl : values()) {
				if (rdl.json.equalsIgnoreCase(json)) {
					ret = rdl;
					break;
				}
			}
			return ret;
		}

		private ResultDetailLevel(final int lvl, final String iJson) {
			this.lvl = lvl;
			this.json = iJson;
		}

		public int getLevel() {
			return lvl;
		}

		/**
		 * Compares levels, so only FULL (level 2) gives true.
		 */
		public boolean isFull() {
			return FULL.lvl == this.lvl;
		}

		public String toJson() {
			return json;
		}
	}

	public enum Type implements JsonEnum {
		/**
		 * Each constant pairs the id written as JSON with the detail level requested; the
		 * search-display ids contain a slash, as in "search-display/carts".
		 */
		KEY_SEARCH("KEY_SEARCH", ResultDetailLevel.FULL), LISTING_CHANGED(
				"LISTING_CHANGED", ResultDetailLevel.FULL), NORMAL("NORMAL",
				ResultDetailLevel.SHORT), SAVED_SEARCHES("SAVED_SEARCHES",
				ResultDetailLevel.NONE), MY_LISTINGS("MY_LISTINGS",
				ResultDetailLevel.NONE), SEARCH_DISPLAY_CART(
				"search-display/carts", ResultDetailLevel.NONE), SEARCH_DISPLAY_FAVORITES(
				"search-display/favorites", ResultDetailLevel.NONE), SEARCH_DISPLAY_POSSIBILITIES(
				"search-display/possibilities", ResultDetailLevel.NONE);
		private String id;
		private ResultDetailLevel level;

		private Type(final String id, final ResultDetailLevel level) {
			this.id = id;
			this.level = level;
		}

		public String getTypeId() {
			return id;
		}

		public ResultDetailLevel getResultDetailLevel() {
			return level;
		}

		/**
		 * Case-insensitive lookup by id; returns null, not a default, when nothing matches.
		 */
		public static Type getType(final String typeName) {
			Type type = null;
			for (final Type t : Type.values()) {
				if (t.id.equalsIgnoreCase(typeName)) {
					type = t;
					break;
				}
			}
			return type;
		}

		public String getJson() {
			return getTypeId();
		}
		
		@Override
		public String toString() {
			return getJson();
		}
	}

	protected static final String TYPE_KEY = "type";
	public static final String PROP_TYPE_KEY = "propType";
	protected static final String TERM_KEY = "term";
	public static final String SHAPE_KEY = "shape";
	public static final String BOUNDS_KEY = "bounds";
	protected static final String FILTER_VALUES_KEY = "filterValues";

	protected static final String RETURN_RESULT_COUNT_KEY = "returnResults";
	protected static final String START_RESULTS_KEY = "startResults";
	protected static final String SORT_KEY = "sort";
	protected static final String FORMAT_KEY = "format";
	protected static final String LISTING_CHANGED_KEY = "listingChanged";
	protected static final String RESULT_TYPE = "resultType";
	protected static final String JSON_FORMAT = "JSON";

	@JsonProperty(TYPE_KEY)
	private Type type;

	@JsonProperty(TERM_KEY)
	private String term;
	@JsonProperty(PROP_TYPE_KEY)
	private PropertyType propType;
	@JsonProperty(SHAPE_KEY)
	private LatLng[] shape;
	@JsonProperty(BOUNDS_KEY)
	private LatLng[] bounds;

	@JsonProperty(FILTER_VALUES_KEY)
	private SearchFilterValue[] filterValues;

	@JsonProperty(RETURN_RESULT_COUNT_KEY)
	private int returnResult;
	@JsonProperty(START_RESULTS_KEY)
	private int resultStartPosition;

	@JsonIgnore
	private String title;

	@JsonProperty(LISTING_CHANGED_KEY)
	private String listingChanged;

	@JsonProperty(RESULT_TYPE)
	private String resultType;

	@JsonProperty(SORT_KEY)
	private ListingComparatorInterface sortValues;

	/**
	 * Always "JSON": both constructors set it and it is final.
	 */
	@JsonProperty(FORMAT_KEY)
	private final String format;
	@JsonIgnore
	private InternalType internalType;

	/**
	 * No-argument form, usable by Jackson when reading; type, resultType and the arrays stay null
	 * and the start position 0, with the page size at RETURN_RESULT_COUNT.
	 */
	public SearchData() {
		this.format = JSON_FORMAT;
		this.title = null;
		this.returnResult = RETURN_RESULT_COUNT;
	}

	public SearchData(final Type type, final PropertyType propType,
			final String term, final LatLng[] bounds,
			final List<LatLng> shapePoints, final SearchFilterValue[] filterValues,
			final String listingChanged) {
		this.format = JSON_FORMAT;
		this.title = null;

		this.type = type;
		this.propType = propType;
		this.term = term;
		this.bounds = bounds;
		setShape(shapePoints);
		this.filterValues = filterValues;
		this.listingChanged = listingChanged;
		// Derives the detail level from the type, e.g. NORMAL gives "shortListing" and KEY_SEARCH
		// "fullListing"; type must not be null.
		this.resultType = type.getResultDetailLevel().toJson();
		this.returnResult = RETURN_RESULT_COUNT;
		this.resultStartPosition = 0;
	}

	public Type getType() {
		return type;
	}

	public void setType(final Type type) {
		this.type = type;
	}

	@Override
	public PropertyType getPropType() {
		return propType;
	}
	
	@Override
	public void setPropType(final PropertyType propType) {
		this.propType = propType;
	}

	public int getReturnResult() {
		return returnResult;
	}

	public String getResultType() {
		return resultType;
	}

	public LatLng[] getBounds() {
		return bounds;
	}
	
	public void setBounds(final LatLng[] bounds) {
		this.bounds = bounds;
	}

	/**
	 * True only for a non-null array with at least one point; an empty array counts as no bounds.
	 */
	public boolean hasBounds() {
		boolean hasBounds = false;
		if (bounds != null && bounds.length > 0) {
			hasBounds = true;
		}
		return hasBounds;
	}

	public String getTerm() {
		return term;
	}

	public void setTerm(final String term) {
		this.term = term;
	}
	
	public void setSortValues(ListingComparatorInterface sortValues){
		this.sortValues = sortValues;
	}

	public void setResultStartPosition(final int start) {
		this.resultStartPosition = start;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public boolean hasTerm() {
		// An empty term counts the same as no term.
		boolean hasTerm = false;
		/*
		 * term only counts for main searches, not for favorites, saved searches or hyperlink searches
		 */
		if (!isFavorite() && !isRetsSavedSearch() && !isHyperlinkSearch() && term != null && term.length() > 0) {
			hasTerm = true;
		}
		return hasTerm;
	}

	public LatLng[] getShape() {
		return shape;
	}

	/**
	 * Copies the list into a new array in iteration order, so later edits to the list leave the
	 * shape alone; a null list clears it, and an empty list gives an empty array, which hasShape
	 * treats as no shape.
	 */
	public void setShape(final List<LatLng> shapePoints) {
		if(shapePoints==null){
			shape = null;
		}else{
			shape = new LatLng[shapePoints.size()];
			int i = 0;
			for(LatLng point: shapePoints){
				this.shape[i++] = point;
			}
		}
	}
	
	@JsonIgnore
	public boolean hasShape() {
		boolean hasShape = false;
		if (shape != null && shape.length > 0) {
			hasShape = true;
		}
		return hasShape;
	}
	
	/**
	 * Comparing with the enum's equals lets a null internal type read false here and in the two
	 * checks below.
	 */
	@JsonIgnore
	public boolean isNearMe() {
		return InternalType.NEAR_ME.equals(this.internalType);
	}
	
	@JsonIgnore
	public boolean isFavorite() {
		return InternalType.FAVORITE.equals(this.internalType);
	}

	@JsonIgnore
	public boolean isSavedSearch() {
		return InternalType.SAVE_SEARCH.equals(this.internalType);
	}

	/**
	 * If true this search is a rets saved search.
	 */
	@JsonIgnore
	public boolean isRetsSavedSearch() {
		// Decided by type, unlike isSavedSearch, which reads internalType.
		return Type.SAVED_SEARCHES.equals(this.type);
	}

	@JsonIgnore
	public boolean isHyperlinkSearch() {
		boolean hyperlinkSearch = false;
		// The three search-display types count as hyperlink searches.
		if (Type.SEARCH_DISPLAY_CART.equals(type) || Type.SEARCH_DISPLAY_FAVORITES.equals(type) || Type.SEARCH_DISPLAY_POSSIBILITIES.equals(type)) {
			hyperlinkSearch = true;
		}
		return hyperlinkSearch;
	}
	@JsonIgnore
	public boolean isMyListings(){
		return Type.MY_LISTINGS.equals(type);
	}
	@JsonIgnore
	public boolean isBuiltInSearch(){
		return isFavorite() || isRetsSavedSearch() || isHyperlinkSearch() || isMyListings();
	}

	/**
	 * Built-in kinds get returnResult -1, others RETURN_RESULT_COUNT; e.g. type NORMAL with
	 * FAVORITE gives -1 and resultType "shortListing". This reads type too, so calling setType
	 * afterward does not recompute returnResult.
	 */
	public void setInternalType(final InternalType internalType) {
		this.internalType = internalType;
		if (isRetsSavedSearch() || isHyperlinkSearch() || isFavorite() || isMyListings()) {
			this.returnResult = -1;
		}else{
			this.returnResult = RETURN_RESULT_COUNT;
		}
		// Only FAVORITE changes the detail level; other internal types keep the resultType derived
		// from Type.
		if (isFavorite()) {
			this.resultType = ResultDetailLevel.SHORT.toJson();
		}
	}

	public InternalType getInternalType(){
		return this.internalType;
	}
	
	@Override
	public SearchFilterValue[] getFilterValues() {
		return this.filterValues;
	}
	
	@Override
	public void setFilterValues(final List<SearchFilterValue> values) {
		this.filterValues = new SearchFilterValue[values.size()];
		for(int i=0; i<filterValues.length; i++){
			filterValues[i] = values.get(i);
		}
	}

	/**
	 * Joins each filter's display text with ", "; with no filters it shows the
	 * search_results_no_filters string instead.
	 */
	public String getActiveFiltersAsString(Context context) {
		StringBuilder sb = new StringBuilder();
		String sep = "";
		for (SearchFilterValue s : filterValues) {
			sb.append(sep).append(s.getDisplayableValue(context, false));
			sep = ", ";
		}
		if (sb.length() == 0) {
			sb.append(context.getString(R.string.search_results_no_filters));
		}
		return sb.toString();
	}

	public int getActiveFiltersNumber(Context context) {
		return filterValues.length;
	}

	/**
	 * Passes "s" as the format argument for any count other than one, so 0 and 3 get the plural
	 * suffix and 1 the singular.
	 */
	public String getActiveFiltersAppliedString(Context context) {
		int numFilters = filterValues.length;
		if (numFilters != 1) {
			return numFilters + " " + context.getString(R.string.filters_suffix, "s");
		}
		return numFilters + " " + context.getString(R.string.filters_suffix, "");
	}

	/**
	 * Requires equal filter counts and each of this search's filters to be found in the other's,
	 * in any order, then equal type and property type; anything not a SearchData, null included,
	 * gives false. Later checks are skipped once one fails.
	 */
	public boolean similarData(Object other) {
		boolean result = true;
		if (other instanceof SearchData) {
			SearchData searchDataOther = (SearchData) other;

			result &= (filterValues.length == searchDataOther.filterValues.length);
			final int n = filterValues.length;
			for (int i = 0; result && i < n; i++) {
				result &= contains(searchDataOther.filterValues, filterValues[i]);
			}

			result = result && type.equals(searchDataOther.type);
			result = result && propType.equals(searchDataOther.propType);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Linear scan using each element's equals, stopping at the first match.
	 */
	private <T> boolean contains(final T[] array, T value) {
		boolean contains = false;
		int i = 0;
		final int n = array.length;
		while (!contains && i < n) {
			if (array[i++].equals(value)) {
				contains = true;
			}
		}
		return contains;
	}
}
