/*
 * ORMLite DAO interface for saved search journal entries keyed by Long id.
 */
package com.obdaro.android.db.table.saved_searches;

import com.j256.ormlite.dao.Dao;

public interface SavedSearchJournalEntryDao extends Dao<SavedSearchJournalEntry, Long> {}
