/*
 * Maps one row of the favorites_journal table through ORMLite. Because mls_id is the id column,
 * each MLS id has at most one row, holding its latest action, type string, server string and
 * action time. ORMLite builds rows read from the database with the no-argument constructor. The
 * three-argument constructor stores empty strings for type and server.
 */
package com.obdaro.android.db.table.favorites;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(daoClass = FavoriteJournalEntryDaoImpl.class, tableName = "favorites_journal")
public class FavoriteJournalEntry implements Comparable<FavoriteJournalEntry> {

    /**
     * As FavoriteJournal uses them: ADD is an uncommitted addition, REMOVE an uncommitted removal
     * of a committed favorite, and BASE a committed favorite.
     */
    public enum Action {
        ADD, REMOVE, BASE
    }

    public static final String MLS_ID_FIELD_NAME = "mls_id";
    public static final String PROPERTY_TYPE_FIELD_NAME = "prop_type";
    public static final String MLS_SERVER_FIELD_NAME = "server";
    public static final String ACTION_FIELD_NAME = "action";
    public static final String ACTION_DATE_FIELD_NAME = "action_date";

    /**
     * id = true makes this column the primary key, so a create with an existing id collides.
     * FavoriteJournal deletes the old row before creating a new one.
     */
    @DatabaseField(columnName = MLS_ID_FIELD_NAME, id = true)
    private String mlsId;

    @DatabaseField(columnName = PROPERTY_TYPE_FIELD_NAME)
    private String propertyType;

    @DatabaseField(columnName = MLS_SERVER_FIELD_NAME)
    private String mlsServer;

    @DatabaseField(columnName = ACTION_FIELD_NAME)
    private Action action;

    @DatabaseField(columnName = ACTION_DATE_FIELD_NAME)
    private Date actionDate;

    public FavoriteJournalEntry() {
    }

    public FavoriteJournalEntry(final String mlsId, Action action, Date actionDate) {
        this(mlsId, "", "", action, actionDate);
    }

    public FavoriteJournalEntry(final String mlsId, String propertyType, String server, Action action, Date actionDate) {
        this.mlsId = mlsId;
        this.propertyType = propertyType;
        this.mlsServer = server;
        this.action = action;
        this.actionDate = actionDate;
    }

    public String getMlsId() {
        return mlsId;
    }

    public String getPropertyType() {
        return propertyType;
    }

    public String getMlsServer() {
        return mlsServer;
    }

    public void setMlsId(String mlsId) {
        this.mlsId = mlsId;
    }

    public void setPropertyType(String iPropertyType) {
        this.propertyType = iPropertyType;
    }

    public void setMlsServer(String iServerAddress) {
        this.mlsServer = iServerAddress;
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
     * Orders entries by actionDate, earliest first. It throws NullPointerException when either
     * date is null, as in an entry made by the no-argument constructor and never given a date.
     */
    @Override
    public int compareTo(FavoriteJournalEntry another) {
        return actionDate.compareTo(another.actionDate);
    }
}
