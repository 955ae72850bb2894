/*
 * Concrete ORMLite DAO for Listing rows. The BaseDaoImpl constructor reads the Listing table
 * mapping and throws SQLException if that fails.
 */
package com.obdaro.android.db.table.listings;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class ListingJournalEntryDaoImpl extends BaseDaoImpl<Listing, String> implements ListingJournalEntryDao {

	public ListingJournalEntryDaoImpl(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, Listing.class);
	}
}
