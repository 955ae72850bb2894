/*
 * Keeps records that link a photo file path to a listing's unique id and MLS id, using the photo
 * DAO from the shared database helper. Adding and removing rethrow SQLException as
 * RuntimeException, while lookups log the failure and return an empty array or map. The path is
 * the table's primary key but the unique id can repeat, so a lookup by unique id may return
 * several photos.
 */
package com.obdaro.android.db.table.my_photos;

import android.content.Context;

import com.obdaro.android.db.RealEstateDatabaseHelper;
import com.obdaro.android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyPhotosJournal {

	private static final String TAG = MyPhotosJournal.class.getSimpleName();
	private final RealEstateDatabaseHelper dbHelper;
	private MyPhotosJournalEntryDao myPhotosDao;

	/**
	 * If the DAO cannot be obtained, the failure is only logged and printed, leaving the DAO null
	 * so every later call throws NullPointerException.
	 */
	@SuppressWarnings("static-access")
	public MyPhotosJournal(Context context) {
		Log.d(TAG, "Starting caching service");
		dbHelper = RealEstateDatabaseHelper.getHelper(context);

		try {
			myPhotosDao = dbHelper.getMyPhotosJournalEntriesDao();
		} catch (Exception e) {
			Log.w(TAG, "Error creating photos journal entries db access object");
			e.printStackTrace();
		}
	}

	public synchronized void addPhoto(String uniqueId, String mlsId, String absolutePhotoPath, Long photoDateTaken){

		// photoDateTaken is unboxed into the entry's long field, so null throws
		// NullPointerException. Storing a path that already exists violates the primary key and
		// surfaces as RuntimeException.
		MyPhotosJournalEntry entry = new MyPhotosJournalEntry(uniqueId, mlsId, absolutePhotoPath, photoDateTaken);

		try {
			myPhotosDao.create(entry);
		} catch (SQLException e) {
			throw new RuntimeException("Unable to add photo to journal", e);
		}

	}

	public synchronized boolean removePhoto(String photoPath){

		try {
			// Matches on the photo_path column, which is the primary key, so at most one row is
			// deleted.
			List<MyPhotosJournalEntry> entries = myPhotosDao.queryForEq("photo_path", photoPath);

			if (entries!= null && entries.size() > 0)
			{
				for(MyPhotosJournalEntry entry : entries)
				{
					myPhotosDao.delete(entry);
				}
			}

		} catch (SQLException e) {
			throw new RuntimeException("Unable to remove saved search from journal", e);
		}

		// Returns false whether or not a row was deleted.
		return false;
	}

	public synchronized String[] getPhotoPathsForId(final String uniqueId) {

		String[] ret;

		try {
			// "id" is the unique-id column, so every photo stored for this listing is returned, in
			// the order the query yields them.
			final List<MyPhotosJournalEntry> entries = myPhotosDao.queryForEq("id", uniqueId);

			if(entries != null){

				ret = new String[entries.size()];
				int i = 0;

				for (MyPhotosJournalEntry entry : entries){
					ret[i++] = entry.getPath();
				}
			}
			else {
				ret = new String[0];
			}
		} catch (SQLException e) {
			Log.e(TAG, "Failed to get photos matching: " + uniqueId);
			ret = new String[0];
		}

		return ret;
	}

	public synchronized Map<String, List<MyPhotosJournalEntry>> getMyPhotos(){
		final Map<String, List<MyPhotosJournalEntry>> results = new HashMap<String, List<MyPhotosJournalEntry>>();
		try {
			List<MyPhotosJournalEntry> entries = myPhotosDao.queryForAll();

			if( entries != null && entries.size() > 0 ) {

				// Groups entries by unique id: ids A, A, B give {A: [first, second], B: [third]}.
				// Entries with a null id share the null key, which HashMap allows.
				for (MyPhotosJournalEntry entry : entries){
					final List<MyPhotosJournalEntry> inMap = results.get(entry.getId());

					if(inMap != null){
						inMap.add(entry);
					}
					else {
						final List<MyPhotosJournalEntry> list = new ArrayList<MyPhotosJournalEntry>();
						list.add(entry);
						results.put(entry.getId(), list);
					}
				}
			}
		} catch (SQLException e) {
			Log.e(TAG, "Failed to get photos from db");
		}
		return results;
	}
}
