/*
 * ORMLite DAO type for photo journal entries, used by MyPhotosJournal for every query.
 */
package com.obdaro.android.db.table.my_photos;

import com.j256.ormlite.dao.Dao;

public interface MyPhotosJournalEntryDao extends Dao<MyPhotosJournalEntry, Long> {
}
