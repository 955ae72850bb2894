/*
 * Shares one ORMLite helper for the local database realEstate.db, creates its seven tables and
 * migrates them on version changes. Callers obtain it with getHelper and must call close once per
 * getHelper; a static counter tracks these calls, and the database closes only when the last user
 * releases it. DAOs are created lazily and cached on the instance until that final close. On
 * upgrade, the cache, agent, server and listing tables are rebuilt empty, favorites are migrated
 * in place and saved searches are left alone.
 */
package com.obdaro.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obdaro.android.db.table.favorites.FavoriteJournalEntry;
import com.obdaro.android.db.table.favorites.FavoriteJournalEntryDao;
import com.obdaro.android.db.table.listings.Listing;
import com.obdaro.android.db.table.listings.ListingJournalEntryDao;
import com.obdaro.android.db.table.my_photos.MyPhotosJournalEntry;
import com.obdaro.android.db.table.my_photos.MyPhotosJournalEntryDao;
import com.obdaro.android.db.table.rets_auth_server.RetsAuthServer;
import com.obdaro.android.db.table.rets_auth_server.RetsAuthServerJournalEntryDao;
import com.obdaro.android.db.table.saved_searches.SavedSearchJournalEntry;
import com.obdaro.android.db.table.saved_searches.SavedSearchJournalEntryDao;
import com.obdaro.android.db.table.static_files.StaticCacheEntry;
import com.obdaro.android.db.table.static_files.StaticCacheEntryDao;
import com.obdaro.android.db.table.subbranded_agents.BrandedAgentJournalEntryDao;
import com.obdaro.android.db.table.subbranded_agents.ListingAgent;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.Utils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RealEstateDatabaseHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Raising this number makes Android call onUpgrade with the old and new versions on the next
	 * open.
	 */
	private static final int DB_VERSION = 14;
	private static final String DB_NAME = "realEstate.db";
	private static final String TAG = RealEstateDatabaseHelper.class
			.getSimpleName();

	/**
	 * Installs older than this stored favorites under their raw MLS id and need the base64
	 * conversion in onUpgrade.
	 */
	private static final int DB_VERSION_WHEN_FAVORITES_KEYED_OFF_MLS_ID = 4;
	/**
	 * Databases older than this lack the photos table.
	 */
	private static final int ADDED_MYPHOTOS_DB_VERSION = 5;
	/**
	 * Favorites tables from versions 4 to 11 lack the prop_type and server columns.
	 */
	private static final int ADDED_PROPERTY_TYPE_TO_FAVORITES = 12;
	private static final int SECOND_GENERATION_CODEBASE = 13;
	private static final int ADDED_LISTING_AGENT_GUID = 14;

	/**
	 * Number of getHelper calls not yet matched by close; the shared instance is released when it
	 * reaches zero.
	 */
	private static final AtomicInteger usageCounter = new AtomicInteger(0);
	private static RealEstateDatabaseHelper dbHelper = null;

	private StaticCacheEntryDao cacheDao;
	private FavoriteJournalEntryDao favJournalDao;
	private SavedSearchJournalEntryDao ssJournalDao;
	private MyPhotosJournalEntryDao myPhotosDao;
	private BrandedAgentJournalEntryDao agentJournalDao;
	private RetsAuthServerJournalEntryDao retsAuthServerJournalDao;
	private ListingJournalEntryDao listingJournalDao;

	/**
	 * Creates the shared instance on first use and counts every call, including the ones that
	 * reuse it.
	 */
	public static RealEstateDatabaseHelper getHelper(final Context context) {
		if (dbHelper == null) {
			dbHelper = new RealEstateDatabaseHelper(context);
		}
		usageCounter.incrementAndGet();
		return dbHelper;
	}

	public RealEstateDatabaseHelper(final Context iCtx) {
		super(iCtx, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase iDatabase,
						 final ConnectionSource iConnectionSource) {
		try {
			// Tables are created in order; if one fails the error is only logged, so the tables
			// before it exist and those after it do not.
			TableUtils.createTable(iConnectionSource, StaticCacheEntry.class);
			TableUtils.createTable(iConnectionSource,
					FavoriteJournalEntry.class);
			TableUtils.createTable(iConnectionSource,
					SavedSearchJournalEntry.class);
			TableUtils.createTable(iConnectionSource,
					MyPhotosJournalEntry.class);
			TableUtils.createTable(iConnectionSource, ListingAgent.class);
			TableUtils.createTable(iConnectionSource, RetsAuthServer.class);
			TableUtils.createTable(iConnectionSource, Listing.class);
		} catch (final SQLException e) {
			Log.e(TAG, "Unable to create db", e);
		}
	}

	@Override
	public void onUpgrade(final SQLiteDatabase iDatabase,
						  final ConnectionSource iConnectionSource, final int oldVersion,
						  final int newVersion) {
		try {
			// Any upgrade drops these four tables and recreates them empty; the true flag ignores
			// errors, such as a table that does not exist yet.
			TableUtils.dropTable(iConnectionSource, StaticCacheEntry.class,
					true);
			TableUtils.createTable(iConnectionSource, StaticCacheEntry.class);

			TableUtils.dropTable(iConnectionSource, ListingAgent.class, true);
			TableUtils.createTable(iConnectionSource, ListingAgent.class);

			TableUtils.dropTable(iConnectionSource, RetsAuthServer.class, true);
			TableUtils.createTable(iConnectionSource, RetsAuthServer.class);
			TableUtils.dropTable(iConnectionSource, Listing.class, true);
			TableUtils.createTable(iConnectionSource, Listing.class);

			Log.w(TAG, "Do we have to upgrade Favorites' MLS IDs (from "
					+ oldVersion + " to " + newVersion + " threshold "
					+ DB_VERSION_WHEN_FAVORITES_KEYED_OFF_MLS_ID + ")");

			// Only one favorites step runs: version 3 gets the id conversion, version 7 gets the
			// two new columns, and versions 12 and up keep favorites as they are.
			if (oldVersion < DB_VERSION_WHEN_FAVORITES_KEYED_OFF_MLS_ID) {
				Log.w(TAG, "Upgrading ids");
				convertFavoritesMlsIdToUniqueId(iDatabase, iConnectionSource,
						oldVersion, newVersion);
			} else if( oldVersion < ADDED_PROPERTY_TYPE_TO_FAVORITES ){
				Log.w(TAG, "Upgrading favorites, adding property type and authentication server");
				upgradeFavoritesAddPropertyTypeAndServer();

			}

			// Version 3 also gets the photos table here; from version 5 on it already exists.
			if (oldVersion < ADDED_MYPHOTOS_DB_VERSION) {
				TableUtils.createTable(iConnectionSource,
						MyPhotosJournalEntry.class);
			}

		} catch (final SQLException e) {
			Log.e(TAG, "Unable to create db", e);
		}
	}

	@Override
	public void close() {
		// Only the last matching close shuts the database and clears the cached DAOs and the
		// shared instance.
		if (usageCounter.decrementAndGet() == 0) {
			super.close();
			dbHelper = null;
			cacheDao = null;
			favJournalDao = null;
			ssJournalDao = null;
			myPhotosDao = null;
			agentJournalDao = null;
			retsAuthServerJournalDao = null;
			listingJournalDao = null;
		}
	}

	public StaticCacheEntryDao getStaticCacheDao() throws SQLException {
		// Each DAO getter caches its DAO on first call; the cast assumes the entity is registered
		// with that DAO class, and throws ClassCastException otherwise.
		if (cacheDao == null) {
			cacheDao = (StaticCacheEntryDao) getDao(StaticCacheEntry.class);
		}
		return cacheDao;
	}

	public FavoriteJournalEntryDao getJournalEntriesDao() throws SQLException {
		if (favJournalDao == null) {
			favJournalDao = (FavoriteJournalEntryDao) getDao(FavoriteJournalEntry.class);
		}
		return favJournalDao;
	}

	public SavedSearchJournalEntryDao getSavedSearchJournalEntriesDao()
			throws SQLException {
		if (ssJournalDao == null) {
			ssJournalDao = (SavedSearchJournalEntryDao) getDao(SavedSearchJournalEntry.class);
		}
		return ssJournalDao;
	}

	public MyPhotosJournalEntryDao getMyPhotosJournalEntriesDao()
			throws SQLException {
		if (myPhotosDao == null) {
			myPhotosDao = (MyPhotosJournalEntryDao) getDao(MyPhotosJournalEntry.class);
		}
		return myPhotosDao;
	}

	public BrandedAgentJournalEntryDao getBrandedAgentJournalEntriesDao()
			throws SQLException {
		if (agentJournalDao == null) {
			// The branded-agent DAO is the one registered for ListingAgent rows.
			agentJournalDao = (BrandedAgentJournalEntryDao) getDao(ListingAgent.class);
		}
		return agentJournalDao;
	}

	public RetsAuthServerJournalEntryDao getRetsAuthServerJournalEntriesDao()
			throws SQLException {
		if (retsAuthServerJournalDao == null) {
			retsAuthServerJournalDao = (RetsAuthServerJournalEntryDao) getDao(RetsAuthServer.class);
		}
		return retsAuthServerJournalDao;
	}

	public ListingJournalEntryDao getListingJournalEntriesDao()
			throws SQLException {
		if (listingJournalDao == null) {
			listingJournalDao = (ListingJournalEntryDao) getDao(Listing.class);
		}
		return listingJournalDao;
	}

	private void convertFavoritesMlsIdToUniqueId(final SQLiteDatabase iDatabase,
												 final ConnectionSource iConnectionSource, final int oldVersion,
												 final int newVersion) {
		try {
			// All rows are read into memory before the table is dropped, because dropping deletes
			// them.
			final FavoriteJournalEntryDao favs = getJournalEntriesDao();
			final List<FavoriteJournalEntry> favorites = favs.queryForAll();
			final List<FavoriteJournalEntry> entries = new ArrayList<>(
					favorites.size());
			for (final FavoriteJournalEntry entry : favorites) {
				Log.w(TAG, entry.getMlsId());
				entries.add(entry);
			}
			TableUtils.dropTable(iConnectionSource,
					FavoriteJournalEntry.class, true);
			TableUtils.createTable(iConnectionSource,
					FavoriteJournalEntry.class);
			final Date now = new Date();
			// Each favorite is written back keyed by the base64 of its old MLS id, with two empty
			// strings, the ADD action and one shared timestamp.
			for (final FavoriteJournalEntry entry : entries) {
				favs.create(new FavoriteJournalEntry(Utils.base64(entry
						.getMlsId()), "", "", FavoriteJournalEntry.Action.ADD,
						now));
			}
		} catch (final SQLException e) {
			// A failure after the drop loses every row not yet written back.
			Log.e(TAG,
					"Failed to upgrade favorites.  Your favorites will most likely be lost.");
		}
	}

	private void upgradeFavoritesAddPropertyTypeAndServer(){
		Log.e(TAG, "upgrading favorites add property type and server");
		try {
			final FavoriteJournalEntryDao dao = getJournalEntriesDao();
			// Both columns default to an empty string so that existing rows stay valid.
			dao.executeRaw("ALTER TABLE `favorites_journal` ADD COLUMN prop_type VARCHAR DEFAULT '';");
			dao.executeRaw("ALTER TABLE `favorites_journal` ADD COLUMN server VARCHAR DEFAULT '';");
		} catch (final SQLException ex) {
			Log.e(TAG, "Failed to upgrade favorites.  Your favorites will be lost.", ex);
			// If either ALTER fails, including when the first one already ran, the favorites table
			// is dropped and recreated empty.
			try {
				TableUtils.dropTable(connectionSource, FavoriteJournalEntry.class, true);
				TableUtils.createTable(connectionSource, FavoriteJournalEntry.class);
			} catch (SQLException e) {
				Log.e(TAG,"table drop / creation failed", e);
			}
		}
	}
}
