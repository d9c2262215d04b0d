/*
 * Stand-in for the host platform's CalDAV connector (org.welvelix.caldav.service),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.service;

import org.springframework.beans.factory.ObjectProvider;
import org.welvelix.caldav.model.CaldavServer;
import org.welvelix.caldav.model.WriteChannel;
import org.welvelix.caldav.plugin.CalendarServerFlavour;

/** The server flavours the host knows, read in order at every lookup: the first that recognises a server wins. */
public class CalendarServerFlavourRegistry {

  private final ObjectProvider<CalendarServerFlavour> flavours;

  public CalendarServerFlavourRegistry(ObjectProvider<CalendarServerFlavour> flavours) {
    this.flavours = flavours;
  }

  /** The flavour of the server, or {@code null} when none recognises it. */
  public CalendarServerFlavour flavourOf(CaldavServer server) {
    // orderedStream, not stream: registration order must not decide.
    return flavours.orderedStream().filter(flavour -> flavour.recognises(server)).findFirst().orElse(null);
  }

  /** Whether the server's flavour accepts the write channel. */
  public boolean accepts(CaldavServer server, WriteChannel channel) {
    CalendarServerFlavour flavour = flavourOf(server);
    return flavour != null && flavour.writeChannels().contains(channel);
  }
}
