/*
 * Turns an identity id into the eXo login that BlueMindCalendarSessions files sessions under, then
 * drops that login's sessions on one server, or drops every session at once. The identity is
 * looked up through the IdentityManager on each call, and this class keeps no state of its own.
 */
package org.welvelix.bluemind.calendar.service;

import org.welvelix.caldav.plugin.CalendarServerFlavour;
import org.welvelix.caldav.plugin.CalendarShareChannel;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

/**
 * Drops the kept BlueMind sessions of the calendar connector on behalf of the server flavour, which
 * names users by their identity id while {@link BlueMindCalendarSessions} files them by eXo login.
 */
@Component
@ConditionalOnClass({ CalendarServerFlavour.class, CalendarShareChannel.class })
public class BlueMindCalendarSessionService {

  private final BlueMindCalendarSessions blueMindCalendarSessions;

  private final IdentityManager          identityManager;

  public BlueMindCalendarSessionService(BlueMindCalendarSessions blueMindCalendarSessions,
                                        IdentityManager identityManager) {
    this.blueMindCalendarSessions = blueMindCalendarSessions;
    this.identityManager = identityManager;
  }

  /** Drops the held sessions of the given user on the given server; an unknown user holds none. */
  public void forget(Long serverId, Long userId) {
    // A null user id skips the lookup. Otherwise the id is passed as its decimal string, so 42 is
    // looked up as "42".
    Identity identity = userId == null ? null : identityManager.getIdentity(String.valueOf(userId));
    // An identity without a remote id has no login to find sessions under, so nothing is dropped
    // and no error is raised.
    if (identity != null && identity.getRemoteId() != null) {
      blueMindCalendarSessions.forget(serverId, identity.getRemoteId());
    }
  }

  /** Drops every held session of the calendar connector. */
  public void forgetAll() {
    blueMindCalendarSessions.forgetAll();
  }

}
