/*
 * Supplies the fixed values of a BlueMind server row for the connector host to store: identifier,
 * display name, an unresolvable URL, mirror target, write channel and quirk list. Every method
 * returns a constant, so the host may call them in any order and any number of times.
 */
package org.welvelix.bluemind.calendar.plugin;

import java.util.List;

import org.welvelix.bluemind.calendar.constant.BlueMindCalendarPrecedence;
import org.welvelix.bluemind.calendar.util.FirstUse;
import org.welvelix.caldav.model.MirrorTarget;
import org.welvelix.caldav.model.ServerQuirk;
import org.welvelix.caldav.model.WriteChannel;
import org.welvelix.caldav.plugin.CalendarServerSeed;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Service;

/**
 * The BlueMind server preset the CalDAV connector stores on a fresh install. Its URL is a
 * placeholder, so the row stays inactive until an administrator sets the real one.
 */
@Service(BlueMindServerSeed.BEAN_NAME)
@ConditionalOnClass(CalendarServerSeed.class)
public class BlueMindServerSeed implements CalendarServerSeed, Ordered {

  /** The spring bean name, the {@link FirstUse} key. */
  public static final String BEAN_NAME = "blueMindAddonServerSeed";

  @Override
  public String id() {
    // The lowercase identifier is the same text that BlueMindServerFlavour and
    // BlueMindSubscriptionChannel use as their id; the display name differs from it in case.
    return "bluemind";
  }

  @Override
  public String name() {
    // The host reads the name when it builds the row from this seed.
    FirstUse.announce(BEAN_NAME, "server seed bluemind");
    return "Bluemind";
  }

  @Override
  public String serverUrl() {
    // The .invalid top-level domain never resolves.
    return "https://caldav.example.invalid/dav/";
  }

  @Override
  public MirrorTarget mirrorTarget() {
    return MirrorTarget.MAIN_CALENDAR;
  }

  @Override
  public WriteChannel writeChannel() {
    // This is the same channel BlueMindServerFlavour offers for the servers it recognises.
    return WriteChannel.BLUEMIND_IMPORT;
  }

  @Override
  public List<ServerQuirk> quirks() {
    // The order is the order of the properties on the row.
    return List.of(ServerQuirk.DROPS_CONFERENCE,
                   ServerQuirk.ADDS_COMPATIBILITY_MARKERS,
                   ServerQuirk.ADDS_FORMATTED_DESCRIPTION,
                   ServerQuirk.STAMPS_DEFAULT_PRIORITY);
  }

  @Override
  public int getOrder() {
    // Uses BlueMindCalendarPrecedence.ORDER, like the add-on's other beans.
    return BlueMindCalendarPrecedence.ORDER;
  }

}
