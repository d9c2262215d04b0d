/*
 * Drives BlueMindRuleEngine over a real HttpBlueMindMailboxTransport against a loopback
 * RecordedMailServer. Each test queues scripted answers in the exact order the requests are
 * expected, because the server pairs requests and answers one to one. It then asserts on the
 * recorded paths, headers and bodies, and on how often the mocked MailCredentialsRefusal was told
 * to invalidate. The connector's core URL reaches the transport through a system property keyed by
 * the connector id.
 */
package org.welvelix.bluemind.mail.service;

import static org.welvelix.bluemind.mail.service.RecordedMailServer.transcript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.time.Duration;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import javax.mail.PasswordAuthentication;

import org.welvelix.bluemind.client.BlueMindMailboxClient;
import org.welvelix.bluemind.client.BlueMindMailboxSharingClient;
import org.welvelix.bluemind.client.BlueMindRestClient;
import org.welvelix.bluemind.client.BlueMindSessionCache;
import org.welvelix.bluemind.mail.plugin.BlueMindRuleEngine;
import org.welvelix.emailConnector.exception.ServerRuleUnavailableException;
import org.welvelix.emailConnector.model.EmailConnector;
import org.welvelix.emailConnector.model.ForwardingState;
import org.welvelix.emailConnector.model.VacationState;
import org.welvelix.emailConnector.service.acl.MailCredentialsRefusal;
import org.welvelix.emailConnector.service.acl.MailboxAclSession;
import org.welvelix.services.connector.credentials.ConnectorCredentialsChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

public class HttpBlueMindMailboxTransportTest {

  /**
   * Appended to the core URL property name, so the transport resolves this connector to the
   * recorded server.
   */
  private static final long CONNECTOR_ID = 94L;

  private static final String LOGIN = "jane.doe@company.example";

  private static final String KEY = "test-session-key"; // what the recorded logins answered

  private static final String UID = "19d43481671.internal/751E6D1A-7FDB-49B2-B668-B569E9A5A42D";

  /**
   * Prefix the recorded mailbox paths are compared against; a verb such as _vacation or
   * _forwarding is appended to it.
   */
  private static final String MAILBOX = "/api/mailboxes/" + UID + "/";

  /**
   * Credentials handed to the session, one per poll. Once the queue is drained, the supplier
   * answers with the same login and the password "fresh", which is how the retry tests tell a
   * second login apart.
   */
  private final Deque<PasswordAuthentication> material = new ArrayDeque<>();

  private RecordedMailServer server;

  private MailCredentialsRefusal refusal;

  private BlueMindRuleEngine engine;

  private EmailConnector connector;

  private MailboxAclSession session;

  @BeforeEach
  public void setUp() throws Exception {
    server = new RecordedMailServer();
    // Keyed by connector id; tearDown clears it so the next test's server, on a new ephemeral
    // port, is picked up.
    System.setProperty("email.connector.bluemind.coreUrl." + CONNECTOR_ID, server.root());

    // A new client and session cache for each test, so no logged-in session carries over between
    // tests.
    BlueMindRestClient client = new BlueMindRestClient(BlueMindRestClient.newHttpClient(Duration.ofSeconds(5)),
                                                       new BlueMindSessionCache(300, 10), Duration.ofSeconds(5));
    engine = new BlueMindRuleEngine(new HttpBlueMindMailboxTransport(client,
                                                                     new BlueMindMailboxClient(),
                                                                     new BlueMindMailboxSharingClient()));

    // A plain mock, so retriesAfterRefusal answers false unless a test stubs it, which makes a
    // refused login final by default.
    refusal = mock(MailCredentialsRefusal.class);
    connector = new EmailConnector();
    connector.setId(CONNECTOR_ID);

    // The password holds quotes, so the login body must escape them as a JSON string; the first
    // test checks that escaping.
    material.add(new PasswordAuthentication(LOGIN, "Pass \"1\""));
    session = new MailboxAclSession(connector,
                                    "jane",
                                    LOGIN,
                                    null,
                                    null,
                                    () -> {
                                      PasswordAuthentication next = material.poll();
                                      return next == null ? new PasswordAuthentication(LOGIN, "fresh") : next;
                                    },
                                    refusal);
  }

  @AfterEach
  public void tearDown() {
    server.close();
    System.clearProperty("email.connector.bluemind.coreUrl." + CONNECTOR_ID);
  }

  /** Both verbs are served by a single login. */
  @Test
  public void testTwoVerbsShareOneLogin() throws Exception {
    // Only one login is queued. If the second verb logged in again, it would consume the
    // forwarding answer and the path list would not match.
    loginOk().answer(200, transcript("bluemind-rest-mailbox-vacation-webmail.derived.json"))
             .answer(200, transcript("bluemind-rest-mailbox-forwarding-on.derived.json"));

    assertEquals(VacationState.OWN, engine.readVacation(session, ZoneId.of("Europe/Paris")).state());
    assertEquals(ForwardingState.SERVER_FORWARD, engine.readForwarding(session).state());

    assertEquals(List.of("/api/auth/login", MAILBOX + "_vacation", MAILBOX + "_forwarding"), server.paths());

    // The login names the account in its query and sends the password as a JSON string body
    RecordedMailServer.Recorded login = server.requests().get(0);
    assertEquals("login=jane.doe%40company.example&origin=exo-email-connector", login.rawQuery());
    assertEquals("\"Pass \\\"1\\\"\"", login.body(), "the password alone, as a JSON string");
    assertEquals(KEY, server.requests().get(1).apiKey());
    assertEquals(KEY, server.requests().get(2).apiKey());
    verify(refusal, never()).invalidate(any());
  }

  @Test
  public void testTheForwardIsWrittenThroughForwarding() throws Exception {
    // The empty 200 answers the POST write, and the transcript answers the GET that re-reads
    // forwarding; the returned state comes from that re-read.
    loginOk().answer(200, "")
             .answer(200, transcript("bluemind-rest-mailbox-forwarding-on.derived.json"));

    assertEquals(ForwardingState.SERVER_FORWARD,
                 engine.writeForwarding(session, "jane.backup@company.example", null).forwarding().state());

    assertEquals(List.of("/api/auth/login", MAILBOX + "_forwarding", MAILBOX + "_forwarding"), server.paths());

    RecordedMailServer.Recorded write = server.requests().get(1);
    assertEquals("POST", write.method());
    // With null as the third argument of writeForwarding, the posted body still has localCopy set
    // to true.
    JsonNode body = JsonMapper.builder().build().readTree(write.body());
    assertTrue(body.get("enabled").asBoolean());
    assertTrue(body.get("localCopy").asBoolean());
    assertEquals("jane.backup@company.example", body.get("emails").get(0).asString());

    assertEquals("GET", server.requests().get(2).method());
  }

  /** Nothing to retry with: a refused login is told once. */
  @Test
  public void testARefusedLoginIsToldOnceAndNotRetried() {
    // A 401 on the login itself. With the mock's default retriesAfterRefusal of false, no second
    // login is tried, so only one request is recorded.
    server.answer(401, "");

    ServerRuleUnavailableException refused =
        assertThrows(ServerRuleUnavailableException.class, () -> engine.readVacation(session));
    // The message is a key rather than text, and it is the same key whether the login or a later
    // call was refused.
    assertEquals("emailConnector.absence.authenticationFailed", refused.getMessage());

    assertEquals(List.of("/api/auth/login"), server.paths());
    verify(refusal, times(1)).invalidate(ConnectorCredentialsChannel.IMAP);
  }

  /** One extra login, on fresh material, after the refusal is told. */
  @Test
  public void testARefusedLoginIsRetriedOnFreshMaterial() throws Exception {
    when(refusal.retriesAfterRefusal()).thenReturn(true);
    // A 200 whose JSON status is Bad still counts as a refused login, so the check looks at the
    // body and not only at the HTTP status.
    server.answer(200, "{\"status\":\"Bad\",\"message\":\"refused\"}");
    loginOk().answer(200, transcript("bluemind-rest-mailbox-vacation-webmail.derived.json"));

    assertEquals(VacationState.OWN, engine.readVacation(session).state());

    assertEquals(List.of("/api/auth/login", "/api/auth/login", MAILBOX + "_vacation"), server.paths());
    // The first poll took the queued entry with the quoted password, so the retry's poll finds the
    // queue empty and gets the "fresh" fallback.
    assertEquals("\"fresh\"", server.requests().get(1).body());
    verify(refusal, times(1)).invalidate(ConnectorCredentialsChannel.IMAP);
  }

  /** A kept session that gets refused is renewed by a new login. */
  @Test
  public void testAKeptSessionRefusedIsRenewed() throws Exception {
    // First login and vacation read, then a 401 on the next call, which is made with the cached
    // session key.
    loginOk().answer(200, transcript("bluemind-rest-mailbox-vacation-webmail.derived.json"))
             .answer(401, "");
    loginOk().answer(200, transcript("bluemind-rest-mailbox-forwarding-on.derived.json"));

    engine.readVacation(session);
    assertEquals(ForwardingState.SERVER_FORWARD, engine.readForwarding(session).state());

    // The refused call is repeated once on the renewed session, and no refusal is told
    assertEquals(List.of("/api/auth/login",
                         MAILBOX + "_vacation",
                         MAILBOX + "_forwarding",
                         "/api/auth/login",
                         MAILBOX + "_forwarding"),
                 server.paths());
    verify(refusal, never()).invalidate(any());
  }

  /** A fresh session that is refused is not renewed, and the refusal is told once. */
  @Test
  public void testARefusalOnAFreshSessionIsToldOnce() {
    // Because the session was opened for this very call, no second login follows the 401.
    loginOk().answer(401, "");

    ServerRuleUnavailableException refused =
        assertThrows(ServerRuleUnavailableException.class, () -> engine.readVacation(session));
    assertEquals("emailConnector.absence.authenticationFailed", refused.getMessage());

    assertEquals(List.of("/api/auth/login", MAILBOX + "_vacation"), server.paths());
    verify(refusal, times(1)).invalidate(ConnectorCredentialsChannel.IMAP);
  }

  /** A missing login endpoint means the server is not configured; nothing is invalidated. */
  @Test
  public void testNoLoginEndpointIsNotConfigured() {
    // A 404 HTML page on the login maps to serverNotConfigured rather than to an authentication
    // failure, so the credentials are left alone.
    server.answer(404, "<html>Not Found</html>");

    ServerRuleUnavailableException refused =
        assertThrows(ServerRuleUnavailableException.class, () -> engine.probe(session));
    assertEquals("emailConnector.absence.serverNotConfigured", refused.getMessage());

    assertEquals(List.of("/api/auth/login"), server.paths());
    verify(refusal, never()).invalidate(any());
  }

  /** Material naming another account logs in a session of its own. */
  @Test
  public void testAnotherAccountIsAnotherSession() throws Exception {
    // Two logins and two forwarding reads are queued; empty 200 bodies are enough for
    // readForwarding here.
    loginOk().answer(200, "");
    loginOk().answer(200, "");
    // Queued behind the setup entry. The first call logs in as jane; the second call takes this
    // material and logs in as the other account instead of reusing jane's cached session.
    material.add(new PasswordAuthentication("other@company.example", "other"));

    engine.readForwarding(session);
    engine.readForwarding(session);

    assertEquals(2L, server.paths().stream().filter("/api/auth/login"::equals).count());
    // Request index 2 is the second login, which follows the first login and the first forwarding
    // read.
    assertTrue(server.requests().get(2).rawQuery().startsWith("login=other%40company.example&"));
  }

  /** A call without a connector id logs out of the session it opened. */
  @Test
  public void testAnUnkeyedCallClosesItsSession() throws Exception {
    // Without an id there is no session key, so the transport reads the unsuffixed property and
    // does not keep the session.
    connector.setId(null);
    System.setProperty("email.connector.bluemind.coreUrl", server.root());
    try {
      // answerLogoutsAside is not used, so the logout consumes the second queued empty 200.
      loginOk().answer(200, "").answer(200, "");

      engine.readForwarding(session);

      assertEquals(List.of("/api/auth/login", MAILBOX + "_forwarding", "/api/auth/logout"), server.paths());
      assertEquals(KEY, server.requests().get(2).apiKey());
      // The key rides in its header, never in the path
      assertFalse(server.requests().get(2).rawPath().contains(KEY));
    } finally {
      System.clearProperty("email.connector.bluemind.coreUrl");
    }
  }

  /**
   * Queues a successful login whose recorded answer yields KEY, and returns the server so a test
   * can chain the answers for the calls that follow.
   */
  private RecordedMailServer loginOk() {
    return server.answer(200, transcript("bluemind-rest-login-mailbox-owner.captured.json"));
  }
}
