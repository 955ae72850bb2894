/*
 * Holds the extra information returned with a login reply: the failure reason, a pin flag and a
 * message, bound from the "reason", "pin" and "message" JSON properties.
 */
package com.obdaro.android.data.session;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class LoginReturnInfo implements Serializable {

    private static final long serialVersionUID = 3269976897779366184L;

    public static final String JSON_PIN = "pin";

    public static final String JSON_MESSAGE = "message";

    public static final String JSON_REASON = "reason";

    /**
     * May be null; LoginResult.createFromReason then treats the attempt as a wrong password.
     */
    private Reason reason;

    private boolean pin;

    private String message;

    /**
     * Each argument is stored as given; the setters below can replace any field later.
     */
    public LoginReturnInfo(@JsonProperty(JSON_REASON) Reason iReason, @JsonProperty(JSON_PIN) boolean iPin, @JsonProperty(JSON_MESSAGE) String iMessage) {
        this.reason = iReason;
        this.pin = iPin;
        this.message = iMessage;
    }

    public Reason getReason() {
        return this.reason;
    }

    public void setReason(final Reason reason) {
        this.reason = reason;
    }

    public boolean isPin() {
        return this.pin;
    }

    public void setPin(boolean pin) {
        this.pin = pin;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

}
