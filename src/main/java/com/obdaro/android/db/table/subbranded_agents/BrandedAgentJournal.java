/*
 * Wraps the ORMLite DAO for branded agents, stored as ListingAgent rows, fetched once from the
 * shared database helper. List, lookup, delete-all and upsert are synchronized on the instance;
 * each catches SQLException, logs it and returns a fallback instead of throwing. Removing all
 * agents reads them through the list method first, then deletes that list under the same lock.
 */
package com.obdaro.android.db.table.subbranded_agents;

import android.content.Context;

import com.obdaro.android.db.RealEstateDatabaseHelper;
import com.obdaro.android.util.Log;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class BrandedAgentJournal {

	private static final String TAG = BrandedAgentJournal.class.getSimpleName();

	private final RealEstateDatabaseHelper dbHelper;

	/**
	 * Stays null if the helper cannot supply the DAO in the constructor.
	 */
	private BrandedAgentJournalEntryDao agentJournalDao;

	public BrandedAgentJournal(Context context) {
		dbHelper = RealEstateDatabaseHelper.getHelper(context);

		try {
			agentJournalDao = dbHelper.getBrandedAgentJournalEntriesDao();
		} catch (Exception e) {
			Log.w(TAG, "Error creating journal entries db access object", e);
		}
	}

	public synchronized List<ListingAgent> getBrandedAgents() {
		// Kept when the query fails, so callers get an empty immutable list rather than null.
		List<ListingAgent> results = Collections.emptyList();

		try {
			results = agentJournalDao.queryForAll();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}

		return results;
	}

	/**
	 * Unlike the other methods, this one is not synchronized.
	 */
	public int getBrandedAgentCount() {
		// Returned as -1 when the count query fails, which tells failure apart from an empty
		// table's 0; the long count is cast to int.
		int count = -1;

		try {
			count = (int) agentJournalDao.countOf();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}

		return count;
	}

	public synchronized ListingAgent getBrandedAgentByCode(String code) {
		ListingAgent result = null;
		try {
			// Null both when no agent has this code and when the query fails.
			result = agentJournalDao.queryForId(code);
		} catch (SQLException e) {
			Log.e(TAG, "Failed to get branded agent " + code, e);
		}
		return result;
	}

	public synchronized void removeAllBrandedAgents() {
		// Calling the synchronized getter here does not block, because Java monitors are reentrant
		// for the thread already holding the lock.
		List<ListingAgent> agents = getBrandedAgents();
		try {
			agentJournalDao.delete(agents);
		} catch (SQLException e) {
			Log.e(TAG, "Failed to remove all branded agents", e);
		}
	}

	public synchronized void addBrandedAgent(ListingAgent iAgent) {
		try {
			// Inserts when no row has this agent's id yet and updates it otherwise.
			agentJournalDao.createOrUpdate(iAgent);
		} catch (SQLException e) {
			Log.e(TAG, "Failed to add branded agent " + iAgent.getName() + " " + iAgent.getLastName(), e);
		}
	}
}
