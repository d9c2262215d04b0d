package org.welvelix.bluemind.client.exception;

/**
 * BlueMind rejected the request. The fault code is kept apart from the message.
 */
public class BlueMindRefusedException extends BlueMindException {

    private static final long serialVersionUID = -3528011876093312655L;
    private final String faultCode;

    /**
     * The code is stored as given, even null, and never appears in getMessage().
     */
    public BlueMindRefusedException(String message, String code) {
        super(message);
        this.faultCode = code;
    }

    public String getFaultCode() {
        return faultCode;
    }
}
