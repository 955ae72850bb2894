/*
 * Carries the credentials for one login attempt and writes them as a JSON map through
 * getJsonValue; every field is set once in a constructor and never changes.
 */
package com.obdaro.android.data.session;

import java.io.Serializable;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonValue;

/** Value object for a login request. */
public class LoginRequest implements Serializable {

    private static final long serialVersionUID = 5047165319011092668L;

    /**
     * Keys of the JSON map built by getJsonValue.
     */
    protected final static String JSON_TYPE = "type";

    protected final static String JSON_USERNAME = "user_name";

    protected final static String JSON_PASSWORD = "password";

    protected final static String JSON_PIN = "pin";

    protected final static String JSON_RETS_AUTH_SERVER = "rets_server";

    protected final static String JSON_SUBBRANDED_AGENT_ID = "sub_branded_id";

    private final LoginType type;

    private final String username;

    private final String password;

    private final String pin;

    private final String retsAuthServer;

    private final String subBrandedAgentId;

    public LoginRequest( final LoginType iLoginType, String iUsername, String iPassword ) {
        // Leaves pin, RETS server and sub-branded id null, so those keys are left out of the JSON.
        this( iLoginType, iUsername, iPassword, null, null, null );
    }

    public LoginRequest( final LoginType iLoginType, String iUsername, String iPassword, String iPin, String iRetsAuthServer, String iSubbrandedAgentId ) {
        this.type = iLoginType;
        this.username = iUsername;
        this.password = iPassword;
        this.pin = iPin;
        this.retsAuthServer = iRetsAuthServer;
        this.subBrandedAgentId = iSubbrandedAgentId;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

    public String getPin() {
        return this.pin;
    }

    public String getRetsAuthServer() {
        return this.retsAuthServer;
    }

    public String getSubBrandedAgentId() {
        return this.subBrandedAgentId;
    }

    @JsonValue
    public HashMap<String, String> getJsonValue() {
        // Type, user name and password keys are always written, even when their value is null,
        // while the three optional keys appear only when set.
        HashMap<String, String> result = new HashMap<String, String>();
        // The type must not be null, since its constant name is what gets sent.
        result.put( JSON_TYPE, this.type.name() );
        result.put( JSON_USERNAME, this.username );
        result.put( JSON_PASSWORD, this.password );
        if ( this.pin != null ) {
            result.put( JSON_PIN, this.pin );
        }
        if ( this.retsAuthServer != null ) {
            result.put( JSON_RETS_AUTH_SERVER, this.retsAuthServer );
        }
        if ( this.subBrandedAgentId != null ) {
            result.put( JSON_SUBBRANDED_AGENT_ID, this.subBrandedAgentId );
        }
        return result;
    }

	/**
	 * Returns the same type whose name getJsonValue sends.
	 */
	public LoginType getLoginType() {
		return this.type;
	}
}
