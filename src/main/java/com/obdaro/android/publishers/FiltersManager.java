package com.obdaro.android.publishers;

import com.obdaro.android.DoAppApplication;
import com.obdaro.android.R;
import com.obdaro.android.data.ExtListEnum;
import com.obdaro.android.data.LatLng;
import com.obdaro.android.data.events.FiltersChangedEvent;
import com.obdaro.android.data.events.LoginResultEvent;
import com.obdaro.android.data.events.PropertyTypeChangedEvent;
import com.obdaro.android.data.events.SearchRequestEvent;
import com.obdaro.android.data.exceptions.InitializationException;
import com.obdaro.android.data.search.SearchDataOverload;
import com.obdaro.android.data.search.SearchFilterConfig;
import com.obdaro.android.data.search.listings.PropertyType;
import com.obdaro.android.data.search.listings.SearchData;
import com.obdaro.android.data.search.listings.SearchDataResult;
import com.obdaro.android.data.search.listings.filters.BooleanValueContainer;
import com.obdaro.android.data.search.listings.filters.ChipFilter;
import com.obdaro.android.data.search.listings.filters.ListValueContainer;
import com.obdaro.android.data.search.listings.filters.MultilistValueContainer;
import com.obdaro.android.data.search.listings.filters.RangeValueContainer;
import com.obdaro.android.data.search.listings.filters.SearchFilter;
import com.obdaro.android.data.search.listings.filters.SearchFilterOption;
import com.obdaro.android.data.search.listings.filters.SearchFilterValue;
import com.obdaro.android.data.search.listings.filters.StringValueContainer;
import com.obdaro.android.data.session.LoginResult;
import com.obdaro.android.data.session.UserAuthority;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.json.JsonUtil;
import com.obdaro.android.util.static_file.StaticFileParser;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FiltersManager extends BaseManager implements StaticFileParser {

	public static final String FILTER_ID_OPEN_HOUSE = "DOAPP_OPENHOUSE";
	private static final String FILTERS_RESOURCE_NAME = "filterlist_json";
	private static final String TAG = FiltersManager.class.getSimpleName();

	private String currentTerm = "";
	private Polygon currentMapPolygon = null;
	private List<LatLng> currentLassoTerm = new ArrayList<LatLng>();
	private LatLngBounds currentBounds = null;
	private PropertyType currentPropertyType = null;
	private ArrayList<ChipFilter> allChipFilters = new ArrayList<ChipFilter>();
	
	@Subscribe
	public void onLoginEvent(LoginResultEvent event) {
		// A successful login can change the user's authority, so defaults are recomputed for the
		// new authority.
		if(LoginResult.SUCCEEDED.equals(event.first)){
			setAllFilterValuesToDefaults();
		}
	}

	/**
	 * This holds all known property types, regardless of user authorization.
	 */
	private List<PropertyType> mPropertyTypes;

	/**
	 * This holds all known filters.
	 */
	private List<SearchFilter> mSearchFilters;

	/**
	 * This holds the filter values, organized by property type.
	 */
	private Map<PropertyType, Map<String, SearchFilterValue>> mFilterValuesByPropType;

	public FiltersManager(DoAppApplication iApp) {
		super(iApp);
	}

	public boolean isShowPropertyTypes() {
		try {
			// The type picker is worth showing only when more than one authorized type exists.
			// Before the filter file is loaded, this reports false instead of throwing.
			return getPropertyTypes().size() > 1;
		} catch (InitializationException e) {
			return false;
		}

	}

	/**
	 * Returns the list of {@link PropertyType}s that the currently logged in
	 * user is authorized to view.
	 *
	 * @return The {@link PropertyType}s that the current user is authorized to
	 *         see.
	 * @throws InitializationException
	 *             if the property type list has not been loaded yet.
	 */
	public List<PropertyType> getPropertyTypes()
			throws InitializationException {

		if (mPropertyTypes == null) {
			throw new InitializationException(getContext(),
					R.string.generic_error_message);
		}

		UserAuthority auth;
		if (getSessionManager() != null)
			auth = getSessionManager().getUserAuthority();
		else
			auth = UserAuthority.ALL;

		List<PropertyType> ret = new ArrayList<PropertyType>();
		for (PropertyType pt : mPropertyTypes) {
			// With no session manager, every type is treated as authorized (UserAuthority.ALL).
			// The result is a new list on each call.
			if (UserAuthority.isAuthorized(auth, pt.getAuthority())) {
				ret.add(pt);
			}
		}
		return ret;

	}

	/**
	 * Gets the currently selected {@link PropertyType}; it will match one of
	 * the types in {@link #getPropertyTypes()}.
	 * <p/>
	 * If the current property type is not within the list of property types
	 * the user is authorized to see, the first authorized type is returned,
	 * or {@code null} if there is none.
	 *
	 * @return the currently selected {@link PropertyType} or {@code null} if
	 *         there is no valid selection.
	 * @throws InitializationException
	 */
	public PropertyType getSelectedPropertyType() throws InitializationException {

		List<PropertyType> possibleTypes = getPropertyTypes();

		for (PropertyType possibleType : possibleTypes) {
			if (possibleType.equals(currentPropertyType)) {
				return currentPropertyType;
			}
		}

		// This local shadows the field, so the fallback is only returned and currentPropertyType
		// itself is left unchanged.
		PropertyType currentPropertyType = null;
		try {
			// An empty authorized list leaves the fallback as null.
			currentPropertyType = possibleTypes.get(0);
		} catch (IndexOutOfBoundsException e) {
		}

		return currentPropertyType;

	}

	/**
	 * Sets the currently selected {@link PropertyType}; this is intended to be
	 * set by the user by some interaction. If {@code iPropType} does not exist
	 * within the known property types, the first known type is selected.
	 * <p/>
	 * If {@code iPropType} is {@code null} there is no change.
	 *
	 * @param iPropType
	 *            the new selected property type.
	 */
	public void setSelectedPropertyType(PropertyType iPropType) {

		if (iPropType != null) {

			// An equal, known type changes nothing and posts no events. An unknown type always
			// switches to the first known type and posts both events, even if that type was
			// already current.
			if ((mPropertyTypes.contains(iPropType))) {
				if (!(iPropType.equals(currentPropertyType))) {
					currentPropertyType = iPropType;
					postToBus(new PropertyTypeChangedEvent());
					postToBus(new FiltersChangedEvent(true));
				}
			}
			else { // Unknown type: fall back to the first one.
				currentPropertyType = mPropertyTypes.get(0);
				postToBus(new PropertyTypeChangedEvent());
				postToBus(new FiltersChangedEvent(true));

			}
		}
	}

	public void setHotSheetPropertyType() {
		String hotSheetShortName = getExtList().getString(ExtListEnum.HOTSHEET_PROP_TYPE_SHORT_NAME);
		// The hot sheet type is built only to carry its short name. sanitizePropertyType swaps it
		// for the configured type with that short name, and if no authorized type matches,
		// currentPropertyType becomes null.
		currentPropertyType =
				sanitizePropertyType(new PropertyType(getContext().getString(R.string.menu_item_hotsheet),
						hotSheetShortName, UserAuthority.ALL.getAuthorityName(),
						new ArrayList<String>(), ""));
	}

	public float getDefaultRadiusFilterValue() {
		String radiusFilterId = getExtList().getString(ExtListEnum.DOAPP_RADIUS_FILTER_ID);
		if(radiusFilterId != null) {
			try {
				// The first authorized type whose radius value has a default option decides the
				// result. Types without a stored radius value are skipped.
				for (PropertyType propertyType : getPropertyTypes()) {
					SearchFilterValue searchFilterValue = getSearchFilterValue(propertyType, radiusFilterId);
					if (searchFilterValue != null) {
						for (SearchFilterOption searchFilterOption : searchFilterValue.getSearchFilterOptions()) {
							if (searchFilterOption.isDefault()) {
								return Float.parseFloat(searchFilterOption.getValue());
							}
						}
					}
				}
			} catch (InitializationException e) {
				Log.w(TAG, "Filters not initialized.  Returning default radius filter value");
			}
		}
		// Used when no radius filter id is configured, no stored radius value has a default
		// option, or the filters are not loaded yet.
		return (float) 0.5;
	}

	/**
	 * Set Open house filter on.
	 */
	public void setOpenHouseFilter() {
		SearchFilter openHouseFilter = getSearchFilterById(FILTER_ID_OPEN_HOUSE);
		if(openHouseFilter != null){
			BooleanValueContainer openHouseFilterValue;
			// The "1" option is looked up among the options visible to AGENT, whatever the user's
			// actual authority.
			final List<SearchFilterOption> searchFilterOptions = openHouseFilter.getOptions(UserAuthority.AGENT);
			SearchFilterOption openHouseOn = null;
			for (SearchFilterOption searchFilterOption : searchFilterOptions) {
				if("1".equals(searchFilterOption.getValue())){
					openHouseOn = searchFilterOption;
					break;
				}
			}
			if(openHouseOn != null){
				// This reuses the current type's stored value object when there is one. The cast
				// assumes anything stored under this id is a BooleanValueContainer.
				openHouseFilterValue = (BooleanValueContainer) getSearchFilterValue(FILTER_ID_OPEN_HOUSE);
				if(openHouseFilterValue == null){
					openHouseFilterValue = new BooleanValueContainer(openHouseFilter);
				}
				openHouseFilterValue.setValue(openHouseOn);
				setFilterValue(FILTER_ID_OPEN_HOUSE, openHouseFilterValue);
			}
		}
	}

	/**
	 * This looks at the passed in property types and extracts all of the search
	 * filters needed for that property type.
	 *
	 * @param iPropType
	 *            the property type to retrieve the list of filters for. It
	 *            cannot be null.
	 * @return a list of SearchFilters for the given property type. This list is
	 *         unmodifiable, you can have a direct reference to the contents,
	 *         but cannot alter the list.
	 * @throws InitializationException
	 *             if {@code iPropType} is null.
	 */
	public List<SearchFilter> getSearchFilters(final PropertyType iPropType)
			throws InitializationException {
		if (iPropType == null) {
			Log.e(TAG, "No Property Type");
			throw new InitializationException(getContext(),
					R.string.generic_error_message);
		}
		// Unknown and null ids are skipped and duplicates dropped, keeping the order of the type's
		// filter ids.
		final List<SearchFilter> filters = getFiltersById(iPropType.getFilterIds());
		return Collections.unmodifiableList(filters);
	}

	public PropertyType sanitizePropertyType(PropertyType iPropType){
		try {
			for (PropertyType propType : getPropertyTypes()) {
				// Types match by short name only. The configured instance is returned, so callers
				// get its filter ids and authority rather than those of the type passed in.
				if(propType.getShortName().equals(iPropType.getShortName())){
					return propType;
				}
			}
		} catch (InitializationException e) {
			Log.w(TAG, "Filters not initialized, returning null property type for " + iPropType);
		}
		return null;
	}

	/**
	 * Populate the supplied search result's FilterValue options and 'labels'
	 * in place and return it.
	 *
	 */
	public <T extends SearchDataResult> T populateSearchData(T searchData) {

		PropertyType inputType = searchData.getPropType();
		if (inputType != null) {
			PropertyType sanePropertyType = sanitizePropertyType(inputType);
			if (sanePropertyType != null) {
				searchData.setPropType(sanePropertyType);
			}
		}

		List<SearchFilterValue> fullFilterValues = new ArrayList<SearchFilterValue>();
		if (searchData.getFilterValues() != null) {
			for (SearchFilterValue inputFilterValue : searchData
					.getFilterValues()) {
				// Each option is replaced by the matching full option from the filter's AGENT
				// options, and the filter's label is copied on. Values whose filter id is unknown
				// are kept unchanged, and the output preserves the input order.
				SearchFilter fullFilter = getSearchFilterById(inputFilterValue
						.getFilterId());
				if (fullFilter != null) {
					List<SearchFilterOption> possibleFilterValueOptions = fullFilter
							.getOptions(UserAuthority.AGENT);
					if (inputFilterValue instanceof BooleanValueContainer) {
						BooleanValueContainer booleanFilterValue = (BooleanValueContainer) inputFilterValue;
						SearchFilterOption value = booleanFilterValue
								.getValue();
						booleanFilterValue
								.setValue(getFullFilterValueOption(value,
										possibleFilterValueOptions));
						booleanFilterValue.setLabel(fullFilter.getLabel());
					} else if (inputFilterValue instanceof ListValueContainer) {
						ListValueContainer listFilterValueOption = (ListValueContainer) inputFilterValue;
						SearchFilterOption value = listFilterValueOption
								.getValue();
						listFilterValueOption.setValue(getFullFilterValueOption(
								value, possibleFilterValueOptions));
						listFilterValueOption.setLabel(fullFilter.getLabel());
					} else if (inputFilterValue instanceof MultilistValueContainer) {
						MultilistValueContainer multiListFilterValue = (MultilistValueContainer) inputFilterValue;
						List<SearchFilterOption> fullValues = new ArrayList<SearchFilterOption>();
						// When the filter has no options at all, the multilist values and label
						// are left as they came in.
						if (possibleFilterValueOptions.size() != 0) { //if no options present, do not add any values!
							for (SearchFilterOption value : multiListFilterValue
									.getValues()) {
								fullValues.add(getFullFilterValueOption(value,
										possibleFilterValueOptions));
							}
							multiListFilterValue.setValues(fullValues);
							multiListFilterValue.setLabel(fullFilter.getLabel());
						}
					} else if (inputFilterValue instanceof RangeValueContainer) {
						RangeValueContainer rangeFilterValue = (RangeValueContainer) inputFilterValue;
						// A range may have only one end; a null end stays null.
						if (rangeFilterValue.getHighValue() != null) {
							rangeFilterValue.setHighValue(getFullFilterValueOption(
									rangeFilterValue.getHighValue(),
									possibleFilterValueOptions));
						}
						if (rangeFilterValue.getLowValue() != null) {
							rangeFilterValue.setLowValue(getFullFilterValueOption(
									rangeFilterValue.getLowValue(),
									possibleFilterValueOptions));
						}
						rangeFilterValue.setLabel(fullFilter.getLabel());
					} else if (inputFilterValue instanceof StringValueContainer) {
						StringValueContainer stringFilterValue = (StringValueContainer) inputFilterValue;
						stringFilterValue.setLabel(fullFilter.getLabel());
					} else {
						Log.w(TAG,
								"Could not populate filter for type "
										+ inputFilterValue.getClass()
												.getSimpleName());
					}
					fullFilterValues.add(inputFilterValue);
				} else {
					Log.w(TAG, "Could not find filter for id '"
							+ inputFilterValue.getFilterId() + "'");
					fullFilterValues.add(inputFilterValue);
				}
			}

		}
		searchData.setFilterValues(fullFilterValues);

		return searchData;

	}

	private SearchFilterOption getFullFilterValueOption(
			SearchFilterOption option,
			List<SearchFilterOption> possibleFilterValueOptions) {
		for (SearchFilterOption fullOption : possibleFilterValueOptions) {
            // Options match by value string. A value with no matching option becomes null in the
            // populated result.
            if (fullOption.getValue().equals(option.getValue())) {
                return fullOption;
            }
        }
		Log.w(TAG, "Failed to find full filter value for " + option.getValue());
		return null;
	}

	/**
	 * This looks at the current property types and extracts all of the search
	 * filters needed for that property type.
	 *
	 * @return a list of SearchFilters for the current property type. This list
	 *         is unmodifiable, you can have a direct reference to the contents,
	 *         but cannot alter the list.
	 * @throws InitializationException
	 *             if no property type is selected.
	 */
	public List<SearchFilter> getSearchFilters()
			throws InitializationException {
		return getSearchFilters(currentPropertyType);
	}

	/**
	 * This looks for the filter value that is referenced by the passed in
	 * filter.
	 *
	 * @param iType
	 *            the type of property to retrieve the filter for.
	 * @param iFilterId
	 *            the id of the filter to retrieve the value of.
	 * @return the value of the filter, or null if iFilterId is not contained
	 *         within the {@link SearchFilterValue}s
	 */
	public SearchFilterValue getSearchFilterValue(PropertyType iType,
			String iFilterId) {
		SearchFilterValue result = null;
		Map<String, SearchFilterValue> valuesForPropType = mFilterValuesByPropType
				.get(iType);
		if (valuesForPropType != null) {
			result = valuesForPropType.get(iFilterId);
		}
		return result;
	}

	/**
	 * This looks for the filter value that is referenced by the passed in
	 * filter for the current property type.
	 *
	 * @param iFilterId
	 *            the id of the filter to retrieve the value of.
	 * @return the value of the filter, or null if iFilterId is not contained
	 *         within the FilterValues.
	 */
	public SearchFilterValue getSearchFilterValue(String iFilterId) {
		return getSearchFilterValue(currentPropertyType, iFilterId);
	}

	/**
	 * This will retrieve the list of {@link SearchFilterValue}s that are
	 * associated with the current {@link PropertyType}.
	 *
	 * @param iInlcudeUnset
	 *            if true, the returned {@link SearchFilterValue}s will include
	 *            unset values for the search filters that are represented by
	 *            the returned values. If false, only values that have been
	 *            explicitly set by a user will be returned, along with the
	 *            associated {@link SearchFilter}s
	 * @return a map of explicitly set or all (depending on the value of
	 *         {@code iIncludeUnset} values and their associated
	 *         {@link SearchFilter}s, the size of this map is the same as the
	 *         value of {@code getSearchFilters().size()} if {@code iIncludeUnset
	 *         == {@code true}
	 * @throws InitializationException
	 */
	public Map<SearchFilter, SearchFilterValue> getSearchFilterValues(
			final boolean iInlcudeUnset) throws InitializationException {
		return getSearchFilterValues(currentPropertyType, iInlcudeUnset);
	}

	/**
	 * This will retrieve the list of {@link SearchFilterValue}s that are
	 * associated with the given {@link PropertyType}.
	 *
	 * @param iType
	 *            the {@link PropertyType} to retrieve the filter values for.
	 * @param iInlcudeUnset
	 *            if true, the returned {@link SearchFilterValue}s will include
	 *            unset values for the search filters that are represented by
	 *            the returned values. If false, only values that have been
	 *            explicitly set by a user will be returned, along with the
	 *            associated {@link SearchFilter}s
	 * @return a map of explicitly set or all (depending on the value of
	 *         {@code iIncludeUnset} values and their associated
	 *         {@link SearchFilter}s, the size of this map is the same as the
	 *         value of {@code getSearchFilters(iType).size()} if {@code iIncludeUnset
	 *         == {@code true}
	 * @throws InitializationException
	 * @see #getSearchFilterValues(boolean)
	 */
	public Map<SearchFilter, SearchFilterValue> getSearchFilterValues(
			final PropertyType iType, final boolean iInlcudeUnset)
			throws InitializationException {
		final List<SearchFilter> filters = getSearchFilters(iType);
		final Map<String, SearchFilterValue> filterValues = mFilterValuesByPropType
				.get(iType);
		Map<SearchFilter, SearchFilterValue> result = Collections.emptyMap();
		if (filters != null) {
			result = new HashMap<SearchFilter, SearchFilterValue>();

			for (SearchFilter filter : filters) {
				SearchFilterValue value = null;
				if (filterValues != null) {
					value = filterValues.get(filter.getFilterId());
				}

				// A stored value counts as unset when it is missing or matches the filter's unset
				// value by type. Because the unset methods store the unset value rather than
				// removing the key, those entries drop out of the result when iInlcudeUnset is
				// false.
				if (value == null || filter.getUnsetValue().equalsType(value)) {
					if (iInlcudeUnset) {
						result.put(filter, filter.getUnsetValue());
					}
					continue;
				}

				result.put(filter, value);
			}
		}
		return result;
	}

	/**
	 * This determines if a filter value has been explicitly set for a given
	 * filter id on a certain {@link PropertyType}.
	 *
	 * @param iType
	 *            the {@link PropertyType} to check for the set status of.
	 * @param iFilterId
	 *            the id of the filter to check.
	 * @return true if a value has been explicitly set for {@code iType} and
	 *         {@code iFilterId}
	 */
	public boolean isFilterSet(final PropertyType iType,
			final String iFilterId) {
		boolean result = false;
		final Map<String, SearchFilterValue> filterValues = mFilterValuesByPropType
				.get(iType);
		if (filterValues != null) {
			// This reports key presence only, so a filter that was set and later unset (its key
			// now holding the unset value) still returns true.
			result = filterValues.containsKey(iFilterId);
		}
		return result;
	}

	/**
	 * This determines if a filter value has been explicitly set for a given
	 * filter id on the currently selected type.
	 *
	 * @param iFilterId
	 *            the id of the filter to check.
	 * @return true if a value has been explicitly set for {@code iFilterId} in
	 *         the current property type.
	 */
	public boolean isFilterSet(final String iFilterId) {
		return isFilterSet(currentPropertyType, iFilterId);
	}

	/**
	 * This sets the {@link SearchFilterValue} for the passed in filter.
	 *
	 * @param iPropType
	 *            the property type the filter value applies to
	 * @param iFilterId
	 *            the filter that is being set.
	 * @param iFilterValue
	 *            the value of the filter
	 * @param iExceptionOnInvalidState if true, an exception is thrown when the property type is unknown;
	 *                                 otherwise its value map is created.
	 */
	public void setFilterValue(final PropertyType iPropType,
			final String iFilterId, final SearchFilterValue iFilterValue, boolean iExceptionOnInvalidState) {
		Map<String, SearchFilterValue> valuesForPropertyType = mFilterValuesByPropType
				.get(iPropType);
		if (valuesForPropertyType == null) {
			if (iExceptionOnInvalidState) {
                throw new IllegalArgumentException(
                        "Set value requested for non-existant property type: "
                                + iPropType.getName());
            }
			valuesForPropertyType = new HashMap<String, SearchFilterValue>();
			mFilterValuesByPropType.put(iPropType, valuesForPropertyType);
		}

		// This check runs after a missing map may have been created, so a rejected id can still
		// leave an empty map behind for a new type.
		List<String> validFilterIds = iPropType.getFilterIds();
		if (!validFilterIds.contains(iFilterId)) {
			throw new IllegalArgumentException(
					"Set value requrested for non-existant filter: "
							+ iFilterId + " for property type "
							+ iPropType.getName());
		}

		valuesForPropertyType.put(iFilterId, iFilterValue);
	}

	/**
	 * This sets the filter value for every known property type that accepts
	 * the filter.
	 *
	 * @param iFilterId
	 *            the filter id to set
	 * @param iFilterValue
	 *            the value of the filter.
	 */
	public void setFilterValue(final String iFilterId,
			final SearchFilterValue iFilterValue) {
		for (PropertyType type : mPropertyTypes) {
			try {
				// Every known type is tried. Types whose filter ids do not include iFilterId
				// throw, are logged and skipped, so the value lands only on types that accept it.
				// The same instance is stored for each of those types, so a later change to it
				// shows in all of them.
				setFilterValue(type, iFilterId, iFilterValue, true);
			} catch (IllegalArgumentException ex) {
				Log.w(TAG, "Invalid Filter Value: (" + iFilterId + ":"
						+ iFilterValue.getDisplayableValue(null, true) + ") "
						+ ex.getMessage());
			}
		}
	}

	/**
	 * Resets state without posting events. The search term and lasso points are also cleared again
	 * through unsetAllChipFilterValues.
	 */
	public void reset() {
        setCurrentBounds(null,false);
        setCurrentLassoSearchArea(null, false);
        unsetAllFilterValues(false);
		unsetAllChipFilterValues();
    }

	public void setCurrentSearchTerm(String iTerm) {
		if (iTerm == null) {
			iTerm = "";
		}
		Log.d(TAG, "Setting search term: <" + iTerm + ">");
		currentTerm = new String(iTerm);
		// Google Maps Polygon objects must be touched on the main thread, so removal is posted
		// there. The field still refers to the removed polygon afterwards.
		getApp().getUiHandler().post(new Runnable() {

			@Override
			public void run() {
				if (currentMapPolygon != null) {
					currentMapPolygon.remove();
				}
			}
		});

		// The lasso points are cleared at once on the calling thread, ahead of the posted polygon
		// removal.
		currentLassoTerm.clear();
	}

    public void setCurrentLassoSearchArea(Polygon iPolygon, final boolean iPostEvent)
    {
        final Polygon lasso=iPolygon;
        // The stored polygon is swapped on the UI thread, so getCurrentLassoPolygon can return the
        // previous polygon until the posted task runs. The lasso points below are updated
        // immediately.
        getApp().getUiHandler().post(new Runnable() {

            @Override
            public void run() {
                if (currentMapPolygon != null) {
                    currentMapPolygon.remove();
                }
                currentMapPolygon=lasso;
            }
        });

        currentLassoTerm.clear();
        if(lasso!=null){
            for (com.google.android.gms.maps.model.LatLng latLng : lasso.getPoints()) {
                currentLassoTerm.add(new LatLng(latLng));
            }
            // A drawn lasso replaces the search term. Clearing the lasso (null) leaves the current
            // term as it was.
            currentTerm = new String("Drawn Area");
        }

        if (iPostEvent) {
            // The event flag is true only when the lasso has points.
            postToBus(new FiltersChangedEvent(!currentLassoTerm
                    .isEmpty()));
        }
    }

    public void setCurrentBounds(LatLngBounds bounds, final boolean iPostEvent)
    {
        currentBounds = bounds;
        if (iPostEvent){
            // A bounds change always posts false, unlike a lasso change.
            postToBus(new FiltersChangedEvent(false));
        }
    }

	public void unsetFilterValue(PropertyType iPropType, String iFilterId) {
		Map<String, SearchFilterValue> valuesForPropertyType = mFilterValuesByPropType
				.get(iPropType);

		SearchFilter filter = getSearchFilterById(iFilterId);
		if(valuesForPropertyType.containsKey(iFilterId)){
            valuesForPropertyType.put(iFilterId, filter.getUnsetValue());
        }

	}

	/**
	 * Remove the given filter value for the current property type.
	 *
	 * @param iFilterId
	 *            the filter id to set the filter value back to 'unset' for.
	 */
	public void unsetFilterValue(String iFilterId) {
		unsetFilterValue(currentPropertyType, iFilterId);
	}

	/**
	 * Reset all of the filter values for the current property type back to
	 * unset.
	 */
	public void unsetAllFilterValues() {
		unsetAllFiltersValuesByPropType(currentPropertyType, true);

	}

	void unsetAllFilterValues(boolean postEvents){
        unsetAllFiltersValuesByPropType(currentPropertyType, postEvents);
    }

	public void unsetAllChipFilterValues(){
		for (ChipFilter chipFilter : allChipFilters) {
			unsetFilterValue(currentPropertyType, chipFilter.getFilterId());
		}
		// Clearing the term also clears the lasso points and removes the drawn polygon.
		setCurrentSearchTerm("");
	}

	public void setAllFilterValuesToDefaults(){
		UserAuthority authority = UserAuthority.ALL;
		SessionManager sm = getSessionManager();
		// Default options are picked with AGENT authority only when an agent is logged in;
		// otherwise ALL is used.
		if(sm != null && sm.isAgentLoggedIn()){
			authority = UserAuthority.AGENT;
		}
		// The selection resets to the first known type before defaults are written.
		if(mPropertyTypes != null &&  mPropertyTypes.size() > 0){ //Default type is the first entry.
			currentPropertyType = mPropertyTypes.get(0);
		}

		if(mSearchFilters != null){
			for (SearchFilter searchFilter : mSearchFilters) {
				SearchFilterValue value = null;
				switch (searchFilter.getType()) {
					case BOOLEAN:
						// A boolean or single list filter takes its first default option. A
						// multilist takes every default option.
						for (SearchFilterOption searchFilterOption : searchFilter.getOptions(authority)) {
							if(searchFilterOption.isDefault()){
								value = new BooleanValueContainer(searchFilter);
								((BooleanValueContainer)value).setValue(searchFilterOption);
								break;
							}
						}
						break;
					case MULTI_STRLIST:
						for (SearchFilterOption searchFilterOption : searchFilter.getOptions(authority)) {
							if(searchFilterOption.isDefault()){
								if(value == null){
									value = new MultilistValueContainer(searchFilter);
								}
								((MultilistValueContainer)value).addValue(searchFilterOption);
							}
						}
						break;
					case STRLIST:
						final List<SearchFilterOption> optionsList = searchFilter.getOptions(authority);
						for (SearchFilterOption searchFilterOption : optionsList) {
							if(searchFilterOption.isDefault()){
								value = new ListValueContainer(searchFilter);
								((ListValueContainer)value).setValue(searchFilterOption);
								break;
							}
						}
						break;
					case STRING_ENTRY:
					case RANGE:
						Log.w(TAG, "Default filter value specified for string and range is unsupported.");
						break;
					default:
						break;

				}
                // Filters with no default are not touched, so an earlier value for them survives.
                // Defaults are written to every type that accepts the filter.
                if(value != null){
                    setFilterValue(searchFilter.getFilterId(), value);
                }
            }
		}
	}

	private void unsetAllFiltersValuesByPropType(PropertyType propType, final boolean iPostEvents){
		Map<String, SearchFilterValue> valuesForPropertyType = mFilterValuesByPropType
				.get(propType);
		if(valuesForPropertyType != null) {
			for (SearchFilter filter : mSearchFilters) {
				if (valuesForPropertyType.containsKey(filter.getFilterId())) {
					// The unset value overwrites the entry instead of removing it, and only ids
					// already present are touched, so filters never set stay absent from the map.
					valuesForPropertyType.put(filter.getFilterId(), filter.getUnsetValue());
				}
			}
		}

	}

	/**
	 *
	 * @param search - Search to initialize filter values from.
	 * @param iPostEvents - If true an event is posted on this Bus after the filter values are updated.
	 */
	public void setFromSearchData(final SearchDataResult search, final boolean iPostEvents){
		// A SearchData restores the term, bounds and lasso, and drops the reference to any drawn
		// polygon.
		if(search instanceof SearchData){
			SearchData sData = (SearchData) search;
			if(sData.hasTerm()){
				currentTerm = sData.getTerm();
			}else{
				currentTerm = "";
			}

			if(sData.hasBounds()){
				this.currentBounds = SearchRequestEvent.createLatLngBounds(sData.getBounds());
			}else{
				this.currentBounds = null;
			}


			ArrayList<LatLng> list = new ArrayList<LatLng>();
			if(sData.hasShape()){
				LatLng[] shape = sData.getShape();
				for (LatLng latLng : shape) {
					list.add(latLng);
				}
			}
			// The list instance is replaced, so a list obtained earlier from getLassoTerm no
			// longer reflects the current lasso.
			currentLassoTerm = list;
			currentMapPolygon = null;
		} else{
			// Any other result clears the term unless it is a SearchDataOverload, and leaves the
			// bounds and lasso as they were.
			if(!(search instanceof SearchDataOverload)){
				currentTerm = "";
			}
		}

		// Values for the search's property type are unset first, so any filter the search does not
		// carry reverts to unset instead of keeping an older value.
		unsetAllFiltersValuesByPropType(search.getPropType(), false);

		if(search.getPropType() != null){
			setSelectedPropertyType(search.getPropType());
		}

		if(search.getFilterValues() != null){
			for(SearchFilterValue value : search.getFilterValues()){
				try{
					// Passing false means a property type with no value map gets a new one instead
					// of throwing. A filter id outside the type's filter ids still throws and is
					// only logged, so the remaining values are still applied.
					setFilterValue(search.getPropType(), value.getFilterId(), value, false);
				}catch(IllegalArgumentException ex){
					Log.e(TAG, "Failed to update filter (" + value.getDisplayableValue(getContext(), true) + ")", ex);
				}
			}
		}

		if(iPostEvents){
			postToBus(new FiltersChangedEvent(true));
		}
	}

	/**
	 * This is a private convenience method that looks up each id in the
	 * known filters to return a list of applicable filters.
	 *
	 * @param ids
	 *            the ids of the filters to return
	 * @return a list of the matching {@link SearchFilter}s from
	 *         {@link #mSearchFilters}, without duplicates
	 */
	private List<SearchFilter> getFiltersById(List<String> ids) {
		List<SearchFilter> results = Collections.emptyList();
		if (ids != null) {
			results = new ArrayList<SearchFilter>(ids.size());
			for (String id : ids) {
				if (id != null) {
					SearchFilter filter = getSearchFilterById(id);
					// Duplicate ids map to the same filter instance, which is added only once.
					if (filter != null && !results.contains(filter)) {
						results.add(filter);
					}
				}
			}
		}
		return results;
	}

	public SearchFilter getSearchFilterById(String id) {
		SearchFilter result = null;
		// There is no early break, so if two filters share an id, the last one in the list wins.
		for (SearchFilter filter : mSearchFilters) {
			if (id.equals(filter.getFilterId())) {
				result = filter;
			}
		}
		return result;
	}

	/**
	 * @return the value of the current text-based search term. This term is the
	 *         free form text that is used to search for matches.
	 */
	public String getCurrentSearchTerm() {
		return currentTerm;
	}

	/**
	 * @return the list of LatLngs (polygon) drawn on the last search request
	 */
	public List<LatLng> getLassoTerm() {
		// Returns the field itself, so callers share the live list that setCurrentSearchTerm and
		// setCurrentLassoSearchArea clear in place.
		return currentLassoTerm;
	}

	/**
	 * @return draw shape overlay
	 */
	public Polygon getCurrentLassoPolygon() {
		return currentMapPolygon;
	}

	/**
	 * @return the bounds to display results.
	 */
	public LatLngBounds getCurrentSearchBounds() {
		return currentBounds;
	}

	/**
	 * Returns the stored list itself; unsetAllChipFilterValues walks whatever list is held here.
	 */
	public ArrayList<ChipFilter> getAllChipFilters() {
		return allChipFilters;
	}

	public void setAllChipFilters(ArrayList<ChipFilter> allChipFilters) {
		this.allChipFilters = allChipFilters;
	}

	@Override
	public String getBasename() {
		return FILTERS_RESOURCE_NAME;
	}

	@Override
	public boolean staticFileAvailable(File location, boolean updated)
			throws Exception {
		boolean result = false;

		// parse the indicated file
		SearchFilterConfig filterConfig = JsonUtil.parse(location,
				SearchFilterConfig.class);
		mSearchFilters = filterConfig.getSearchFilters();
		mPropertyTypes = filterConfig.getPropertyTypes();
		// The filter and property type lists are replaced wholesale on every parse, and each known
		// type gets its own empty value map. The map must be built after mPropertyTypes is
		// assigned because it is sized from that list.
		mFilterValuesByPropType = new HashMap<PropertyType, Map<String, SearchFilterValue>>(
				mPropertyTypes.size());
		// With no property types, the method returns false, no value maps are created and
		// currentPropertyType keeps whatever it held before.
		if (mPropertyTypes.size() > 0) {
			currentPropertyType = mPropertyTypes.get(0);

			for (PropertyType pt : mPropertyTypes) {
				mFilterValuesByPropType.put(pt,
						new HashMap<String, SearchFilterValue>());
			}

			result = true;
		}
		return result;
	}

	@Override
	public void staticFileError() throws Exception {
		throw new Exception("Failed to get filters from static file.");
	}

	@Override
	public void staticFileIgnored() throws Exception {
		Log.w(TAG, "Failed to get filters from static file.");
		// An ignored filter file is handled the same as a failed one, so this always throws.
		staticFileError();
	}

}
