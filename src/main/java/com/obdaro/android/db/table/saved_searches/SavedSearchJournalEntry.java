/*
 * Maps one row of the saved_search_gen_two_journal table: an action (add, remove or base) applied
 * to a named saved search at a given date, with the Search stored as a serialized blob. The
 * four-argument constructor assigns a primary key from generateNewId, while the no-argument
 * constructor leaves the fields for ORMLite to fill from a row. Entries order by actionDate
 * through compareTo, so sorting a list of them puts it in chronological order.
 */
package com.obdaro.android.db.table.saved_searches;

import com.obdaro.android.data.search.listings.Search;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(daoClass = SavedSearchJournalEntryDaoImpl.class, tableName = "saved_search_gen_two_journal")
public class SavedSearchJournalEntry implements Comparable<SavedSearchJournalEntry> {
	public static final String UNIQUE_ID_FIELD_NAME = "id";
	public static final String SEARCH_NAME_FIELD_NAME = "searchName";
	public static final String SEARCH_DEFINITION_FIELD_NAME = "search";
	public static final String ACTION_DATE_FIELD_NAME = "action_date";
	public static final String ACTION_FIELD_NAME = "action";


	/**
	 * Filled by generateNewId() in milliseconds, moved forward as needed so entries built in the
	 * same millisecond still get distinct ids.
	 */
	@DatabaseField(columnName = UNIQUE_ID_FIELD_NAME, id = true)
	private long						id;

	@DatabaseField(columnName = SEARCH_NAME_FIELD_NAME)
	private String 						searchName;

	/**
	 * SERIALIZABLE stores the Search through Java serialization as a byte blob, so the Search type
	 * must be Serializable.
	 */
	@DatabaseField(columnName = SEARCH_DEFINITION_FIELD_NAME, dataType=DataType.SERIALIZABLE)
	private Search						search;

	@DatabaseField(columnName = ACTION_FIELD_NAME)
	private Action								action;

	@DatabaseField(columnName= ACTION_DATE_FIELD_NAME)
	private Date actionDate;


	public SavedSearchJournalEntry() {
	}

	/**
	 * Shared by every instance and thread; guarded by the class lock that generateNewId holds.
	 */
	private static long lastGeneratedId;

	public static synchronized long generateNewId() {
		long now = System.currentTimeMillis();
		// If the clock reads 1000 on two calls in a row, the first returns 1000 and the second
		// 1001; if the clock steps back to 990 afterwards, the next id is still 1002.
		lastGeneratedId = Math.max(now, lastGeneratedId + 1);
		return lastGeneratedId;
	}

	public SavedSearchJournalEntry(String iSavedSearchString, Search iSearch, Action action, Date actionDate) {
		this.id = SavedSearchJournalEntry.generateNewId();
		this.searchName = iSavedSearchString;
		this.search = iSearch;
		this.action = action;
		this.actionDate = actionDate;
	}

	public long getId() {
		return id;
	}

	public void setId(long iId) {
		this.id = iId;
	}

	public String getSearchName() {
		return searchName;
	}

	public void setSearchName(String iSavedSearchString) {
		this.searchName = iSavedSearchString;
	}


	public Search getSearch() {
		return search;
	}

	public void setSearch(Search iSearch) {
		this.search = iSearch;
	}

	public Date getActionDate() {
		return actionDate;
	}

	public void setActionDate(Date actionDate) {
		this.actionDate = actionDate;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	/**
	 * Persisted in the action column; ORMLite stores enums by name by default.
	 */
	public enum Action {
		ADD,
		REMOVE,
		BASE
	}

	@Override
	public int compareTo(SavedSearchJournalEntry another) {
		// Compares only actionDate, so two entries with the same date compare as equal even with
		// different ids; a null actionDate on either side throws a NullPointerException.
		return this.actionDate.compareTo(another.actionDate);
	}

}
