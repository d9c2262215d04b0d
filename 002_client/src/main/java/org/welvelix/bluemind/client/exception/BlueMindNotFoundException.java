/*
 * BlueMind failure that carries only a message; unlike the base class, it has no constructor
 * taking a cause.
 */
package org.welvelix.bluemind.client.exception;

public class BlueMindNotFoundException extends BlueMindException {

    private static final long serialVersionUID = -5836611829021466175L;

    public BlueMindNotFoundException(String message) {
        super(message);
    }
}
