/*
 * Concrete ORMLite DAO named by SavedSearchJournalEntry's table annotation; the constructor hands
 * the connection source and entity class to BaseDaoImpl, which supplies the queries.
 */
package com.obdaro.android.db.table.saved_searches;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class SavedSearchJournalEntryDaoImpl extends BaseDaoImpl<SavedSearchJournalEntry, Long> implements SavedSearchJournalEntryDao {

	public SavedSearchJournalEntryDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, SavedSearchJournalEntry.class);
	}
}
