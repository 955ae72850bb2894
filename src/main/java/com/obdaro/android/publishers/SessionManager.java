/*
 * Keeps the app's signed-in user session, answering login, logout and registration requests that
 * arrive on the Otto event bus and posting result events back. Login first compares the supplied
 * credentials with those saved in the "PREFS_SESSION" shared preferences. On a full match it
 * restores the serialized LoginUser and UserData locally; otherwise it posts to the login web
 * service and, on success, builds UserData through a per-type UserDataCreator callback and saves
 * everything with a timestamp. The userData field decides whether anyone is logged in, and most
 * getters read it or loginUserResponse. As a static-file parser it also loads the
 * authentication-server list into a journal table whenever a newer copy of that file arrives.
 */
package com.obdaro.android.publishers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Pair;

import com.obdaro.android.DoAppApplication;
import com.obdaro.android.data.JsonEnum;
import com.obdaro.android.data.Status;
import com.obdaro.android.data.events.LoginRequestEvent;
import com.obdaro.android.data.events.LoginResultEvent;
import com.obdaro.android.data.events.LogoutRequestEvent;
import com.obdaro.android.data.events.LogoutResultEvent;
import com.obdaro.android.data.events.RegistrationRequestEvent;
import com.obdaro.android.data.events.RegistrationResultEvent;
import com.obdaro.android.data.search.AppMetaData;
import com.obdaro.android.data.search.AppMetaDataAction;
import com.obdaro.android.data.search.UserData;
import com.obdaro.android.data.search.UserDataAgent;
import com.obdaro.android.data.search.UserDataFacebook;
import com.obdaro.android.data.search.UserDataiKenex;
import com.obdaro.android.data.session.LoginRequest;
import com.obdaro.android.data.session.LoginResponse;
import com.obdaro.android.data.session.LoginResponse.LoginDataAgent;
import com.obdaro.android.data.session.LoginResponse.LoginUser;
import com.obdaro.android.data.session.LoginResult;
import com.obdaro.android.data.session.LoginType;
import com.obdaro.android.data.session.RegistrationRequest;
import com.obdaro.android.data.session.RegistrationResult;
import com.obdaro.android.data.session.UserAuthority;
import com.obdaro.android.db.table.rets_auth_server.RetsAuthServer;
import com.obdaro.android.db.table.rets_auth_server.RetsAuthServerJournal;
import com.obdaro.android.util.DataUtils;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.Utils;
import com.obdaro.android.util.json.JsonUtil;
import com.obdaro.android.util.static_file.StaticFileParser;
import com.obdaro.android.util.thirdparty.ObjectSerializer;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 *
 * The SessionManager allows you to logout and login so that the user's information is available
 * on multiple pages
 *
 */
public class SessionManager extends BaseManager implements StaticFileParser {

    /**
     * Runs login on whichever thread the bus delivers on. login posts its own LoginResultEvent, so
     * nothing is returned here. It can block: the Facebook path calls Request.executeAndWait.
     */
    @Subscribe
    public void onLoginEvent(LoginRequestEvent request) {
        login(request.getType(), request.getUsername(), request.getPassword(), request.getPin(),
                request.getRetsAuthServer());
    }

    /**
     * logout returns its result event instead of posting it, so the handler posts it. Other
     * callers can also call logout directly and get the event back.
     */
    @Subscribe
    public void onLogoutEvent(LogoutRequestEvent request) {
        postToBus(logout(request.isForceLogout()));
    }

    @Subscribe
    public void onRegistrationRequestEvent(final RegistrationRequestEvent event) {
        // Registration does its network work in doInBackground, off the main thread. The result is
        // posted from onPostExecute, which AsyncTask runs on the main thread.
        Utils.execute(new AsyncTask<Void, Void, Pair<RegistrationResult, String>>() {

            @Override
            protected Pair<RegistrationResult, String> doInBackground(Void... voids) {
                return register(event.getFullName(), event.getUsername(), event.getPassword(), event.isOptIn());
            }

            @Override
            protected void onPostExecute(Pair<RegistrationResult, String> registrationResultStringPair) {
                postToBus(new RegistrationResultEvent(registrationResultStringPair));
            }
        });
    }

    /**
     * Keys in the "PREFS_SESSION" preferences file. PREF_EULA_ACCEPTED_DATE is only a prefix: the
     * user id is appended so each user gets a separate entry.
     */
    private static final String PREF_USERNAME = "PREF_USERNAME";
    private static final String PREF_PASSWORD = "PREF_PASSWORD";
    private static final String PREF_RETS_AUTH_SERVER = "PREF_RETS_AUTH_SERVER";
    /**
     * Stored as an int, 1 or 0, rather than a boolean, and read the same way by
     * getFingerprintPref.
     */
    public static final String PREF_USE_FINGERPRINT = "PREF_USE_FINGERPRINT";
    public static final String PREF_LOGIN_TYPE = "PREF_LOGIN_TYPE";
    private static final String PREF_PIN = "PREF_PIN";
    private static final String PREF_LOGIN_RESPONSE = "PREF_LOGIN_RESPONSE";
    private static final String PREF_USER_DATA = "PREF_USER_DATA";
    private static final String PREF_LOGIN_TIMESTAMP = "PREF_LOGIN_TIMESTAMP";
    private static final String PREF_FORCE_LOGIN = "PREF_FORCE_LOGIN";
    private static final String PREF_EULA_ACCEPTED_DATE = "PREF_EULA_ACCEPTED_DATE";

    private static final String PARAM_REQ = "req";
    private static final String PARAM_USER = "u";
    private static final String PARAM_PASSWORD = "p";
    private static final String PARAM_PIN = "pin";
    private static final String PARAM_RETS_AUTH_SERVER = "retsAuthKey";
    private static final String PARAM_ENC_TYPE = "tpj";

    private static final String FIRST_NAME_PARAM = "fname";
    private static final String LAST_NAME_PARAM = "lname";
    private static final String HOME_PHONE_PARAM = "phone";
    private static final String MOBILE_PHONE_PARAM = "mobile";

    private static final String REQ_VALUE_LOGIN = "log";
    private static final String REQ_VALUE_LOGOUT = "logout";
    private static final String REQ_VALUE_REG = "reg";
    private static final String REQ_VALUE_EMPTY = "";

    private static final String TAG = SessionManager.class.getSimpleName();
    private static final String SHARED_PREFS_NAME = TAG;
    private static final String SERVER_LIST_RESOURCE_NAME = "serverlist_json";
    private static final long ONE_WEEK_IN_MILLIS = 1000L * 60 * 60 * 24 * 7;

    private static final String AGENT_PIN_SALT = "mht2010";

    private static final int LOGOUT = 0;
    private static final int LOGIN = 1;
    private static final int REGISTER = 2;

    /**
     * Filled lazily by getBaseLoginUrl and fetched again whenever it is blank.
     */
    private String baseLoginUrl;
    /**
     * Set only by getExtraAgentData after a successful agent server login, so it stays null for
     * other login types.
     */
    private String brandingHtmlMessage;

    /**
     * Falls back to AGENT when nobody is logged in. getLastLoginType instead reads the saved
     * preference.
     */
    public LoginType getLoginType() {
        return userData == null ? LoginType.AGENT : userData.getLoginType();
    }

    /**
     * Passed to JsonUtil.post as the request action. Its JSON value is the constant name, so LOGIN
     * is sent as "LOGIN".
     */
    public static enum LoginRequestAction implements JsonEnum {
        LOGIN, LOGOUT, REGISTER;

        @Override
        public String getJson() {
            return name();
        }

        @Override
        public String toString() {
            return getJson();
        }
    };

    /**
     * Each login method supplies one of these so privateLogin can build the type-specific UserData
     * only after a successful server response. It is never called on the local,
     * persisted-credentials path.
     */
    private static interface UserDataCreator {
        public UserData createUserData(LoginRequest loginRequest, LoginResponse resp);
    }

    /**
     * A reference to the current user data container.
     */
    private UserData userData = null;

    /**
     * A reference to the login user response object.
     */
    private LoginUser loginUserResponse = null;

    /**
     * Backing store for getAllRetsAuthServers, filled by initAuthenticationServers when the server
     * list file is updated.
     */
    private final RetsAuthServerJournal retsAuthServerDb;

    /**
     * Creates a new SessionManager that controls user sessions
     */
    public SessionManager(DoAppApplication iApp) {
        super(iApp);
        this.userData = null;
        this.loginUserResponse = null;
        this.retsAuthServerDb = new RetsAuthServerJournal(getContext());
    }

    /**
     * A private function that will get the value of an shared preference.
     *
     * @param key preference key
     * @return value associated with the given key.
     */
    private String getPrefString(String key) {
        // Returns null when the key is absent. persistedCredentialsMatch then compares against
        // null, which fails whenever nothing has been saved.
        return getPrefs().getString(key, null);
    }

    private long getPrefLong(String key) {
        // Returns -1 when absent. For the login timestamp this means no server login has been
        // recorded, and the expiry checks then measure the timeout from -1 milliseconds.
        return getPrefs().getLong(key, -1);
    }

    /**
     * sets the last login type to the given value
     *
     * @param iType a non-null LoginType.
     */
    private void setLastLoginType(LoginType iType) {
        // Saves the enum ordinal, so reordering the LoginType constants would change what stored
        // values mean.
        getPrefs().edit().putInt(PREF_LOGIN_TYPE, iType.ordinal()).commit();
    }

    public boolean isLastLoginTypeSet() {
        // -1 is used as a sentinel so an unset value is not confused with ordinal 0.
        return getPrefs().getInt(PREF_LOGIN_TYPE, -1) != -1;
    }

    /**
     * @return the last login type set through this SessionManager, the first LoginType if one has
     * yet to be set.
     */
    public LoginType getLastLoginType() {
        // Defaults to ordinal 0 when unset. A stored ordinal outside values() would throw
        // ArrayIndexOutOfBoundsException.
        return LoginType.values()[getPrefs().getInt(PREF_LOGIN_TYPE, 0)];
    }

    public Boolean getFingerprintPref() {
        return (getPrefs().getInt(PREF_USE_FINGERPRINT, 0) == 1);
    }

    /**
     * privateLogout sets this flag to 1, and every successful login, local or server, resets it to
     * 0.
     */
    public Boolean shouldForceLogin() {
        return (getPrefs().getInt(PREF_FORCE_LOGIN, 0) == 1);
    }


    /**
     * Every accessor here and the static invalidatePersistedCredentials open the same
     * "PREFS_SESSION" file. The name must stay identical in both places.
     */
    private SharedPreferences getPrefs() {
        return getContext().getSharedPreferences(
                "PREFS_SESSION", Context.MODE_PRIVATE);
    }

    private void setPrefs(String key, String value) {
        // commit writes synchronously. Its boolean result is ignored, so a failed write is not
        // reported.
        getPrefs().edit().putString(key, value).commit();
    }

    public void setUserNamePreference(String uName) {
        setPrefs(PREF_USERNAME, uName);
    }

    public void setPasswordPreference(String password) {
        setPrefs(PREF_PASSWORD, password);
    }

    public void setFingerprintPref(Boolean use) {
        getPrefs().edit().putInt(PREF_USE_FINGERPRINT, (use ? 1 : 0)).commit();
    }

    public void setForceLogin(Boolean force) {
        getPrefs().edit().putInt(PREF_FORCE_LOGIN, (force ? 1 : 0)).commit();
    }

    public void setRetsAuthServerPreference(String retsAuthServer) {
        setPrefs(PREF_RETS_AUTH_SERVER, retsAuthServer);
    }

    public void setPinPreference(String pin) {
        setPrefs(PREF_PIN, pin);
    }

    /**
     * If serialization throws, the exception is only logged and the previously stored value is
     * left in place, not cleared.
     */
    public void setLoginUserResponsePreference(Serializable object) {
        String serializedObject = null;

        try {
            serializedObject = ObjectSerializer.serialize(object);
        } catch (Exception e) {
            Log.e(TAG, "Unable to serialize LoginResponse.LoginUser: " + e);
        }

        if (serializedObject != null)
            setPrefs(PREF_LOGIN_RESPONSE, serializedObject);
    }

    /**
     * Same pattern as the LoginUser preference: a serialization failure keeps the old stored
     * UserData.
     */
    public void setUserDataPreference(Serializable object) {
        String serializedObject = null;

        try {
            serializedObject = ObjectSerializer.serialize(object);
        } catch (Exception e) {
            Log.e(TAG, "Unable to serialize UserData: " + e);
        }

        if (serializedObject != null)
            setPrefs(PREF_USER_DATA, serializedObject);
    }

    public void setLastServerLoginTimestampPreference(long millis) {
        getPrefs().edit().putLong(PREF_LOGIN_TIMESTAMP, millis).commit();
    }

    /**
     * Saves the date only when a user is logged in and the server accepted the call. The key is
     * the prefix plus the user id, so user id "42" gives "PREF_EULA_ACCEPTED_DATE42".
     */
    public void setEulaAcceptedDate(long millis) {
        if (isLoggedIn()) {
            // The network call comes first. If sendEulaAccepted returns false, nothing is stored
            // locally.
            if (sendEulaAccepted()) {
                getPrefs().edit().putLong(PREF_EULA_ACCEPTED_DATE + getUserData().getUserId(), millis).commit();
            }
        }
    }

    public String getUserNamePreference() {
        return getPrefString(PREF_USERNAME);
    }

    public String getPasswordPreference() {
        return getPrefString(PREF_PASSWORD);
    }

    public String getPinPreference() {
        return getPrefString(PREF_PIN);
    }

    /**
     * Any exception during deserialization is logged and the method returns null.
     * persistedCredentialsMatch treats null as "no saved response".
     */
    private LoginUser getLoginUserResponsePreference() {
        String serializedObject = getPrefString(PREF_LOGIN_RESPONSE);
        LoginUser resultantLoginUser = null;

        try {
            resultantLoginUser = (LoginUser) ObjectSerializer.deserialize(serializedObject);
        } catch (Exception e) {
            Log.e(TAG, "Unable to deserialize LoginResponse.LoginUser: " + e);
        }

        return resultantLoginUser;
    }

    /**
     * Like the LoginUser preference, failure yields null, which blocks a local login.
     */
    private UserData getUserDataPreference() {
        String serializedObject = getPrefString(PREF_USER_DATA);
        UserData resultantUserData = null;

        try {
            resultantUserData = (UserData) ObjectSerializer.deserialize(serializedObject);
        } catch (Exception e) {
            Log.e(TAG, "Unable to deserialize UserData: " + e);
        }

        return resultantUserData;
    }

    public long getLastServerLoginTimestampPreference() {
        return getPrefLong(PREF_LOGIN_TIMESTAMP);
    }

    public String getPassword() {
        return userData == null ? null : userData.getPassword();
    }

    public String getUserId() {
        return userData == null ? null : userData.getUserId();
    }

    public String getCrossTypeUserId() {
        return loginUserResponse == null ? null : loginUserResponse.getCrossTypeId();
    }

    /**
     * Returns the username only for agent authority. A logged-in consumer still gets null here,
     * unlike getUserId.
     */
    public String getUserName() {
        return isAgentLoggedIn() ? userData.getUsername() : null;
    }

    /**
     * The cast expects agent authority to come with a UserDataAgent instance. Any other UserData
     * would throw ClassCastException.
     */
    public String getRetsAuthServerKey() {
        return isAgentLoggedIn() ? ((UserDataAgent) userData).getRetsAuthKey() : null;
    }

    public String getRetsAuthServerKeyPreference() {
        return getPrefString(PREF_RETS_AUTH_SERVER);
    }

    /**
     * Linear scan of the journal for the first server whose key equals the current agent's key.
     * With no agent logged in, the key is null, equals(null) is false for every entry, and the
     * result is null.
     */
    public RetsAuthServer getRetsAuthServer() {
        RetsAuthServer serverResults = null;
        for (RetsAuthServer rts : getAllRetsAuthServers()) {
            if (rts.getKey().equals(getRetsAuthServerKey())) {
                serverResults = rts;
                break;
            }
        }
        return serverResults;
    }

    /**
     * The -1 default and the not-logged-in case both become null, so callers see "never accepted".
     */
    public Long getEulaAcceptedDate() {
        long ret = -1;
        if (isLoggedIn()) {
            ret = getPrefs().getLong(PREF_EULA_ACCEPTED_DATE + getUserData().getUserId(), -1);
        }
        return ret == -1 ? null : ret;
    }

    public UserAuthority getUserAuthority() {
        // Returns ALL when nobody is logged in. That is why isConsumerLoggedIn must also check
        // isLoggedIn.
        return userData == null ? UserAuthority.ALL : userData.getAuthority();
    }

    public boolean isLoggedIn() {
        return userData != null;
    }

    public boolean isAgentLoggedIn() {
        return isLoggedIn() && UserAuthority.AGENT.equals(userData.getAuthority());
    }

    public boolean isConsumerLoggedIn() {
        return isLoggedIn() && UserAuthority.ALL.equals(userData.getAuthority());
    }

    /**
     * The configured timeout is in seconds and is converted to milliseconds. For example, 3600
     * gives 3,600,000, so credentials saved at time t stay valid until t + 3,600,000. The int
     * product is exact only up to 2,147,483 seconds.
     */
    public boolean hasPersistedAgentCredentials() {
        int timeout = getExtList().getAgentLoginCredentialTimeout();
        timeout *= 1000;
        boolean ret = false;
        if (System.currentTimeMillis() > getLastServerLoginTimestampPreference() + timeout) {
            Log.d(TAG, "Agent credentials have expired. Timeout: " + timeout);
            ret = false;
        } else {
            Log.d(TAG, "Agent credentials have not yet expired. Timeout: " + timeout);
            ret = true;
        }
        return ret;
    }

    /**
     * No expiry applies to consumer credentials here: the answer is always true.
     */
    public boolean hasPersistedConsumerCredentials() {
        return true;
    }

    public void invalidatePersistedCredentials() {
        invalidatePersistedCredentials(getContext());
    }

    /**
     * Static so it can run with only a Context. Facebook sessions keep their saved data. For other
     * types, only the serialized UserData and LoginUser are removed (putString with null removes
     * the key), which makes the next persistedCredentialsMatch fail and forces a server login.
     */
    public static void invalidatePersistedCredentials(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PREFS_SESSION", Context.MODE_PRIVATE);
        LoginType type = LoginType.values()[prefs.getInt(PREF_LOGIN_TYPE, 0)];
        if (type != LoginType.FACEBOOK) {
            prefs.edit().putString(PREF_USER_DATA, null).commit();
            prefs.edit().putString(PREF_LOGIN_RESPONSE, null).commit();
        }
    }

    /**
     * A missing login response, login data or branding causes a NullPointerException, which is
     * swallowed and leaves "". Non-agent login data would instead throw ClassCastException, which
     * is not caught.
     */
    public String getBrandingUrl() {
        String result = "";
        try {
            result = ((LoginDataAgent) (loginUserResponse.getLoginData())).getBranding().getBrandedUrl();
        } catch (NullPointerException e) {
        }
        return result;
    }

    /**
     * Same lookup chain and empty-string fallback as getBrandingUrl.
     */
    public String getBrandingShareMessageShort() {
        String result = "";
        try {
            result = ((LoginDataAgent) loginUserResponse.getLoginData()).getBranding().getBrandedShortMessage();
        } catch (NullPointerException e) {
        }
        return result;
    }

    public String getBrandingShareMessageLong() {
        String result = "";
        try {
            result = ((LoginDataAgent) loginUserResponse.getLoginData()).getBranding().getBrandedLongMessage();
        } catch (NullPointerException e) {
        }
        return result;
    }

    /**
     * Written only by getExtraAgentData with the HTML body fetched after agent login.
     */
    private void setBrandingShareMessageHtml(String html) {
        this.brandingHtmlMessage = html;
    }

    public String getBrandingShareMessageHtml() {
        return this.brandingHtmlMessage;
    }

    /**
     * Read by the agent UserDataCreator to pass the branding key to the subbranding manager. It
     * works there because privateLogin stores loginUserResponse before calling the creator.
     */
    private String getBrandingKey() {
        String result = "";
        try {
            result = ((LoginDataAgent) loginUserResponse.getLoginData()).getBranding().getBrandedKey();
        } catch (NullPointerException e) {
        }
        return result;
    }

    /**
     * Empty string when no agent response or searchables are present, following the same
     * NullPointerException fallback.
     */
    public String getMyListingsId() {
        String result = "";
        try {
            result = ((LoginDataAgent) loginUserResponse.getLoginData()).getSearchables().getMyListingsIdentifier();
        } catch (NullPointerException e) {
        }
        return result;
    }

    public String getMyOfficeId() {
        String result = "";
        try {
            result = ((LoginDataAgent) loginUserResponse.getLoginData()).getSearchables().getMyOfficeIdentifier();
        } catch (NullPointerException e) {
        }
        return result;
    }

    /**
     * Defaults to false when the branding data is missing.
     */
    public boolean showEmailBlast() {
        boolean showBlast = false;
        try {
            showBlast = ((LoginDataAgent) loginUserResponse.getLoginData()).getBranding().getDoShareBlast();
        } catch (NullPointerException e) {
        }
        return showBlast;
    }

    /**
     * Sent as "actionInfo" when the EULA is accepted. The Jackson annotations fix the JSON field
     * names to agentId and mlsBoardId, and sendEulaAccepted fills the board id with the RETS auth
     * server key.
     */
    private static class EulaAcceptedObject implements Serializable {
        private static final long serialVersionUID = -8082193269739931247L;
        @JsonProperty("agentId")
        private final String agentId;
        @JsonProperty("mlsBoardId")
        private final String mlsBoardId;

        private EulaAcceptedObject(String iAgentId, String iMlsBoardId) {
            super();
            this.agentId = iAgentId;
            this.mlsBoardId = iMlsBoardId;
        }
    }

    /**
     * Sub-types of the share-blast action. EMAIL_CONTENT_SIMPLE is used by getExtraAgentData to
     * request content; the others report a user's choice through setShareBlastStatus.
     */
    public static enum EmailBlastCommand implements JsonEnum {
        COMPLETED, POSTPONED, DECLINED, EMAIL_CONTENT_SIMPLE;

        @Override
        public String getJson() {
            return name();
        }

        @Override
        public String toString() {
            return getJson();
        }
    };

    /**
     * Serialized with type fixed to "SHARE_BLAST" and subType set to the given command.
     */
    private static class EmailBlastObject implements Serializable {
        private static final long serialVersionUID = 376652527013470946L;
        @JsonProperty("type")
        private final String blastStatus;
        @JsonProperty("subType")
        private EmailBlastCommand blastCode;

        @SuppressWarnings("unused")
        private EmailBlastObject(EmailBlastCommand blastCode) {
            this.blastStatus = "SHARE_BLAST";
            this.blastCode = blastCode;
        }
    }

    /**
     * Sends a PUT to the favorites service with metadata, the blast status and the current
     * UserData. The query result is not inspected.
     */
    public void setShareBlastStatus(EmailBlastCommand status) {
        final String url = getExtList().getFavoritesWebServiceUrl();
        EmailBlastObject blastObj = new EmailBlastObject(status);
        AppMetaData metadata = getMetaData();
        metadata.setAction(AppMetaDataAction.PUT);
        JsonUtil.query(url,
                new JsonUtil.KeyValuePair("metaData", metadata),
                new JsonUtil.KeyValuePair("actionInfo", blastObj),
                new JsonUtil.KeyValuePair("userData", getUserData()));
    }

    @Override
    public UserData getUserData() {
        return userData;
    }

    /**
     * Needs a logged-in user, since getUserData().getUserId() would throw NullPointerException
     * otherwise. Returns true whenever JsonUtil.query yields a parser; the response body is not
     * checked.
     */
    public boolean sendEulaAccepted() {
        final String url = getExtList().getEULAAgreedUrl();
        EulaAcceptedObject acceptedObj = new EulaAcceptedObject(getUserData().getUserId(), getRetsAuthServerKey());
        AppMetaData metadata = getMetaData();
        metadata.setAction(AppMetaDataAction.LOG_VIEWED_EULA);
        JsonParser parser = JsonUtil
                .query(url, new JsonUtil.KeyValuePair("metaData", metadata),
                        new JsonUtil.KeyValuePair("actionInfo", acceptedObj));
        return (parser != null);
    }

    /**
     * @return the baseLoginUrl
     */
    private String getBaseLoginUrl() {
        // Treats whitespace-only values like null, so a blank cached URL is fetched again from the
        // extension list.
        if (baseLoginUrl == null || baseLoginUrl.trim().length() == 0) {
            baseLoginUrl = getExtList().getAgentLoginWebServiceUrl();
        }
        return baseLoginUrl;
    }

    /**
     * Requests the share-blast email content with a GET action. On success it expects the response
     * map to contain return_info, then data, then htmlbody. The unchecked casts assume those map
     * shapes, and the HTML is stored for getBrandingShareMessageHtml.
     */
    private void getExtraAgentData() {
        final String url = getExtList().getFavoritesWebServiceUrl();
        EmailBlastObject blastObj = new EmailBlastObject(EmailBlastCommand.EMAIL_CONTENT_SIMPLE);
        AppMetaData metadata = getMetaData();
        metadata.setAction(AppMetaDataAction.GET);
        HashMap<?, ?> response = JsonUtil.postAndParse(url,
                new JsonUtil.KeyValuePair("metaData", metadata),
                new JsonUtil.KeyValuePair("actionInfo", blastObj),
                new JsonUtil.KeyValuePair("userData", getUserData()));
        if (JsonUtil.isSuccess(response)) {
            HashMap<?, ?> details = (HashMap<?, ?>) ((HashMap<?, ?>) response
                    .get("return_info")).get("data");
            String html = (String) (details.get("htmlbody"));
            setBrandingShareMessageHtml(html);
            Log.i("getExtraAgentData", "ExtraAgentData is " + html);
        }
    }

    /**
     * If someone is already logged in, SUCCEEDED is posted at once without checking the requested
     * type or credentials. The second event argument is true while the app state is not yet
     * initialized. A login type outside the three handled cases leaves response null, and then no
     * event is posted.
     */
    public void login(
            LoginType iLoginType
            , String iUsername
            , String iPassword
            , String iPin
            , String iRetsAuthServerKey
    ) {
        if (isLoggedIn()) {
            postToBus(new LoginResultEvent(new Pair<LoginResult, String>(LoginResult.SUCCEEDED, ""), !getState().isInitialized()));
        } else {
            Pair<LoginResult, String> response = null;
            switch (iLoginType) {
                case AGENT:
                    // Only a successful agent login fetches the extra share content, and it does
                    // so before the result is posted.
                    response = agentLogin(iUsername, iPassword, iPin, iRetsAuthServerKey);
                    if (LoginResult.SUCCEEDED.equals(response.first)) {
                        getExtraAgentData();
                    }
                    break;
                case FACEBOOK:
                    response = facebookLogin();
                    break;
                case USER:
                    response = iKenexLogin(iUsername, iPassword);
                    break;
            }
            if (response != null) {
                postToBus(new LoginResultEvent(response, !getState().isInitialized()));
            }
        }
    }

    /**
     * Fetches the Facebook "me/" graph object synchronously. It then logs in with the graph id as
     * username and the session access token as password, so the saved credentials match only while
     * the token stays the same.
     */
    public Pair<LoginResult, String> facebookLogin() {
        Pair<LoginResult, String> response;
        if (isLoggedIn()) {
            response = new Pair<LoginResult, String>(
                    LoginResult.FAILED_ALREADY_LOGGED_IN, "");
        } else {
            Session session = Session.getActiveSession();
            if (session == null) {
                response = new Pair<LoginResult, String>(LoginResult.FAILED_NETWORK_ERROR, "");
            } else {
                // Facebook requests
                final Request request = new Request(session, "me/");
                final Response resp = Request.executeAndWait(request);
                // Facebook response is valid
                if (resp != null && resp.getGraphObject() != null) {
                    // This local map shadows the userData field. The anonymous creator below reads
                    // birthday, gender and relationship status from it, not from the session's
                    // UserData.
                    final Map<String, Object> userData = resp.getGraphObject().asMap();

                    response = privateLogin(
                            LoginRequestAction.LOGIN,
                            new LoginRequest(LoginType.FACEBOOK, String.valueOf(userData.get("id")), session.getAccessToken()),
                            new UserDataCreator() {

                                @Override
                                public UserData createUserData(LoginRequest loginRequest, LoginResponse resp) {
                                    return new UserDataFacebook(resp.getUser().getCrossTypeId(), resp.getUser().getId(), loginRequest.getUsername(), resp.getUser().getSessionId(),
                                            loginRequest.getPassword(), String.valueOf(userData.get("birthday")), String.valueOf(userData.get("gender")), String.valueOf(userData.get("relationship_status")));
                                }
                            });
                } else {
                    response = new Pair<LoginResult, String>(
                            LoginResult.FAILED_UNKNOWN_ERROR, "");
                }
            }
        }

        return response;
    }

    /**
     * The email check only requires '@' and '.' somewhere in the string, so "a.b@c" passes.
     * Username errors are reported before password errors.
     */
    public Pair<LoginResult, String> iKenexLogin(String username, String password) {
        Pair<LoginResult, String> response;
        // error check email
        if (username == null || username.length() == 0
                || !username.contains("@") || !username.contains(".")) {
            response = new Pair<LoginResult, String>(
                    LoginResult.FAILED_INVALID_CLIENT_USERNAME, "");
        } else if (password == null || password.length() == 0) {
            response = new Pair<LoginResult, String>(
                    LoginResult.FAILED_INVALID_PASSWORD, "");
        } else {
            LoginType loginType = LoginType.USER;
            LoginRequest loginRequest = new LoginRequest(loginType, username,
                    password);
            response = privateLogin(
                    LoginRequestAction.LOGIN,
                    loginRequest,
                    new UserDataCreator() {

                        @Override
                        public UserData createUserData(LoginRequest loginRequest, LoginResponse resp) {
                            return new UserDataiKenex(
                                    resp.getUser().getCrossTypeId(),
                                    resp.getUser().getId(),
                                    loginRequest.getUsername(),
                                    resp.getUser().getSessionId(),
                                    loginRequest.getPassword());

                        }
                    });
        }
        return response;
    }

    /**
     * Only the username and password are validated. The pin and server key may be null and are
     * passed through, but a null pin later prevents any local match for agents.
     */
    public Pair<LoginResult, String> agentLogin(
            String username
            , String password
            , String pin
            , String retsAuthServerKey) {
        Pair<LoginResult, String> response;
        if (username == null || username.length() == 0) {
            response = new Pair<LoginResult, String>(
                    LoginResult.FAILED_INVALID_USERNAME, "");
        } else if (password == null || password.length() == 0) {
            response = new Pair<LoginResult, String>(
                    LoginResult.FAILED_INVALID_PASSWORD, "");
        } else {
            // The current subbranding agent code travels with the login request.
            final String subbrandingAgentId = getSubbrandingManager().getAgentCode();
            LoginRequest loginRequest = new LoginRequest(LoginType.AGENT, username,
                    password, pin, retsAuthServerKey, subbrandingAgentId);
            response = privateLogin(
                    LoginRequestAction.LOGIN,
                    loginRequest,
                    new UserDataCreator() {

                        @Override
                        public UserData createUserData(LoginRequest loginRequest, LoginResponse resp) {
                            // Runs only after a successful server login. It saves the new branding
                            // key and applies subbranding before the agent UserData is built.
                            SubbrandingManager subbrandingManager = getSubbrandingManager();
                            Log.w(TAG, "Setting subbranding key: " + getBrandingKey());
                            subbrandingManager.setAgentInPrefs(
                                    getBrandingKey());
                            subbrandingManager.doSubbranding();

                            return new UserDataAgent(loginRequest.getUsername(), resp.getUser().getId(), resp
                                    .getUser().getCrossTypeId(), resp.getUser().getSessionId(), loginRequest
                                    .getPassword(), loginRequest.getPin(), loginRequest.getRetsAuthServer());
                        }
                    });
        }
        return response;
    }

    /**
     * Two paths. If the persisted credentials match, the saved objects are restored with no
     * network call; otherwise the server is asked and, on success, every credential and object is
     * saved. Both paths clear the force-login flag.
     */
    public Pair<LoginResult, String> privateLogin(LoginRequestAction action, LoginRequest loginRequest, UserDataCreator userDataCreator) {
        Pair<LoginResult, String> response;
        LoginResponse resp;

        Log.d(TAG, "privateLogin() - Verifying Credentials.");
        // The crash handler username is set before verification, so it holds the attempted
        // username even when login fails.
        DoAppApplication.setCrashHandlerUsername(loginRequest.getUsername());

        // Check persisted credentials vs. currently specified credentials.
        if (persistedCredentialsMatch(loginRequest)) {
            Log.w(TAG, "Persisted credentials are valid. Authenticating locally.");
            // persistedCredentialsMatch already required both stored objects to deserialize to
            // non-null. The timestamp is not refreshed, so agent expiry still counts from the last
            // server login.
            loginUserResponse = getLoginUserResponsePreference();
            userData = getUserDataPreference();
            setForceLogin(false);

            response = new Pair<LoginResult, String>(LoginResult.SUCCEEDED, "");
        } else {
            // Persisted credentials are invalid, authenticating with server.
            Log.w(TAG, "Persisted credentials are invalid. Authenticating with server.");

            resp = makeNetworkRequest(action, loginRequest);

            // null covers both no response and an unparsable one (see makeNetworkRequest), and
            // both are reported as a network error.
            if (resp == null) {
                response = new Pair<LoginResult, String>(
                        LoginResult.FAILED_NETWORK_ERROR, "");
            } else if (Status.FAIL.equals(resp.getStatus())
                    || resp.getStatus() == null) {
                // A null status is treated like FAIL. The failure reason and message come from
                // getReturnInfo(), which is dereferenced without a null check.
                response = new Pair<LoginResult, String>(LoginResult.createFromReason(resp.getReturnInfo().getReason()), resp.getReturnInfo().getMessage());
                Log.i(TAG, "Failed to log in: " + resp.getReturnInfo().getReason());
            } else {

                // Must be assigned before createUserData runs, because the agent creator reads the
                // branding key from this field.
                loginUserResponse = resp.getUser();
                userData = userDataCreator.createUserData(loginRequest, resp);

                // Extras are applied only when at least one of birthday, gender or relationship
                // status is present.
                if (resp.getUser().getBirthday() != null || resp.getUser().getGender() != null || resp.getUser().getRelationshipStatus() != null) {
                    userData.setExtras(resp.getUser().getBirthday(), resp.getUser().getGender(), resp.getUser().getRelationshipStatus());
                }

                // Operation was successful, persist credentials for future
                // re-authentications.
                Log.d(TAG, "Persisting credentials for future login attempts.");

                // Everything that persistedCredentialsMatch later compares is saved here. For
                // non-agent logins the pin and server key are typically null, which removes those
                // keys.
                setUserNamePreference(loginRequest.getUsername());
                setPasswordPreference(loginRequest.getPassword());
                setPinPreference(loginRequest.getPin());
                setRetsAuthServerPreference(loginRequest.getRetsAuthServer());
                setLoginUserResponsePreference(loginUserResponse);
                setUserDataPreference(userData);
                setLastLoginType(loginRequest.getLoginType());
                setForceLogin(false);
                // This timestamp starts the agent credential expiry window checked by
                // persistedCredentialsMatch and hasPersistedAgentCredentials.
                setLastServerLoginTimestampPreference(System.currentTimeMillis());

                response = new Pair<LoginResult, String>(LoginResult.SUCCEEDED, resp.getReturnInfo() == null ? "" : resp.getReturnInfo().getMessage());
            }
        }

        return response;
    }

    /**
     * Every check is computed and logged first, then combined by login type. Agents need all seven
     * checks, including PIN and an unexpired timestamp. Facebook and USER skip the PIN and the
     * timestamp. For example, an agent with the right username, password and PIN but a last server
     * login older than the timeout gets false and goes to the server.
     */
    public boolean persistedCredentialsMatch(LoginRequest loginRequest) {
        boolean usernameMatches = false;
        boolean passwordMatches = false;
        boolean pinMatches = false;
        boolean loginTypeMatches = false;
        boolean userDataPresent = false;
        boolean loginUserResponsePresent = false;
        boolean timestampValid = false;

        // A null request value never matches, even if the stored value is also absent.
        if (loginRequest.getUsername() != null && loginRequest.getUsername().equals(getUserNamePreference()))
            usernameMatches = true;
        else
            Log.w(TAG, "Persisted username doesn't match");

        if (loginRequest.getPassword() != null && loginRequest.getPassword().equals(getPasswordPreference()))
            passwordMatches = true;
        else
            Log.w(TAG, "Persisted password doesn't match");

        if (loginRequest.getPin() != null && loginRequest.getPin().equals(getPinPreference()))
            pinMatches = true;
        else
            Log.w(TAG, "Persisted PIN doesn't match");

        if (loginRequest.getLoginType() != null && loginRequest.getLoginType().equals(getLastLoginType()))
            loginTypeMatches = true;
        else
            Log.w(TAG, "Last login type doesn't match");

        // Deserializes the stored object just to check that it is present. privateLogin
        // deserializes it again when it restores the session.
        if (getUserDataPreference() != null)
            userDataPresent = true;
        else
            Log.w(TAG, "Persisted UserData is invalid");

        if (getLoginUserResponsePreference() != null)
            loginUserResponsePresent = true;
        else
            Log.w(TAG, "Persisted LoginUserResponse is invalid");

        // Same seconds-to-milliseconds conversion as hasPersistedAgentCredentials, but here it
        // matters only for AGENT requests.
        int agentTimeout = getExtList().getAgentLoginCredentialTimeout();
        agentTimeout *= 1000;
        if (System.currentTimeMillis() > getLastServerLoginTimestampPreference() + agentTimeout) {
            Log.w(TAG, "Persisted agent credentials are too old");
        } else {
            timestampValid = true;
        }

        boolean ret = false;
        LoginType loginType = loginRequest.getLoginType();
        // A null login type cannot be switched on, so it falls straight through to false.
        if (loginType != null) {
            switch (loginType) {
                case AGENT:
                    if (usernameMatches && passwordMatches && pinMatches && loginTypeMatches && userDataPresent && loginUserResponsePresent && timestampValid) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                    break;
                case FACEBOOK:
                case USER:
                    if (usernameMatches && passwordMatches && loginTypeMatches && userDataPresent && loginUserResponsePresent) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                    break;
                default:
                    ret = false;
                    break;
            }
        }
        return ret;
    }

    /**
     * Shared by login, logout and registration. Any parse failure, including a
     * NullPointerException during mapping, is logged and returns null, which callers report as a
     * communication or network failure.
     */
    private LoginResponse makeNetworkRequest(LoginRequestAction action, LoginRequest loginRequest) {
        JsonParser parser = JsonUtil.post(getBaseLoginUrl(), action, getMetaData(), loginRequest);
        LoginResponse response = null;
        if (parser != null) {
            try {
                response = parser.readValueAs(LoginResponse.class);
            } catch (JsonMappingException e) {
                Log.e(TAG, "Failed to parse login response (Mapping)", e);
            } catch (JsonProcessingException e) {
                Log.e(TAG, "Failed to parse login response (Processing)", e);
            } catch (IOException e) {
                Log.e(TAG, "Failed to parse login response (IOException)", e);
            } catch (NullPointerException npe) {
                Log.e(TAG, "Failed to parse login response (NullPointerException)", npe);
            }
        }
        return response;
    }

    /**
     * Rebuilds a LoginRequest from the current UserData so the server can identify the session.
     * Agents send their pin and RETS key, with a null subbranding code. On success the Facebook
     * session token is cleared and the crash handler username reset.
     */
    public LogoutResultEvent logout(boolean forceLogout) {
        LogoutResultEvent result;
        if (!isLoggedIn()) {
            result = LogoutResultEvent.NOT_LOGGED_IN;
        } else {
            LoginType lastLoginType = getLoginType();
            LoginRequest request;
            switch (lastLoginType) {
                case AGENT:
                    UserDataAgent aUserData = (UserDataAgent) userData;
                    request = new LoginRequest(
                            aUserData.getLoginType(),
                            aUserData.getUsername(),
                            aUserData.getPassword(),
                            aUserData.getPin(),
                            aUserData.getRetsAuthKey(), null
                    );
                    break;
                default:
                    request = new LoginRequest(userData.getLoginType(), userData.getUsername(), userData.getPassword());
                    break;
            }
            result = privateLogout(request, forceLogout);
            if (LogoutResultEvent.SUCCEEDED.equals(result)) {
                switch (lastLoginType) {
                    case FACEBOOK:
                        Session.getActiveSession().closeAndClearTokenInformation();
                        break;
                    default:
                        break;
                }
                DoAppApplication.setCrashHandlerUsername(null);
            }
        }
        return result;
    }

    /**
     * With forceLogout, local state is cleared even if the server failed or could not be reached.
     * The saved credential preferences stay in place; only the force-login flag is set, for
     * callers reading shouldForceLogin.
     */
    public LogoutResultEvent privateLogout(LoginRequest request, boolean forceLogout) {
        LoginResponse resp = makeNetworkRequest(LoginRequestAction.LOGOUT, request);

        LogoutResultEvent event;
        if (forceLogout || ((resp != null) && !Status.FAIL.equals(resp.getStatus()))) {
            setForceLogin(true);
            userData = null;
            loginUserResponse = null;
            // Search filters are tied to the session, so they are reset along with the user data.
            getFiltersManager().unsetAllFilterValues();
            event = LogoutResultEvent.SUCCEEDED;
        } else {
            event = LogoutResultEvent.FAILED;
        }
        return event;
    }

    /**
     * Checks run in the order name, email, password, and only the first failure is reported. Any
     * FAIL status is reported as FAILED_ALREADY_EXISTS with the server's message. Success saves
     * the username, password and USER login type but leaves userData unchanged, so the user is not
     * logged in by registering.
     */
    public Pair<RegistrationResult, String> register(
            String iFullName, String iEmail, String iPassword, boolean sendSpam) {

        String message = null;
        Pair<RegistrationResult, String> response;
        // Basic, non-whitespace error checking
        if (iFullName == null || iFullName.length() == 0) {
            response = new Pair<RegistrationResult, String>(
                    RegistrationResult.FAILED_INVALID_NAME, null);
        } else if (iEmail == null || iEmail.length() == 0 || !iEmail.contains("@") || !iEmail.contains(".")) {
            response = new Pair<RegistrationResult, String>(
                    RegistrationResult.FAILED_INVALID_USERNAME, null);
        } else if (iPassword == null || iPassword.length() == 0) {
            response = new Pair<RegistrationResult, String>(
                    RegistrationResult.FAILED_INVALID_PASSWORD, null);
        } else {
            RegistrationRequest request = new RegistrationRequest(
                    iFullName,
                    iEmail,
                    iPassword,
                    sendSpam);

            // RegistrationRequest is accepted where a LoginRequest is expected, so it must be a
            // LoginRequest subtype.
            LoginResponse resp = makeNetworkRequest(LoginRequestAction.REGISTER, request);
            if (resp == null) {
                response =
                        new Pair<RegistrationResult, String>(RegistrationResult.FAILED_COMM, null);
            } else if (Status.FAIL.equals(resp.getStatus())) {
                response = new Pair<RegistrationResult, String>(
                        RegistrationResult.FAILED_ALREADY_EXISTS, resp.getReturnInfo().getMessage());
            } else {
                setUserNamePreference(request.getUsername());
                setPasswordPreference(request.getPassword());
                setLastLoginType(LoginType.USER);
                response = new Pair<RegistrationResult, String>(
                        RegistrationResult.SUCCEEDED,
                        (resp.getReturnInfo() == null ? message : resp.getReturnInfo().getMessage()));
            }
        }
        return response;
    }

    /**
     * Expects a top-level JSON array of objects, each mapping a server key to an info object. For
     * example, [{"k1":{"name":"X","latitude":"1.0"}}] adds server k1 named X with latitude "1.0"
     * and every other field "". Unknown fields are ignored, and non-text values read as null
     * through getTextValue.
     */
    private void initAuthenticationServers(File serverListFile) {
        ObjectMapper mapper = DataUtils.getObjectMapper();
        try {
            Iterator<JsonNode> serverIterator = mapper
                    .readTree(new FileInputStream(serverListFile)).getElements();
            while (serverIterator.hasNext()) {
                JsonNode server = serverIterator.next();
                Iterator<String> keyIterator = server.getFieldNames();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    JsonNode serverInfo = server.get(key);
                    String name = "";
                    String title = "";
                    String imageUrl = "";
                    String phone = "";
                    String cell = "";
                    String email = "";
                    String webUrl = "";
                    String lng = "";
                    String lat = "";

                    Iterator<String> fields = serverInfo.getFieldNames();
                    while (fields.hasNext()) {
                        String field = fields.next();
                        if ("name".equals(field)) {
                            name = serverInfo.get(field).getTextValue();
                        } else if ("title".equals(field)) {
                            title = serverInfo.get(field).getTextValue();
                        } else if ("photo".equals(field)) {
                            imageUrl = serverInfo.get(field).getTextValue();
                        } else if ("work_phone".equals(field)) {
                            phone = serverInfo.get(field).getTextValue();
                        } else if ("cell".equals(field)) {
                            cell = serverInfo.get(field).getTextValue();
                        } else if ("email".equals(field)) {
                            email = serverInfo.get(field).getTextValue();
                        } else if ("personal_web".equals(field)) {
                            webUrl = serverInfo.get(field).getTextValue();
                        } else if ("latitude".equals(field)) {
                            lat = serverInfo.get(field).getTextValue();
                        } else if ("longitude".equals(field)) {
                            lng = serverInfo.get(field).getTextValue();
                        }
                    } // This terminates the loop on the available fields of serverInfo

                    // The constructor takes latitude before longitude, the reverse of the local
                    // variable declarations.
                    RetsAuthServer retsAuthServer = new RetsAuthServer(key, name,
                            title, imageUrl, phone, cell, email,
                            webUrl, lat, lng);
                    Log.d(TAG, "auth server: " + retsAuthServer.getKey() + " -> " + retsAuthServer.getDisplayName());
                    retsAuthServerDb.addRetsAuthServer(retsAuthServer);
                } // This terminates the loop on the keys within the map
            } // This terminates the loop on the top array elements
        } catch (JsonProcessingException e) {
            Log.e(TAG, "Failed to parse " + SERVER_LIST_RESOURCE_NAME, e);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "No such file " + SERVER_LIST_RESOURCE_NAME, e);
        } catch (IOException e) {
            Log.e(TAG, "Fatal error regarding " + SERVER_LIST_RESOURCE_NAME, e);
        }

    }

    public List<RetsAuthServer> getAllRetsAuthServers() {
        return retsAuthServerDb.getAllRetsAuthServers();
    }

    /**
     * The static-file mechanism uses this basename to choose the file delivered to
     * staticFileAvailable.
     */
    @Override
    public String getBasename() {
        return SERVER_LIST_RESOURCE_NAME;
    }

    /**
     * Reparses only when a newer copy arrived. Otherwise the journal keeps its earlier contents,
     * and true is returned either way.
     */
    @Override
    public boolean staticFileAvailable(File location, boolean updated)
            throws Exception {
        if (updated) initAuthenticationServers(location);
        return true;
    }

    @Override
    public void staticFileError() throws Exception {
        // Turns a failed download of the server list into an exception for the static-file caller.
        throw new Exception("Failed to get auth server list");
    }

    @Override
    public void staticFileIgnored() throws Exception {
        Log.w(TAG, "Ignoring auth server list");
    }

}
