package org.welvelix.bluemind.client.exception;

/**
 * Generic runtime failure when interacting with the configured BlueMind server.
 */
public class BlueMindException extends RuntimeException {

  private static final long serialVersionUID = 2826401953117734121L;

  /**
   * Unchecked, so methods need not declare it; every client exception here extends it.
   */
  public BlueMindException(String message) {
    super(message);
  }

  public BlueMindException(String message, Throwable cause) {
    super(message, cause);
  }
}
