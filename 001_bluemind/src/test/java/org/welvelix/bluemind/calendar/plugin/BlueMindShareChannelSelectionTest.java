/*
 * Checks how the registry picks a sharing mechanism from a server's DAV options and a calendar
 * href, using a registry that holds only the BlueMind channel. BlueMind sharing needs both facts:
 * BlueMind's DAV header and a collection path of the form
 * /dav/calendars/__uids__/<owner>/<container>/. With only one of them the host falls back to
 * CalendarServer sharing, or to WebDAV ACL when ACL is offered without a sharing token. Absent or
 * empty options give no sharing at all.
 */
package org.welvelix.bluemind.calendar.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import java.util.List;

import org.welvelix.bluemind.calendar.service.BlueMindAclClient;
import org.welvelix.caldav.client.CalDavClient;
import org.welvelix.caldav.client.DavOptions;
import org.welvelix.caldav.client.SharingMechanism;
import org.welvelix.caldav.service.CalendarShareChannelRegistry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Which channel handles a calendar, and how the host knows.
 *
 * <p>{@link CalendarShareChannelRegistry#mechanismOf(DavOptions, String)} determines the CalDAV server sharing method.
 */
public class BlueMindShareChannelSelectionTest {

  /**
   * The DAV capability list matched as BlueMind's; it carries both calendar-proxy and
   * calendarserver-sharing.
   */
  private static final String BLUEMIND_DAV =
      "1, access-control, calendar-access, calendar-proxy, calendarserver-sharing, addressbook";
  private static final String OWNER         = "9F3C1A20-4D5E-4B7A-8C61-2E0D7A4B9C13";
  /**
   * A collection href with an owner segment and a container segment under
   * /dav/calendars/__uids__/, which is the shape that selects BlueMind.
   */
  private static final String BLUEMIND_COLLECTION = "/dav/calendars/__uids__/" + OWNER + "/exo-cal-1/";

  /**
   * BlueMind's header with an empty Allow list, so the header alone has to drive selection.
   */
  private static final DavOptions BLUEMIND = DavOptions.of(
      List.of(BLUEMIND_DAV), List.of());
  /** Offers ACL without any sharing token. */
  private static final DavOptions STALWART = DavOptions.of(
      List.of("1, 2, 3, access-control, calendar-access"), List.of("PROPFIND, REPORT, ACL"));

  private CalendarShareChannelRegistry registry;
  private BlueMindShareChannel channel;

  @BeforeEach
  void setUp() {
    // Selection here only calls mechanismOf and channelFor, so the clients behind the channel can
    // be bare mocks.
    channel = new BlueMindShareChannel(mock(BlueMindAclClient.class), mock(CalDavClient.class));
    // Each test resolves mechanisms through this one-channel registry, so a BlueMind result can
    // only map back to this channel.
    registry = CalendarShareChannelRegistry.of(List.of(channel));
  }

  @Test
  void blueMindsHeaderOnBlueMindsPathIsBlueMindsSharing() {
    assertEquals(SharingMechanism.BLUEMIND_SHARE,
                 registry.mechanismOf(BLUEMIND, BLUEMIND_COLLECTION));
    assertTrue(registry.mechanismOf(BLUEMIND, BLUEMIND_COLLECTION).isOffered());
    // The mechanism maps back to the exact channel instance that was registered, not to a copy.
    assertSame(channel, registry.channelFor(SharingMechanism.BLUEMIND_SHARE));

    // Adding a full Allow list that includes ACL still selects BlueMind; the header takes
    // precedence over plain WebDAV ACL.
    assertEquals(SharingMechanism.BLUEMIND_SHARE,
                 registry.mechanismOf(DavOptions.of(List.of(BLUEMIND_DAV), List.of(
                         "ACL, COPY, DELETE, GET, HEAD, LOCK, MKCOL, OPTIONS, PROPFIND, PROPPATCH, "
                             + "PUT, REPORT, UNLOCK")),
                                      BLUEMIND_COLLECTION),
                 "calendar-proxy and the vendor sharing rule both keep it BlueMind's");
    // The collection given as an absolute URL on another host, with its trailing slash cut off,
    // still counts as the same collection.
    assertEquals(SharingMechanism.BLUEMIND_SHARE,
                 registry.mechanismOf(BLUEMIND, "https://bm.example.com" + BLUEMIND_COLLECTION
                     .substring(0, BLUEMIND_COLLECTION.length() - 1)),
                 "an absolute href and a missing trailing slash are the same collection");
  }

  @Test
  void eitherFactAloneKeepsTheHostsOwnMechanism() {
    // BlueMind's header on a path that is not a BlueMind calendar collection keeps CalendarServer sharing.
    assertEquals(SharingMechanism.CALENDARSERVER_SHARE,
                 registry.mechanismOf(BLUEMIND, "/dav/cal/alice/default/"));
    // Same owner and container segments but without the /dav prefix, so the path shape does not
    // match.
    assertEquals(SharingMechanism.CALENDARSERVER_SHARE,
                 registry.mechanismOf(BLUEMIND, "/calendars/__uids__/" + OWNER + "/work/"));
    // An item inside the collection is not the collection itself.
    assertEquals(SharingMechanism.CALENDARSERVER_SHARE,
                 registry.mechanismOf(BLUEMIND, "/dav/calendars/__uids__/" + OWNER
                     + "/exo-cal-1/event.ics"));
    // An owner segment with no container segment below it does not match.
    assertEquals(SharingMechanism.CALENDARSERVER_SHARE,
                 registry.mechanismOf(BLUEMIND, "/dav/calendars/__uids__/x/"));
    // A null href cannot match, so the header alone yields CalendarServer sharing.
    assertEquals(SharingMechanism.CALENDARSERVER_SHARE,
                 registry.mechanismOf(BLUEMIND, null));

    // BlueMind's path without BlueMind's header is not BlueMind's either.
    assertEquals(SharingMechanism.CALENDARSERVER_SHARE,
                 registry.mechanismOf(DavOptions.of(
                         List.of("1, access-control, resource-sharing"), List.of("ACL")),
                                      BLUEMIND_COLLECTION),
                 "another vendor protocol on BlueMind's path is not BlueMind's");

    // A host offering ACL without a sharing token gets WebDAV ACL.
    assertEquals(SharingMechanism.WEBDAV_ACL,
                 registry.mechanismOf(STALWART, BLUEMIND_COLLECTION));

    // No options, or empty ones, offer no sharing at all.
    assertEquals(SharingMechanism.NONE, registry.mechanismOf(null, BLUEMIND_COLLECTION));
    // Options whose header and Allow lists are both null offer nothing, exactly like null options.
    assertEquals(SharingMechanism.NONE,
                 registry.mechanismOf(DavOptions.of(null, null), BLUEMIND_COLLECTION));
  }

}
