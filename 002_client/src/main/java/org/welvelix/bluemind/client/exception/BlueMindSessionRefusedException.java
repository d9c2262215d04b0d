/*
 * Authentication failure for a refused session, so any handler of authentication failures also
 * catches it.
 */
package org.welvelix.bluemind.client.exception;

public class BlueMindSessionRefusedException extends BlueMindAuthenticationException {

  private static final long serialVersionUID = 6310589426917025147L;

  public BlueMindSessionRefusedException(String message) {
    super(message);
  }
}
