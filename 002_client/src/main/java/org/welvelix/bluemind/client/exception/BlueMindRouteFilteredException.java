package org.welvelix.bluemind.client.exception;

/**
 * A BlueMind route was filtered. This is a forbidden failure, not an
 * authentication failure.
 */
public class BlueMindRouteFilteredException extends BlueMindForbiddenException {

    private static final long serialVersionUID = -6180215938517312804L;

    /**
     * Caught by BlueMindForbiddenException handlers but never by BlueMindAuthenticationException
     * handlers.
     */
    public BlueMindRouteFilteredException(String message) {
        super(message);
    }
}
