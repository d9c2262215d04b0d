/*
 * Tests the BlueMind contributions directly, with no Spring context, using Mockito mocks for the
 * session service and the subscription client. The flavour tests check how a server registration
 * is recognised by its name and how session drops are forwarded. The channel tests check how owner
 * and user UIDs are parsed from principal and calendar paths, and that owner listing and
 * subscriber edits are handed to the client. The constants build paths in the layout the channel
 * parses, so parsed values can be compared with the parts that built them.
 */
package org.welvelix.bluemind.calendar.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welvelix.bluemind.calendar.model.BlueMindCalendarOwners;
import org.welvelix.bluemind.calendar.service.BlueMindCalendarSessionService;
import org.welvelix.bluemind.calendar.service.BlueMindSubscriptionClient;
import org.welvelix.caldav.client.CalDavEndpoint;
import org.welvelix.caldav.model.CaldavServer;
import org.welvelix.caldav.model.WriteChannel;
import org.welvelix.caldav.plugin.CalendarSubscription;
import org.junit.jupiter.api.Test;

public class BlueMindCalendarPluginsTest {

  private static final String ROOT_UID = "751E6D1A-7FDB-49B2-B668-B569E9A5A42D";
  private static final String ROOT_PRINCIPAL = "/dav/principals/__uids__/" + ROOT_UID + "/";
  private static final String ERIC_UID = "0C3F2B9A-1D4E-4F5A-8B6C-7D8E9F0A1B2C";
  /**
   * A calendar under the root user's path whose last segment names another UID; the channel reads
   * this shape as a subscription to that owner's calendar.
   */
  private static final String ERICS_CALENDAR = "/dav/calendars/__uids__/" + ROOT_UID + "/calendar:Default:" + ERIC_UID + "/";

  // ---- registry matching ----

  @Test
  public void aRegistrationIsBlueMindsByItsNameInAnyCase() {
    BlueMindServerFlavour flavour = new BlueMindServerFlavour(mock(BlueMindCalendarSessionService.class));

    // Matching is on the registration's configured name, in any case.
    for (String name : List.of("Bluemind", "BlueMind", "Our BLUEMIND at Lyon")) {
      // The three names contain the word in different letter cases, one of them surrounded by
      // other words, so the name need only contain it.
      assertTrue(flavour.recognises(named(name)), name);
    }
    assertFalse(flavour.recognises(named("Stalwart")));
    // A registration with no name and a null registration both return false instead of throwing.
    assertFalse(flavour.recognises(named(null)));
    assertFalse(flavour.recognises(null));

    assertEquals(Set.of(WriteChannel.BLUEMIND_IMPORT), flavour.writeChannels());
    assertEquals("bluemind", flavour.id());
  }

  @Test
  public void theFlavourDropsItsSessionsThroughTheSessionService() {
    BlueMindCalendarSessionService sessions = mock(BlueMindCalendarSessionService.class);
    BlueMindServerFlavour flavour = new BlueMindServerFlavour(sessions);

    // The flavour delegates dropping sessions to the session service.
    flavour.forgetSession(1L, 2L);
    flavour.forgetAllSessions();

    // Each drop must reach the session service once, with the same arguments.
    verify(sessions).forget(1L, 2L);
    verify(sessions).forgetAll();
  }

  // ---- the subscription channel reads the container naming ----

  @Test
  public void aSubscriptionIsReadFromTheContainerNaming() {
    // A null client is enough here, because these parsing calls do not touch the client.
    BlueMindSubscriptionChannel channel = new BlueMindSubscriptionChannel(null);

    // A subscription is read from the naming of the calendar container.
    CalendarSubscription subscription = channel.subscriptionOf(ERICS_CALENDAR, ROOT_PRINCIPAL);
    // The owner UID is the segment after the calendar:Default: prefix, and the owner principal is
    // rebuilt from it under the __uids__ principal prefix.
    assertEquals(ERIC_UID, subscription.ownerUid());
    assertFalse(subscription.resource());
    assertEquals("/dav/principals/__uids__/" + ERIC_UID + "/", subscription.ownerPrincipal());

    assertEquals(ROOT_UID, channel.userUidOf(ROOT_PRINCIPAL));

    // The user's own calendar is not a subscription, and a foreign path is
    // not parsed.
    assertNull(channel.subscriptionOf("/dav/calendars/__uids__/" + ROOT_UID + "/calendar:Default:" + ROOT_UID + "/", ROOT_PRINCIPAL));
    // A principal outside the __uids__ layout gives no user UID. On the next line, a calendar
    // under such a principal gives no subscription, even though it carries a UID suffix.
    assertNull(channel.userUidOf("/dav/pal/root@stalwart.local/"));
    assertNull(channel.subscriptionOf("/dav/pal/root@stalwart.local/calendar:Default:" + ERIC_UID + "/", "/dav/pal/root@stalwart.local/"));
  }

  @Test
  public void theChannelEditsAndListsThroughTheSubscriptionClient() {
    BlueMindSubscriptionClient client = mock(BlueMindSubscriptionClient.class);
    CalDavEndpoint endpoint = mock(CalDavEndpoint.class);
    BlueMindCalendarOwners owners = new BlueMindCalendarOwners(
        ROOT_UID, Map.of("calendar:Default:" + ROOT_UID, ROOT_UID));
    when(client.ownersOf(endpoint)).thenReturn(owners);
    when(client.asSharee(eq(endpoint), eq(ROOT_UID), any())).thenReturn("done");

    BlueMindSubscriptionChannel channel = new BlueMindSubscriptionChannel(client);

    // The listing and the edit are delegated to the client.
    assertSame(owners, channel.ownersOf(endpoint));
    // The mock ignores this lambda, so "done" can only have come from the stubbed client; verify
    // then confirms the call carried the endpoint and the UID.
    assertEquals("done", channel.asSubscriber(endpoint, ROOT_UID, edits -> "unused"));
    verify(client).asSharee(eq(endpoint), eq(ROOT_UID), any());
  }

  /**
   * Builds a registration that carries only a name, which is all recognises is given in these
   * cases.
   */
  private static CaldavServer named(String name) {
    CaldavServer server = new CaldavServer();
    server.setName(name);
    return server;
  }
}
