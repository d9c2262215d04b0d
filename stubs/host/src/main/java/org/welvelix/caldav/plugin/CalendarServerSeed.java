/*
 * Stand-in for the host platform's CalDAV connector plug-in API (org.welvelix.caldav.plugin),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.plugin;

import java.util.List;

import org.welvelix.caldav.model.MirrorTarget;
import org.welvelix.caldav.model.ServerQuirk;
import org.welvelix.caldav.model.WriteChannel;

/**
 * A server row the host stores on a fresh install. The host reads the seeds through
 * {@link org.welvelix.caldav.service.CalendarServerSeedRegistry}, one per id.
 */
public interface CalendarServerSeed {

  String id();

  String name();

  String serverUrl();

  default MirrorTarget mirrorTarget() {
    return MirrorTarget.MAIN_CALENDAR;
  }

  default WriteChannel writeChannel() {
    return WriteChannel.CALDAV;
  }

  /** The server's quirks, in the order their properties are listed on the row. */
  default List<ServerQuirk> quirks() {
    return List.of();
  }
}
