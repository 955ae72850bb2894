/*
 * Carries a login request: a LoginType plus the credentials that type needs. It is Serializable,
 * and all fields are final.
 */
package com.obdaro.android.data.events;

import com.obdaro.android.data.session.LoginType;

import java.io.Serializable;

public class LoginRequestEvent implements Serializable {

    /**
     * A fixed serial version keeps serialized forms compatible as long as the class fields stay
     * the same.
     */
    private static final long serialVersionUID = 5047165319011092668L;

    public static LoginRequestEvent createFacebook() {
        // A Facebook login sends no credentials: username, password, pin and auth server are all
        // null.
        return new LoginRequestEvent(LoginType.FACEBOOK, null, null, null, null);
    }

    public static LoginRequestEvent createUser(String iUsername, String iPassword) {
        // A user login fills in the username and password only; pin and auth server stay null.
        return new LoginRequestEvent(LoginType.USER, iUsername, iPassword, null, null);
    }

    private final LoginType type;
    private final String username;
    private final String password;
    private final String pin;
    private final String retsAuthServer;

    /**
     * The public constructor allows other combinations, such as a request that includes a pin or
     * an auth server.
     */
    public LoginRequestEvent(LoginType iType, String iUsername, String iPassword,
                      String iPin, String iRetsAuthServer) {
        type = iType;
        username = iUsername;
        password = iPassword;
        pin = iPin;
        retsAuthServer = iRetsAuthServer;
    }

    public LoginType getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getPin() {
        return pin;
    }

    public String getRetsAuthServer() {
        return retsAuthServer;
    }

}
