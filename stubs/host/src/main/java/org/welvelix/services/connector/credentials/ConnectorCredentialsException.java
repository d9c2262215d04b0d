/*
 * Stand-in for the host platform's connector credentials API
 * (org.welvelix.services.connector.credentials), so the add-on compiles and
 * runs here.
 */
package org.welvelix.services.connector.credentials;

/** Credentials could not be produced. */
public class ConnectorCredentialsException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ConnectorCredentialsException(String message) {
    super(message);
  }

  public ConnectorCredentialsException(String message, Throwable cause) {
    super(message, cause);
  }
}
