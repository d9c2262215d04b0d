/*
 * Stand-in for the host platform's CalDAV connector (org.welvelix.caldav.client),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.client;

/** How a CalDAV server lets a calendar be shared. */
public enum SharingMechanism {

  /** The server offers no sharing. */
  NONE,

  /** WebDAV ACL (RFC 3744). */
  WEBDAV_ACL,

  /** The CalendarServer {@code share} POST. */
  CALENDARSERVER_SHARE,

  /** BlueMind's sharing, carried by the add-on's share channel. */
  BLUEMIND_SHARE;

  /** Whether the server offers any sharing at all. */
  public boolean isOffered() {
    return this != NONE;
  }
}
