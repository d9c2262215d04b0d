/*
 * Authentication failure for a refused target, so any handler of authentication failures also
 * catches it.
 */
package org.welvelix.bluemind.client.exception;

public class BlueMindTargetRefusedException extends BlueMindAuthenticationException {

  private static final long serialVersionUID = 2905347718615932482L;

  public BlueMindTargetRefusedException(String message) {
    super(message);
  }
}
