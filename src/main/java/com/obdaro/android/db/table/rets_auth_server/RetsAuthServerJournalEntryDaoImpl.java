/*
 * Concrete ORMLite DAO for RetsAuthServer: the constructor hands the connection source and entity
 * class to BaseDaoImpl, which supplies every query and update method.
 */
package com.obdaro.android.db.table.rets_auth_server;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class RetsAuthServerJournalEntryDaoImpl extends BaseDaoImpl<RetsAuthServer, String> implements RetsAuthServerJournalEntryDao {

	public RetsAuthServerJournalEntryDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, RetsAuthServer.class);
	}

}
