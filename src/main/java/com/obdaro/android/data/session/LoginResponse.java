/*
 * Models the backend's login reply: a status, the logged-in user and extra return information,
 * each built by Jackson through the annotated constructors. The user's "type" property selects an
 * agent, app or Facebook user class, and its "data" object becomes a map-backed LoginData subclass
 * whose typed getters read entries stored under the same JSON keys. Agent data holds searchable
 * identifiers and branding, and branding is rebuilt into a typed object on read when it was stored
 * as a plain map.
 */
package com.obdaro.android.data.session;

import com.obdaro.android.data.Status;

import java.io.Serializable;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * Login response data.
 * 
 */
public final class LoginResponse implements Serializable {

    public static final String JSON_SESSION_ID = "sessionId";

    // Json Login Param constants
    private static final String JSON_STATUS = "status";

    /**
     * These keys name JSON properties of the reply, the user object, its data map, branding and
     * searchables; several also serve as keys inside the LoginData maps.
     */
    private static final String JSON_USER = "user";

    private static final String JSON_TYPE = "type";

    private static final String JSON_CROSS_TYPE_ID = "crossTypeID";

    private static final String JSON_AGE = "age";

    private static final String JSON_BIRTHDAY = "birthday";

    private static final String JSON_GENDER = "gender";

    private static final String JSON_RELATIONSHIP_STATUS = "relationship_status";

    private static final String JSON_ID = "id";

    private static final long serialVersionUID = -6886077820502992633L;

    private static final String JSON_DATA = "data";

    private static final String JSON_MY_LISTINGS = "my_listings_identifier";

    private static final String JSON_MY_OFFICE = "my_office_identifier";

    private static final String JSON_BRANDING = "branding";

    private static final String JSON_BRANDED = "branded";

    private static final String JSON_BRANDED_KEY = "key";

    private static final String JSON_BRANDED_URL = "url";

    private static final String JSON_BRANDED_SHORT_MESSAGE = "short_message";

    private static final String JSON_BRANDED_LONG_MESSAGE = "long_message";

    private static final String JSON_ADDITIONAL_INFO = "return_info";

    /**
     * Key under which branding stores the do-share flag that getDoShareBlast reads.
     */
    public static final String JSON_BRANDED_DO_SHARE = "do_share_blast";

    private static final String JSON_SEARCHABLES = "searchables";

    // Json Login Param End constants

    private Status status;

    /**
     * Raw type: the concrete subclass decides which kind of login data it carries.
     */
    private LoginUser user;

    /**
     * Holds the reason, pin flag and message returned with the reply.
     */
    private LoginReturnInfo returnInfo;

    /**
     * Jackson calls this with the "status", "user" and "return_info" properties; any of them
     * absent arrives as null.
     */
    @JsonCreator
    public LoginResponse(@JsonProperty(JSON_STATUS) Status iStatus, @JsonProperty(JSON_USER) LoginUser iUser, @JsonProperty(JSON_ADDITIONAL_INFO) LoginReturnInfo iReturnInfo) {
        this.status = iStatus;
        this.user = iUser;
        this.returnInfo = iReturnInfo;
    }

    public Status getStatus() {
        return this.status;
    }

    public void setStatus(final Status status) {
        this.status = status;
    }

    public LoginUser getUser() {
        return this.user;
    }

    public void setUser(final LoginUser user) {
        this.user = user;
    }

    public LoginReturnInfo getReturnInfo() {
        // Return info read from "return_info"; LoginResult.createFromReason turns its reason into
        // a result.
        return this.returnInfo;
    }

    public void setReturnInfo(LoginReturnInfo returnInfo) {
        this.returnInfo = returnInfo;
    }

    /**
     * The "type" property of the user object picks the subclass: AGENT builds LoginUserAgent, USER
     * builds LoginUserDoApp and FACEBOOK builds LoginUserFacebook.
     */
    @JsonSubTypes({ @JsonSubTypes.Type(name = "AGENT", value = LoginUserAgent.class), @JsonSubTypes.Type(name = "USER", value = LoginUserDoApp.class), @JsonSubTypes.Type(name = "FACEBOOK", value = LoginUserFacebook.class), })
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
    public abstract static class LoginUser<T extends LoginData> implements Serializable {

        private static final long serialVersionUID = -7021014369065575754L;

        private LoginType type;

        private String id;

        private String crossTypeId;

        private String sessionId;

        private String birthday;

        private String gender;

        private String relationshipStatus;

        // Typed by each subclass: LoginDataAgent for agents, LoginDataGeneric for app and Facebook
        // users.
        private T loginData;

        // Stores every field as given; the subclasses only supply the JSON bindings.
        public LoginUser(LoginType iType, String iId, String iCrossTypeId, String iSessionId, String iBirthday, String iGender, String iRelationshipStatus, T iLoginData) {
            this.type = iType;
            this.id = iId;
            this.crossTypeId = iCrossTypeId;
            this.sessionId = iSessionId;
            this.birthday = iBirthday;
            this.gender = iGender;
            this.relationshipStatus = iRelationshipStatus;
            this.loginData = iLoginData;
        }

        public LoginType getType() {
            return this.type;
        }

        public void setType(final LoginType type) {
            this.type = type;
        }

        public String getBirthday() {
            return this.birthday;
        }

        public String getGender() {
            return this.gender;
        }

        public String getRelationshipStatus() {
            return this.relationshipStatus;
        }

        public String getId() {
            return this.id;
        }

        public String getCrossTypeId() {
            return this.crossTypeId;
        }

        public String getSessionId() {
            return this.sessionId;
        }

        public void setId(final String id) {
            this.id = id;
        }

        // getLoginData and getData return the same object, typed as the base LoginData.
        public LoginData getLoginData() {
            return this.loginData;
        }

        public LoginData getData() {
            return this.loginData;
        }

        @Override
        public String toString() {
            // Concatenates the id with the authority of the login type, so the type must be set;
            // an id "42" yields "42" followed by the authority's text.
            return this.id + this.getType().getUserAuthority().toString();
        }
    }

    /**
     * Agent user whose data map holds searchables and branding.
     */
    public static class LoginUserAgent extends LoginUser<LoginDataAgent> {

        @JsonCreator
        public LoginUserAgent(@JsonProperty(JSON_TYPE) LoginType iType, @JsonProperty(JSON_ID) String iId, @JsonProperty(JSON_CROSS_TYPE_ID) String iCrossTypeId, @JsonProperty(JSON_SESSION_ID) String iSessionId, @JsonProperty(JSON_BIRTHDAY) String iBirthday, @JsonProperty(JSON_GENDER) String iGender, @JsonProperty(JSON_RELATIONSHIP_STATUS) String iRelationshipStatus, @JsonProperty(JSON_DATA) LoginDataAgent iLoginData) {
            super(iType, iId, iCrossTypeId, iSessionId, iBirthday, iGender, iRelationshipStatus, iLoginData);
        }
    }

    /**
     * Facebook user; its data uses the generic map type.
     */
    public static class LoginUserFacebook extends LoginUser<LoginDataGeneric> {

        @JsonCreator
        public LoginUserFacebook(@JsonProperty(JSON_TYPE) LoginType iType, @JsonProperty(JSON_ID) String iId, @JsonProperty(JSON_CROSS_TYPE_ID) String iCrossTypeId, @JsonProperty(JSON_SESSION_ID) String iSessionId, @JsonProperty(JSON_BIRTHDAY) String iBirthday, @JsonProperty(JSON_GENDER) String iGender, @JsonProperty(JSON_RELATIONSHIP_STATUS) String iRelationshipStatus, @JsonProperty(JSON_DATA) LoginDataGeneric iLoginData) {
            super(iType, iId, iCrossTypeId, iSessionId, iBirthday, iGender, iRelationshipStatus, iLoginData);
        }
    }

    /**
     * App user under the USER type id, also with generic data.
     */
    public static class LoginUserDoApp extends LoginUser<LoginDataGeneric> {

        @JsonCreator
        public LoginUserDoApp(@JsonProperty(JSON_TYPE) LoginType iType, @JsonProperty(JSON_ID) String iId, @JsonProperty(JSON_CROSS_TYPE_ID) String iCrossTypeId, @JsonProperty(JSON_SESSION_ID) String iSessionId, @JsonProperty(JSON_BIRTHDAY) String iBirthday, @JsonProperty(JSON_GENDER) String iGender, @JsonProperty(JSON_RELATIONSHIP_STATUS) String iRelationshipStatus, @JsonProperty(JSON_DATA) LoginDataGeneric iLoginData) {
            super(iType, iId, iCrossTypeId, iSessionId, iBirthday, iGender, iRelationshipStatus, iLoginData);
        }
    }

    /**
     * Login data is kept as a raw map keyed by the JSON property names, and subclasses add typed
     * getters over its entries.
     */
    public static class LoginData extends HashMap {
    }

    public static class LoginDataAgent extends LoginData {

        public LoginDataAgent() {
        }

        /**
         * Stores both parts in the map under their JSON keys, either of which may be null;
         * branding goes in with a direct put, so getBranding's instance check decides how it is
         * read.
         */
        public LoginDataAgent(@JsonProperty(JSON_SEARCHABLES) LoginDataAgentSearchables iSearchables, @JsonProperty(JSON_BRANDING) LoginDataAgentBranding iBranding) {
            setSearchables(iSearchables);
            put(JSON_BRANDING, iBranding);
        }

        public LoginDataAgentSearchables getSearchables() {
            // Cast from the map entry; null when no searchables were stored.
            return ( LoginDataAgentSearchables ) this.get(JSON_SEARCHABLES);
        }

        public void setSearchables(LoginDataAgentSearchables iSearchables) {
            put(JSON_SEARCHABLES, iSearchables);
        }

        public LoginDataAgentBranding getBranding() {
            Object branding = this.get(JSON_BRANDING);
            // A branding entry that is already a LoginDataAgentBranding is returned as is; any
            // other value is treated as a HashMap and copied into a new branding object on each
            // call, so changes to that copy are not stored back in this map.
            return ( branding instanceof LoginDataAgentBranding ? ( LoginDataAgentBranding ) branding : new LoginDataAgentBranding(( HashMap ) branding) );
        }
    }

    public static class LoginDataAgentBranding extends LoginData {

        /**
         * The last argument carries the "do_share_blast" flag, stored under that key and read back
         * by getDoShareBlast; the branded flag is stored as a boxed Boolean.
         */
        public LoginDataAgentBranding(@JsonProperty(JSON_BRANDED) boolean iBranded, @JsonProperty(JSON_BRANDED_KEY) String iBrandedKey, @JsonProperty(JSON_BRANDED_URL) String iBrandedUrl, @JsonProperty(JSON_BRANDED_SHORT_MESSAGE) String iBrandedShortMessage, @JsonProperty(JSON_BRANDED_LONG_MESSAGE) String iBrandedLongMessage, @JsonProperty(JSON_BRANDED_DO_SHARE) Boolean iFirstLogin) {
            setBranded(iBranded);
            put(JSON_BRANDED_KEY, iBrandedKey);
            put(JSON_BRANDED_URL, iBrandedUrl);
            put(JSON_BRANDED_SHORT_MESSAGE, iBrandedShortMessage);
            put(JSON_BRANDED_LONG_MESSAGE, iBrandedLongMessage);
            put(JSON_BRANDED_DO_SHARE, iFirstLogin);
        }

        public LoginDataAgentBranding(HashMap branding) {
            // Copies every entry of the given map, so the typed getters work on data first read as
            // a plain map.
            putAll(branding);
        }

        public boolean isBranded() {
            Boolean isBranded = ( Boolean ) this.get(JSON_BRANDED);
            // A missing "branded" entry counts as false.
            return isBranded != null && isBranded;
        }

        public void setBranded(boolean iBranded) {
            put(JSON_BRANDED, iBranded);
        }

        public String getBrandedKey() {
            // These getters cast their entries, so a value of another type stored under the key
            // throws ClassCastException.
            return ( String ) this.get(JSON_BRANDED_KEY);
        }

        public String getBrandedUrl() {
            return ( String ) this.get(JSON_BRANDED_URL);
        }

        public String getBrandedShortMessage() {
            return ( String ) this.get(JSON_BRANDED_SHORT_MESSAGE);
        }

        public String getBrandedLongMessage() {
            return ( String ) this.get(JSON_BRANDED_LONG_MESSAGE);
        }

        public Boolean getDoShareBlast() {
            // Unlike isBranded, returns null when the flag is absent.
            return ( Boolean ) this.get(JSON_BRANDED_DO_SHARE);
        }
    }

    /**
     * Used for app and Facebook users, adding nothing to the base map.
     */
    public static class LoginDataGeneric extends LoginData {
    }

    /**
     * Identifiers for the agent's own listings and office, read from "my_listings_identifier" and
     * "my_office_identifier".
     */
    public static class LoginDataAgentSearchables implements Serializable {

        private static final long serialVersionUID = -7980439560781608622L;

        private String myListingsIdentifier;

        private String myOfficeIdentifier;

        /**
         * Jackson builds it from the two identifier properties; a missing one arrives as null.
         */
        @JsonCreator
        public LoginDataAgentSearchables(@JsonProperty(JSON_MY_LISTINGS) String iMyListingsIdentifier, @JsonProperty(JSON_MY_OFFICE) String iMyOfficeIdentifier) {

            this.myListingsIdentifier = iMyListingsIdentifier;
            this.myOfficeIdentifier = iMyOfficeIdentifier;
        }

        public String getMyListingsIdentifier() {
            return myListingsIdentifier;
        }

        public void setMyListingsIdentifier(String myListingsIdentifier) {
            this.myListingsIdentifier = myListingsIdentifier;
        }

        public String getMyOfficeIdentifier() {
            return myOfficeIdentifier;
        }

        public void setMyOfficeIdentifier(String myOfficeIdentifier) {
            this.myOfficeIdentifier = myOfficeIdentifier;
        }
    }
}
