/*
 * Stand-in for the host platform's CalDAV connector plug-in API (org.welvelix.caldav.plugin),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.plugin;

import org.welvelix.caldav.client.CalendarObjectWriter;
import org.welvelix.caldav.model.WriteChannel;

/**
 * Contributes a write channel and the writer behind it. The host picks one per server through
 * {@link org.welvelix.caldav.client.CalendarObjectWriters}.
 */
public interface CalendarWriteChannelPlugin {

  WriteChannel channel();

  CalendarObjectWriter writer();
}
