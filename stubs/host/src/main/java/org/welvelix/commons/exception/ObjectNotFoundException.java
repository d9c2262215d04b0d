/*
 * Stand-in for the host platform's commons exception
 * (org.welvelix.commons.exception), so the add-on compiles and runs here.
 */
package org.welvelix.commons.exception;

/** The object asked for does not exist. */
public class ObjectNotFoundException extends Exception {

  private static final long serialVersionUID = 1L;

  public ObjectNotFoundException(String message) {
    super(message);
  }
}
