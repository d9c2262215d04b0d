/*
 * Stand-in for the host platform's CalDAV connector plug-in API (org.welvelix.caldav.plugin),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.plugin;

import java.util.Set;

import org.welvelix.caldav.model.CaldavServer;
import org.welvelix.caldav.model.WriteChannel;

/**
 * A kind of CalDAV server the host knows how to talk to. The host picks one per registered server
 * through {@link org.welvelix.caldav.service.CalendarServerFlavourRegistry}.
 */
public interface CalendarServerFlavour {

  String id();

  /** Whether the registered server is of this kind; {@code false} for {@code null}. */
  boolean recognises(CaldavServer server);

  /** The write channels a server of this kind accepts. */
  Set<WriteChannel> writeChannels();

  /** Drops what the flavour holds for one user on one server; nothing by default. */
  default void forgetSession(Long serverId, Long userId) {
  }

  /** Drops what the flavour holds for every user; nothing by default. */
  default void forgetAllSessions() {
  }
}
