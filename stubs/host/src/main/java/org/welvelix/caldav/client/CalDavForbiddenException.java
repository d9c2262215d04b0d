/*
 * Stand-in for the host platform's CalDAV client failures (org.welvelix.caldav.client),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.client;

/** The server refused the request for this account. */
public class CalDavForbiddenException extends CalDavException {

  private static final long serialVersionUID = 1L;

  public CalDavForbiddenException(String message) {
    super(message);
  }
}
