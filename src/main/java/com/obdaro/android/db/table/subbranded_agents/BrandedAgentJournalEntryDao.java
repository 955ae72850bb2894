/*
 * ORMLite DAO interface for ListingAgent rows keyed by String ids.
 */
package com.obdaro.android.db.table.subbranded_agents;

import com.j256.ormlite.dao.Dao;

public interface BrandedAgentJournalEntryDao extends Dao<ListingAgent, String> {
}
