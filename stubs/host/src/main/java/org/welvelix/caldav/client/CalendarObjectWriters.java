/*
 * Stand-in for the host platform's CalDAV connector (org.welvelix.caldav.client),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.client;

import org.springframework.beans.factory.ObjectProvider;
import org.welvelix.caldav.model.CaldavServer;
import org.welvelix.caldav.model.WriteChannel;
import org.welvelix.caldav.plugin.CalendarWriteChannelPlugin;
import org.welvelix.caldav.service.CaldavServerService;

/**
 * Picks the writer of an endpoint by its server's write channel: the first plug-in, in order, that
 * carries the channel, else the host's CalDAV writer.
 */
public class CalendarObjectWriters {

  private final CaldavServerService servers;

  private final CalDavObjectWriter defaultWriter;

  private final ObjectProvider<CalendarWriteChannelPlugin> plugins;

  public CalendarObjectWriters(CaldavServerService servers,
                               CalDavObjectWriter defaultWriter,
                               ObjectProvider<CalendarWriteChannelPlugin> plugins) {
    this.servers = servers;
    this.defaultWriter = defaultWriter;
    this.plugins = plugins;
  }

  public CalendarObjectWriter writer(CalDavEndpoint endpoint) {
    CaldavServer server = servers.resolveServer(endpoint.getServerId());
    WriteChannel channel = server == null ? null : server.getWriteChannel();
    if (channel == null || channel == WriteChannel.CALDAV) {
      return defaultWriter;
    }
    // orderedStream, not stream: registration order must not decide.
    return plugins.orderedStream()
                  .filter(plugin -> plugin.channel() == channel)
                  .findFirst()
                  .<CalendarObjectWriter> map(CalendarWriteChannelPlugin::writer)
                  .orElse(defaultWriter);
  }
}
