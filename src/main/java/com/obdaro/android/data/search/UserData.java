/*
 * Base for logged-in user identities. It stores username, user id, cross-type id, session id and
 * password, leaves login type and authority to subclasses, and keeps an extras map created on
 * first use. The static getJsonValue flattens a user into a string map, and each subclass's
 * @JsonValue method builds on that map. The key constants declared here are reused by the
 * subclasses' Jackson creators.
 */
package com.obdaro.android.data.search;

import com.obdaro.android.data.session.LoginType;
import com.obdaro.android.data.session.UserAuthority;
import com.obdaro.android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonProperty;

public abstract class UserData implements Serializable {

    /**
     * key used for the user name
     */
    protected static final String USERNAME_KEY = "username";
    protected static final String SESSION_KEY = "sessionId";
    protected static final String USERID_KEY = "userId";
    protected static final String CROSSTYPE_USERID_KEY = "crossTypeId";
    protected static final String PASSWORD_KEY = "password";
    protected static final String LOGIN_TYPE_KEY = "type";
    protected static final String AUTHORITY_KEY = "authority";

    private static final long serialVersionUID = -8358817328025265144L;
    private static final String TAG = UserData.class.getSimpleName();
    private String username;
    private String userId;
    private String crossTypeId;
    private String sessionId;
    private String password;
    private UserDataExtras extras;

    /**
     * Login type and authority are always written by enum name, so getLoginType and getAuthority
     * must not return null. Each id is added only when it is non-null and non-empty. Username and
     * password follow the same rule and are added only when the flag is set. For example, userId
     * "42", an empty sessionId and the flag false yield only type, authority and userId.
     */
    public static HashMap<String, String> getJsonValue(final UserData userData, final boolean includeUsernameAndPassword) {
        final HashMap<String, String> ret = new HashMap<String, String>();

        ret.put(UserData.LOGIN_TYPE_KEY, userData.getLoginType().name());
        ret.put(UserData.AUTHORITY_KEY, userData.getAuthority().name());

        if (userData.getUserId() != null && userData.getUserId().length() > 0) {
            ret.put(UserData.USERID_KEY, userData.getUserId());
        }

        if (userData.getCrossTypeId() != null && userData.getCrossTypeId().length() > 0) {
            ret.put(UserData.CROSSTYPE_USERID_KEY, userData.getCrossTypeId());
        }

        if (userData.getSessionId() != null && userData.getSessionId().length() > 0) {
            ret.put(UserData.SESSION_KEY, userData.getSessionId());
        }

        if (includeUsernameAndPassword) {
            if (userData.getUsername() != null && userData.getUsername().length() > 0) {
                ret.put(UserData.USERNAME_KEY, userData.getUsername());
            }

            if (userData.getPassword() != null && userData.getPassword().length() > 0) {
                ret.put(UserData.PASSWORD_KEY, userData.getPassword());
            }
        }
        return ret;
    }

    /**
     * Values are stored as given. Null or empty strings are accepted here and are left out later
     * by getJsonValue.
     */
    protected UserData(@JsonProperty(UserData.USERNAME_KEY) final String username,
                       @JsonProperty(UserData.USERID_KEY) final String userId,
                       @JsonProperty(UserData.CROSSTYPE_USERID_KEY) final String crossTypeId,
                       @JsonProperty(UserData.SESSION_KEY) final String sessionId,
                       @JsonProperty(UserData.PASSWORD_KEY) final String password) {
        this.username = username;
        this.userId = userId;
        this.crossTypeId = crossTypeId;
        this.sessionId = sessionId;
        this.password = password;
    }

    public final String getUsername() {
        return username;
    }

    public final String getUserId() {
        return userId;
    }

    public String getCrossTypeId() {
        return crossTypeId;
    }

    public final String getPassword() {
        return password;
    }

    public abstract UserAuthority getAuthority();

    public abstract LoginType getLoginType();

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Fills the extras map, creating it if needed. Gender and relationship status are stored as
     * given, even when null, whatever happens with the birthday.
     */
    public void setExtras(final String birthday, final String gender, final String relationshipStatus) {
        UserDataExtras extras = getExtras();

        try {
            extras.setBirthday(birthday);
        } catch (ParseException cause) {
            Log.e(TAG, "Failed to parse birthday", cause);
        }
        extras.setGender(gender);
        extras.setRelationshipStatus(relationshipStatus);
    }

    /**
     * Creates the map lazily, so the result is never null. Extras are not among the keys written
     * by getJsonValue.
     */
    public UserDataExtras getExtras() {
        if (extras == null) {
            extras = new UserDataExtras();
        }
        return extras;
    }

    /**
     * Writes into the same map the named setters use, so the key "birthday" used here would
     * replace the value set through them.
     */
    protected void addExtra(final String key, final Object userInfo) {
        getExtras().put(key, userInfo);
    }
}
