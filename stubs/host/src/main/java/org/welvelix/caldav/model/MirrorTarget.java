/*
 * Stand-in for the host platform's CalDAV connector model (org.welvelix.caldav.model),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.model;

/** Where the events of a registered server are mirrored on the host. */
public enum MirrorTarget {
  /** Into the user's main calendar. */
  MAIN_CALENDAR
}
