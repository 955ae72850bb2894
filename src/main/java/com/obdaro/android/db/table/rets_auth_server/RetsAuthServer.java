package com.obdaro.android.db.table.rets_auth_server;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One MLS board an agent can log in to, as listed in serverlist_json under its key. The key is
 * the primary key; the position is kept as the text read, and getLat/getLng parse it.
 */
@DatabaseTable(daoClass = RetsAuthServerJournalEntryDaoImpl.class, tableName = "retsauthserver_journal")
public class RetsAuthServer {

	@DatabaseField(columnName = "key", id = true)
	private String key;
	@DatabaseField(columnName = "name")
	private String name;
	@DatabaseField(columnName = "title")
	private String title;
	@DatabaseField(columnName = "photo")
	private String photo;
	@DatabaseField(columnName = "work_phone")
	private String workPhone;
	@DatabaseField(columnName = "cell")
	private String cell;
	@DatabaseField(columnName = "email")
	private String email;
	@DatabaseField(columnName = "personal_web")
	private String personalWeb;
	@DatabaseField(columnName = "latitude")
	private String latitude;
	@DatabaseField(columnName = "longitude")
	private String longitude;

	/**
	 * For ORMLite.
	 */
	RetsAuthServer() {
	}

	public RetsAuthServer(String key, String name, String title, String photo, String workPhone,
			String cell, String email, String personalWeb, String latitude, String longitude) {
		this.key = key;
		this.name = name;
		this.title = title;
		this.photo = photo;
		this.workPhone = workPhone;
		this.cell = cell;
		this.email = email;
		this.personalWeb = personalWeb;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getKey() {
		return key;
	}

	/**
	 * The board's name, as shown in the login screen's board list.
	 */
	public String getDisplayName() {
		return name;
	}

	/**
	 * Throws NumberFormatException when the list gave no latitude.
	 */
	public double getLat() {
		return Double.parseDouble(latitude);
	}

	/**
	 * Throws NumberFormatException when the list gave no longitude.
	 */
	public double getLng() {
		return Double.parseDouble(longitude);
	}
}
