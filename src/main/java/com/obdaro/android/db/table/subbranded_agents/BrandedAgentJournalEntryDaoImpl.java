/*
 * Concrete ORMLite DAO for ListingAgent rows: the constructor hands the connection source and
 * entity class to BaseDaoImpl, which supplies every query and update method.
 */
package com.obdaro.android.db.table.subbranded_agents;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class BrandedAgentJournalEntryDaoImpl extends BaseDaoImpl<ListingAgent, String> implements BrandedAgentJournalEntryDao {

	public BrandedAgentJournalEntryDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, ListingAgent.class);
	}

}
