/*
 * Reads and writes Listing rows through the journal DAO taken from the shared database helper. SQL
 * failures are logged and swallowed: reads fall back to an empty list or null, and failed writes
 * are only logged. Every method except addListings is synchronized on the journal instance.
 */
package com.obdaro.android.db.table.listings;

import android.content.Context;

import com.obdaro.android.db.RealEstateDatabaseHelper;
import com.obdaro.android.util.Log;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class ListingJournal{

	private static final String TAG = ListingJournal.class.getSimpleName();

	private final RealEstateDatabaseHelper dbHelper;

	private ListingJournalEntryDao listingJournalDao;

	public ListingJournal(Context context) {
		Log.d(TAG, "Starting caching service");
		dbHelper = RealEstateDatabaseHelper.getHelper(context);
		// If the DAO cannot be obtained, the field stays null and every later call throws
		// NullPointerException.
		try {
			listingJournalDao = dbHelper.getListingJournalEntriesDao();
		} catch (Exception e) {
			Log.w(TAG, "Error creating journal entries db access object",e);
		}
	}

	public synchronized List<Listing> getListings() {
		// On failure the method returns this immutable empty list, so callers must not add to the
		// result.
		List<Listing> results = Collections.emptyList();
		try {
			results = listingJournalDao.queryForAll();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
		return results;
	}

	public synchronized Listing getListingByUniqueId(String uniqueId) {
		Listing result = null;
		try {
			result = listingJournalDao.queryForId(uniqueId);
		} catch (SQLException e) {
			Log.e(TAG, "Failed to get listing " + uniqueId, e);
		}
		return result;
	}

	public synchronized void removeAllListings() {
		// Loads every row and deletes that list. The nested call to the synchronized getListings
		// is allowed because the lock is reentrant. If the load fails, the empty list is passed to
		// delete.
		List<Listing> agents = getListings();
		try {
			listingJournalDao.delete(agents);
		} catch (SQLException e) {
			Log.e(TAG, "Failed to remove all listings",e);
		}
	}

	public synchronized void addListing(Listing iAgent) {
		try {
			listingJournalDao.create(iAgent);
		} catch (SQLException e) {
			Log.e(TAG, "Failed to add branded agent " + iAgent.getUniqueId()
			        + " " + iAgent.getMlsId(),e);
		}
	}

	/**
	 * Runs all inserts inside one DAO batch call and is not synchronized. The loop stops at the
	 * first failing insert, and the failure is logged with the list's size.
	 */
	public void addListings(final List<Listing> iListings) {
        try {
            listingJournalDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Listing iListing :iListings ) {
                        listingJournalDao.create(iListing);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            Log.e(TAG,"Failed to add listings "+ iListings.size(),e);
        }
	}
}
