package org.welvelix.bluemind.client.exception;

/**
 * BlueMind answered for a subject other than the expected one.
 */
public class BlueMindSubjectMismatchException extends BlueMindException {

    private static final long serialVersionUID = 7384205118866312847L;

    /**
     * Neither an authentication nor a forbidden failure; only BlueMindException handlers catch it.
     */
    public BlueMindSubjectMismatchException(String message) {
        super(message);
    }
}
