/*
 * Maps one row of my_photos_journal through ORMLite. Each row links a photo's absolute path, the
 * primary key, to a listing's unique id, its MLS id and the time the photo was taken. Entries sort
 * by path.
 */
package com.obdaro.android.db.table.my_photos;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "my_photos_journal", daoClass = MyPhotosJournalEntryDaoImpl.class)
public class MyPhotosJournalEntry implements Comparable<MyPhotosJournalEntry> {
	
	/**
	 * MyPhotosJournal queries with literal strings equal to the id and photo_path names here.
	 */
	public static final String UNIQUE_ID_FIELD_NAME = "id";
	public static final String PHOTO_PATH_FIELD_NAME = "photo_path";
	public static final String DATE_TAKEN_FIELD_NAME = "date_taken";
	public static final String MLS_ID_FIELD_NAME = "mls_id";

	@DatabaseField(columnName = UNIQUE_ID_FIELD_NAME)
	private String id;

	@DatabaseField(columnName = PHOTO_PATH_FIELD_NAME, id = true)
	private String path;

	@DatabaseField(columnName = DATE_TAKEN_FIELD_NAME)
	private long dateTaken;

	@DatabaseField(columnName = MLS_ID_FIELD_NAME)
	private String mlsId;
	
	/**
	 * ORMLite needs this no-argument constructor to build entries from query results.
	 */
	public MyPhotosJournalEntry() {}

	public MyPhotosJournalEntry(String id, String mlsId, String absolutePhotoPath, long dateTaken) {
		this.id = id;
		this.mlsId = mlsId;
		this.path = absolutePhotoPath;
		this.dateTaken = dateTaken;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMlsId() {
		return mlsId;
	}

	public void setMlsId(String mlsId) {
		this.mlsId = mlsId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getDateTaken() {
		return dateTaken;
	}

	public void setDateTaken(long dateTaken) {
		this.dateTaken = dateTaken;
	}

	/**
	 * Plain string comparison of paths; a null path on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(MyPhotosJournalEntry another) {
		return (this.path.compareTo(another.path));
	}
}
