/*
 * Wraps the ORMLite DAO for RetsAuthServer rows, fetched once from the shared database helper,
 * behind synchronized list, lookup, delete-all and upsert methods. Each method catches
 * SQLException, logs it and returns a fallback (an empty list or null) instead of throwing.
 * Removing all rows reads them through the list method first and then deletes that list, both
 * under the same instance lock.
 */
package com.obdaro.android.db.table.rets_auth_server;

import android.content.Context;

import com.obdaro.android.db.RealEstateDatabaseHelper;
import com.obdaro.android.util.Log;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class RetsAuthServerJournal {

	private static final String TAG = RetsAuthServerJournal.class.getSimpleName();

	private final RealEstateDatabaseHelper dbHelper;

	/**
	 * Stays null if the helper cannot supply the DAO in the constructor.
	 */
	private RetsAuthServerJournalEntryDao journalDao;

	public RetsAuthServerJournal(Context context) {
		dbHelper = RealEstateDatabaseHelper.getHelper(context);

		try {
			journalDao = dbHelper.getRetsAuthServerJournalEntriesDao();
		} catch (Exception e) {
			Log.w(TAG, "Error creating journal entries db access object", e);
		}
	}

	public synchronized List<RetsAuthServer> getAllRetsAuthServers() {
		// Kept when the query fails, so callers get an empty immutable list rather than null.
		List<RetsAuthServer> results = Collections.emptyList();

		try {
			results = journalDao.queryForAll();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}

		return results;
	}

	/**
	 * Looks up by the String primary key and returns null both when no row matches and when the
	 * query fails.
	 */
	public synchronized RetsAuthServer getRetsAuthServerByName(String code) {
		RetsAuthServer result = null;
		try {
			result = journalDao.queryForId(code);
		} catch (SQLException e) {
			Log.e(TAG, "Failed to look up rets auth server " + code, e);
		}
		return result;
	}

	public synchronized void removeAllRetsAuthServers() {
		// Calling the synchronized getter here does not block, because Java monitors are reentrant
		// for the thread already holding the lock.
		List<RetsAuthServer> retsAuthServers = getAllRetsAuthServers();
		try {
			journalDao.delete(retsAuthServers);
		} catch (SQLException e) {
			Log.e(TAG, "Failed to remove all branded agents", e);
		}
	}

	public synchronized void addRetsAuthServer(RetsAuthServer retsAuthServer) {
		try {
			// Inserts when no row has this id yet and updates the existing row otherwise.
			journalDao.createOrUpdate(retsAuthServer);
		} catch (SQLException e) {
			Log.e(TAG, "Failed to add rets auth server " + retsAuthServer.getKey() + " " + retsAuthServer.getDisplayName(), e);
		}
	}
}
