/*
 * Signals a refused BlueMind sudo as a connector credentials failure, so code that handles that
 * family also handles this refusal.
 */
package org.welvelix.bluemind.credentials.exception;

import org.welvelix.services.connector.credentials.ConnectorCredentialsException;

/**
 * Raised when the BlueMind sudo is refused.
 */
public class BlueMindSudoRefusedException extends ConnectorCredentialsException {

  private static final long serialVersionUID = -2047338911572644031L;

  /**
   * Passes the message and the underlying failure unchanged to the parent, keeping the cause
   * chain.
   */
  public BlueMindSudoRefusedException(String message, Throwable cause) {
    super(message, cause);
  }
}
