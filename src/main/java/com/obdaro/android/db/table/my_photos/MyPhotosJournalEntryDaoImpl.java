/*
 * Concrete ORMLite DAO named in the entry's @DatabaseTable annotation. Its constructor maps
 * MyPhotosJournalEntry to its table and throws SQLException if that fails.
 */
package com.obdaro.android.db.table.my_photos;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class MyPhotosJournalEntryDaoImpl extends BaseDaoImpl<MyPhotosJournalEntry, Long> implements MyPhotosJournalEntryDao {

	public MyPhotosJournalEntryDaoImpl(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, MyPhotosJournalEntry.class);
	}
}
