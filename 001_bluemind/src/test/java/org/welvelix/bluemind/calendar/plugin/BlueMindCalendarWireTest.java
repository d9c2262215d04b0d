/*
 * Starts a loopback HTTP server that plays BlueMind's login, calendar import task and user
 * subscriptions, then builds the add-on's Spring context around mocked host services. Each test
 * exports one add-on bean into a separate host bean factory and reaches it through the host's own
 * lookup classes, so the call runs from host code into the plugin and out to the fake server. The
 * handler records imported UIDs and subscribed containers in instance lists that the assertions
 * read. boot and close give each test a fresh server and context.
 */
package org.welvelix.bluemind.calendar.plugin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.welvelix.bluemind.test.BridgeExport;
import org.welvelix.caldav.client.CalDavEndpoint;
import org.welvelix.caldav.client.CalDavObjectWriter;
import org.welvelix.caldav.client.CalendarObjectWriters;
import org.welvelix.caldav.client.TestEndpoints;
import org.welvelix.caldav.model.CaldavServer;
import org.welvelix.caldav.model.WriteChannel;
import org.welvelix.caldav.plugin.CalendarSubscriptionChannel;
import org.welvelix.caldav.plugin.CalendarWriteChannelPlugin;
import org.welvelix.caldav.service.CaldavServerService;
import org.welvelix.caldav.service.CalendarSubscriptionChannelRegistry;
import org.welvelix.services.connector.credentials.ConnectorCredentialsService;
import org.welvelix.services.connector.credentials.HttpConnectorCredentials;
import org.welvelix.social.core.manager.IdentityManager;

import com.sun.net.httpserver.HttpServer;

/**
 * The import write channel and the subscription channel, wired as the add-on's context wires them and
 * read through the host's lookups, against a loopback server that runs the import task and keeps the
 * account's subscriptions.
 */
public class BlueMindCalendarWireTest {

  /**
   * The sharee is the logged-in user: the login answer returns its uid, and the subscription paths
   * and the principal path in the tests are built from it.
   */
  private static final String SHAREE    = "0C3F2B9A-1D4E-4F5A-8B6C-7D8E9F0A1B2C";
  private static final String OWNER     = "751E6D1A-7FDB-49B2-B668-B569E9A5A42D";
  /**
   * The container uid embeds the owner's uid; the import path, the write's collection and the
   * subscription all use it.
   */
  private static final String CONTAINER = "calendar:Default:" + OWNER;

  private final List<String> imported      = new ArrayList<>();
  private final List<String> subscriptions = new ArrayList<>();
  /**
   * Counts task status reads; the first read answers InProgress and every later one answers
   * Success.
   */
  private final AtomicInteger statusReads  = new AtomicInteger();
  private HttpServer server;
  private AnnotationConfigApplicationContext addOn;
  private CalDavEndpoint endpoint;

  @BeforeEach
  void boot() throws Exception {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
      String answer = "";
      if (path.equals("/api/auth/login")) {
        answer = "{\"status\":\"Ok\",\"authKey\":\"k1\",\"authUser\":{\"uid\":\"" + SHAREE + "\",\"domainUid\":\"bm.example.com\"}}";
      } else if (path.equals("/api/calendars/vevent/" + CONTAINER + "/_import")) {
        // MULTILINE lets ^ and $ match on each line of the iCalendar body. Because lines end in
        // CRLF, .+ takes the trailing \r, which trim drops, so "UID:exo-event-1\r" records
        // exo-event-1.
        Matcher uid = Pattern.compile("^UID:(.+)$", Pattern.MULTILINE).matcher(body);
        // Every import answers with task id t1, the id the status branch below is keyed on.
        answer = "{\"id\":\"t1\"}";
        while (uid.find()) {
          imported.add(uid.group(1).trim());
        }
      } else if (path.equals("/api/tasks/t1/_status")) {
        // The first read finds the task running; the next finds it done.
        answer = statusReads.getAndIncrement() == 0 ? "{\"state\":\"InProgress\"}"
            : "{\"state\":\"Success\",\"result\":{\"uids\":[\"" + String.join("\",\"", imported) + "\"],\"total\":" + imported.size() + "}}";
      } else if (path.equals("/api/users/bm.example.com/subscriptions/" + SHAREE + "/_subscribe")) {
        // Takes the first containerUid in the subscribe request body; the subscribe call itself
        // gets an empty answer.
        Matcher container = Pattern.compile("\"containerUid\":\"([^\"]+)\"").matcher(body);
        container.find();
        subscriptions.add(container.group(1));
      } else if (path.equals("/api/users/bm.example.com/subscriptions/" + SHAREE)) {
        // Only the first subscription is listed, always with OWNER as its owner, so ownersOf is
        // expected to map CONTAINER to OWNER.
        answer = subscriptions.isEmpty() ? "[]"
            : "[{\"containerUid\":\"" + subscriptions.get(0) + "\",\"owner\":\"" + OWNER + "\",\"name\":\"Owner\"}]";
      }
      byte[] bytes = answer.getBytes(UTF_8);
      // A length of -1 tells the server there is no body; 0 would mean a chunked body of any
      // length.
      exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();

    ConnectorCredentialsService credentials = mock(ConnectorCredentialsService.class);
    when(credentials.produce(any())).thenReturn(new HttpConnectorCredentials(
        "Basic " + Base64.getEncoder().encodeToString("eric@bm.example.com:secret".getBytes(UTF_8)), null));
    addOn = new AnnotationConfigApplicationContext();
    // These singletons are registered before scanning and refresh so the scanned beans can be
    // built with them.
    addOn.getBeanFactory().registerSingleton("connectorCredentialsService", credentials);
    addOn.getBeanFactory().registerSingleton("caldavServerService", mock(CaldavServerService.class));
    addOn.getBeanFactory().registerSingleton("identityManager", mock(IdentityManager.class));
    addOn.scan("org.welvelix.bluemind.calendar", "org.welvelix.bluemind.configuration");
    addOn.refresh();
    // Connector id 7 is the id the write test stubs resolveServer for; the DAV root points at the
    // loopback server's port.
    endpoint = TestEndpoints.endpoint(7L, URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/dav/"),
                                      "personal", "eric");
  }

  @AfterEach
  void close() {
    addOn.close();
    server.stop(0);
  }

  @Test
  void anEventWrittenThroughTheImportChannelIsInTheReport() {
    DefaultListableBeanFactory host = new DefaultListableBeanFactory();
    // The plugin is handed to a bare factory standing for the host, so CalendarObjectWriters finds
    // it only through the host's bean provider.
    BridgeExport.export(host, BlueMindWriteChannelPlugin.class, addOn.getBean(BlueMindWriteChannelPlugin.class));
    CaldavServer registration = new CaldavServer();
    // The registration for connector 7 names the BlueMind import channel; the write must reach
    // _import and not the mocked CalDavObjectWriter, or the list checked below stays empty.
    registration.setWriteChannel(WriteChannel.BLUEMIND_IMPORT);
    CaldavServerService servers = mock(CaldavServerService.class);
    when(servers.resolveServer(7L)).thenReturn(registration);

    // The writer fails unless the import's report holds the event's UID.
    new CalendarObjectWriters(servers, mock(CalDavObjectWriter.class), host.getBeanProvider(CalendarWriteChannelPlugin.class))
        .writer(endpoint)
        .write(endpoint, "/dav/calendars/__uids__/" + SHAREE + "/" + CONTAINER + "/", "exo-event-1",
               "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nUID:exo-event-1\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");

    assertEquals(List.of("exo-event-1"), imported);
    // Two status reads show the writer polled past InProgress until the task reported Success.
    assertEquals(2, statusReads.get());
  }

  @Test
  void aSubscriptionMadeAsTheShareeShowsInItsOwners() {
    DefaultListableBeanFactory host = new DefaultListableBeanFactory();
    BridgeExport.export(host, BlueMindSubscriptionChannel.class, addOn.getBean(BlueMindSubscriptionChannel.class));
    // The registry gets the exported channel through the host's provider and picks it for the
    // sharee's principal path.
    CalendarSubscriptionChannel channel = new CalendarSubscriptionChannelRegistry(
        host.getBeanProvider(CalendarSubscriptionChannel.class)).channelOf("/dav/principals/__uids__/" + SHAREE + "/");

    // Inside asSubscriber, the subscribe edit posts CONTAINER to the sharee's _subscribe path,
    // which the fake server records.
    channel.asSubscriber(endpoint, SHAREE, edits -> {
      edits.subscribe(CONTAINER);
      return null;
    });

    // ownersOf reads the subscription list back, so the map shows the subscription as the server
    // now keeps it.
    assertEquals(Map.of(CONTAINER, OWNER), channel.ownersOf(endpoint).ownerByContainerUid());
  }
}
