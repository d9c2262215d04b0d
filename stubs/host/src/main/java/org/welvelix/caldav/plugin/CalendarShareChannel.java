/*
 * Stand-in for the host platform's CalDAV connector plug-in API (org.welvelix.caldav.plugin),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.plugin;

import org.welvelix.caldav.client.CalDavEndpoint;
import org.welvelix.caldav.client.DavOptions;
import org.welvelix.caldav.client.SharingMechanism;
import org.welvelix.caldav.model.CalendarShares;

/**
 * A way of sharing a CalDAV calendar. The host picks one per collection through
 * {@link org.welvelix.caldav.service.CalendarShareChannelRegistry}.
 */
public interface CalendarShareChannel {

  /** The mechanism this channel carries. */
  SharingMechanism mechanism();

  /**
   * Whether this channel takes over a collection whose server offers the given options;
   * {@code selected} is the mechanism the headers alone pick.
   */
  boolean applies(DavOptions options, String collectionHref, SharingMechanism selected);

  /** Whether the endpoint's credentials suit this channel. */
  boolean acceptsCredentials(CalDavEndpoint endpoint);

  /** Whether the principal may own the collection. */
  boolean mayOwn(String canonicalHref, String principal);

  /** The calendar's current shares. */
  CalendarShares shares(SharedCalendar calendar, ShareHost host);

  /** Fails with a {@link CaldavShareException} unless the acting account may manage the calendar's shares. */
  void requireManager(SharedCalendar calendar, ShareHost host);

  /** Shares the calendar with the sharee; answers the shares once the grant is confirmed. */
  CalendarShares grant(SharedCalendar calendar,
                       ShareRecipient sharee,
                       String ownerPrincipal,
                       CalendarShares.ShareAccess access,
                       ShareHost host);

  /** Withdraws the sharee's share; answers the shares once the removal is confirmed. */
  CalendarShares revoke(SharedCalendar calendar, ShareRecipient sharee, String ownerPrincipal, ShareHost host);
}
