/*
 * Drives the search filter list from shared AppState. getItem maps positions to rows: a header,
 * then the selected property type when the filters manager shows property types, then the cached
 * availableFilters. getItemViewType classifies each item, and getView inflates the matching
 * layout, wires its click and fills it from the object getDataByViewType resolves. The cache is
 * rebuilt on filter-change and load-complete bus events and swapped in on the UI thread. Clicking
 * a normal filter opens an editor in another activity, while clicking a boolean filter toggles its
 * stored value in place.
 */
package com.obdaro.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obdaro.android.AppState;
import com.obdaro.android.DoAppApplication;
import com.obdaro.android.R;
import com.obdaro.android.data.ExtListEnum;
import com.obdaro.android.data.events.FiltersChangedEvent;
import com.obdaro.android.data.events.LoadingEvent;
import com.obdaro.android.data.exceptions.InitializationException;
import com.obdaro.android.data.search.listings.PropertyType;
import com.obdaro.android.data.search.listings.filters.BooleanValueContainer;
import com.obdaro.android.data.search.listings.filters.SearchFilter;
import com.obdaro.android.data.search.listings.filters.SearchFilterType;
import com.obdaro.android.data.search.listings.filters.SearchFilterValue;
import com.obdaro.android.data.session.UserAuthority;
import com.obdaro.android.publishers.FiltersManager;
import com.obdaro.android.ui.search.ModifyFilterFragment;
import com.obdaro.android.ui.search.ModifyPropertyTypeFragment;
import com.obdaro.android.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Items are plain Objects because rows mix headers, a property type and filters. Nothing is added
 * to ArrayAdapter's own list; count and item lookup are overridden to read the filters manager and
 * availableFilters instead.
 */
public class FilterListAdapter extends ArrayAdapter<Object> {

    private static final String TAG = FilterListAdapter.class.getSimpleName();

    /**
     * Host screen, cast to Activity both for posting to the UI thread and for starting the editor
     * activity, so the object passed in must be an Activity.
     */
    private final DoAppActivityInterface activity;

    /**
     * Filters listed below the headers. It is assigned on the UI thread by the bus handlers and
     * read by getCount and getItem to size and index the rows.
     */
    private List<SearchFilter> availableFilters;
    private final AppState state;

    /**
     * Values returned by getItemViewType. ListView needs each of them to be below
     * getViewTypeCount.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_PROPERTY_TYPE = 1;
    public static final int TYPE_FILTER_NORMAL = 2;
    public static final int TYPE_FILTER_BOOLEAN = 3;

    @SuppressWarnings("unused") //Used by BUS
    @Subscribe
    public void onFiltersChanged(FiltersChangedEvent event) {
        // Bus events can arrive off the main thread, and notifyDataSetChanged must run on it, so
        // the new list is swapped in and notified there. The cast needs the activity to be an Activity.
        final List<SearchFilter> filters = getAvailableFilters();
        ((Activity) activity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                availableFilters = filters;
                notifyDataSetChanged();
            }
        });
    }

    @SuppressWarnings("unused") //Used by BUS
    @Subscribe
    public void onLoadingEvent(LoadingEvent event) {
        // Only a COMPLETE loading event on an initialized app rebuilds the list; any other event
        // type, or an app that is not yet initialized, leaves the current list and view as they
        // are.
        if (LoadingEvent.Type.COMPLETE.equals(event.getType()) && getApp().getState().isInitialized()) {
            final List<SearchFilter> filters = getAvailableFilters();

            ((Activity)activity).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    availableFilters = filters;
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The application is handed to ArrayAdapter as its context, and getApp casts that context
     * back, so it must be the DoAppApplication. The cache is filled before bus registration, so
     * getCount never finds it null.
     */
    public FilterListAdapter(DoAppApplication app, DoAppActivityInterface iActivity) {
        super(app, android.R.layout.simple_list_item_1);
        state = app.getState();
        activity = iActivity;
        availableFilters = getAvailableFilters();
        app.getBus().register(this);
    }

    /**
     * Keeps only filters that offer more than one option to the current user's authority, and
     * drops the radius filter whose id comes from the ext list; for example a filter with a single
     * option for this user is hidden. If the radius id is null, equals is false and no filter is
     * dropped for it. An InitializationException or NullPointerException returns the list gathered
     * so far, empty when the failure comes before the loop, so callers never get null.
     */
    private List<SearchFilter> getAvailableFilters() {
        List<SearchFilter> filters = new ArrayList<SearchFilter>();
        try {
            UserAuthority auth = state.getSessionManager().getUserAuthority();
            String radiusFilterId = getApp().getState().getExtList().getString(ExtListEnum.DOAPP_RADIUS_FILTER_ID);
            for (SearchFilter filter : state.getFiltersManager().getSearchFilters()) {
                if (filter.getOptions(auth).size() > 1 && !filter.getFilterId().equals(radiusFilterId)) {
                    filters.add(filter);
                }
            }
        }
        catch(InitializationException e)
        {
            Log.w(TAG, "Couldn't get filters because the app is not initialized");
        } catch (NullPointerException ex){
            Log.w(TAG, "Couldn't get filters because the app is not initialized (null session manager)", ex);
        }
        return filters;
    }

    private DoAppApplication getApp() {
        return ((DoAppApplication) getContext());
    }

    /**
     * One row for the filters header, two more for the property type header and the selected type
     * when the manager shows property types, plus one per cached filter. With property types and 4
     * filters the count is 1 + 2 + 4 = 7; without property types it would be 1 + 4 = 5.
     */
    @Override
    public int getCount() {
        int count = 1;
        FiltersManager mgr = state.getFiltersManager();

        if (mgr != null && mgr.isShowPropertyTypes()) {
            count += 2;
        }

        return count + availableFilters.size();
    }

    /**
     * Subtracting the header rows from position gives the index into availableFilters, and a
     * negative index means a header or the property type row. With property types shown, positions
     * 0 to 2 are the property type header, the selected type and the filters header, and position
     * 5 gives 5 - 1 - 2 = 2, the third filter. Without them only position 0 is a header and
     * position 1 is the first filter.
     */
    @Override
    public Object getItem(int position) {

        int filterIndex = position - 1;

        Object o = null;

        FiltersManager mgr = state.getFiltersManager();

        boolean isShowPropertyType = mgr != null && mgr.isShowPropertyTypes();

        if(isShowPropertyType)
        {
            filterIndex -= 2;
        }

        if(filterIndex < 0)
        {
            if(isShowPropertyType)
            {
                switch(position)
                {
                    case 0:
                        o = new FilterListHeader(R.string.filters_property_type_header);
                        break;
                    case 1:
                        try
                        {
                            o = mgr.getSelectedPropertyType();
                        }
                        catch(InitializationException e)
                        {
                            o = new PropertyType("", "", UserAuthority.ALL.getAuthorityName(), null, "");
                        }
                        break;
                    case 2:
                        o = new FilterListHeader(R.string.filters_filter_header);
                        break;
                }
            }
            else
            {
                o = new FilterListHeader(R.string.filters_filter_header);
            }
        }
        else
        {
            o = availableFilters.get(filterIndex);
        }

        return o;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Captured once when the row is bound and used by the normal-filter click handler and by
        // the colour lookup further down.
        final FiltersManager mgr = state.getFiltersManager();

        final Object menuItem = getItem(position);

        int itemViewType = getItemViewType(position);

        View view;
        LayoutInflater inflater = LayoutInflater.from(getContext());

        switch(itemViewType)
        {
            case TYPE_PROPERTY_TYPE:
                view = inflater.inflate(R.layout.search_filterlist_row_property_type, parent, false);

                if(view != null)
                {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the property type picker; it takes no arguments, so an empty
                            // bundle is passed.
                            startActivity(ModifyPropertyTypeFragment.class, new Bundle());
                        }
                    });
                }
                break;
            case TYPE_FILTER_NORMAL:
                view = inflater.inflate(R.layout.search_filterlist_row_filter, parent, false);

                if(view != null)
                {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SearchFilter filter = (SearchFilter)menuItem;
                            try {
                                // The editor receives the value stored for the currently selected
                                // property type, or the filter's unset value when none is stored,
                                // so it opens with a value even for a filter the user never set.
                                SearchFilterValue value = mgr.getSearchFilterValue(mgr.getSelectedPropertyType(), filter.getFilterId());
                                if(value == null)
                                {
                                    value = filter.getUnsetValue();
                                }
                                Bundle args = new Bundle();
                                args.putSerializable(ModifyFilterFragment.EXTRA_SEARCH_FILTER, filter);
                                args.putSerializable(ModifyFilterFragment.EXTRA_SEARCH_FILTER_VALUE, value);
                                startActivity(ModifyFilterFragment.class, args);
                            }
                            catch(InitializationException e)
                            {
                                Log.w(TAG, "Filters aren't initialized, ignoring click.");
                            }
                        }
                    });
                }
                break;
            case TYPE_FILTER_BOOLEAN:
                view = inflater.inflate(R.layout.search_filterlist_row_filter_boolean, parent, false);

                if(view != null)
                {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Fetched again at click time rather than using the manager captured
                            // when the row was bound.
                            FiltersManager mgr = state.getFiltersManager();
                            SearchFilter filter = (SearchFilter)menuItem;
                            try {
                                SearchFilterValue value = mgr.getSearchFilterValue(mgr.getSelectedPropertyType(), filter.getFilterId());
                                if(value == null)
                                {
                                    value = filter.getUnsetValue();
                                }

                                // getItemViewType gives this layout only to BOOLEAN filters, so
                                // this check matches the row type.
                                if(SearchFilterType.BOOLEAN.equals(filter.getType()))
                                {
                                    BooleanValueContainer boolValue = null;
                                    // A stored value of any other class is replaced by a fresh
                                    // container for this filter before it is toggled.
                                    if(value instanceof BooleanValueContainer)
                                    {
                                        boolValue = (BooleanValueContainer) value;
                                    }
                                    else
                                    {
                                        boolValue = new BooleanValueContainer(filter);
                                    }

                                    //Toggle the value
                                    boolValue.toggleValue(getApp().getState().getSessionManager(), filter);


                                    CompoundButton toggle = (CompoundButton)v.findViewById(R.id.filters_list_toggle);

                                    // A toggled value of "0" removes the filter from the manager
                                    // and unchecks the switch; any other value is stored under the
                                    // filter id and checks it. The switch is set directly from the
                                    // same result the manager receives.
                                    if(boolValue.getValue().getValue().equals("0"))
                                    {
                                        mgr.unsetFilterValue(value.getFilterId());
                                        if(toggle != null)
                                        {
                                            toggle.setChecked(false);
                                        }
                                    }
                                    else
                                    {
                                        mgr.setFilterValue(value.getFilterId(), boolValue);
                                        if(toggle != null)
                                        {
                                            toggle.setChecked(true);
                                        }
                                    }

                                }
                            }
                            catch(InitializationException e)
                            {
                                Log.w(TAG, "Filters aren't initialized, ignoring click.");
                            }
                        }
                    });
                }
                break;
            default: //Header
                view = inflater.inflate(R.layout.search_filterlist_row_header, parent, false);
                break;
        }

        // Either view may be absent from a given row layout; the value view is null-checked before
        // use below.
        TextView filterNameView = (TextView)view.findViewById(R.id.search_filterlist_row_filter_name);
        TextView filterValueView = (TextView)view.findViewById(R.id.search_filterlist_row_filter_value);


        // Headers and the property type pass through unchanged, while filter rows resolve to their
        // stored value or the filter's unset value.
        Object dataRepresentation = getDataByViewType(itemViewType, menuItem);


        if(dataRepresentation instanceof FilterListRowInterface)
        {
            FilterListRowInterface filterMenuItem = (FilterListRowInterface)dataRepresentation;
            // Names and values are parsed as HTML, so they may carry markup such as bold or line
            // breaks.
            filterNameView.setText(Html.fromHtml(filterMenuItem.getFilterName(getContext())));

            // Rows that open an editor get the disclosure arrow on the right; an icon of 0 draws
            // nothing on the left.
            if(((FilterListRowInterface)dataRepresentation).showSelectableIndicator())
            {
                filterNameView.setCompoundDrawablesWithIntrinsicBounds(filterMenuItem.getIcon(), 0, R.drawable.disclosure, 0);
            }
            else
            {
                filterNameView.setCompoundDrawablesWithIntrinsicBounds(filterMenuItem.getIcon(), 0, 0, 0);
            }

            String filterValue = filterMenuItem.getFilterValue(getContext());


            if(filterValueView != null && filterValue != null)
            {
                filterValueView.setText(Html.fromHtml(filterValue));

                int color = getContext().getResources().getColor(R.color.search_filter_default_color);

                // A value whose type differs from the filter's unset value is drawn in the
                // selected colour, otherwise the default colour stays. Headers return a null value
                // and skip this whole block.
                if(filterMenuItem instanceof SearchFilterValue)
                {
                    SearchFilterValue searchFilterValue = (SearchFilterValue) filterMenuItem;
                    if(!searchFilterValue.equalsType(mgr.getSearchFilterById(searchFilterValue.getFilterId()).getUnsetValue()))
                    {
                        color = getContext().getResources().getColor(R.color.search_filter_selected_color);
                    }
                }

                filterValueView.setTextColor(color);
            }


            // Only layouts holding filters_list_toggle have the switch, and it is set from
            // isChecked each time the row is bound.
            CompoundButton toggle = (CompoundButton)view.findViewById(R.id.filters_list_toggle);

            if(toggle != null)
            {
                toggle.setChecked(filterMenuItem.isChecked());
            }
        }
        else
        {
            // Items that do not implement the row interface show their class name, or are only
            // logged when the layout has no name view.
            if(filterNameView != null)
            {
                filterNameView.setText("Unknown Type: " + menuItem.getClass().getSimpleName());
            }
            else
            {
                Log.e("FilterList", "Filter List: " + menuItem.getClass().getSimpleName());
            }
        }
        return view;
    }

    private void startActivity(Class<? extends BaseFragment> fragmentClass, Bundle args) {
        Activity thisActivity = (Activity)activity;
        Intent intent = new Intent(thisActivity, SingleFragmentActivity.class);
        // The host activity reads the fragment class from this key, and the caller's bundle is
        // changed in place. REQUEST_MODIFY_FILTER tags the result returned to this activity.
        args.putString("EXTRA_FRAGMENT_CLASS", fragmentClass.getCanonicalName());
        intent.putExtras(args);
        thisActivity.startActivityForResult(intent, NavDrawerActivity.REQUEST_MODIFY_FILTER);
    }

    /**
     * Filter rows resolve to the value stored for the selected property type; the filter's unset
     * value is used instead when filters are not initialized, when nothing is stored, or when the
     * stored value has the same type as the unset one. Header and property type rows are returned
     * as they are.
     */
    private Object getDataByViewType(int itemViewType, Object menuItem)
    {
        FiltersManager mgr = state.getFiltersManager();

        Object o = null;

        switch (itemViewType)
        {
            case TYPE_HEADER:
            case TYPE_PROPERTY_TYPE:
                o = menuItem;
                break;
            case TYPE_FILTER_BOOLEAN:
            case TYPE_FILTER_NORMAL:


                SearchFilterValue value = null;
                SearchFilter filter = (SearchFilter)menuItem;
                try
                {
                    value = mgr.getSearchFilterValue(mgr.getSelectedPropertyType(), filter.getFilterId());
                    o = value;
                }
                catch(InitializationException e)
                {
                    Log.w(TAG, "Filters aren't initialized, using unset value.");
                }


                // o is non-null only after value was assigned, so equalsType is reached only on a
                // non-null value.
                if(o == null || value.equalsType(filter.getUnsetValue()))
                {
                    o = filter.getUnsetValue();
                }

                break;
        }

        return o;
    }

    /**
     * ListView needs each getItemViewType result to lie between 0 and this count minus one; the
     * four TYPE constants use 0 to 3.
     */
    @Override
    public int getViewTypeCount() {
        return 5;
    }

    /**
     * Classifies by the item's class: headers, property types, and filters split by BOOLEAN type.
     * Anything else, including a null item, falls back to the header type.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);

        if(item instanceof FilterListHeader)
        {
            return TYPE_HEADER;
        }
        else if(item instanceof PropertyType)
        {
            return TYPE_PROPERTY_TYPE;
        }
        else if(item instanceof SearchFilter)
        {
            SearchFilter filter = (SearchFilter)item;

            SearchFilterType filterType = filter.getType();
            if(SearchFilterType.BOOLEAN.equals(filterType))
            {
                return TYPE_FILTER_BOOLEAN;
            }
            else
            {
                return TYPE_FILTER_NORMAL;
            }
        }

        return TYPE_HEADER;
    }
}
