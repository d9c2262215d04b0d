/*
 * Stand-in for the host platform's CalDAV client failures (org.welvelix.caldav.client),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.client;

/** The server has no such resource. */
public class CalDavNotFoundException extends CalDavException {

  private static final long serialVersionUID = 1L;

  public CalDavNotFoundException(String message) {
    super(message);
  }
}
