/*
 * ORMLite DAO for static cache entries keyed by base name, plus a batch merge of remote data.
 */
package com.obdaro.android.db.table.static_files;

import com.j256.ormlite.dao.Dao;

import java.util.List;

public interface StaticCacheEntryDao extends Dao<StaticCacheEntry, String> {
	int updateRemoteCacheData(final List<StaticCacheEntry> remoteEntries) throws Exception;
}
