/*
 * ORMLite DAO type for Listing rows keyed by a String id, used by ListingJournal for every query.
 */
package com.obdaro.android.db.table.listings;

import com.j256.ormlite.dao.Dao;

public interface ListingJournalEntryDao extends Dao<Listing, String> {
}
