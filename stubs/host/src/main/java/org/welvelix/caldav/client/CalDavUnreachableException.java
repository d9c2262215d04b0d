/*
 * Stand-in for the host platform's CalDAV client failures (org.welvelix.caldav.client),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.client;

/** The server could not be reached or did not answer in time. */
public class CalDavUnreachableException extends CalDavException {

  private static final long serialVersionUID = 1L;

  public CalDavUnreachableException(String message) {
    super(message);
  }

  public CalDavUnreachableException(String message, Throwable cause) {
    super(message, cause);
  }
}
