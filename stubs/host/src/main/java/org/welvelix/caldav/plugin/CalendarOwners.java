/*
 * Stand-in for the host platform's CalDAV connector plug-in API (org.welvelix.caldav.plugin),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.plugin;

import java.util.Map;

/** The account an endpoint authenticates as, and the owner of each calendar container it sees. */
public interface CalendarOwners {

  String accountUid();

  /** Container uid to owner uid. */
  Map<String, String> ownerByContainerUid();
}
