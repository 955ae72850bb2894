/*
 * Shows the available property types as a single-choice list, marks the type currently selected in
 * the filters manager, and on a tap stores the tapped type as the new selection, posts an
 * analytics event and closes the hosting activity. The list is filled by updateUi. updateUi is
 * tried once when the view is created and again whenever a COMPLETE loading event arrives on the
 * bus. A list that could not be built because the filters were not yet initialized is therefore
 * filled in later.
 */
package com.obdaro.android.ui.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdaro.android.R;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.LoadingEvent;
import com.obdaro.android.data.exceptions.InitializationException;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.data.search.listings.PropertyType;
import com.obdaro.android.publishers.FiltersManager;
import com.obdaro.android.ui.BaseFragment;
import com.obdaro.android.ui.DoAppActivityInterface;
import com.obdaro.android.util.Log;
import com.squareup.otto.Subscribe;

import java.util.List;

public class ModifyPropertyTypeFragment extends BaseFragment {
    private final static String TAG = ModifyPropertyTypeFragment.class.getSimpleName();
    private ListView optionsListView;

    /**
     * Bus subscriber. Only COMPLETE events that arrive while a state exists rebuild the list. An
     * InitializationException at that point is logged at assert level and not retried.
     */
    @Subscribe
    public void onConnectionChanged(LoadingEvent event) {
        if(LoadingEvent.Type.COMPLETE.equals(event.getType())) {
            if(getState()!=null) {
                try {
                    updateUi();
                } catch (InitializationException e) {
                    Log.wtf(TAG, "Failed to initialize filters but this was on a loading complete.  That seems bad.");
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_filter_list, container, false);
        View buttonsView = view.findViewById(R.id.filter_list_button_view);
        // The layout's button bar is hidden because a tap on a row alone commits the choice.
        buttonsView.setVisibility(View.GONE);
        optionsListView = (ListView)view.findViewById(R.id.optionsListView);
        // Single choice mode keeps one checked row. The click handler reads that row back through
        // getCheckedItemPosition, and updateUi sets it through setItemChecked.
        optionsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        optionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                parent.getItemAtPosition(position);
                try {
                    @SuppressWarnings(value = "unchecked")
                    PropertyType newPropertyType = getState().getFiltersManager().getPropertyTypes().get(optionsListView.getCheckedItemPosition());
                    getState().getFiltersManager().setSelectedPropertyType(newPropertyType);
                    postToBus(new GoogleAnalyticEvent("Search Control", "search edit property type"));
                    Activity activity = getActivity();
                    // getActivity returns null once the fragment is detached, so finish is only
                    // called when an activity is present.
                    if(activity!=null) {
                        activity.finish();
                    }
                } catch (InitializationException e) {
                    Log.w(TAG, "Filters not initialized, ignoring click");
                }
            }
        });
        // On the first attempt the filters may not be ready. In that case the list stays empty
        // until onConnectionChanged sees a COMPLETE event.
        try {
            updateUi();
        } catch (InitializationException e) {
            Log.w(TAG, "Filters not initialized, updating ui when that is complete");
        }
        return view;
    }

    /**
     * Every read from the filters manager happens before updateAdapter. An InitializationException
     * therefore leaves the current list untouched and is passed to the caller to log.
     */
    public void updateUi() throws InitializationException {
        FiltersManager filtersManager = getState().getFiltersManager();
        final PropertyType selectedType = filtersManager.getSelectedPropertyType();
        final List<PropertyType> options = filtersManager.getPropertyTypes();
        updateAdapter(options);
        if(selectedType!=null) {
            // indexOf relies on PropertyType equality. The adapter is replaced first, so the
            // checked index refers to the new rows.
            final int selectedIndex = options.indexOf(selectedType);
            optionsListView.setItemChecked(selectedIndex, true);
        }
    }

    public void updateAdapter(final List<PropertyType> options) {
        // Each call replaces the previous adapter. Rows use search_filter_row, and each
        // PropertyType's toString supplies the row text.
        ArrayAdapter<PropertyType> filterAdapter = new ArrayAdapter<PropertyType>(getActivity(), R.layout.search_filter_row, options);
        optionsListView.setAdapter(filterAdapter);
    }

    @Override
    public ActionBarInfoChangeEvent getActionBarInfo(DoAppActivityInterface activity, boolean initialRequest) {
        // Supplies only a title resource and ignores both arguments.
        return ActionBarInfoChangeEvent.create(R.string.filters_property_type_title);
    }
}
