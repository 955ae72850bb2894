/*
 * Maps a row of the contentCache table tracking one cached file by its base name, which is the
 * primary key: the version and location known remotely and the version and location held locally.
 * Every column starts as an empty string rather than null. The DAO's remote merge writes only the
 * remote columns of existing rows, and isUpdatePending compares the two versions to tell whether
 * the local copy is behind.
 */
package com.obdaro.android.db.table.static_files;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(daoClass = StaticCacheEntryDaoImpl.class, tableName = "contentCache")
public class StaticCacheEntry {
    /**
     * Default for every column, so a new entry's local and remote versions start equal and report
     * no pending update.
     */
    private static final String EMPTY_FIELD = "";
    public static final String BASE_NAME_FIELD_NAME = "base_name";
    public static final String REMOTE_VERSION_FIELD_NAME = "remote_version";
    public static final String REMOTE_LOCATION_FIELD_NAME = "remote_location";
    public static final String LOCAL_VERSION_FIELD_NAME = "local_version";
    public static final String LOCAL_LOCATION_FIELD_NAME = "local_location";

    @DatabaseField(columnName = BASE_NAME_FIELD_NAME, id = true)
    private String baseName = EMPTY_FIELD;

    @DatabaseField(columnName = REMOTE_VERSION_FIELD_NAME)
    private String remoteVersion = EMPTY_FIELD;

    @DatabaseField(columnName = REMOTE_LOCATION_FIELD_NAME)
    private String remoteLocation = EMPTY_FIELD;

    @DatabaseField(columnName = LOCAL_VERSION_FIELD_NAME)
    private String localVersion = EMPTY_FIELD;

    @DatabaseField(columnName = LOCAL_LOCATION_FIELD_NAME)
    private String localLocation = EMPTY_FIELD;


    public StaticCacheEntry() {
        // ORMLite needs an empty constructor
    }

    /**
     * Only the key is set; the other columns keep their defaults until set.
     */
    public StaticCacheEntry(String baseName) {
        this.baseName = baseName;
    }

    public String getBaseName() {
        return baseName;
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    public String getRemoteVersion() {
        return remoteVersion;
    }

    public void setRemoteVersion(String remoteVersion) {
        this.remoteVersion = remoteVersion;
    }

    public String getRemoteLocation() {
        return remoteLocation;
    }

    public void setRemoteLocation(String remoteLocation) {
        this.remoteLocation = remoteLocation;
    }

    public String getLocalVersion() {
        return localVersion;
    }

    public void setLocalVersion(String localVersion) {
        this.localVersion = localVersion;
    }

    public String getLocalLocation() {
        return localLocation;
    }

    public void setLocalLocation(String localLocation) {
        this.localLocation = localLocation;
    }

    /**
     * Pending when local is null and remote is not, or local is non-null and differs from remote,
     * which includes remote being null. Examples: local "2", remote "3" gives true; both "3" gives
     * false; both null gives false; local null, remote "3" gives true.
     */
    public boolean isUpdatePending() {
        boolean result = false;

        if (this.localVersion == null && this.remoteVersion != null) {
            result = true;
        } else if (this.localVersion != null && !this.localVersion.equals(this.remoteVersion)) {
            result = true;
        }

        return result;
    }
}
