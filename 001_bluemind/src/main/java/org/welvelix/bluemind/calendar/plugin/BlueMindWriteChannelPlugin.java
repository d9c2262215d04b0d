/*
 * Contributes the BLUEMIND_IMPORT write channel to the CalDAV connector. channel() names the
 * channel, writer() hands back the injected BlueMindImportWriter, and getOrder() ranks the plugin.
 * Before returning the writer, writer() passes FirstUse.announce the bean name and a label.
 */
package org.welvelix.bluemind.calendar.plugin;

import org.welvelix.bluemind.calendar.constant.BlueMindCalendarPrecedence;
import org.welvelix.bluemind.calendar.service.BlueMindImportWriter;
import org.welvelix.bluemind.calendar.util.FirstUse;
import org.welvelix.caldav.client.CalendarObjectWriter;
import org.welvelix.caldav.model.WriteChannel;
import org.welvelix.caldav.plugin.CalendarWriteChannelPlugin;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Service;

/**
 * Plugin that contributes the {@link WriteChannel#BLUEMIND_IMPORT} write channel to the CalDAV
 * connector, and the object writer behind it.
 */
@Service(BlueMindWriteChannelPlugin.BEAN_NAME)
@ConditionalOnClass(CalendarWriteChannelPlugin.class)
public class BlueMindWriteChannelPlugin implements CalendarWriteChannelPlugin, Ordered {

  /** The spring bean name, the {@link FirstUse} key. */
  public static final String  BEAN_NAME = "blueMindAddonWriteChannelPlugin";

  /**
   * The same instance is returned by every writer() call.
   */
  private final BlueMindImportWriter blueMindImportWriter;

  public BlueMindWriteChannelPlugin(BlueMindImportWriter blueMindImportWriter) {
    this.blueMindImportWriter = blueMindImportWriter;
  }

  @Override
  public WriteChannel channel() {
    return WriteChannel.BLUEMIND_IMPORT;
  }

  @Override
  public CalendarObjectWriter writer() {
    // This runs on each writer() call, before the writer is returned. Its key is BEAN_NAME, the
    // same name the @Service annotation registers.
    FirstUse.announce(BEAN_NAME, "write channel " + WriteChannel.BLUEMIND_IMPORT);
    return blueMindImportWriter;
  }

  @Override
  public int getOrder() {
    // This uses the shared BlueMind calendar constant, HIGHEST_PRECEDENCE + 100.
    return BlueMindCalendarPrecedence.ORDER;
  }

}
