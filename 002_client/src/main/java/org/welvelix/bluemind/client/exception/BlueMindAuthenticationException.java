/*
 * Runtime BlueMind failure for authentication problems; the refused session and refused target
 * failures extend it.
 */
package org.welvelix.bluemind.client.exception;

public class BlueMindAuthenticationException extends BlueMindException {

  private static final long serialVersionUID = -3027841166093525812L;

  public BlueMindAuthenticationException(String message) {
    super(message);
  }
}
