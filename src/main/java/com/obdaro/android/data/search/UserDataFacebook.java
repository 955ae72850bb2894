/*
 * Login identity for the LoginType.FACEBOOK path with full user authority. The value stored as the
 * password arrives as an access token. Birthday, gender and relationship status go straight into
 * the extras map.
 */
package com.obdaro.android.data.search;

import com.obdaro.android.data.session.LoginType;
import com.obdaro.android.data.session.UserAuthority;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonValue;

public class UserDataFacebook extends UserData {

    @JsonCreator
    public UserDataFacebook(@JsonProperty(UserData.CROSSTYPE_USERID_KEY) final String crossTypeUserId,
                            @JsonProperty(UserData.USERID_KEY) final String userId,
                            @JsonProperty(UserData.USERNAME_KEY) final String username,
                            @JsonProperty(UserData.SESSION_KEY) final String sessionId,
                            @JsonProperty(UserData.PASSWORD_KEY) final String iAccessToken,
                            final String birthday,
                            final String gender,
                            final String relationshipStatus) {
        super(username, userId, crossTypeUserId, sessionId, iAccessToken);
        // Runs after the base fields are set and creates the extras map on first use.
        super.setExtras(birthday, gender, relationshipStatus);
    }

    @Override
    public UserAuthority getAuthority() {
        return UserAuthority.ALL;
    }


    @Override
    public LoginType getLoginType() {
        return LoginType.FACEBOOK;
    }


    @JsonValue
    public HashMap<String, String> getJsonValue() {
        // Written without username and password, so the access token held in the password field
        // never appears in the JSON map.
        return getJsonValue(this, false);
    }
}
