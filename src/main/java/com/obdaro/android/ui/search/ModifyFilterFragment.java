/*
 * Lets the user edit one search filter and stores the result through the filters manager. The
 * filter and its saved value come in the fragment arguments, and the filter type picks one of four
 * editors: free text, single-choice list, multi-choice list or a low/high range. Each editor
 * builds a value container, or the filter's unset value when nothing is chosen, and saves it. It
 * then logs an analytics event and finishes the activity. The options list is loaded once in
 * onCreateView, and every list index in the other methods refers to its order; any initial scroll
 * is kept and run in onViewCreated.
 */
package com.obdaro.android.ui.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaro.android.R;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.LoadingEvent;
import com.obdaro.android.data.exceptions.InitializationException;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.data.search.listings.PropertyType;
import com.obdaro.android.data.search.listings.filters.ListValueContainer;
import com.obdaro.android.data.search.listings.filters.MultilistValueContainer;
import com.obdaro.android.data.search.listings.filters.RangeValueContainer;
import com.obdaro.android.data.search.listings.filters.SearchFilter;
import com.obdaro.android.data.search.listings.filters.SearchFilterOption;
import com.obdaro.android.data.search.listings.filters.SearchFilterValue;
import com.obdaro.android.data.search.listings.filters.StringValueContainer;
import com.obdaro.android.data.session.UserAuthority;
import com.obdaro.android.publishers.FiltersManager;
import com.obdaro.android.publishers.SessionManager;
import com.obdaro.android.ui.BaseFragment;
import com.obdaro.android.ui.DoAppActivityInterface;
import com.obdaro.android.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ModifyFilterFragment extends BaseFragment {

    /**
     * Argument keys get the class's simple name as a prefix; getSearchFilter and
     * getSearchFilterValue read their Serializable values back.
     */
    public static final String EXTRA_SEARCH_FILTER = ModifyFilterFragment.class
            .getSimpleName() + ":SEARCH_FILTER";
    public static final String EXTRA_SEARCH_FILTER_VALUE = ModifyFilterFragment.class
            .getSimpleName() + ":EXTRA_SEARCH_FILTER_VALUE";

    private static final String TAG = ModifyFilterFragment.class
            .getSimpleName();

    /**
     * Options for the current user's authority, in the filter's own order, set in onCreateView
     * before any editor is built. getMinRange, getMaxRange and the index lookups all count
     * positions in this list, not in the possibly reversed adapters.
     */
    private List<SearchFilterOption> mOptions;

    /**
     * Range selections shared by the item-click handlers, the clear button and the OK button; null
     * means that end of the range is open. When both are null the OK button stores the unset
     * value.
     */
    private SearchFilterOption mSelectedMinValue;
    private SearchFilterOption mSelectedMaxValue;
    /**
     * Static, so once a non-zero height is measured it is reused by every instance of this
     * fragment; a zero result is measured again on the next call.
     */
    private static int previewLabelHeight = 0;
    // Deferred action (initial scrolling) run once the view has been created
    private Runnable onViewCreated = null;


    /**
     * Otto bus subscriber, registered in onResume. Only COMPLETE loading events refresh the action
     * bar, and only when state and a filters manager are present.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onConnectionChanged(LoadingEvent event){
        if(LoadingEvent.Type.COMPLETE.equals(event.getType())) {
            if(getState()!=null) {
                FiltersManager filtersManager = getState().getFiltersManager();
                if(filtersManager!=null)
                    updateActionBar(filtersManager);
            }
        }
    }

    /**
     * Reads the min label's height from the given root view the first time it is non-zero. If the
     * label is not laid out yet, the height is 0 and nothing is cached.
     */
    private static int getPreviewLabelHeight(View parentRootView){

        if(previewLabelHeight==0){
            View minLabel = parentRootView.findViewById(R.id.minLabel);
            previewLabelHeight = minLabel.getHeight();
        }
        return previewLabelHeight;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The runnable is set while onCreateView builds a list editor, so it runs here once the
        // view exists. It is cleared after running, so it runs only once until onCreateView sets a
        // new one.
        if(onViewCreated != null){
            onViewCreated.run();
            onViewCreated = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View topView = null;
        final SearchFilter filter = getSearchFilter();
        final SearchFilterValue savedFilterValue = getSearchFilterValue();

        // mOptions must be filled before the switch, because every editor builder reads it.
        // Without a session manager, options for every authority are shown.
        if (filter != null) {
            final SessionManager sessionManager = getState().getSessionManager();
            if(sessionManager != null){
                mOptions = filter.getOptions(sessionManager.getUserAuthority());
            } else {
                mOptions = filter.getOptions(UserAuthority.ALL);
            }
            switch (filter.getType()) {
                case RANGE:
                    topView = onCreateForRangeValues(
                            inflater,
                            container,
                            filter,
                            savedFilterValue);
                    break;
                case STRING_ENTRY:
                    topView = onCreateForStringValues(
                            inflater,
                            container,
                            filter,
                            savedFilterValue);
                    break;
                case MULTI_STRLIST:
                    topView = onCreateForMultilistValues(inflater, container,
                            filter, savedFilterValue);
                    break;
                case STRLIST:
                    topView = onCreateForListValues(inflater, container,
                            filter,
                            savedFilterValue);
                    break;
                default:
                    Log.e(ModifyFilterFragment.TAG, "Did not find filter extra!");
                    break;
            }
        }
        // A missing filter or an unknown filter type leaves topView null; the host activity is
        // then finished and null is returned as the view.
        if (topView == null) {
            getActivity().finish();
        }

        return topView;
    }

    /**
     * Refreshes the action bar from the stored value each time the fragment resumes, then
     * subscribes to the bus so later COMPLETE loading events refresh it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        FiltersManager filtersManager = getState().getFiltersManager();
        if(filtersManager != null){
            updateActionBar(filtersManager);
        }

        register(this);
    }

    /**
     * Returns an empty info object; the real title and value text are set later by
     * updateActionBar.
     */
    @Override
    public ActionBarInfoChangeEvent getActionBarInfo(DoAppActivityInterface activity, boolean initialRequest) {
        return ActionBarInfoChangeEvent.create();
    }

    /**
     * Runs on the UI thread. The title is the filter's label, or an empty string when no filter
     * argument exists. The value text shows the stored value for the selected property type. The
     * unset value's text is shown when nothing is stored or the stored value has the same type as
     * the unset value.
     */
    private void updateActionBar(final FiltersManager filtersManager){
        runOnUiThread(new RunnableFragment(){

            @Override
            public void run() {
                final SearchFilter filter = getSearchFilter();
                String titleString = "";

                if(filter!=null) {
                    titleString = filter.getLabel();
                }

                final PropertyType selectedPropertyType;

                try {
                    selectedPropertyType = filtersManager.getSelectedPropertyType();
                    final SearchFilterValue searchFilterValue = filtersManager.getSearchFilterValue(selectedPropertyType, filter.getFilterId());
                    final String valueText;

                    if(searchFilterValue == null
                            || searchFilterValue.equalsType(filter.getUnsetValue()))
                        valueText = filter.getUnsetValue().getDisplayableValue(getActivity(), false);
                    else
                        valueText = searchFilterValue.getDisplayableValue(getActivity(), false);
                    setActionBarInfo(titleString, valueText);
                }
                catch(InitializationException e){
                    Log.w(TAG,"Updating actionbar but app state isn't ready");
                }

            }
        });

    }

    /**
     * Free-text editor: nothing is saved until OK is pressed. The saved text, if any, is restored
     * into the field first.
     */
    private View onCreateForStringValues(
            LayoutInflater inflater,
            final ViewGroup container,
            final SearchFilter filter,
            SearchFilterValue savedFilterValue) {
        View topView;
        topView = inflater.inflate(R.layout.search_filter_string, container,
                false);

        final EditText editText = (EditText) topView
                .findViewById(R.id.optionsEditText);

        topView.findViewById(R.id.filter_list_ok_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FiltersManager fm = getState().getFiltersManager();
                        String value = editText.getText().toString();
                        SearchFilterValue bean = null;
                        // Blank or whitespace-only input stores the unset value. Other input is
                        // trimmed and used as both fields of a new option, available to all
                        // authorities and not flagged as default.
                        if (value == null || value.trim().length() == 0) {
                            bean = filter.getUnsetValue();
                        } else {
                            StringValueContainer sfv = new StringValueContainer(
                                    filter);
                            sfv.setValue(new SearchFilterOption(
                                    value.trim(), value.trim(), UserAuthority.ALL, false));
                            bean = sfv;
                        }
                        fm.setFilterValue(filter.getFilterId(), bean);
                        postToBus(new GoogleAnalyticEvent(
                                "Search Control", "search edit filter", filter.getFilterId()));
                        getActivity().finish();
                    }
                });
        // The saved value is only restored when it is a string container, so a value of another
        // type leaves the field empty.
        if (savedFilterValue != null
                && savedFilterValue instanceof StringValueContainer) {
            StringValueContainer vc = (StringValueContainer) savedFilterValue;
            editText.setText(vc.getValue().getValue());
        }

        // Clear only empties the text field; the stored value changes only when OK is pressed.
        View clearButton = topView.findViewById(R.id.filter_list_clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        return topView;
    }

    /**
     * Single-choice editor: a tap saves right away and finishes the activity, so the OK/cancel
     * button bar is hidden. Rows come from getOptions, which may be reversed.
     */
    private View onCreateForListValues(LayoutInflater inflater,
                                       ViewGroup container, final SearchFilter filter,
                                       SearchFilterValue savedFilterValue) {

        View topView;
        topView = inflater.inflate(R.layout.search_filter_list, container,
                false);

        final ListView optionsListView = (ListView) topView
                .findViewById(R.id.optionsListView);

        List<SearchFilterOption> options = getOptions(filter);
        ArrayAdapter<SearchFilterOption> filterAdapter = new ArrayAdapter<SearchFilterOption>(
                getActivity(), R.layout.search_filter_radio_row, options);

        View buttons = topView.findViewById(R.id.filter_list_button_view);
        buttons.setVisibility(View.GONE);
        optionsListView.setAdapter(filterAdapter);
        optionsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        optionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView,
                                    int index, long id) {
                FiltersManager fm = getState().getFiltersManager();
                SearchFilterValue bean = null;
                // With no checked row, the unset value is stored.
                if (optionsListView.getCheckedItemPosition() == ListView.INVALID_POSITION) {
                    bean = filter.getUnsetValue();
                } else {
                    ListValueContainer sfv = new ListValueContainer(filter);
                    int selectedPostion = optionsListView
                            .getCheckedItemPosition();
                    // The first option, whichever row a reversed list shows it in, and any option
                    // flagged as default are both stored as the unset value, never as a list value.
                    SearchFilterOption filterOption = (SearchFilterOption) adapterView
                            .getItemAtPosition(selectedPostion);
                    if (mOptions.indexOf(filterOption) == 0 || filterOption.isDefault()) {
                        bean = filter.getUnsetValue();
                    } else {
                        sfv.setValue(filterOption);
                        bean = sfv;
                    }
                }
                // The value is stored under the filter's id, an analytics event is posted, and the
                // activity is closed, all in the same tap.
                fm.setFilterValue(filter.getFilterId(), bean);
                postToBus(new GoogleAnalyticEvent(
                        "Search Control", "search edit filter", filter.getFilterId()));
                getActivity().finish();
            }
        });
        // The saved option is looked up in the displayed list, not in mOptions, so the checked row
        // matches what is on screen even when the list is reversed. The scroll is deferred to
        // onViewCreated.
        if (savedFilterValue != null
                && savedFilterValue instanceof ListValueContainer) {
            ListValueContainer vc = (ListValueContainer) savedFilterValue;
            SearchFilterOption value = vc.getValue();
            if (value != null) {
                final int index = options.indexOf(value);
                optionsListView.setItemChecked(index, true);
                onViewCreated = new Runnable(){
                    @Override
                    public void run() {
                        scrollTo(optionsListView, index);
                    }
                };
            }
        }

        // Only unchecks the current row; with no OK button, nothing is stored by this.
        View clearButton = topView.findViewById(R.id.filter_list_clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = optionsListView.getCheckedItemPosition();
                if (ListView.INVALID_POSITION != index){
                    optionsListView.setItemChecked(index, false);
                }
            }
        });
        return topView;
    }

    /**
     * Multi-choice editor: rows are mOptions in their own order, never reversed. A row position
     * therefore equals the index in mOptions, which the click handler relies on.
     */
    private View onCreateForMultilistValues(LayoutInflater inflater,
                                            ViewGroup container, final SearchFilter filter,
                                            SearchFilterValue savedFilterValue) {
        View topView;
        topView = inflater.inflate(R.layout.search_filter_list, container,
                false);

        final ListView optionsListView = (ListView) topView
                .findViewById(R.id.optionsListView);

        List<SearchFilterOption> options = getMultilistOptions();
        ArrayAdapter<SearchFilterOption> filterAdapter = new ArrayAdapter<SearchFilterOption>(
                getActivity(), R.layout.search_filter_checkbox_row, options);

        // Tracks the chosen options beside the list's checked state; the OK button builds its
        // value from this list, in the order options were added.
        final ArrayList<SearchFilterOption> checked = new ArrayList<SearchFilterOption>();

        optionsListView.setAdapter(filterAdapter);
        optionsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        optionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView,
                                    int index, long rowId) {
                SearchFilterOption option = mOptions.get(index);
                // Each tap toggles membership: a tap on a chosen option removes it, any other tap
                // adds it.
                if (checked.contains(option)) {
                    checked.remove(option);
                } else {
                    checked.add(option);
                }
            }
        });

        topView.findViewById(R.id.filter_list_ok_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FiltersManager fm = getState().getFiltersManager();
                        SearchFilterValue bean = null;
                        // An empty selection stores the unset value. Otherwise every chosen option
                        // is added to one multi-list container.
                        if (checked.size() == 0) {
                            bean = filter.getUnsetValue();
                        } else {
                            MultilistValueContainer sfv = new MultilistValueContainer(
                                    filter);
                            for (SearchFilterOption value : checked) {
                                sfv.addValue(value);
                            }
                            bean = sfv;
                        }
                        fm.setFilterValue(filter.getFilterId(), bean);
                        postToBus(new GoogleAnalyticEvent(
                                "Search Control", "search edit filter", filter.getFilterId()));
                        getActivity().finish();
                    }
                });

        // Restores every saved option both into checked and as a checked row. The deferred scroll
        // targets only the first saved option.
        if (savedFilterValue != null
                && savedFilterValue instanceof MultilistValueContainer) {
            MultilistValueContainer vc = (MultilistValueContainer) savedFilterValue;
            ArrayList<SearchFilterOption> values = vc.getValues();
            boolean scrolled = false;
            if (values != null) {
                for (SearchFilterOption value : values) {
                    checked.add(value);
                    final int index = mOptions.indexOf(value);
                    optionsListView.setItemChecked(index, true);
                    if (!scrolled) {
                        scrolled = true;
                        onViewCreated = new Runnable(){
                            @Override
                            public void run() {
                                scrollTo(optionsListView, index);
                            }
                        };
                    }
                }
            }
        }
        // Unchecks every row and empties checked, so a following OK stores the unset value.
        View clearButton = topView.findViewById(R.id.filter_list_clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int n = optionsListView.getAdapter().getCount();
                for (int i = 0; i < n; i++) {
                    optionsListView.setItemChecked(i, false);
                }
                checked.clear();
            }
        });

        return topView;
    }


    /**
     * Range editor with two lists. Choosing a low value limits the high list to options from that
     * index on, and choosing a high value limits the low list to options up to that index. Each
     * change rebuilds the other list's adapter and re-checks both selections.
     */
    private View onCreateForRangeValues(
            LayoutInflater inflater,
            final ViewGroup container,
            final SearchFilter filter,
            final SearchFilterValue savedFilterValue) {

        // Provide an inflated view with the list and buttons.
        final View containerView;
        containerView = inflater.inflate(R.layout.search_filter_range, container,
                false);

        // Populate the low range choice list
        final ListView lowRangValues = (ListView) containerView
                .findViewById(R.id.lowRangValues);
        lowRangValues.setVerticalFadingEdgeEnabled(false);
        // The adapter wraps a fresh ArrayList copy because getMinRange returns an unmodifiable
        // list. The later clear and add calls on this adapter would throw
        // UnsupportedOperationException on that list.
        final ArrayAdapter<SearchFilterOption> lowFilterAdapter = new ArrayAdapter<SearchFilterOption>(
                getActivity(), R.layout.search_filter_row, new ArrayList<SearchFilterOption>(
                        getMinRange(filter, -1)));

        // Populate the high range choice list.
        final ListView highRangValues = (ListView) containerView
                .findViewById(R.id.highRangValues);
        highRangValues.setVerticalFadingEdgeEnabled(false);
        final ArrayAdapter<SearchFilterOption> highFilterAdapter = new ArrayAdapter<SearchFilterOption>(
                getActivity(), R.layout.search_filter_row, new ArrayList<SearchFilterOption>(
                        getMaxRange(filter, -1)));

        lowRangValues.setAdapter(lowFilterAdapter);

        lowRangValues.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lowRangValues.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView,
                                    int index, long rowId) {
                // The option comes from the adapter at the tapped position, so a reversed or
                // trimmed list still yields the option the user sees. Note that the handler is
                // given the high list's adapter to rebuild.
                mSelectedMinValue = lowFilterAdapter.getItem(index);
                handleSelectedMinValueChanged(containerView, filter,
                        lowRangValues, highRangValues, highFilterAdapter);
            }
        });

        highRangValues.setAdapter(highFilterAdapter);
        highFilterAdapter
                .setDropDownViewResource(android.R.layout.simple_list_item_checked);
        highRangValues.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        highRangValues.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView,
                                    View listItemView, int index, long id) {
                // The max handler gets the low adapter, which it rebuilds from this selection.
                mSelectedMaxValue = highFilterAdapter.getItem(index);
                handleSelectedMaxValueChanged(containerView, filter,
                        lowRangValues, highRangValues, lowFilterAdapter);
            }
        });

        containerView.findViewById(R.id.filter_list_ok_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FiltersManager fm = getState().getFiltersManager();
                        SearchFilterValue bean = null;
                        // With neither end chosen, the unset value is stored. Otherwise both ends
                        // are written, and either one may still be null for an open-ended range.
                        if (mSelectedMinValue == null
                                && mSelectedMaxValue == null) {
                            bean = filter.getUnsetValue();
                        } else {
                            RangeValueContainer rvc = new RangeValueContainer(
                                    filter);
                            rvc.setHighValue(mSelectedMaxValue);
                            rvc.setLowValue(mSelectedMinValue);
                            bean = rvc;
                        }
                        fm.setFilterValue(filter.getFilterId(), bean);
                        postToBus(new GoogleAnalyticEvent(
                                "Search Control", "search edit filter", filter.getFilterId()));
                        getActivity().finish();
                    }
                });

        // Clearing both ends runs both handlers, which hide the preview labels and restore both
        // lists to the full option set.
        View clearButton = containerView.findViewById(R.id.filter_list_clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedMinValue = null;
                handleSelectedMinValueChanged(containerView, filter,
                        lowRangValues, highRangValues, highFilterAdapter);
                mSelectedMaxValue = null;
                handleSelectedMaxValueChanged(containerView, filter,
                        lowRangValues, highRangValues, lowFilterAdapter);

                lowRangValues.setItemChecked(ListView.INVALID_POSITION, true);
                highRangValues.setItemChecked(ListView.INVALID_POSITION, true);


            }
        });

        // Both scroll targets default to row 0 when their end of the saved range is unset.
        int initLowScrollIndex = 0;
        int initHighScrollIndex = 0;

        if (savedFilterValue != null
                && savedFilterValue instanceof RangeValueContainer) {
            // The order matters here. The low value is restored and the high list is rebuilt from
            // it first. Only then is the high value's position looked up, in the rebuilt high
            // adapter, before the low list is rebuilt in turn.
            RangeValueContainer vc = (RangeValueContainer) savedFilterValue;
            SearchFilterOption value = vc.getLowValue();

            if (value != null) {
                // ArrayAdapter.getPosition matches by equals, so a deserialized option equal to
                // one in the list is still found.
                int index = lowFilterAdapter.getPosition(value);
                lowRangValues.setItemChecked(index, true);
                initLowScrollIndex = index;
                mSelectedMinValue = value;
            }
            handleSelectedMinValueChanged(containerView, filter, lowRangValues,
                    highRangValues, highFilterAdapter);
            value = vc.getHighValue();
            if (value != null) {
                int index = highFilterAdapter.getPosition(value);
                highRangValues.setItemChecked(index, true);
                initHighScrollIndex = index;
                mSelectedMaxValue = value;
            }
            handleSelectedMaxValueChanged(containerView, filter, lowRangValues,
                    highRangValues, lowFilterAdapter);

            final int finalLowScrollIndex = initLowScrollIndex;
            final int finalHighScrollIndex = initHighScrollIndex;
            // Scrolling is deferred until the view exists; both lists scroll to their restored
            // rows.
            onViewCreated = new Runnable(){
                @Override
                public void run() {
                    scrollTo(lowRangValues, finalLowScrollIndex);
                    scrollTo(highRangValues, finalHighScrollIndex);
                }
            };
        }



        return containerView;
    }

    /**
     * Updates the max preview label and rebuilds the low list (passed in as listViewAdapter) to
     * options up to the selected max. For example, with options A..E and D chosen, indexOf gives 3
     * and getMinRange keeps A, B, C, D, reversed if the filter asks. A null max gives index -1 and
     * the full list.
     */
    private void handleSelectedMaxValueChanged(View topView,
                                               SearchFilter filter, ListView lowRangeListView,
                                               ListView highRangeListView,
                                               ArrayAdapter<SearchFilterOption> listViewAdapter) {

        TextView previewLbl = (TextView) topView
                .findViewById(R.id.maxPreviewLabel);

        if (mSelectedMaxValue != null) {
            // The scroll happens only when the label's visibility changes. Showing the label
            // scrolls down by its height and hiding it scrolls back up by the same height, so
            // repeated picks while it is shown do not add up.
            boolean showing = previewLbl.getVisibility() == View.GONE;
            previewLbl.setText(mSelectedMaxValue.getDisplayValue());
            previewLbl.setVisibility(View.VISIBLE);
            if(showing)
                highRangeListView.scrollBy(0, getPreviewLabelHeight(topView));
        } else {
            boolean visible = previewLbl.getVisibility() == View.VISIBLE;
            if(visible)
                highRangeListView.scrollBy(0, getPreviewLabelHeight(topView) * -1);
            previewLbl.setVisibility(View.GONE);
        }

        int checkedIndex = mOptions.indexOf(mSelectedMaxValue);
        List<SearchFilterOption> maxRange = getMinRange(filter, checkedIndex);
        listViewAdapter.clear();
        for (SearchFilterOption opt : maxRange) {
            listViewAdapter.add(opt);
        }

        // The rebuild clears the low list's adapter, and positions shift. Both selections are
        // found again by identity and re-checked; a selection absent from its list, or null, gets
        // -1 and is skipped.
        int itemToCheck = getIndexInList(mSelectedMinValue, lowRangeListView);
        if (itemToCheck != ListView.INVALID_POSITION) {
            lowRangeListView.setItemChecked(itemToCheck, true);
        }
        itemToCheck = getIndexInList(mSelectedMaxValue, highRangeListView);
        if (itemToCheck != ListView.INVALID_POSITION) {
            highRangeListView.setItemChecked(itemToCheck, true);
        }
    }

    /**
     * Mirror of the max handler: it updates the min preview label and rebuilds the high list to
     * options from the selected min onward. With options A..E and B chosen, indexOf gives 1 and
     * getMaxRange keeps B, C, D, E.
     */
    private void handleSelectedMinValueChanged(View topView,
                                               SearchFilter filter, ListView lowRangeListView,
                                               ListView highRangeListView,
                                               ArrayAdapter<SearchFilterOption> listViewAdapter) {

        TextView previewLbl = (TextView) topView
                .findViewById(R.id.minPreviewLabel);

        if (mSelectedMinValue != null) {
            boolean showing = previewLbl.getVisibility() == View.GONE;
            previewLbl.setText(mSelectedMinValue.getDisplayValue());
            previewLbl.setVisibility(View.VISIBLE);
            if(showing)
            lowRangeListView.scrollBy(0, getPreviewLabelHeight(topView));
        } else {

            boolean visible = previewLbl.getVisibility() == View.VISIBLE;
            if(visible)
                lowRangeListView.scrollBy(0, getPreviewLabelHeight(topView) * -1);

            previewLbl.setVisibility(View.GONE);
        }

        int checkedIndex = mOptions.indexOf(mSelectedMinValue);

        List<SearchFilterOption> maxRange = getMaxRange(filter, checkedIndex);
        listViewAdapter.clear();
        for (SearchFilterOption opt : maxRange) {
            listViewAdapter.add(opt);
        }


        int itemToCheck = getIndexInList(mSelectedMinValue, lowRangeListView);
        if (itemToCheck != ListView.INVALID_POSITION) {
            lowRangeListView.setItemChecked(itemToCheck, true);
        }
        itemToCheck = getIndexInList(mSelectedMaxValue, highRangeListView);
        if (itemToCheck != ListView.INVALID_POSITION) {
            highRangeListView.setItemChecked(itemToCheck, true);
        }
    }

    /**
     * Linear search by reference, not equals. This works because every rebuilt adapter holds the
     * same option instances taken from mOptions. Returns -1, the same value as
     * ListView.INVALID_POSITION, when the value is null or not shown.
     */
    private int getIndexInList(SearchFilterOption value, ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int n = adapter.getCount();
        for (int i = 0; i < n; i++) {
            if (adapter.getItem(i) == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The full option list, reversed when the filter inverts its min list; used by the
     * single-choice editor.
     */
    private List<SearchFilterOption> getOptions(SearchFilter filter) {
        return getMinRange(filter, -1);
    }

    /**
     * A read-only view of mOptions in its own order, with no reversal, unlike getOptions.
     */
    private List<SearchFilterOption> getMultilistOptions() {
        return Collections.unmodifiableList(mOptions);
    }

    /**
     * Keeps options from index 0 through maxIndex inclusive. For maxIndex 2 over A..E this gives
     * A, B, C. An index of -1, or any index outside the list, returns every option. The result is
     * reversed if the filter says so and is returned read-only.
     */
    private List<SearchFilterOption> getMinRange(SearchFilter filter, int maxIndex) {
        List<SearchFilterOption> minList;
        if (maxIndex >= 0 && maxIndex < mOptions.size()) {
            minList = new ArrayList<SearchFilterOption>();
            for (int i = 0; i < maxIndex + 1; i++) {
                minList.add(mOptions.get(i));
            }
        } else {
            minList = new ArrayList<SearchFilterOption>(mOptions);
        }
        if(filter.shouldInverseMinList()) {
            Collections.reverse(minList);
        }
        return Collections.unmodifiableList(minList);
    }

    /**
     * Keeps options from minIndex through the end. For minIndex 2 over A..E this gives C, D, E. An
     * index that is negative or past the end returns every option. The result is reversed if the
     * filter says so and is returned read-only.
     */
    private List<SearchFilterOption> getMaxRange(SearchFilter filter, int minIndex) {
        List<SearchFilterOption> maxList;
        if (minIndex >= 0 && minIndex < mOptions.size()) {
            maxList = new ArrayList<SearchFilterOption>();
            for (int i = minIndex; i < mOptions.size(); i++) {
                maxList.add(mOptions.get(i));
            }
        } else {
            maxList = new ArrayList<SearchFilterOption>(mOptions);
        }
        if(filter.shouldInverseMaxList()){
            Collections.reverse(maxList);
        }
        return Collections.unmodifiableList(maxList);
    }

    /**
     * Returns null when the fragment has no arguments or the key is absent; onCreateView then
     * finishes the activity.
     */
    private SearchFilter getSearchFilter() {
        SearchFilter filter = null;
        final Bundle args = getArguments();
        if(args!=null) {
            filter = (SearchFilter) args.getSerializable(EXTRA_SEARCH_FILTER);
        }
        return filter;
    }

    /**
     * Returns null when there are no arguments or no saved value, in which case every editor
     * starts empty.
     */
    private SearchFilterValue getSearchFilterValue() {
        SearchFilterValue filter = null;
        final Bundle args = getArguments();
        if(args!=null) {
            filter = (SearchFilterValue) args.getSerializable(EXTRA_SEARCH_FILTER_VALUE);
        }
        return filter;
    }

    /**
     * Animated scroll; called only from the deferred runnable, once the list view exists.
     */
    private void scrollTo(ListView list, int index) {

        list.smoothScrollToPosition(index);
    }
}
