/*
 * Records local changes to favorites and saved searches as journal rows in two ORMLite tables, so
 * they can be confirmed later. Each row holds an action: ADD marks an unconfirmed addition, REMOVE
 * an unconfirmed removal of a confirmed item, and BASE a confirmed item. The add and remove
 * methods write ADD or REMOVE rows, or BASE directly when immediate is set. The commit methods
 * turn ADD into BASE and drop REMOVE rows. The query methods report only ADD and BASE rows as
 * present. Every method is synchronized on the instance, and both DAOs are fetched once in the
 * constructor.
 */
package com.obdaro.android.db.table.favorites;

import android.content.Context;

import com.obdaro.android.data.search.SavedSearch;
import com.obdaro.android.data.search.listings.PropertyType;
import com.obdaro.android.data.search.listings.Search;
import com.obdaro.android.db.RealEstateDatabaseHelper;
import com.obdaro.android.db.table.saved_searches.SavedSearchJournalEntry;
import com.obdaro.android.db.table.saved_searches.SavedSearchJournalEntryDao;
import com.obdaro.android.publishers.FiltersManager;
import com.obdaro.android.util.Log;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FavoriteJournal {

    private static final String TAG = FavoriteJournal.class.getSimpleName();
    private final RealEstateDatabaseHelper dbHelper;
    private FavoriteJournalEntryDao fJournalDao;
    private SavedSearchJournalEntryDao ssJournalDao;

    public FavoriteJournal(Context context) {
        Log.d(TAG, "Starting caching service");
        dbHelper = RealEstateDatabaseHelper.getHelper(context);
        // If a lookup throws, the error is only logged, and that DAO and any not yet fetched
        // remain null.
        try {
            fJournalDao = dbHelper.getJournalEntriesDao();
            ssJournalDao = dbHelper.getSavedSearchJournalEntriesDao();
        } catch (Exception e) {
            Log.w(TAG, "Error creating journal entries db access object");
            e.printStackTrace();
        }
    }

    /**
     * Writes a BASE row when immediate is set and an ADD row otherwise. A null property type is
     * stored as a null short name.
     */
    public synchronized void addFavorite(String mlsId, PropertyType propertyType, String server, boolean immediate) {
        String propTypeShortName;
        if (propertyType == null)
            propTypeShortName = null;
        else
            propTypeShortName = propertyType.getShortName();
        FavoriteJournalEntry favEntry;
        if (!immediate)
            favEntry = new FavoriteJournalEntry(mlsId, propTypeShortName, server, FavoriteJournalEntry.Action.ADD, new Date());
        else
            favEntry = new FavoriteJournalEntry(mlsId, propTypeShortName, server, FavoriteJournalEntry.Action.BASE, new Date());
        // mls_id is the table's id column, so any existing row for this id is deleted before the
        // new one is created. This keeps at most one row per favorite.
        try {
            FavoriteJournalEntry entry = fJournalDao.queryForId(mlsId);
            fJournalDao.delete(entry);
            fJournalDao.create(favEntry);
        } catch (SQLException e) {
            throw new RuntimeException("Unable to add favorite to journal", e);
        }
    }

    /**
     * Creates a new row on every call and does not check for an existing one. immediate chooses
     * BASE over ADD.
     */
    public synchronized void addSavedSearch(String name, Search search, boolean immediate) {
        SavedSearchJournalEntry entry;
        if (!immediate)
            entry = new SavedSearchJournalEntry(name, search, SavedSearchJournalEntry.Action.ADD, new Date());
        else
            entry = new SavedSearchJournalEntry(name, search, SavedSearchJournalEntry.Action.BASE, new Date());
        try {
            ssJournalDao.create(entry);
        } catch (SQLException e) {
            throw new RuntimeException("Unable to add saved search to journal", e);
        }
    }

    /**
     * An ADD row was never confirmed, so it is simply deleted and the method returns false. A BASE
     * row is deleted and, unless immediate is set, replaced by a REMOVE row with empty type and
     * server; this path returns true. A REMOVE row or a missing row changes nothing and returns
     * false.
     */
    public synchronized boolean removeFavorite(final String mlsId, boolean immediate) {
        FavoriteJournalEntry entry;
        boolean result = false;
        try {
            entry = fJournalDao.queryForId(mlsId);
            if (null != entry) {
                switch (entry.getAction()) {
                    case ADD:
                        fJournalDao.delete(entry);
                        break;
                    case BASE:
                        fJournalDao.delete(entry);
                        if (!immediate) {
                            entry = new FavoriteJournalEntry(mlsId, "", "", FavoriteJournalEntry.Action.REMOVE, new Date());
                            fJournalDao.create(entry);
                        }
                        result = true;
                        break;
                    default:
                        break;
                }
            }
            return result;
        } catch (SQLException e) {
            throw new RuntimeException("Unable to remove favorite from journal", e);
        }
    }

    /**
     * Follows the same rules as removeFavorite, applied to the saved-search table.
     */
    public synchronized boolean removeSavedSearch(long searchId, boolean immediate) {
        SavedSearchJournalEntry entry;
        boolean result = false;
        try {
            entry = ssJournalDao.queryForId(searchId);
            if (null != entry) {
                switch (entry.getAction()) {
                    case ADD:
                        ssJournalDao.delete(entry);
                        break;
                    case BASE:
                        ssJournalDao.delete(entry);
                        if (!immediate) {
                            // entry still refers to the deleted row here, so the REMOVE row keeps
                            // its name and search.
                            entry = new SavedSearchJournalEntry(entry.getSearchName(), entry.getSearch(), SavedSearchJournalEntry.Action.REMOVE, new Date());
                            ssJournalDao.create(entry);
                        }
                        result = true;
                        break;
                    default:
                        break;
                }
            }
            return result;
        } catch (SQLException e) {
            throw new RuntimeException("Unable to remove saved search from journal", e);
        }
    }

    /**
     * Returns true only when a row exists with ADD or BASE. A missing row, a REMOVE row or an SQL
     * error gives false, and the error is only logged.
     */
    public synchronized boolean isFavorite(String mlsId) {
        boolean ret = false;
        try {
            final FavoriteJournalEntry entry = fJournalDao.queryForId(mlsId);
            if (null != entry) {
                if (!FavoriteJournalEntry.Action.REMOVE.equals(entry.getAction())) {
                    ret = true;
                }
            }
        } catch (SQLException e) {
            Log.w(TAG, "SQL Exception getting favorite: " + e.getMessage(), e);
        }
        return ret;
    }

    public synchronized boolean isSavedSearch(long iSearchId) {
        boolean ret = false;
        try {
            final SavedSearchJournalEntry entry = ssJournalDao.queryForId(iSearchId);
            if (null != entry) {
                if (!SavedSearchJournalEntry.Action.REMOVE.equals(entry.getAction())) {
                    ret = true;
                }
            }
        } catch (SQLException e) {
            Log.w(TAG, "SQL Exception getting saved search: " + e.getMessage(), e);
        }
        return ret;
    }

    /**
     * Confirms a pending change. An ADD row becomes a BASE row that uses the given type and
     * server, not the stored ones. A REMOVE row is deleted outright. A BASE row or a missing row
     * returns false. Example: addFavorite("A1", …, false) followed by commitFavorite("A1", "RES",
     * "s1") leaves one BASE row, typed RES, for A1.
     */
    public synchronized boolean commitFavorite(String mlsId, String propertyType, String server) {
        FavoriteJournalEntry entry;
        boolean result = false;
        try {
            entry = fJournalDao.queryForId(mlsId);
            if (null != entry) {
                switch (entry.getAction()) {
                    case ADD:
                        fJournalDao.delete(entry);
                        FavoriteJournalEntry favEntry = new FavoriteJournalEntry(mlsId, propertyType, server, FavoriteJournalEntry.Action.BASE, new Date());
                        fJournalDao.create(favEntry);
                        result = true;
                        break;
                    case REMOVE:
                        fJournalDao.delete(entry);
                        result = true;
                        break;
                    default:
                        break;
                }
            }
            return result;
        } catch (SQLException e) {
            throw new RuntimeException("Unable to remove favorite from journal", e);
        }
    }

    /**
     * Follows the same rules as commitFavorite. The new BASE row copies the name and search stored
     * in the ADD row.
     */
    public synchronized boolean commitSavedSearch(long searchId) {
        try {
            boolean result = false;
            SavedSearchJournalEntry entry = ssJournalDao.queryForId(searchId);
            if (null != entry) {
                switch (entry.getAction()) {
                    case ADD:
                        ssJournalDao.delete(entry);
                        SavedSearchJournalEntry favEntry = new SavedSearchJournalEntry(entry.getSearchName(), entry.getSearch(), SavedSearchJournalEntry.Action.BASE, new Date());
                        ssJournalDao.create(favEntry);
                        result = true;
                        break;
                    case REMOVE:
                        ssJournalDao.delete(entry);
                        result = true;
                        break;
                    default:
                        break;
                }
            }
            return result;
        } catch (SQLException e) {
            throw new RuntimeException("Unable to commit saved search from journal", e);
        }
    }

    /**
     * Converts each ADD or BASE row into FavoriteData in DAO iteration order and skips REMOVE
     * rows. An empty journal yields an empty, modifiable list.
     */
    public synchronized List<FavoriteData> getFavorites(FiltersManager filtersManager) {
        List<FavoriteJournalEntry> entries = getFavoritesUpdateEntries();
        final List<FavoriteData> results;
        if (entries != null && entries.size() > 0) {
            results = new ArrayList<>(entries.size());
            for (FavoriteJournalEntry entry : entries) {
                if (FavoriteJournalEntry.Action.ADD.equals(entry.getAction()) || FavoriteJournalEntry.Action.BASE.equals(entry.getAction())) {
                    results.add(new FavoriteData(entry, filtersManager));
                }
            }
        } else {
            results = new ArrayList<>();
        }
        return results;
    }

    /**
     * Applies the same ADD/BASE filter as getFavorites but returns only the names.
     */
    public synchronized List<String> getSavedSearchNames() {
        List<SavedSearchJournalEntry> entries = getSavedSearchesUpdateEntries();
        final List<String> results;
        if (entries != null && entries.size() > 0) {
            results = new ArrayList<>(entries.size());
            for (SavedSearchJournalEntry entry : entries) {
                if (SavedSearchJournalEntry.Action.ADD.equals(entry.getAction()) || SavedSearchJournalEntry.Action.BASE.equals(entry.getAction())) {
                    results.add(entry.getSearchName());
                }
            }
        } else {
            results = new ArrayList<>();
        }
        return results;
    }

    /**
     * Each SavedSearch takes the journal row's id, so that id can be passed to removeSavedSearch
     * or commitSavedSearch.
     */
    public synchronized List<SavedSearch> getSavedSearches() {
        List<SavedSearchJournalEntry> entries = getSavedSearchesUpdateEntries();
        final List<SavedSearch> results;
        if (entries != null && entries.size() > 0) {
            results = new ArrayList<>(entries.size());
            for (SavedSearchJournalEntry entry : entries) {
                if (SavedSearchJournalEntry.Action.ADD.equals(entry.getAction()) || SavedSearchJournalEntry.Action.BASE.equals(entry.getAction())) {
                    results.add(new SavedSearch(entry.getId(), entry.getSearchName(), entry.getSearch()));
                }
            }
        } else {
            results = new ArrayList<>();
        }
        return results;
    }

    /**
     * Returns every row, including REMOVE rows. A row that fails to load is logged and skipped
     * instead of ending the scan.
     */
    public synchronized List<FavoriteJournalEntry> getFavoritesUpdateEntries() {
        final ArrayList<FavoriteJournalEntry> results = new ArrayList<>();
        CloseableIterator<FavoriteJournalEntry> it = fJournalDao.iterator();
        while (it.hasNext()) {
            // hasNext only checks whether another row exists; moveToNext advances the cursor so
            // that current() reads that row.
            it.moveToNext();
            try {
                final FavoriteJournalEntry entry = it.current();
                results.add(entry);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        // Releases the database cursor behind the iterator, ignoring any close error.
        it.closeQuietly();
        return results;
    }

    public synchronized List<SavedSearchJournalEntry> getSavedSearchesUpdateEntries() {
        final ArrayList<SavedSearchJournalEntry> results = new ArrayList<>();
        CloseableIterator<SavedSearchJournalEntry> it = ssJournalDao.iterator();
        while (it.hasNext()) {
            it.moveToNext();
            try {
                final SavedSearchJournalEntry entry = it.current();
                results.add(entry);
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        it.closeQuietly();
        return results;
    }

    /**
     * Returns null both when no row exists and when the query fails.
     */
    public synchronized FavoriteJournalEntry getEntryForMlsId(final String mlsId) {
        FavoriteJournalEntry result = null;
        try {
            result = fJournalDao.queryForId(mlsId);
        } catch (SQLException e) {
            Log.e(TAG, "Failed to get favorite " + mlsId, e);
        }
        return result;
    }

    /**
     * Deletes every favorite row dated strictly before clearUpTo, whatever its action, including
     * pending ADD and REMOVE rows. Saved-search rows are not touched. Example: with rows at 10:00
     * and 12:00 and clearUpTo at 12:00, only the 10:00 row is deleted.
     */
    public synchronized void clearJournal(Date clearUpTo) {
        QueryBuilder<FavoriteJournalEntry, String> queryBuilder = fJournalDao.queryBuilder();
        List<FavoriteJournalEntry> toRemove = Collections.emptyList();
        try {
            // "action_date" is the same column name as
            // FavoriteJournalEntry.ACTION_DATE_FIELD_NAME.
            toRemove = queryBuilder.where().lt("action_date", clearUpTo).query();
            if (toRemove != null && toRemove.size() > 0) {
                fJournalDao.delete(toRemove);
            }
        } catch (SQLException e) {
            throw new RuntimeException("Unable to clear journal", e);
        }
    }
}
