/*
 * Failure for an unreachable server, built with or without a cause; catching it also catches the
 * budget-exhausted failure.
 */
package org.welvelix.bluemind.client.exception;

public class BlueMindUnreachableException extends BlueMindException {

  private static final long serialVersionUID = 6521186957076217603L;

  public BlueMindUnreachableException(String message) {
    super(message);
  }

  public BlueMindUnreachableException(String message, Throwable cause) {
    super(message, cause);
  }
}
