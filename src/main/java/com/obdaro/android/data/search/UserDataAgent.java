/*
 * Agent login identity that adds a PIN and a RETS auth key to the base user fields. Its JSON map
 * is the base map plus the auth key when set. The PIN is added only through getJsonValueWithPin,
 * and username and password only on a copy made by createWithAgentUsernameAndPassword. Jackson
 * reads all seven values by key through the creator constructor and writes the instance as the map
 * from getJsonValue.
 */
package com.obdaro.android.data.search;

import com.obdaro.android.data.session.LoginType;
import com.obdaro.android.data.session.UserAuthority;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonValue;

public class UserDataAgent extends UserData {
    /**
     * key used for the agent pin
     */
    private static final String PIN_KEY = "pin";

    /**
     * key used for the RETS auth key of an agent login
     */
    public static final String RETS_AUTH_SERVER_KEY = "retsAuthKey";

    private static final long serialVersionUID = 5284684061031943821L;

    private String pin;
    private String retsAuthKey;
    /**
     * Not a constructor argument, so it is false after construction or deserialization. Only
     * createWithAgentUsernameAndPassword sets it to true.
     */
    private boolean includeUsernameAndPassword;


    /**
     * Builds a new instance from the same seven values instead of changing the argument, so the
     * original still writes no username or password. Extras are not carried over, so the copy
     * starts with an empty extras map.
     */
    public static UserDataAgent createWithAgentUsernameAndPassword(final UserDataAgent iUserData) {
        UserDataAgent ret = new UserDataAgent(iUserData.getUsername(),
                                              iUserData.getUserId(),
                                              iUserData.getCrossTypeId(),
                                              iUserData.getSessionId(),
                                              iUserData.getPassword(),
                                              iUserData.getPin(),
                                              iUserData.getRetsAuthKey());
        ret.includeUsernameAndPassword = true;
        return ret;
    }


    @JsonCreator
    public UserDataAgent(@JsonProperty(UserData.USERNAME_KEY) final String username,
                         @JsonProperty(UserData.USERID_KEY) final String userId,
                         @JsonProperty(UserData.CROSSTYPE_USERID_KEY) final String crossTypeUserId,
                         @JsonProperty(UserData.SESSION_KEY) final String sessionId,
                         @JsonProperty(UserData.PASSWORD_KEY) final String password,
                         @JsonProperty(UserDataAgent.PIN_KEY) final String pin,
                         @JsonProperty(UserDataAgent.RETS_AUTH_SERVER_KEY) final String retsAuthKey) {
        super(username, userId, crossTypeUserId, sessionId, password);
        this.retsAuthKey = retsAuthKey;
        this.pin = pin;
        this.includeUsernameAndPassword = false;
    }


    @Override
    public LoginType getLoginType() {
        return LoginType.AGENT;
    }


    @Override
    public UserAuthority getAuthority() {
        return UserAuthority.AGENT;
    }


    public String getPin() {
        return pin;
    }


    public void setPin(final String value) {
        pin = value;
    }


    public String getRetsAuthKey() {
        return this.retsAuthKey;
    }


    public void setRetsAuthKey(final String value) {
        this.retsAuthKey = value;
    }

    /**
     * Jackson writes the instance as this map, so serialized agents leave the PIN out.
     */
    @JsonValue
    public HashMap<String, String> getJsonValue() {
        return this.getJsonValue(false);
    }


    public HashMap<String, String> getJsonValueWithPin() {
        return this.getJsonValue(true);
    }

    /**
     * Starts from the base map, adds the PIN only when asked and non-empty, and adds the auth key
     * whenever it is non-empty. For example, pin "1234" with includePin false leaves pin out, and
     * an empty retsAuthKey adds nothing.
     */
    protected HashMap<String, String> getJsonValue(final boolean includePin) {
        final HashMap<String, String> ret = getJsonValue(this, this.includeUsernameAndPassword);

        if (includePin && this.pin != null && this.pin.length() > 0) {
            ret.put(UserDataAgent.PIN_KEY, this.pin);
        }

        if (this.retsAuthKey != null && this.retsAuthKey.length() > 0) {
            ret.put(UserDataAgent.RETS_AUTH_SERVER_KEY, this.retsAuthKey);
        }

        return ret;
    }

}
