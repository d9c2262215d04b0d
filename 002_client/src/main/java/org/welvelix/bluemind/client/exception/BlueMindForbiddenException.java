package org.welvelix.bluemind.client.exception;

/**
 * The authenticated subject is forbidden to perform the requested operation.
 */
public class BlueMindForbiddenException extends BlueMindException {

  private static final long serialVersionUID = 4121186957076217604L;

  /**
   * Filtered routes reuse this type, so its handlers also catch them.
   */
  public BlueMindForbiddenException(String message) {
    super(message);
  }
}
