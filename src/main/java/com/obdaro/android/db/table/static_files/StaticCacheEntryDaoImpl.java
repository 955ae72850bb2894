/*
 * Implements the static cache DAO and merges a remote list of cached files into the contentCache
 * table. updateRemoteCacheData runs its per-entry work as one batch through ORMLite's
 * callBatchTasks: each entry is looked up by base name, inserted whole if absent, or else has its
 * remote location and version overwritten when the incoming values are non-empty. Local version
 * and location of existing rows are never touched here, which leaves the entry's update check able
 * to see a newer remote version.
 */
package com.obdaro.android.db.table.static_files;

import com.obdaro.android.util.Log;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class StaticCacheEntryDaoImpl extends BaseDaoImpl<StaticCacheEntry, String> implements StaticCacheEntryDao {

    private static final String TAG = StaticCacheEntryDaoImpl.class.getSimpleName();

    public StaticCacheEntryDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, StaticCacheEntry.class);
    }

    @Override
    public int updateRemoteCacheData(final List<StaticCacheEntry> remoteEntries) throws Exception {
        int insertCount = 0;

        // Null or empty input skips the database and returns 0.
        if (remoteEntries != null && remoteEntries.size() > 0) {
            Callable<Integer> batchUpdate = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    int iCnt = 0;

                    for (StaticCacheEntry remEntry : remoteEntries) {
                        String id = remEntry.getBaseName();
                        // Null when no row has this base name.
                        StaticCacheEntry entry = StaticCacheEntryDaoImpl.this.queryForId(id);
                        boolean requiresCreate = false;

                        if (entry == null) {
                            // A new row takes the remote entry as it is, including any local
                            // fields it carries.
                            entry = remEntry;
                            requiresCreate = true;
                        } else {
                            String remoteLoc = remEntry.getRemoteLocation();
                            String remoteVer = remEntry.getRemoteVersion();

                            // Null or empty remote values keep the stored ones, so a partial
                            // remote record does not blank a known location or version.
                            if (remoteLoc != null && remoteLoc.length() > 0) {
                                entry.setRemoteLocation(remoteLoc);
                            }

                            if (remoteVer != null && remoteVer.length() > 0) {
                                entry.setRemoteVersion(remoteVer);
                            }
                        }


                        // Only creations are counted: with three remote entries of which one is
                        // new, the method returns 1.
                        if (requiresCreate) {
                            iCnt++;
                            StaticCacheEntryDaoImpl.this.create(entry);
                            Log.d(TAG, "Creating static entry: " + remEntry.getBaseName() + " v"+ remEntry.getRemoteVersion());
                        } else {
                            StaticCacheEntryDaoImpl.this.update(entry);
                            Log.d(TAG, "Updating static entry: " + remEntry.getBaseName() + " v"+ remEntry.getRemoteVersion());
                        }
                    }

                    return iCnt;
                }
            };

            try {
                insertCount = this.callBatchTasks(batchUpdate);
            } catch (Exception e) {
                Log.e(TAG, "Updating database with remote cache data failed", e);
                // Rethrown after logging, so the caller sees the failure instead of a count.
                throw e;
            }
        }

        return insertCount;
    }
}
