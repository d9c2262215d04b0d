/*
 * Marks CalDAV server registrations as BlueMind ones by their name, offers the BlueMind import as
 * their only write channel, and passes requests to forget sessions on to the session service. The
 * connector host calls these methods. Apart from the session service reference, nothing here holds
 * state, and every plugin bean of this add-on uses the same order value.
 */
package org.welvelix.bluemind.calendar.plugin;

import java.util.Locale;
import java.util.Set;

import org.welvelix.bluemind.calendar.constant.BlueMindCalendarPrecedence;
import org.welvelix.bluemind.calendar.service.BlueMindCalendarSessionService;
import org.welvelix.bluemind.calendar.util.FirstUse;
import org.welvelix.caldav.model.CaldavServer;
import org.welvelix.caldav.model.WriteChannel;
import org.welvelix.caldav.plugin.CalendarServerFlavour;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Service;

/**
 * Flavour that tells the CalDAV connector which registered servers are BlueMind ones, the write
 * channels they accept, and how to drop their kept sessions.
 */
@Service(BlueMindServerFlavour.BEAN_NAME)
@ConditionalOnClass(CalendarServerFlavour.class)
public class BlueMindServerFlavour implements CalendarServerFlavour, Ordered {

  /** The spring bean name, the {@link FirstUse} key. */
  public static final String  BEAN_NAME = "blueMindAddonServerFlavour";

  /** The flavour identifier. */
  public static final String  ID        = "bluemind";

  private final BlueMindCalendarSessionService blueMindCalendarSessionService;

  public BlueMindServerFlavour(BlueMindCalendarSessionService blueMindCalendarSessionService) {
    this.blueMindCalendarSessionService = blueMindCalendarSessionService;
  }

  @Override
  public String id() {
    return ID;
  }

  @Override
  public boolean recognises(CaldavServer server) {
    // The registration's name holds "bluemind" in any case; a server or name that is missing is
    // not recognised.
    boolean recognised = server != null && server.getName() != null
        && server.getName().toLowerCase(Locale.ROOT).contains(ID);
    // The announcement happens only on a match, so probing unrelated servers records nothing here.
    // Locale.ROOT keeps the lowercasing the same on every JVM locale. A name such as "BlueMind
    // Prod" matches, while "Blue Mind" does not.
    if (recognised) {
      FirstUse.announce(BEAN_NAME, "server flavour " + ID);
    }
    return recognised;
  }

  @Override
  public Set<WriteChannel> writeChannels() {
    return Set.of(WriteChannel.BLUEMIND_IMPORT);
  }

  @Override
  public void forgetSession(Long serverId, Long userId) {
    // Delegates per server and user pair; what counts as a kept session is decided by the session
    // service.
    blueMindCalendarSessionService.forget(serverId, userId);
  }

  @Override
  public void forgetAllSessions() {
    blueMindCalendarSessionService.forgetAll();
  }

  @Override
  public int getOrder() {
    return BlueMindCalendarPrecedence.ORDER;
  }

}
