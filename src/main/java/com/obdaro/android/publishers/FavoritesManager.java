/*
 * Keeps a local favorites journal in step with the remote favorites service. While no user is
 * logged in, favorites and saved-search requests are refused with an UnauthorizedActionEvent. Add
 * and remove requests from the bus run on an AsyncTask because they call the server first; only a
 * successful reply changes the journal and posts FavoriteChangedEvent. A successful login pulls
 * remote favorites in the background, while a failed login or a logout wipes the local favorites.
 */
package com.obdaro.android.publishers;

import android.os.AsyncTask;

import com.obdaro.android.DoAppApplication;
import com.obdaro.android.R;
import com.obdaro.android.data.events.FavoriteAddRequest;
import com.obdaro.android.data.events.FavoriteChangedEvent;
import com.obdaro.android.data.events.FavoriteRemoveRequest;
import com.obdaro.android.data.events.LoginResultEvent;
import com.obdaro.android.data.events.LogoutResultEvent;
import com.obdaro.android.data.events.SomethingBrokeEvent;
import com.obdaro.android.data.events.UnauthorizedActionEvent;
import com.obdaro.android.data.search.AppMetaDataAction;
import com.obdaro.android.data.search.SavedSearch;
import com.obdaro.android.data.search.listings.SearchDataModifyFavorite;
import com.obdaro.android.data.session.LoginResult;
import com.obdaro.android.db.table.favorites.FavoriteData;
import com.obdaro.android.db.table.favorites.FavoriteJournal;
import com.obdaro.android.db.table.favorites.KeySearchData;
import com.obdaro.android.db.table.listings.Listing;
import com.obdaro.android.db.table.saved_searches.SavedSearchJournalEntry;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.Utils;
import com.obdaro.android.util.json.JsonUtil;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FavoritesManager extends BaseManager {
    private static final String TAG = FavoritesManager.class.getSimpleName();
    /**
     * Local store for favorites and legacy saved searches, created from the application context in
     * the constructor. Every read and write below goes through it.
     */
    private FavoriteJournal favJournal;

    public FavoritesManager(DoAppApplication iApp) {
        super(iApp);
        favJournal = new FavoriteJournal(getContext());

    }

    /**
     * When logged out, this posts the unauthorized event and returns a new empty list, so callers
     * never get null. Otherwise it returns the journal's list, selected with the current
     * FiltersManager.
     */
    public List<FavoriteData> getFavorites() {
        List<FavoriteData> favorites;
        if (!isAuthorized()) {
            postToBus(getUnauthorizedExceptionFavorite());
            favorites = new ArrayList<FavoriteData>();
        } else {
            favorites = favJournal.getFavorites(getFiltersManager());

        }
        return favorites;
    }

    /**
     * Checks only the local journal by MLS key, with no server call and no login check. A null key
     * counts as not a favorite.
     */
    public boolean isFavorite(KeySearchData mlsKey) {
        if ( mlsKey == null ) {
            return false;
        }
        return favJournal.isFavorite(mlsKey.getMlsKey());
    }

    public boolean isFavorite( Listing listing ) {
        return isFavorite(listing.getUniqueId());
    }

    public List<SavedSearch> getLegacySavedSearches() {
        List<SavedSearch> searches;
        if (!isAuthorized()) {
            postToBus(getUnauthorizedExceptionSavedSearch());
            searches = new ArrayList<SavedSearch>();
        } else {
            searches = favJournal.getSavedSearches();
        }
        return searches;
    }
    public boolean isSavedSearch( SavedSearchJournalEntry iSearch ) {
        return isSavedSearch(iSearch.getId());
    }
    /**
     * A local lookup that, unlike the list getters, is not gated on login.
     */
    public boolean isSavedSearch(long iSearchId) {
        return favJournal.isSavedSearch(iSearchId);
    }

    /**
     * The server PUT comes first, and the journal is written only if it succeeds. A failed call
     * leaves local data unchanged and posts SomethingBrokeEvent instead. A key already in the
     * journal is skipped with no request and no event.
     */
    public void addToFavorites(KeySearchData mlsId) {
        if (!isAuthorized()) {
            postToBus(getUnauthorizedExceptionFavorite());
        } else {
            // only add it if it's not a favorite yet
            if (!isFavorite(mlsId)) {

                // This object is built only to supply the property type and RETS auth server that
                // the journal stores.
                FavoriteData fd = new FavoriteData(mlsId.getMlsKey(),
                        mlsId.getPropertyType(), mlsId.getRetsAuthServer(),
                        getFiltersManager());
                if (modifyFavoriteOnServer(Collections.singletonList(mlsId),
                        AppMetaDataAction.PUT)) {
                    favJournal.addFavorite(mlsId.getMlsKey(),
                            fd.getPropertyType(), fd.getRetsAuthServer(), true);
                    postToBus(new FavoriteChangedEvent());
                } else {
                    postToBus(new SomethingBrokeEvent(
                            R.string.favorites_search_failed, new Exception[0]));
                }
            }
        }
    }


    /**
     * Writes straight to the journal, with no login check and no server call, and stores a null
     * property type and server. One change event follows the loop, even when the list is empty.
     */
    public void addFavoriteToDb(List<String> mlsIds) {
        for (String l : mlsIds) {
            favJournal.addFavorite(l, null, null, true);
        }
        postToBus(new FavoriteChangedEvent());

    }

    /**
     * Works locally only: it removes each entry the journal returns for the current
     * FiltersManager. The flag lets the login and logout handlers choose whether this call posts
     * its own event.
     */
    public void removeAllFavorites(boolean postEvents) {
        for( FavoriteData data : favJournal.getFavorites(getFiltersManager())) {
            favJournal.removeFavorite(data.getMlsKey(), true);
        }
        if (postEvents) {
            postToBus(new FavoriteChangedEvent());
        }
    }

    public void removeFromFavorites(KeySearchData mlsId) {
        if (!isAuthorized()) {
            postToBus(getUnauthorizedExceptionFavorite());
        } else {
            // only remove it if it's a favorite
            if (isFavorite(mlsId)) {
                // The server DELETE comes first. If it fails, the favorite stays in the journal
                // and no event is posted.
                if (modifyFavoriteOnServer(
                        Collections.singletonList(mlsId),
                        AppMetaDataAction.DELETE)) {
                    favJournal.removeFavorite(mlsId.getMlsKey(), true);
                    postToBus(new FavoriteChangedEvent());
                }
            }
        }
    }

    /**
     * Works locally only, with no server call and no change event afterward.
     */
    public void removeFromLegacySavedSearches(long searchId) {
        if (!isAuthorized()) {
            postToBus(getUnauthorizedExceptionSavedSearch());
        } else {
            // only remove it if it's a saved search
            if (isSavedSearch(searchId)) {
                favJournal.removeSavedSearch(searchId,true);
            }
        }
    }

    public UnauthorizedActionEvent getUnauthorizedExceptionFavorite() {
        return new UnauthorizedActionEvent(getContext().getString(
                R.string.menu_item_favorites));
    }

    public UnauthorizedActionEvent getUnauthorizedExceptionSavedSearch() {
        return new UnauthorizedActionEvent(getContext().getString(
                R.string.menu_item_savedsearches));
    }

    public boolean isAuthorized() {
        return getSessionManager().isLoggedIn();
    }

    /**
     * Sends the metaData for the action, the keys as actionInfo and the session userData in one
     * JSON post to the favorites URL. Returns true only when JsonUtil.isSuccess accepts the reply;
     * otherwise it logs the error message, or "Unknown Error" when none is given, and returns
     * false.
     */
    private boolean modifyFavoriteOnServer(List<KeySearchData> mlsIds, AppMetaDataAction iAction) {
        boolean ret = false;
        @SuppressWarnings("rawtypes")
        HashMap json = JsonUtil.postAndParse(
                getExtList().getFavoritesWebServiceUrl(),
                new JsonUtil.KeyValuePair("metaData", getState()
                        .getMetaData(iAction)), new JsonUtil.KeyValuePair(
                "actionInfo", new SearchDataModifyFavorite(mlsIds)),
                new JsonUtil.KeyValuePair("userData", getSessionManager().getUserData()));
        if (JsonUtil.isSuccess(json)) {
            ret = true;
        } else {
            Log.wtf(TAG, "Failed to modify favorite: " + JsonUtil.getErrorMessage(json, "Unknown Error"));
        }
        return ret;
    }

    @Subscribe
    public void onLoginEvent( LoginResultEvent resultEvt ) {
        // Only the SUCCEEDED outcome counts as a login; every other value goes to the else branch.
        if ( LoginResult.SUCCEEDED.equals(resultEvt.first)) {
            // on a new login fetch remote favorites and migrate saved searches in the background.
            Utils.execute(new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The remote fetch runs before the migration, and the event is posted only
                    // after both return. postToBus passes it to the UI handler, so this worker
                    // thread can post it.
                    final SearchManager sm = FavoritesManager.this.getState().getSearchManager();
                    sm.getRemoteFavorites(false);
                    sm.migrateSearchesToCloud();
                    FavoritesManager.this.postToBus(new FavoriteChangedEvent());
                    return null;
                }
            }, new Void[] {});
        } else {
            // Clears local favorites without posting, then posts exactly one change event.
            removeAllFavorites(false);
            postToBus( new FavoriteChangedEvent() );
        }
    }

    @Subscribe
    public void onLogoutEvent( LogoutResultEvent resultEvt ) {
        // The whole event is compared with FAILED, so any other event clears favorites. Change
        // events are posted only once AppState reports it is initialized.
        if (!LogoutResultEvent.FAILED.equals(resultEvt)) {
            removeAllFavorites(getState().isInitialized());
        }
    }

    @Subscribe
    public void onFavoriteAddRequest( FavoriteAddRequest event ) {
        // Runs off the thread that delivered the event, because addToFavorites waits on the
        // server.
        Utils.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                addToFavorites( event.getListing().getUniqueId() );
                return null;
            }
        }, new Void[] {});
    }

    @Subscribe
    public void onFavoriteRemoveRequest( FavoriteRemoveRequest event ) {
        // Same pattern for removal: the server DELETE also runs in the background.
        Utils.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                removeFromFavorites( event.getListing().getUniqueId() );
                return null;
            }
        }, new Void[] {});
    }
}
