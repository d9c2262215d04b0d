/*
 * Stand-in for the host platform's CalDAV client failures (org.welvelix.caldav.client),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.client;

/** The session belongs to another account than the one the request acts for. */
public class CalDavSubjectMismatchException extends CalDavException {

  private static final long serialVersionUID = 1L;

  public CalDavSubjectMismatchException(String message) {
    super(message);
  }
}
