/*
 * Shows the user's remotely stored saved searches in a swipe-to-dismiss list that a loader fills
 * off the main thread through the search manager. onActivityCreated starts loader 0, and
 * onLoadFinished hands the result to the adapter, switching the empty-view text from the loading
 * message to a no-results message when the list is empty. A swiped row leaves the adapter at once,
 * undo puts it back at the same index, and discard asks the search manager to delete it by cloud
 * id. Tapping a row applies its filters and navigates to search only if the user's authority
 * covers the property type and every filter option, and otherwise shows an alert.
 */
package com.obdaro.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaro.android.AppState;
import com.obdaro.android.R;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.ClearListingsRequestEvent;
import com.obdaro.android.data.events.NavigationActionEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.data.search.CloudSavedSearch;
import com.obdaro.android.data.search.listings.SearchData;
import com.obdaro.android.data.search.listings.filters.SearchFilterOption;
import com.obdaro.android.data.search.listings.filters.SearchFilterValue;
import com.obdaro.android.data.session.UserAuthority;

import de.timroes.android.listview.EnhancedListView;

import java.util.ArrayList;
import java.util.List;

public final class CloudSavedSearchFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<CloudSavedSearch>> {

    private static final String TAG = CloudSavedSearchFragment.class.getSimpleName();
    private CloudSavedSearchListAdapter adapter;
    private Context context;
    private TextView emptyTextView;
    private EnhancedListView listView;
    private View parentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the returned view is attached by the fragment
        // framework.
        parentView = inflater.inflate(R.layout.saved_search, container, false);
        listView = (EnhancedListView) parentView.findViewById(R.id.saved_search_list);
        emptyTextView = (TextView) parentView.findViewById(R.id.saved_search_empty_text);
        emptyTextView.setText(getString(R.string.saved_searches_no_results, getString(R.string.saved_searches_doapp_tab_title)));
        emptyTextView.setText("Loading saved searches");
        // The adapter starts with an empty list, so this text view is shown until the loader
        // delivers rows.
        listView.setEmptyView(emptyTextView);
        // The inflater's context is kept for the adapter and for the long-press toast.
        context = inflater.getContext();
        adapter = new CloudSavedSearchListAdapter(context);
        listView.setAdapter(adapter);
        listView.setDivider(getResources().getDrawable(R.drawable.list_separator));
        listView.setDividerHeight(2);

        // The item and its index are captured before removal so that undo can reinsert the same
        // object at the same index.
        listView.setDismissCallback(new EnhancedListView.OnDismissCallback() {
            @Override
            public EnhancedListView.Undoable onDismiss(EnhancedListView enhancedListView, final int position) {
                final CloudSavedSearch item = adapter.getItem(position);
                adapter.remove(position);
                return new EnhancedListView.Undoable() {
                    @Override
                    public void undo() {
                        adapter.insert(position, item);
                    }

                    @Override
                    public void discard() {
                        // Only this path deletes on the server; until then a dismissed row exists
                        // only as a local removal.
                        adapter.discard(item);
                    }
                };
            }
        });
        listView.enableSwipeToDismiss();
        listView.setSwipeDirection(EnhancedListView.SwipeDirection.BOTH);
        listView.setUndoStyle(EnhancedListView.UndoStyle.COLLAPSED_POPUP);
        // The undo popup stays up for TWO_SECONDS, a value taken from the base fragment.
        listView.setUndoHideDelay(TWO_SECONDS);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // When clicking on a row, we will load in the filters and
            // start a search using those filters
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Get the selected item from the adapter
                CloudSavedSearch cloudSavedSearch = adapter.getItem(position);
                SearchData search = cloudSavedSearch.getSearchData();
                search.getPropType();

                // The saved filters are loaded into the filters manager with the flag false before
                // any authority check, whatever its outcome; the authorized path below applies the
                // raw search data again with true.
                getState().getFiltersManager().setFromSearchData(getState().getFiltersManager().populateSearchData(search),false);
                // Ensure that we are authorized to do this search
                UserAuthority userAuthority = getState().getSessionManager().getUserAuthority();
                // The property type's authority is checked first, and only if it passes is each
                // filter value checked; the first failing value ends the loop.
                boolean isAuth = UserAuthority.isAuthorized(userAuthority, search.getPropType().getAuthority());

                if (isAuth) {
                    SearchFilterValue[] values = search.getFilterValues();
                    for (SearchFilterValue value : values) {
                        if (!isAuthorized(userAuthority, value)) {
                            isAuth = false;
                            break;
                        }
                    }
                }
                // The filters are set before navigation is requested, and the listings are cleared
                // after it, in that order on the bus.
                if (isAuth) {
                    getState().getFiltersManager().setFromSearchData(search,true);
                    postToBus(new NavigationActionEvent(NavActionEnum.SEARCH));
                    postToBus(new ClearListingsRequestEvent(false));
                } else {

                    // Present an error saying this search cannot be done
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.saved_searches_unauthorized_title)
                            .setMessage(R.string.saved_searches_unauthorized_message)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Returning true consumes the long press, so it does not also count as a click, and
            // shows a hint that rows are deleted by swiping.
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(context, getResources().getString(R.string.list_swipe_to_delete), Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        return parentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Id 0 is the only id onCreateLoader answers; initLoader reuses an existing loader with
        // that id instead of making a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        postToBus(new GoogleAnalyticEvent("Saved Searches Screen"));
        // Bus events reach this fragment only between onResume and onPause; the analytics event is
        // posted before registering.
        getApp().getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getApp().getBus().unregister(this);
    }

    /**
     * A null filter value counts as authorized, and null options are skipped; the first option
     * whose authority the user lacks makes the whole value unauthorized. For example, options
     * [null, A, B] where A passes and B fails give false without checking further.
     */
    private boolean isAuthorized(UserAuthority userAuthority, SearchFilterValue searchFilterValue) {

        boolean isAuth = true;
        if (searchFilterValue != null) {
            for (SearchFilterOption option : searchFilterValue.getSearchFilterOptions()) {
                if (option == null) {
                    continue;
                }
                if (!UserAuthority.isAuthorized(userAuthority, option.getAuth())) {
                    isAuth = false;
                    break;
                }
            }
        }
        return isAuth;
    }

    @Override
    public ActionBarInfoChangeEvent getActionBarInfo(DoAppActivityInterface activity, boolean initialRequest) {
        return ActionBarInfoChangeEvent.createSoftInputMode(32);
    }

    @Override
    public Loader<List<CloudSavedSearch>> onCreateLoader(int i, Bundle bundle) {
        // Any id other than 0 gets no loader.
        if (0 == i) {
            SavedSearchListLoader loader = new SavedSearchListLoader(getActivity(), getState());
            return loader;
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<CloudSavedSearch>> listLoader, List<CloudSavedSearch> bookmarks) {
        // An empty result replaces the loading text with the no-results message; a non-empty one
        // leaves the text but the list hides the empty view.
        if (bookmarks.size() == 0) {
            emptyTextView.setText(getString(R.string.saved_searches_no_results, getString(R.string.saved_searches_doapp_tab_title)));
        }
        adapter.setData(bookmarks);
    }

    @Override
    public void onLoaderReset(Loader<List<CloudSavedSearch>> listLoader) {
        // A reset clears the rows; getCount treats the null list as zero rows.
        adapter.setData(null);
    }

    /**
     * Static, so the loader does not hold the fragment; it keeps the last delivered list in
     * mSearches and hands it back on restart.
     */
    public static class SavedSearchListLoader extends AsyncTaskLoader<List<CloudSavedSearch>> {

        List<CloudSavedSearch> mSearches;
        AppState mAppState;

        public SavedSearchListLoader(Context context, AppState state) {
            super(context);
            mAppState = state;
        }

        @Override
        public List<CloudSavedSearch> loadInBackground() {
            // Runs on the loader's worker thread, so the remote fetch stays off the main thread.
            return mAppState.getSearchManager().getRemoteSavedSearches();
        }

        @Override
        public void deliverResult(List<CloudSavedSearch> searches) {

            // The new list is stored before delivery, delivered only while started, and the
            // previous list is released only after the new one is handed over.
            if (isReset() && searches != null) {
                onReleaseResources(searches);
            }

            final List<CloudSavedSearch> oldApps = mSearches;

            mSearches = searches;

            if (isStarted()) {
                super.deliverResult(searches);
            }

            if (oldApps != null) {
                onReleaseResources(oldApps);
            }
        }

        @Override
        protected void onStartLoading() {

            // A cached list is delivered again without a new fetch; only a missing cache triggers
            // forceLoad.
            if (mSearches != null) {
                deliverResult(mSearches);
            } else {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {

            // Stopping cancels any load in progress; its result then goes to onCanceled.
            cancelLoad();
        }

        @Override
        public void onCanceled(List<CloudSavedSearch> searches) {

            super.onCanceled(searches);
            // Results of a cancelled load are released, since they are never delivered.
            onReleaseResources(searches);
        }

        /**
         * Handles a request to completely reset the Loader.
         */
        @Override
        protected void onReset() {

            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            // Dropping the cache makes the next start fetch from the server again.
            if (mSearches != null) {
                onReleaseResources(mSearches);
                mSearches = null;
            }
        }

        /**
         * Hook for freeing a list's resources; it does nothing.
         */
        protected void onReleaseResources(List<CloudSavedSearch> searches) {
            // Nothing to do for right now.
        }
    }

    /**
     * An inner class so that discard can reach the fragment's state; items can be set to null by
     * setData, which getCount allows for but the mutating methods do not check.
     */
    protected final class CloudSavedSearchListAdapter extends BaseAdapter {

        private final Context context;
        private final LayoutInflater inflater;
        private List<CloudSavedSearch> items;

        public CloudSavedSearchListAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = new ArrayList<>();
        }

        public void setData(List<CloudSavedSearch> data) {
            items = data;
            notifyDataSetChanged();
        }

        public void remove(int position) {
            // Removing by index shifts later rows up by one before the list is redrawn.
            items.remove(position);
            refreshSavedSearches();
        }

        public void insert(int position, CloudSavedSearch item) {
            // Inserting at the old index shifts the rows from that index down by one.
            items.add(position, item);
            notifyDataSetChanged();
        }

        public void discard(CloudSavedSearch item) {
            // The server copy is deleted by its cloud id, not by list position.
            getState().getSearchManager().removeFromCloudSavedSearches(item.getCloudId());
        }

        public void removeAll() {
            items.clear();
            notifyDataSetChanged();
        }

        private void refreshSavedSearches() {
            notifyDataSetChanged();
        }

        public View getView(int position, View view, ViewGroup parent) {
            View v = view;
            // A recycled row view is reused and only its two text views are refilled.
            if (v == null) {
                v = inflater.inflate(R.layout.saved_search_row, parent, false);
            }
            CloudSavedSearch search = getItem(position);
            TextView nameView = (TextView) v.findViewById(R.id.saved_search_name);
            TextView description = (TextView) v.findViewById(R.id.saved_search_description);
            String name = search.getName(context);
            nameView.setText(name);
            String text = search.getDescription(context);
            description.setText(text);

            return v;
        }

        @Override
        public int getCount() {
            return (items == null) ? 0 : items.size();
        }

        @Override
        public CloudSavedSearch getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so after a removal the remaining rows' ids change.
            return position;
        }
    }
}
