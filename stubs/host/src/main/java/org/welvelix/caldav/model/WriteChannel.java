/*
 * Stand-in for the host platform's CalDAV connector model (org.welvelix.caldav.model),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.model;

/** How events are written to a registered server. */
public enum WriteChannel {
  /** The host's own writer: a CalDAV PUT of each event. */
  CALDAV,
  /** The BlueMind import, contributed by a plug-in. */
  BLUEMIND_IMPORT
}
