/*
 * Runs one read grant through BlueMindShareChannel, assembled by calling the add-on's
 * configuration factory methods directly, against a loopback server. The server demands the Basic
 * header on DAV paths, answers the login, and serves the container's access list from a shared
 * list. It also resolves the sharee principal to a mailto address by PROPFIND and appends a Read
 * entry only when the CalendarServer share POST names that address with read access. The test then
 * checks the shares the grant returns and that the host is told to follow the sharee's
 * subscription.
 */
package org.welvelix.bluemind.calendar.plugin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;
import org.welvelix.bluemind.calendar.configuration.BlueMindCalendarConfiguration;
import org.welvelix.bluemind.calendar.service.BlueMindAclClient;
import org.welvelix.bluemind.configuration.BlueMindClientConfiguration;
import org.welvelix.caldav.client.TestEndpoints;
import org.welvelix.caldav.model.CalendarShares;
import org.welvelix.caldav.plugin.ShareHost;
import org.welvelix.caldav.plugin.ShareRecipient;
import org.welvelix.caldav.plugin.SharedCalendar;
import org.welvelix.caldav.service.CaldavServerService;
import org.welvelix.services.connector.credentials.ConnectorCredentialsService;
import org.welvelix.services.connector.credentials.HttpConnectorCredentials;

import com.sun.net.httpserver.HttpServer;

/**
 * A grant through the channel, wired as the add-on wires it, against a server that applies the
 * CalendarServer share request to the container's access list.
 */
public class BlueMindShareGrantTest {

  private static final String OWNER      = "9F3C1A20-4D5E-4B7A-8C61-2E0D7A4B9C13";
  private static final String SHAREE     = "6B2E4F10-8A3C-4D7E-9B51-0C2D4E6F8A17";
  private static final String CONTAINER  = "exo-cal-9f1c2d3e";
  /**
   * The collection's last two segments are the owner uid and the container, which the access-list
   * path and the POST branch key on.
   */
  private static final String COLLECTION = "/dav/calendars/__uids__/" + OWNER + "/" + CONTAINER + "/";
  private static final String BASIC      =
      "Basic " + Base64.getEncoder().encodeToString("francois@bm.example.com:secret".getBytes(UTF_8));

  @Test
  void aGrantTheServerAppliesIsConfirmedWithTheShareesRow() throws Exception {
    // Starts with the owner's All entry; the handler appends the sharee's entry from the server's
    // thread.
    List<String> acl = new CopyOnWriteArrayList<>(List.of(ace(OWNER, "All")));
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getPath();
      String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
      int status = 200;
      String answer = "";
      // Any DAV request without exactly this Basic header gets 401, so the CalDAV client must send
      // the resolved credentials; the /api paths are not checked.
      if (path.startsWith("/dav/") && !BASIC.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        status = 401;
      } else if (path.equals("/api/auth/login")) {
        answer = "{\"status\":\"Ok\",\"authKey\":\"k1\",\"authUser\":{\"uid\":\"" + OWNER
            + "\",\"domainUid\":\"bm.example.com\"}}";
      } else if (path.equals("/api/containers/_manage/" + CONTAINER + "/_acl")) {
        // Serves whatever the list holds at that moment, so a read after the POST includes the
        // sharee's Read row.
        answer = "[" + String.join(",", acl) + "]";
      } else if (method.equals("PROPFIND") && path.equals("/dav/principals/__uids__/" + SHAREE + "/")) {
        // A 207 multistatus whose calendar-user-address-set holds both the principal href and a
        // mailto; the share POST below matches only if the channel uses the mailto.
        status = 207;
        answer = "<D:multistatus xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\"><D:response>"
            + "<D:href>" + path + "</D:href><D:propstat><D:prop><C:calendar-user-address-set>"
            + "<D:href>" + path + "</D:href><D:href>mailto:eric@bm.example.com</D:href>"
            + "</C:calendar-user-address-set></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat>"
            + "</D:response></D:multistatus>";
      } else if (method.equals("POST") && path.equals(COLLECTION)
          && body.contains("<CS:set><D:href>mailto:eric@bm.example.com</D:href><CS:read/></CS:set>")) {
        // The server applies the share to the container's access list.
        acl.add(ace(SHAREE, "Read"));
      }
      byte[] bytes = answer.getBytes(UTF_8);
      // A length of -1 sends no body, which the 401 and POST answers rely on.
      exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    try {
      var creds = mock(ConnectorCredentialsService.class);
      when(creds.produce(any())).thenReturn(new HttpConnectorCredentials(BASIC, null));
      // Both stubs answer for any context.
      when(creds.resolveTargetIdentity(any())).thenReturn("francois@bm.example.com");
      // The configurations are used as plain objects, without a Spring context, so each bean is
      // built once here and passed on by hand.
      var clients = new BlueMindClientConfiguration();
      var calendars = new BlueMindCalendarConfiguration();
      var resolver = calendars.blueMindCaldavCredentialsResolver(creds);
      var sessions = calendars.blueMindCalendarSessions(
          clients.blueMindRestClient(clients.blueMindSessionCache(300, 1000)), resolver, 300, 1000);
      var channel = new BlueMindShareChannel(new BlueMindAclClient(sessions),
                                             calendars.blueMindCalDavClient(mock(CaldavServerService.class), resolver));
      var host = mock(ShareHost.class);
      // Any calendar gets a new unlocked lock, so the grant never waits on it.
      when(host.lockOf(any())).thenReturn(new ReentrantLock());
      var endpoint = TestEndpoints.endpoint(1L,
                                            URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/dav/"),
                                            "personal",
                                            "root");
      var calendar = new SharedCalendar(42L, "root", 5L, 1L, COLLECTION, endpoint, COLLECTION, false);
      // The sharee's principal path ends in SHAREE, the uid expected in the follow-up call.
      var sharee = new ShareRecipient(43L, "eric", "/dav/principals/__uids__/" + SHAREE + "/");

      var shares = channel.grant(calendar, sharee, "/dav/principals/__uids__/" + OWNER + "/",
                                 CalendarShares.ShareAccess.READ, host);

      // Only the sharee's READ share is expected; the owner's All entry in the list does not
      // appear among the shares.
      assertEquals(List.of(new CalendarShares.Share("/dav/principals/__uids__/" + SHAREE + "/",
                                                    CalendarShares.ShareAccess.READ)),
                   shares.shares());
      // The host is told to follow the subscription with the sharee uid and the container, both
      // taken from the paths used above.
      verify(host).followSubscription(calendar, sharee, SHAREE, CONTAINER, true);
    } finally {
      server.stop(0);
    }
  }

  /**
   * Builds one access-list entry, e.g. ace("x", "Read") gives {"subject":"x","verb":"Read"}.
   */
  private static String ace(String subject, String verb) {
    return "{\"subject\":\"" + subject + "\",\"verb\":\"" + verb + "\"}";
  }
}
