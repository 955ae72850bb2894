/*
 * Login identity of the LoginType.USER kind with full authority. Its username is an email address
 * that the creator receives under the username key.
 */
package com.obdaro.android.data.search;

import com.obdaro.android.data.session.LoginType;
import com.obdaro.android.data.session.UserAuthority;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonValue;

public class UserDataiKenex extends UserData {

    @JsonCreator
    public UserDataiKenex(@JsonProperty(UserData.CROSSTYPE_USERID_KEY) final String crossTypeUserId,
                          @JsonProperty(UserData.USERID_KEY) final String userId,
                          @JsonProperty(UserData.USERNAME_KEY) final String iEmail,
                          @JsonProperty(UserData.SESSION_KEY) final String sessionId,
                          @JsonProperty(UserData.PASSWORD_KEY) final String iPassword) {
        // The email is passed in as the username. The creator's parameter order differs from the
        // base constructor's, so arguments are re-ordered here.
        super(iEmail, userId, crossTypeUserId, sessionId, iPassword);
    }


    @Override
    public UserAuthority getAuthority() {
        return UserAuthority.ALL;
    }


    @Override
    public LoginType getLoginType() {
        return LoginType.USER;
    }


    @JsonValue
    public HashMap<String, String> getJsonValue() {
        // Serializes without username or password, giving only type, authority and whichever ids
        // are non-empty.
        return getJsonValue(this, false);
    }
}
