/*
 * ORMLite DAO for favorite journal rows, keyed by the String MLS id.
 */
package com.obdaro.android.db.table.favorites;

import com.j256.ormlite.dao.Dao;

public interface FavoriteJournalEntryDao extends Dao<FavoriteJournalEntry, String> {

}
