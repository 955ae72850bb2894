/*
 * ORMLite DAO interface for RetsAuthServer rows keyed by String ids.
 */
package com.obdaro.android.db.table.rets_auth_server;

import com.j256.ormlite.dao.Dao;

public interface RetsAuthServerJournalEntryDao extends Dao<RetsAuthServer, String> {
}
