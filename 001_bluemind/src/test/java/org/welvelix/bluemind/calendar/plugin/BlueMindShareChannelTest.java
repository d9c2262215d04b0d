/*
 * Tests the BlueMind channel's grant and revoke. Each operation reads the calendar's BlueMind
 * access list before and after it sends the CalendarServer share request, and it confirms the
 * change only when the second read shows it. The first two tests drive the reads through a mocked
 * session that calls back into the mocked ACL client, so stubbed answers decide between the
 * notApplied error and a followed subscription. The last two tests run a real ACL client over a
 * recording HTTP transport. They count the list reads and the login and logout calls, which shows
 * that both reads use one session.
 */
package org.welvelix.bluemind.calendar.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.welvelix.bluemind.calendar.model.BlueMindAce;
import org.welvelix.bluemind.calendar.service.BlueMindAclClient;
import org.welvelix.bluemind.calendar.service.BlueMindAclSession;
import org.welvelix.bluemind.calendar.service.BlueMindCalendarSessions;
import org.welvelix.caldav.client.CalDavClient;
import org.welvelix.caldav.client.CalDavEndpoint;
import org.welvelix.caldav.client.TestEndpoints;
import org.welvelix.caldav.model.CalendarShares;
import org.welvelix.caldav.plugin.CaldavShareException;
import org.welvelix.caldav.plugin.ShareHost;
import org.welvelix.caldav.plugin.ShareRecipient;
import org.welvelix.caldav.plugin.SharedCalendar;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class BlueMindShareChannelTest {

  /**
   * The owner's uid. It is the path segment after __uids__ in the calendar href and in the owner
   * principal passed to grant and revoke.
   */
  private static final String OWNER     = "9F3C1A20-4D5E-4B7A-8C61-2E0D7A4B9C13";
  /**
   * The sharee's uid. It appears in the sharee's principal href and in the access entry that
   * confirms a grant.
   */
  private static final String SHAREE    = "6B2E4F10-8A3C-4D7E-9B51-0C2D4E6F8A17";
  /**
   * The container segment of the calendar href, which is also the name the access list is read
   * for.
   */
  private static final String CONTAINER = "exo-cal-9f1c2d3e";

  private BlueMindAclClient aclClient;
  private CalDavClient calDavClient;
  private ShareHost host;

  private BlueMindShareChannel channel;

  private SharedCalendar calendar;
  private ShareRecipient sharee;

  @BeforeEach
  void setUp() {
    aclClient = mock(BlueMindAclClient.class);
    calDavClient = mock(CalDavClient.class);
    host = mock(ShareHost.class);
    // Each lockOf call gets a fresh unheld lock, so whatever locking the channel does never blocks
    // inside a test.
    lenient().when(host.lockOf(any())).thenReturn(new java.util.concurrent.locks.ReentrantLock());
    lenient().when(host.displayNameOf(any(), anyString(), anyString())).thenReturn("Eric");

    channel = new BlueMindShareChannel(aclClient, calDavClient);
    // Every session the channel opens delegates its reads to the mocked client.
    var aclSession = mock(BlueMindAclSession.class);
    // Every session the channel opens is this same mock, whatever it is opened with.
    lenient().when(aclClient.open(any())).thenReturn(aclSession);
    // The lambda reads the calendar field only when a read happens, which is after setUp has
    // assigned it. Stubbing aclClient.readAcl therefore decides what each session read returns, in
    // call order.
    lenient().when(aclSession.readAcl(anyString()))
             .thenAnswer(inv -> aclClient.readAcl(calendar.endpoint(), inv.getArgument(0, String.class)));

    CalDavEndpoint endpoint = TestEndpoints.endpoint(1L,
                                                     URI.create("https://bm.example.com/dav/"),
                                                     "personal",
                                                     "root");
    // The calendar under test. Its href ends in OWNER and CONTAINER, and a successful grant
    // returns shares whose calendarId is the 5L given here.
    calendar = new SharedCalendar(42L,
                                  "root",
                                  5L,
                                  1L,
                                  "/dav/calendars/__uids__/" + OWNER + "/" + CONTAINER + "/",
                                  endpoint,
                                  null,
                                  false);
    // The recipient, whose principal href ends in the SHAREE uid; the verified followSubscription
    // call receives that uid.
    sharee = new ShareRecipient(43L, "eric", "/dav/principals/__uids__/" + SHAREE + "/");
    // The sharee's address, used for the CalendarServer share request.
    when(calDavClient.readCalendarUserAddresses(eq(endpoint), anyString()))
        .thenReturn(List.of("mailto:eric@bm.example.com"));
  }

  @Test
  void aGrantTheAccessListDoesNotHoldIsNotApplied() {
    // The access list is unchanged after the share request: the sharee never appears in it.
    when(aclClient.readAcl(calendar.endpoint(), CONTAINER))
        .thenReturn(List.of(new BlueMindAce(OWNER, "All")))
        .thenReturn(List.of(new BlueMindAce(OWNER, "All")));

    var refused = assertThrows(CaldavShareException.class,
                               () -> channel.grant(calendar,
                                                   sharee,
                                                   "/dav/principals/__uids__/" + OWNER + "/",
                                                   CalendarShares.ShareAccess.READ,
                                                   host));
    // An unconfirmed grant surfaces as caldav.share.notApplied rather than as a silent success.
    assertEquals("caldav.share.notApplied", refused.getCode());

    // The share request was sent, but no subscription is followed.
    verify(calDavClient).postCalendarServerShare(calendar.endpoint(),
                                                 null,
                                                 "eric@bm.example.com",
                                                 false,
                                                 false);
    // An unconfirmed share must not leave the host subscribed to a calendar the sharee cannot
    // read.
    verify(host, never()).followSubscription(any(), any(), anyString(), anyString(), anyBoolean());
  }

  @Test
  void aGrantTheAccessListHoldsIsConfirmedAndFollowedBySubscription() {
    // The stored list now holds the sharee's grant, so the share was made and the host is told
    // to follow the subscription.
    when(aclClient.readAcl(calendar.endpoint(), CONTAINER))
        .thenReturn(List.of(new BlueMindAce(OWNER, "All")))
        .thenReturn(List.of(new BlueMindAce(OWNER, "All"), new BlueMindAce(SHAREE, "Read")));

    var shares = channel.grant(calendar,
                               sharee,
                               "/dav/principals/__uids__/" + OWNER + "/",
                               CalendarShares.ShareAccess.READ,
                               host);
    assertEquals(5L, shares.calendarId());
    // The host follows the subscription with the sharee's uid taken from the principal href and
    // the container taken from the calendar href.
    verify(host).followSubscription(calendar, sharee, SHAREE, CONTAINER, true);
  }

  @Test
  void aGrantReadsTheAccessListBeforeAndAfterInOneSession() throws Exception {
    // The list before the grant.
    var wire = new Transport();
    // Queued list bodies are served in order: this one answers the first _acl GET and the next one
    // answers the second.
    wire.acl("[{\"subject\":\"" + OWNER + "\",\"verb\":\"All\"}]");
    // The list after the grant.
    wire.acl("[{\"subject\":\"" + OWNER + "\",\"verb\":\"All\"},"
                 + "{\"subject\":\"" + SHAREE + "\",\"verb\":\"Read\"}]");

    // A real ACL client over the recording transport, so the counts below reflect actual HTTP
    // traffic.
    var overTheWire = new BlueMindShareChannel(wire.aclClient(), calDavClient);
    overTheWire.grant(calendar, sharee, "/dav/principals/__uids__/" + OWNER + "/",
                      CalendarShares.ShareAccess.READ, host);

    assertEquals(2, wire.count("GET", "/_acl"), "the list is read before and after the share");
    // Both reads ride the one session the operation held.
    assertEquals(1, wire.count("POST", "/api/auth/login"), "both reads share one session");
    assertEquals(1, wire.count("POST", "/api/auth/logout"), "the one session is closed once");
  }

  @Test
  void aRevokeReadsTheAccessListBeforeAndAfterInOneSession() throws Exception {
    // The withdrawal is verified against the same list: the sharee present before, absent after.
    var wire = new Transport();
    // Shared — the sharee holds Read.
    wire.acl("[{\"subject\":\"" + OWNER + "\",\"verb\":\"All\"},"
                 + "{\"subject\":\"" + SHAREE + "\",\"verb\":\"Read\"}]");
    // Revoked — the sharee gone, the owner's grant untouched.
    wire.acl("[{\"subject\":\"" + OWNER + "\",\"verb\":\"All\"}]");

    var overTheWire = new BlueMindShareChannel(wire.aclClient(), calDavClient);
    overTheWire.revoke(calendar, sharee, "/dav/principals/__uids__/" + OWNER + "/", host);

    // A revoke is confirmed the same way as a grant: one read before the change and one after it.
    assertEquals(2, wire.count("GET", "/_acl"), "the list is read before and after the removal");
    assertEquals(1, wire.count("POST", "/api/auth/login"), "both reads share one session");
    assertEquals(1, wire.count("POST", "/api/auth/logout"), "the one session is closed once");
  }

  /** A mocked HTTP transport that records requests and answers with canned BlueMind responses. */
  private static final class Transport {
    /**
     * Each request sent through the mocked client, in order, for count to query.
     */
    private final java.util.List<java.net.http.HttpRequest> sent = new java.util.ArrayList<>();
    /**
     * A FIFO queue of access-list bodies; an extra _acl read makes removeFirst throw
     * NoSuchElementException and fails the test.
     */
    private final java.util.Deque<String> acls = new java.util.ArrayDeque<>();

    void acl(String json) {
      acls.add(json);
    }

    /**
     * Counts recorded requests by HTTP method and by path suffix, so the host and base path of the
     * endpoint do not matter.
     */
    long count(String method, String pathEnd) {
      return sent.stream()
                 .filter(r -> method.equals(r.method()) && r.uri().getPath().endsWith(pathEnd))
                 .count();
    }

    @SuppressWarnings("unchecked")
    BlueMindAclClient aclClient() throws Exception {
      java.net.http.HttpClient http = mock(java.net.http.HttpClient.class);
      // Stubbed so a read of the redirect policy gets NEVER and not Mockito's default null.
      when(http.followRedirects()).thenReturn(java.net.http.HttpClient.Redirect.NEVER);
      when(http.<byte[]>sendAsync(any(java.net.http.HttpRequest.class), any())).thenAnswer(inv -> {
        java.net.http.HttpRequest req = inv.getArgument(0);
        sent.add(req);
        String path = req.uri().getPath();
        String body;
        // Login answers with a stored fixture; _acl answers with the next queued list; any other
        // request, logout included, gets an empty body.
        if (path.endsWith("/api/auth/login")) {
          body = transcript("bluemind-rest-login-ok.derived.json");
        } else if (path.endsWith("/_acl")) {
          body = acls.removeFirst();
        } else {
          body = "";
        }
        java.net.http.HttpResponse<byte[]> res = mock(java.net.http.HttpResponse.class);
        // Every response is a 200 with empty headers; lenient because not every caller reads each
        // getter.
        lenient().when(res.statusCode()).thenReturn(200);
        lenient().when(res.body()).thenReturn(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        lenient().when(res.headers())
                 .thenReturn(java.net.http.HttpHeaders.of(java.util.Map.of(), (a, b) -> true));
        return CompletableFuture.completedFuture(res);
      });
      var creds = mock(org.welvelix.services.connector.credentials.ConnectorCredentialsService.class);
      // The credential service is stubbed to need user action on the personal connector, to
      // produce a Basic header, and to report one identity for any request.
      lenient().when(creds.requiresUserAction("personal")).thenReturn(true);
      var basic = "Basic " + java.util.Base64.getEncoder().encodeToString(
          "francois@bm.example.com:secret".getBytes(java.nio.charset.StandardCharsets.UTF_8));
      lenient().doReturn(new org.welvelix.services.connector.credentials.HttpConnectorCredentials(
                             basic, null))
               .when(creds).produce(any());
      lenient().doReturn("francois@bm.example.com").when(creds).resolveTargetIdentity(any());
      // Builds the client the way production would, over the mocked transport and a resolver
      // backed by the stubbed credentials.
      return new BlueMindAclClient(new BlueMindCalendarSessions(
          http, new org.welvelix.caldav.provider.CaldavCredentialsResolver(creds)));
    }

    private static String transcript(String name) {
      try (var in = BlueMindShareChannelTest.class.getResourceAsStream("/bluemind/calendar/transcripts/" + name)) {
        // Fixture lines starting with // are dropped, so a fixture file can carry its own notes
        // without breaking the JSON body.
        return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).lines()
                            .filter(l -> !l.startsWith("//")).collect(java.util.stream.Collectors.joining("\n"));
      } catch (java.io.IOException | NullPointerException e) {
        throw new IllegalStateException("missing fixture " + name, e);
      }
    }
  }

}
