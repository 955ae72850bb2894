/*
 * ORMLite creates this class because the table annotation on FavoriteJournalEntry names it as
 * daoClass. All of its behaviour comes from BaseDaoImpl.
 */
package com.obdaro.android.db.table.favorites;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class FavoriteJournalEntryDaoImpl extends BaseDaoImpl<FavoriteJournalEntry, String> implements
        FavoriteJournalEntryDao {

    public FavoriteJournalEntryDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, FavoriteJournalEntry.class);
    }

}
