/*
 * Stand-in for the host platform's CalDAV client failures (org.welvelix.caldav.client),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.client;

/** A CalDAV request failed. */
public class CalDavException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public CalDavException(String message) {
    super(message);
  }

  public CalDavException(String message, Throwable cause) {
    super(message, cause);
  }
}
