package org.welvelix.bluemind.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.welvelix.bluemind.client.exception.BlueMindAuthenticationException;
import org.welvelix.bluemind.client.exception.BlueMindBudgetExhaustedException;
import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.exception.BlueMindForbiddenException;
import org.welvelix.bluemind.client.exception.BlueMindLoginNotFoundException;
import org.welvelix.bluemind.client.exception.BlueMindSessionRefusedException;
import org.welvelix.bluemind.client.exception.BlueMindTargetRefusedException;
import org.welvelix.bluemind.client.exception.BlueMindUnreachableException;
import org.welvelix.bluemind.client.model.BlueMindAccount;
import org.welvelix.bluemind.client.model.BlueMindAnswer;
import org.welvelix.bluemind.client.model.BlueMindCachedSession;
import org.welvelix.bluemind.client.model.BlueMindLogin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.json.JsonMapper;

/**
 * Tests of {@link BlueMindRestClient} against a {@link RecordedBlueMindServer} and the fixture transcripts.
 *
 * <p>
 * Every credential is fake.
 */
class BlueMindRestClientTest {
  private static final String LOGIN    = "sample.user@bm.example.com";

  private static final String PASSWORD = "Sa@m:pl\"e\\ Pass1!";

  private static final String AUTHORIZATION      = TestAccountSource.basic(LOGIN, PASSWORD);

  private static final String KEY                = "bm-session-7f1e9c2a-4d6b-4e1f-9a3c-5b8d2e0f6a41";

  private static final String OWNER_UID          = "9F3C1A20-4D5E-4B7A-8C61-2E0D7A4B9C13";

  private static final String CONTAINER          = "exo-cal-9f1c2d3e-4b5a-6c7d-8e9f-0a1b2c3d4e5f";

  private RecordedBlueMindServer server;

  private BlueMindRestClient     client;

  /** The Authorization header the account source hands out. */
  private String                 authorization   = AUTHORIZATION;

  @BeforeEach
  void setUp() throws Exception {
    // Each test gets its own recording server and a client with a 5 s request timeout.
    server = new RecordedBlueMindServer();
    client = clientWithTimeout(5);
  }

  @AfterEach
  void stopServer() {
    server.close();
  }

  /** The access list is read between a login and a logout, under the token, as its owner. */
  @Test
  void theAccessListIsReadAsTheOwnerInOneSession() {
    // Answers are served in order: the login, the access-list read, then the logout.
    server.answer(200, Transcripts.json("bluemind-rest-login-ok.derived.json"))
          .answer(200, "[]")
          .answer(200, "");

    readAcl(CONTAINER);

    // Exactly three requests show that no extra login, retry or second logout happened.
    assertEquals(3, server.requests().size());

    RecordedBlueMindServer.Recorded login = server.request(0);
    assertEquals("POST", login.method());
    assertEquals("/api/auth/login", login.rawPath());
    // The at-sign of the login travels percent-encoded as %40 in the query.
    assertEquals("login=sample.user%40bm.example.com&origin=exo-caldav", login.rawQuery());
    assertEquals("application/json",
                 login.header("Content-Type"),
                 "BlueMind selects the body codec by the exact Content-Type: any parameter makes it parse the password as JSON");
    // The body is decoded as a JSON string and compared with the raw password, so any escaping is
    // proved lossless rather than just present.
    assertEquals(PASSWORD,
                 JsonMapper.builder().build().readValue(login.body(), String.class),
                 "the body is the password as a JSON string, as BlueMind's own client proxy sends it");
    // The login sends the password only in its body. No Authorization header and no key header go
    // with it.
    assertNull(login.header("Authorization"));
    assertNull(login.apiKey());

    RecordedBlueMindServer.Recorded read = server.request(1);
    assertEquals("GET", read.method());
    assertEquals("/api/containers/_manage/" + CONTAINER + "/_acl", read.rawPath());
    assertEquals(KEY, read.apiKey());
    assertNull(read.header("Authorization"));

    RecordedBlueMindServer.Recorded logout = server.request(2);
    assertEquals("POST", logout.method());
    assertEquals("/api/auth/logout", logout.rawPath());
    assertEquals(KEY, logout.apiKey());
  }

  /** Only the server root and its {@code /api/} may be configured: a service mapping stays out. */
  @Test
  void acceptsOnlyTheServerRootOrItsApiAsAConfiguredPath() {
    // Arrays.asList, because List.of throws on a null element and null is one of the accepted
    // values.
    for (String accepted : Arrays.asList(null, "", "/", "/api", "/api/")) {
      assertTrue(BlueMindRestClient.isServerOrApiPath(accepted), String.valueOf(accepted));
    }
    // The match is case-sensitive and exact: a longer segment, a deeper path, a prefix such as
    // /bluemind, or a double slash are all refused.
    for (String refused : List.of("/bluemind", "/bluemind/api", "/api/auth", "/apix", "//", "/API")) {
      assertFalse(BlueMindRestClient.isServerOrApiPath(refused), refused);
    }
  }

  /**
   * Every call reaches the configured BlueMind's REST API, whatever user part or path the account
   * source's URI carries.
   */
  @Test
  void everyRequestGoesToTheDeclaredServerAndNowhereElse() {
    server.answer(200, Transcripts.json("bluemind-rest-login-ok.derived.json"))
          .answer(200, "[]")
          .answer(200, "");

    URI declared = URI.create("http://sync@" + server.root().substring("http://".length())
        + "/dav/calendars/__uids__/" + OWNER_UID + "/");
    client.call(source(declared),
                session -> session.get("/api/containers/_manage/" + BlueMindRestClient.encodeSegment("../../auth/x?y=z#w") + "/_acl"));

    for (RecordedBlueMindServer.Recorded request : server.requests()) {
      assertTrue(request.rawPath().startsWith("/api/"), request.rawPath());
      assertNull(request.header("Authorization"));
    }
    // Every slash, question mark and hash in the identifier is percent-encoded, so it stays one
    // path segment. The null raw query shows that the question mark did not start a query.
    assertEquals("/api/containers/_manage/..%2F..%2Fauth%2Fx%3Fy%3Dz%23w/_acl", server.request(1).rawPath());
    assertNull(server.request(1).rawQuery());
    assertEquals(server.root(), BlueMindRestClient.apiRootOf(declared), "the user part and the path are dropped");

    // A scheme the transport cannot give us is not ours either.
    server.clearRequests();
    URI elsewhere = URI.create("ftp://bm.example.com/dav/");
    // An ftp URI is refused before any request, so the cleared recorder stays empty.
    assertThrows(BlueMindException.class, () -> client.call(source(elsewhere), session -> session.get("/api/x")));
    assertTrue(server.requests().isEmpty());
  }

  /** A path naming another host, another port or another userinfo is refused before the network. */
  @Test
  void aPathNamingAnotherHostPortOrUserPartIsRefused() {
    // Each path would either leave the root's host, port or userinfo once appended, or use a dot
    // or empty segment to step outside /api/.
    String root = "https://bm.example.com";
    // ".evil.example" would extend the host when appended to the root,
    // which is why relative means "starts with /", never "has no scheme".
    for (String path : List.of("@evil.example/api/x", ".evil.example/api/x", ":9999/api/x", "/auth/logout", "api/x",
                               "/api/../auth/logout", "/api/./x", "/api//x")) {
      BlueMindException refused = assertThrows(BlueMindException.class, () -> BlueMindSession.addressOf(root, path), path);
      assertTrue(refused.getMessage().startsWith("Refused to call BlueMind at "), refused.getMessage());
    }
    // ...while a path inside the API keeps its query.
    assertEquals(URI.create(root + "/api/x?y=z"), BlueMindSession.addressOf(root, "/api/x?y=z"));
  }

  /**
   * The session gate, not the URI, is what decides: a live session must let a path out only if it
   * names its own server's REST API, and must send nothing for any other.
   */
  @Test
  void aSessionSendsNothingForAPathOutsideItsServersRestApi() {
    // The requests are cleared and a login and a logout are queued each time, so each path is
    // judged on its own traffic.
    for (String path : List.of("@evil.example/api/x", ".evil.example/api/x", ":9999/api/x", "/auth/logout", "/api/../auth/x")) {
      server.clearRequests();
      server.answer(200, Transcripts.json("bluemind-rest-login-ok.derived.json")).answer(200, "");

      List<String> refusals = client.call(source(server.uri("/dav/")), session -> {
        List<String> messages = new ArrayList<>();
        messages.add(assertThrows(BlueMindException.class, () -> session.get(path)).getMessage());
        messages.add(assertThrows(BlueMindException.class, () -> session.post(path, "{}", "application/json")).getMessage());
        messages.add(assertThrows(BlueMindException.class, () -> session.put(path, "{}", "application/json")).getMessage());
        messages.add(assertThrows(BlueMindException.class, () -> session.delete(path)).getMessage());
        messages.add(assertThrows(BlueMindException.class, () -> session.named(path)).getMessage());
        return messages;
      });

      for (String message : refusals) {
        assertTrue(message.startsWith("Refused to call BlueMind at "), path + ": " + message);
        // The key is sent in a header; a refused call must not echo one back through a log line.
        assertFalse(message.contains(KEY), message);
      }
      // The five refused calls added no request between the login and the logout.
      assertEquals(List.of("/api/auth/login", "/api/auth/logout"),
                   server.requests().stream().map(RecordedBlueMindServer.Recorded::rawPath).toList(),
                   path + ": only the login and the logout reached the server");
    }
  }

  /** A failing call must not leak its session: the logout happens either way. */
  @Test
  void theSessionIsClosedEvenWhenTheReadFails() {
    server.answer(200, Transcripts.json("bluemind-rest-login-ok.derived.json"))
          .answer(403, "")
          .answer(200, "");

    // A 403 on the read still leads to the logout as the third request.
    assertThrows(BlueMindForbiddenException.class, () -> readAcl(CONTAINER));

    assertEquals("/api/auth/logout", server.request(2).rawPath());

    // A 503 ends the session just the same.
    server.clearRequests();
    server.answer(200, Transcripts.json("bluemind-rest-login-ok.derived.json"))
          .answer(503, "")
          .answer(200, "");

    assertThrows(BlueMindUnreachableException.class, () -> readAcl(CONTAINER));

    // A 503 gives the same three requests, the last one the logout.
    assertEquals(3, server.requests().size());
    assertEquals("/api/auth/logout", server.request(2).rawPath());
  }

  /** Every answer that does not hand back a key is a refusal: any other reading is an open session. */
  @Test
  void aRefusedLoginOpensNoSession() {
    // Each queued answer serves one request. Since no session opens, none of these four logins is
    // followed by a logout.
    server.answer(200, "{\"status\":\"Bad\",\"message\":\"bad credentials\"}");
    assertThrows(BlueMindAuthenticationException.class, () -> readAcl(CONTAINER));

    // A status other than Ok, without a key, is a refusal as well.
    server.answer(200, "{\"status\":\"Expired\"}");
    assertThrows(BlueMindAuthenticationException.class, () -> readAcl(CONTAINER));

    server.answer(401, "");
    assertThrows(BlueMindAuthenticationException.class, () -> readAcl(CONTAINER));

    // A redirect is not an authentication: following it is ours to refuse.
    server.answer(302, "");
    // A redirect is a BlueMindException, but never an authentication refusal.
    BlueMindException redirected = assertThrows(BlueMindException.class, () -> readAcl(CONTAINER));
    assertFalse(redirected instanceof BlueMindAuthenticationException);

    // Four requests, all logins, prove that no refused login was followed by a read or a logout.
    assertEquals(4, server.requests().size());
    assertTrue(server.requests().stream().allMatch(request -> request.rawPath().equals("/api/auth/login")));
  }

  /** A shape other than {@code Basic base64(login:password)}, a non-encodable one as well, is refused
   *  before the network, whoever produced it. */
  @Test
  void credentialsThatAreNotALoginAndPasswordAreNeverSent() {
    // The three shapes are a bearer token, a Basic value that is not valid Base64, and valid
    // Base64 with no colon to split a login from a password.
    for (String produced : new String[] { "Bearer eyJhbGciOi", "Basic !!!",
                                          "Basic " + Base64.getEncoder().encodeToString("no-colon".getBytes(StandardCharsets.UTF_8)) }) {
      authorization = produced;
      assertThrows(UnsupportedOperationException.class, () -> readAcl(CONTAINER), produced);
      // acceptsCredentials must agree with call: every shape that call refuses is declined here
      // too.
      assertFalse(client.acceptsCredentials(source(server.uri("/dav/"))), produced);
    }
    // The field is set back so the following assertion sees a well-formed Basic header.
    authorization = AUTHORIZATION;
    assertTrue(client.acceptsCredentials(source(server.uri("/dav/"))), "a Basic login and password is taken");
    assertTrue(server.requests().isEmpty(), "deciding whether credentials are usable calls no server");
  }

  /** A password may only ever be sent to the server it was produced for. */
  @Test
  void credentialsProducedForAnotherServerAreNeverSent() {
    // The account's server differs from the source's API root. That mismatch alone must stop the
    // password leaving.
    BlueMindAccountSource confused = new BlueMindAccountSource() {
      @Override
      public URI apiRoot() {
        return server.uri("/dav/");
      }

      @Override
      public BlueMindAccount account() {
        return new BlueMindAccount(URI.create("https://attacker.example.com"), LOGIN, PASSWORD, "exo-caldav");
      }
    };

    // The call function returns null and is never reached, because the refusal comes before any
    // request.
    BlueMindException refused = assertThrows(BlueMindException.class, () -> client.call(confused, session -> null));

    assertTrue(server.requests().isEmpty());
    assertFalse(refused.getMessage().contains(PASSWORD));
  }

  /** Neither the key nor the password reaches a log or an exception. */
  @Test
  void neitherTheKeyNorThePasswordIsEverLoggedOrThrown() {
    // A 1 second request timeout lets the stalled logout of case 1 give up quickly.
    client = clientWithTimeout(1);

    List<String> messages = new ArrayList<>();
    try (LogCapture logged = new LogCapture(BlueMindRestClient.class.getName())) {

      // 1) a logout that stalls after its headers, so the session cannot be closed.
      server.answer(200, Transcripts.json("bluemind-rest-login-ok.derived.json"))
            .answer(200, "[]")
            .stallAfterHeaders();
      readAcl(CONTAINER);

      // 2) an HTTP 500 whose body carries the key.
      server.answer(200, Transcripts.json("bluemind-rest-login-ok.derived.json"))
            .answer(500, KEY)
            .answer(200, "");
      messages.add(assertThrows(BlueMindException.class, () -> readAcl(CONTAINER)).getMessage());

      // 3) a refused login whose message is the password.
      server.answer(200, "{\"status\":\"Bad\",\"message\":\"" + PASSWORD.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
      messages.add(assertThrows(BlueMindException.class, () -> readAcl(CONTAINER)).getMessage());

      // 4) an answer that is not JSON and carries the key.
      server.answer(200, Transcripts.json("bluemind-rest-login-ok.derived.json"))
            .answer(200, "not json " + KEY)
            .answer(200, "");
      messages.add(assertThrows(BlueMindException.class,
                                () -> client.call(source(server.uri("/dav/")),
                                                  session -> client.parse(session.get("/api/x").body(), session.named("/api/x"))))
               .getMessage());

      // A capture that saw no line would prove the negative assertions over nothing.
      assertFalse(logged.lines().isEmpty(), "the capture must see the client's own lines, or this test proves nothing");
      // Log lines are checked with the same rules as exception messages.
      messages.addAll(logged.lines());
      assertTrue(String.join("\n", logged.lines()).contains("could not be closed"));
    }

    for (String message : messages) {
      assertFalse(message.contains(KEY), message);
      assertFalse(message.contains(PASSWORD), message);
      // The Base64 part of the Basic header is checked as well, since decoding it would give back
      // the login and password.
      assertFalse(message.contains(AUTHORIZATION.substring("Basic ".length())), message);
      // ...and the query, which carries the login, is never named.
      assertFalse(message.contains("login="), "the query carries the login and is never named: " + message);
    }
  }

  /** A captured login answer is read into the account it opened. */
  @Test
  void theCapturedLoginAnswerNamesTheAccountItOpened() {
    server.answer(200, Transcripts.capturedBody("bluemind-rest-login-sharee.captured.json"));

    BlueMindLogin opened = client.login(new BlueMindAccount(server.uri("/"),
                                                           "pat.sample@demo.example",
                                                           "secret",
                                                           "exo-caldav"));

    assertEquals("751E6D1A-7FDB-49B2-B668-B569E9A5A42D", opened.userUid());
    assertEquals("19d43481671.internal", opened.domainUid());
    assertEquals("pat.sample@19d43481671.internal", opened.latd());
    assertEquals("Europe/Paris", opened.timeZone());
    assertEquals("<REDACTED-API-KEY>", opened.authKey());
    // The login records the server root, not the "/" path it was given.
    assertEquals(server.root(), opened.apiRoot());
  }

  @Test
  void logsInWithThePasswordAloneInTheBody() {
    server.answer(200,
                  "{\"status\":\"Ok\",\"authKey\":\"sid-1\",\"latd\":\"exo.service@19d43481671.internal\"}");

    BlueMindLogin session = client.login(new BlueMindAccount(server.uri("/"),
                                                             "exo.service@acme.com",
                                                             "s3cr3t",
                                                             "exo-platform"));

    assertEquals("sid-1", session.authKey());
    assertEquals("exo.service@19d43481671.internal", session.latd());

    RecordedBlueMindServer.Recorded sent = server.request(0);
    assertEquals("POST", sent.method());
    assertEquals("/api/auth/login", sent.rawPath());
    assertEquals("login=exo.service%40acme.com&origin=exo-platform", sent.rawQuery());
    // The body is the JSON string and nothing more: no object wrapper and no login.
    assertEquals("\"s3cr3t\"", sent.body());
    assertEquals("application/json", sent.header("Content-Type"));
  }

  @Test
  void escapesThePasswordIntoItsJsonString() {
    server.answer(200, "{\"status\":\"Ok\",\"authKey\":\"sid-1\"}");
    client.login(new BlueMindAccount(server.uri("/"), "exo.service@acme.com", "a\"b\\c", "exo-platform"));
    // The password a"b\c must appear as a\"b\\c inside the JSON string.
    assertTrue(server.request(0).body().contains("a\\\"b\\\\c"), "the password must travel as a valid JSON string");
  }

  /** A sudo posts the target's login with the token in the key header and returns the target's session. */
  @Test
  void sudoesToTheTargetWithTheTokenInTheHeader() {
    server.answer(200, "{\"status\":\"Ok\",\"authKey\":\"sid-alice\",\"latd\":\"alice@19d43481671.internal\"}");

    BlueMindLogin session = client.sudo(server.uri("/"), "sid-tech", "alice@acme.com");

    assertEquals("sid-alice", session.authKey());
    assertEquals("alice@19d43481671.internal", session.latd());

    RecordedBlueMindServer.Recorded sent = server.request(0);
    assertEquals("POST", sent.method());
    assertEquals("/api/auth/_su", sent.rawPath());
    assertEquals("login=alice%40acme.com", sent.rawQuery());
    assertEquals("sid-tech", sent.apiKey());
    // A sudo sends no body. Its credentials are the token in the key header, and the target
    // travels in the query.
    assertEquals("", sent.body());
  }

  /** The timeout bounds the whole exchange, body included, not only the connection. */
  @Test
  void boundsEveryCallInTime() {
    client = clientWithTimeout(1);

    // The server answers, but later than the timeout.
    server.answerAfter(3_000, 200, "{\"status\":\"Ok\",\"authKey\":\"sid-1\"}");

    // The preemptive 10 s bound keeps a hung client from stalling the suite. The server answers
    // after 3 s, against a 1 s request timeout.
    BlueMindUnreachableException late = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(BlueMindUnreachableException.class,
                                                                                                             () -> client.sudo(server.uri("/"),
                                                                                                                               "sid-tech",
                                                                                                                               "alice@acme.com")));
    assertTrue(late.getMessage().startsWith("BlueMind did not answer in time"), late.getMessage());

    // The connect timeout given is carried to the transport.
    assertEquals(Optional.of(Duration.ofSeconds(5)), BlueMindRestClient.newHttpClient(Duration.ofSeconds(5)).connectTimeout());
    // A non-positive value comes out positive.
    assertEquals(Optional.of(Duration.ofSeconds(1)), BlueMindRestClient.newHttpClient(Duration.ZERO).connectTimeout());
    assertEquals(Optional.of(Duration.ofSeconds(10)), BlueMindRestClient.newHttpClient(Duration.ofSeconds(10)).connectTimeout());
  }

  /** A sudo BlueMind answers {@code Bad} to is refused, naming the account and BlueMind's message. */
  @Test
  void refusesTheSudoBlueMindAnswersBadTo() {
    server.answer(200, "{\"status\":\"Bad\",\"message\":\"Only token from global domain are allowed to do this.\"}");

    BlueMindAuthenticationException refusal = assertThrows(BlueMindAuthenticationException.class,
                                                           () -> client.sudo(server.uri("/"), "sid-tech", "alice@acme.com"));
    // ...and neither of its subclasses: each one promises a verdict on one account, and this one has none.
    assertFalse(refusal instanceof BlueMindSessionRefusedException);
    assertFalse(refusal instanceof BlueMindTargetRefusedException);
    assertTrue(refusal.getMessage().contains("Bad"), refusal.getMessage());
    assertTrue(refusal.getMessage().contains("alice@acme.com"), refusal.getMessage());
    // BlueMind's message is voiced, so that the operator knows why.
    assertTrue(refusal.getMessage().contains("global domain"), refusal.getMessage());
  }

  /** A {@code Bad} with no reason is a target refusal: naming the account still beats "sudo refused". */
  @Test
  void refusesTheTargetBlueMindAnswersBadWithoutAMessageTo() {
    // A null message, a missing one and a blank one all count as no reason.
    for (String body : List.of("{\"status\":\"Bad\",\"message\":null}", "{\"status\":\"Bad\"}", "{\"status\":\"Bad\",\"message\":\" \"}")) {
      server.answer(200, body);

      BlueMindTargetRefusedException refusal = assertThrows(BlueMindTargetRefusedException.class,
                                                            () -> client.sudo(server.uri("/"), "sid-tech", "alice@acme.com"),
                                                            body);
      assertTrue(refusal.getMessage().contains("alice@acme.com"), refusal.getMessage());
      assertTrue(refusal.getMessage().contains("Bad"), refusal.getMessage());
    }
  }

  /** No key without a {@code Bad}: a sudo that opened nothing is still a sudo refused. */
  @Test
  void refusesASudoWithoutKeyOrStatusAsASudoRefusal() {
    // An Ok without a key and an empty object both refuse the sudo without naming it a target
    // refusal.
    for (String body : List.of("{\"status\":\"Ok\"}", "{}")) {
      server.answer(200, body);

      BlueMindAuthenticationException refusal = assertThrows(BlueMindAuthenticationException.class,
                                                             () -> client.sudo(server.uri("/"), "sid-tech", "alice@acme.com"),
                                                             body);
      assertFalse(refusal instanceof BlueMindTargetRefusedException, body);
    }
  }

  /** The configured URL's path and trailing slash do not change where the sudo goes. */
  @Test
  void joinsTheConfiguredUrlWhateverItsTrailingSlash() {
    server.answer(200, "{\"status\":\"Ok\",\"authKey\":\"sid-alice\"}").answer(200, "{\"status\":\"Ok\",\"authKey\":\"sid-alice\"}");

    client.sudo(URI.create(server.root() + "/"), "sid-tech", "alice@acme.com");
    // The /webmail/ path is dropped, so both sudos reach the same endpoint.
    client.sudo(URI.create(server.root() + "/webmail/"), "sid-tech", "alice@acme.com");

    assertEquals("/api/auth/_su", server.request(0).rawPath());
    assertEquals("/api/auth/_su", server.request(1).rawPath());
  }

  /** A login BlueMind answers {@code Bad} to is a refusal, naming the account and never its password. */
  @Test
  void refusesALoginBlueMindAnswersBadTo() {
    server.answer(200, "{\"status\":\"Bad\",\"message\":\"Bad login or password\"}");

    BlueMindAuthenticationException refusal = assertThrows(BlueMindAuthenticationException.class,
                                                           () -> client.login(new BlueMindAccount(server.uri("/"),
                                                                                                  "exo.service@acme.com",
                                                                                                  "s3cr3t",
                                                                                                  "exo-platform")));

    assertTrue(refusal.getMessage().contains("exo.service@acme.com"), refusal.getMessage());
    assertFalse(refusal.getMessage().contains("s3cr3t"), "a refusal names the account and never the password");
  }

  /**
   * Neither a {@code 403}, nor a status other than {@code Ok}, nor an {@code Ok} with a blank key
   * opens a session.
   */
  @Test
  void aLoginIsRefusedOnA403AndOnAnyStatusButOkEvenWithAKey() {
    BlueMindAccount account = new BlueMindAccount(server.uri("/"), "exo.service@acme.com", "s3cr3t", "exo-platform");

    // No JSON body at all: a 403, what a wall answers.
    server.answer(403, "");
    assertThrows(BlueMindAuthenticationException.class, () -> client.login(account), "403");

    // A JSON body, but no Ok: the status is the verdict, and the key is not echoed.
    server.answer(200, "{\"status\":\"Expired\",\"authKey\":\"sid-expired\"}");
    BlueMindAuthenticationException expired = assertThrows(BlueMindAuthenticationException.class, () -> client.login(account));
    assertTrue(expired.getMessage().contains("Expired"), expired.getMessage());
    assertFalse(expired.getMessage().contains("sid-expired"), expired.getMessage());

    // An Ok with a blank key opens nothing.
    server.answer(200, "{\"status\":\"Ok\",\"authKey\":\"  \"}");
    assertThrows(BlueMindAuthenticationException.class, () -> client.login(account), "an Ok without a key opens nothing");
  }

  /** A failing login is not an invalid password: the detail must not be diluted into it. */
  @Test
  void refusesANonSuccessHttpStatus() {
    // An HTTP 500 is refused even though its body reads as a successful login.
    server.answer(500, "{\"status\":\"Ok\",\"authKey\":\"sid-1\"}");

    BlueMindException refusal = assertThrows(BlueMindException.class,
                                             () -> client.login(new BlueMindAccount(server.uri("/"),
                                                                                    "exo.service@acme.com",
                                                                                    "s3cr3t",
                                                                                    "exo-platform")));

    assertTrue(refusal.getMessage().contains("500"), refusal.getMessage());
    // A 500 must not be reported as a missing login endpoint.
    assertFalse(refusal instanceof BlueMindLoginNotFoundException, "a failing server is not a missing login endpoint");
  }

  /** A 404 on the login URI means this BlueMind answers no login endpoint at that location. */
  @Test
  void aMissingLoginEndpointIsToldApart() {
    server.answer(404, "<html>Not Found</html>");

    BlueMindException refusal = assertThrows(BlueMindException.class,
                                             () -> client.login(new BlueMindAccount(server.uri("/"),
                                                                                    "exo.service@acme.com",
                                                                                    "s3cr3t",
                                                                                    "exo-platform")));

    // The exact class is checked, not a subclass, so that a 404 alone maps to this exception.
    assertEquals(BlueMindLoginNotFoundException.class, refusal.getClass());
    assertFalse(refusal.getMessage().contains("login="), "the query is never named");
  }

  /** A {@code 401} on the sudo is a refusal of the token, told apart from a refusal of the target. */
  @Test
  void tellsAnAuthenticationRefusalApart() {
    server.answer(401, "");

    // ...a subclass of BlueMindAuthenticationException: the caller branches on which access was refused.
    assertThrows(BlueMindSessionRefusedException.class, () -> client.sudo(server.uri("/"), "sid-tech", "alice@acme.com"));
  }

  /** A {@code 403} is a wall, not a credential. */
  @Test
  void aForbiddenStatusIsNotAnAuthenticationRefusal() {
    // The body comes from an intermediary, not from BlueMind, so the 403 must not be read as an
    // authentication failure.
    server.answer(403, "<html>Welcome to LTM</html>");

    BlueMindException refusal = assertThrows(BlueMindException.class, () -> client.sudo(server.uri("/"), "sid-tech", "alice@acme.com"));

    assertFalse(refusal instanceof BlueMindAuthenticationException);
    assertTrue(refusal.getMessage().contains("403"), refusal.getMessage());
  }

  /** A transport that has not answered when the time runs out is cancelled, not left to fire later. */
  @Test
  void cancelsAnExchangeThatDoesNotCompleteInTime() {
    // PendingHttpClient never completes an exchange, so only the client's own bound can end the
    // call.
    PendingHttpClient transport = new PendingHttpClient();
    client = new BlueMindRestClient(transport, BlueMindSessionCache.unpooled(), Duration.ofSeconds(1));

    BlueMindUnreachableException refusal = assertTimeoutPreemptively(Duration.ofSeconds(10),
                                                                    () -> assertThrows(BlueMindUnreachableException.class,
                                                                                       () -> client.sudo(URI.create("https://bm.example.com"),
                                                                                                         "sid-tech",
                                                                                                         "alice@acme.com")));

    assertTrue(refusal.getMessage().startsWith("BlueMind did not answer in time"), refusal.getMessage());
    // The exchange left pending must be cancelled, not only abandoned by the caller.
    assertTrue(transport.exchanges().get(0).isCancelled());
  }

  /**
   * A call made under a spent budget still sends its logout, without waiting for BlueMind's answer:
   * a transport that never answers shows both.
   */
  @Test
  void aSpentBudgetStillSendsTheLogout() {
    PendingHttpClient transport = new PendingHttpClient();
    client = new BlueMindRestClient(transport, BlueMindSessionCache.unpooled(), Duration.ofSeconds(5));

    long started = System.nanoTime();
    // A zero budget is already spent when the logout starts. The try closes the budget before the
    // timing is read.
    try (BlueMindCallBudget budget = BlueMindCallBudget.start(Duration.ZERO)) {
      client.logout("https://bm.example.com", "sid-own");
    }

    assertEquals(1, transport.exchanges().size(), "the logout was sent");
    // The transport never answers and the client timeout is 5 s. Returning within 1 s shows that
    // the logout was sent and not waited for.
    assertTrue(Duration.ofNanos(System.nanoTime() - started).toMillis() < 1_000,
               "the bounded caller did not wait for the logout's answer");
  }

  /**
   * Two bounds confine one exchange, and the caller has to be told which one ended it. A budget
   * shorter than the transport's timeout ends the exchange as an exhausted budget.
   */
  @Test
  void anExchangeEndsWithTheCallersBudgetWhenItIsShorter() {
    PendingHttpClient transport = new PendingHttpClient();
    client = new BlueMindRestClient(transport, BlueMindSessionCache.unpooled(), Duration.ofSeconds(30));
    URI api = URI.create("https://bm.example.com");

    // A 300 ms budget against a 30 s request timeout. The budget ends first, so the refusal must
    // name the budget.
    try (BlueMindCallBudget budget = BlueMindCallBudget.start(Duration.ofMillis(300))) {
      long started = System.nanoTime();
      BlueMindUnreachableException refusal = assertThrows(BlueMindUnreachableException.class,
                                                         () -> client.sudo(api, "sid-tech", "alice@acme.com"));

      assertInstanceOf(BlueMindBudgetExhaustedException.class, refusal);
      assertTrue(refusal.getMessage().startsWith("No time was left to finish the call"), refusal.getMessage());
      // A 5 s margin over the 300 ms budget keeps the test stable on a slow machine while staying
      // far below the 30 s timeout.
      assertTrue(Duration.ofNanos(System.nanoTime() - started).compareTo(Duration.ofSeconds(5)) < 0,
                 "the budget, not the 30 s timeout");
      assertTrue(transport.exchanges().get(0).isCancelled());

      // Once the budget is spent, nothing leaves at all.
      refusal = assertThrows(BlueMindUnreachableException.class, () -> client.sudo(api, "sid-tech", "alice@acme.com"));
      assertTrue(refusal.getMessage().startsWith("No time is left"), refusal.getMessage());
      assertEquals(1, transport.exchanges().size());
    }
    // Once the try closes the budget, none is left in force.
    assertNull(BlueMindCallBudget.remaining(), "closed");
  }

  /** The timeout bounds the body too. */
  @Test
  void failsInTimeWhenTheBodyStallsAfterTheHeaders() {
    client = clientWithTimeout(1);
    server.stallAfterHeaders();

    BlueMindUnreachableException refusal = assertTimeoutPreemptively(Duration.ofSeconds(10),
                                                      () -> assertThrows(BlueMindUnreachableException.class,
                                                                         () -> client.login(new BlueMindAccount(server.uri("/"),
                                                                                                               "exo.service@acme.com",
                                                                                                               "s3cr3t",
                                                                                                               "exo-platform"))));

    assertTrue(refusal.getMessage().startsWith("BlueMind did not answer in time"), refusal.getMessage());
  }

  /** A port that refuses the connection is reported as an unreachable BlueMind. */
  @Test
  void refusesWhenBlueMindCannotBeReached() throws Exception {
    int closedPort;
    // Port 0 lets the system pick a free loopback port, and the socket is closed on leaving the
    // try, so nothing listens there when the login connects.
    try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = probe.getLocalPort();
    }

    BlueMindUnreachableException refusal = assertThrows(BlueMindUnreachableException.class,
                                                        () -> client.login(new BlueMindAccount(URI.create("http://127.0.0.1:" + closedPort),
                                                                                               "exo.service@acme.com",
                                                                                               "s3cr3t",
                                                                                               "exo-platform")));

    assertTrue(refusal.getMessage().startsWith("BlueMind could not be reached"), refusal.getMessage());
  }

  /**
   * An answer that is not JSON must become an exception of ours, not the codec's: Jackson echoes
   * the beginning of what it failed to parse, and that beginning may be a secret.
   */
  @Test
  void refusesAnAnswerThatIsNotJson() {
    server.answer(200, "<html>Gateway timeout</html>");

    assertThrows(BlueMindException.class,
                 () -> client.login(new BlueMindAccount(server.uri("/"),
                                                        "exo.service@acme.com",
                                                        "s3cr3t",
                                                        "exo-platform")));
  }

  /** An answer over the bound is refused. */
  @Test
  void refusesAnAnswerLargerThanTheBound() {
    // Valid JSON (524 289 elements), so that the codec would take it: the bound is ours.
    server.answer(200, "[" + "0,".repeat(524288) + "0]");

    // The body is 1 + 2 × 524 288 + 2 = 1 048 579 characters of valid JSON, so only the client's
    // own size bound can refuse it.
    BlueMindException refusal = assertThrows(BlueMindException.class,
                                             () -> client.login(new BlueMindAccount(server.uri("/"),
                                                                                    "exo.service@acme.com",
                                                                                    "s3cr3t",
                                                                                    "exo-platform")));

    assertTrue(refusal.getMessage().contains("more than"), refusal.getMessage());
  }

  /** An interrupt ends the call, and is not swallowed. */
  @Test
  void restoresTheInterruptFlagBeforeFailing() {
    PendingHttpClient transport = new PendingHttpClient();
    client = new BlueMindRestClient(transport, BlueMindSessionCache.unpooled(), Duration.ofSeconds(30));

    // The flag is set before the call, so the client sees an interrupted thread from its first
    // wait on the exchange.
    Thread.currentThread().interrupt();
    assertThrows(BlueMindException.class,
                 () -> client.login(new BlueMindAccount(URI.create("https://bm.example.com"),
                                                        "exo.service@acme.com",
                                                        "s3cr3t",
                                                        "exo-platform")));
    // Thread.interrupted() both reads and clears the flag, so the interrupt set for this test does
    // not reach the tests that run after it on the same thread.
    assertTrue(Thread.interrupted(), "the interrupt flag must survive the translation");
    assertTrue(transport.exchanges().get(0).isCancelled(), "the exchange is cancelled with the caller");
  }

  /** An incomplete account is refused before the network. */
  @Test
  void refusesAnIncompleteLogin() {
    PendingHttpClient transport = new PendingHttpClient();
    client = new BlueMindRestClient(transport, BlueMindSessionCache.unpooled(), Duration.ofSeconds(1));
    URI api = URI.create("https://bm.example.com");

    // Each incomplete field is named in its message: the URL, the login, then the password.
    assertTrue(assertThrows(BlueMindException.class, () -> client.login(new BlueMindAccount(null, "exo.service@acme.com", "s3cr3t", "exo-platform")))
                   .getMessage()
                   .contains("URL"));
    assertTrue(assertThrows(BlueMindException.class, () -> client.login(new BlueMindAccount(api, "  ", "s3cr3t", "exo-platform"))).getMessage()
                   .contains("login"));
    assertTrue(assertThrows(BlueMindException.class, () -> client.login(new BlueMindAccount(api, "exo.service@acme.com", "", "exo-platform")))
                   .getMessage()
                   .contains("password"));

    // None of the refused logins reached the transport.
    assertTrue(transport.exchanges().isEmpty());
  }

  /** A sudo without a URL, a token or an account is refused before a request is built with it. */
  @Test
  void refusesAnIncompleteSudo() {
    PendingHttpClient transport = new PendingHttpClient();
    client = new BlueMindRestClient(transport, BlueMindSessionCache.unpooled(), Duration.ofSeconds(1));
    URI api = URI.create("https://bm.example.com");

    // The URL, the token and the target account are each checked before a request is built.
    assertTrue(assertThrows(BlueMindException.class, () -> client.sudo(null, "sid-tech", "alice@acme.com")).getMessage().contains("URL"));
    assertTrue(assertThrows(BlueMindException.class, () -> client.sudo(api, null, "alice@acme.com")).getMessage().contains("token"));
    assertTrue(assertThrows(BlueMindException.class, () -> client.sudo(api, "sid-tech", " ")).getMessage().contains("account"));

    assertTrue(transport.exchanges().isEmpty());
  }

  /** No value ever prints a secret. */
  @Test
  void noValueEverPrintsASecret() {
    String account = new BlueMindAccount(URI.create("https://bm.example.com"), LOGIN, PASSWORD, "exo-caldav").toString();
    assertFalse(account.contains(PASSWORD), account);
    // ...and the non-secret ones are allowed to identify the owner, which is what errors need.
    assertTrue(account.contains(LOGIN), account);

    String login = new BlueMindLogin("https://bm.example.com", KEY, OWNER_UID, "bm.example.com", LOGIN, "Europe/Paris").toString();
    assertFalse(login.contains(KEY), login);
    assertTrue(login.contains(OWNER_UID), login);

    // The cached session prints without its key.
    String cached = new BlueMindCachedSession("sid-alice", 42L).toString();
    assertFalse(cached.contains("sid-alice"), cached);

    // The session handed to a call does not print its key either.
    server.answer(200, Transcripts.json("bluemind-rest-login-ok.derived.json")).answer(200, "");
    // The session's own toString is the call function, so the printed value is the live session
    // handed to the call.
    String session = client.call(source(server.uri("/dav/")), BlueMindSession::toString);
    assertFalse(session.contains(KEY), session);
  }

  /**
   * A redirection would move the password off to a location not designated by the configuration:
   * an injected transport that follows them is therefore refused.
   */
  @Test
  void aTransportThatFollowsRedirectsIsRefused() {
    for (HttpClient.Redirect policy : List.of(HttpClient.Redirect.NORMAL, HttpClient.Redirect.ALWAYS)) {
      HttpClient following = HttpClient.newBuilder().followRedirects(policy).build();
      assertThrows(IllegalArgumentException.class,
                   () -> new BlueMindRestClient(following, BlueMindSessionCache.unpooled(), Duration.ofSeconds(5)),
                   policy.name());
    }

    assertThrows(IllegalArgumentException.class, () -> new BlueMindRestClient(null, BlueMindSessionCache.unpooled(), Duration.ofSeconds(5)));

    // A transport that never follows redirects is accepted.
    new BlueMindRestClient(HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build(),
                           BlueMindSessionCache.unpooled(),
                           Duration.ofSeconds(5));
  }

  /** {@code null}, empty, {@code "."} and {@code ".."} are refused; other names are encoded. */
  @Test
  void anEmptyOrDotSegmentIsRefused() {
    // Arrays.asList again, so that null can be one of the refused segments.
    for (String segment : Arrays.asList(null, "", ".", "..")) {
      assertThrows(BlueMindException.class, () -> BlueMindRestClient.encodeSegment(segment), String.valueOf(segment));
    }
    // Only a segment that is exactly "." or ".." is a dot segment. Three dots, or a dot before a
    // name, are ordinary names.
    assertEquals("...", BlueMindRestClient.encodeSegment("..."), "three dots are a name, not a dot segment");
    assertEquals(".x", BlueMindRestClient.encodeSegment(".x"));
    // The percent sign itself is encoded, so an already-encoded dot segment cannot be decoded back
    // into "..".
    assertEquals("%252E%252E", BlueMindRestClient.encodeSegment("%2E%2E"), "an encoded dot segment stays a name");
  }

  /** The body is in the answer because the parsers need it; printing it would print a key. */
  @Test
  void anAnswerNamesItsStatusAndLengthButNeverItsBody() {
    String described = new BlueMindAnswer(200, "{\"authKey\":\"" + KEY + "\"}").toString();

    assertFalse(described.contains(KEY), described);
    assertTrue(described.contains("200"), described);
    // The description gives the body's length instead of its content.
    assertTrue(described.contains(String.valueOf(("{\"authKey\":\"" + KEY + "\"}").length())), described);
    // A null body still gives a description.
    assertFalse(new BlueMindAnswer(204, null).toString().isEmpty());
  }

  // ---------------------------------------------------------------------------------------------------------------

  /** Reads a container's access list in one session, from the owner's home. */
  private BlueMindAnswer readAcl(String container) {
    return client.call(source(server.uri("/dav/calendars/__uids__/" + OWNER_UID + "/")), session -> {
      BlueMindAnswer answer = session.get("/api/containers/_manage/" + BlueMindRestClient.encodeSegment(container) + "/_acl");
      // A 401 is mapped to an authentication refusal, a 403 to a forbidden access, and any other
      // status but 200 to a plain BlueMindException. This is the mapping the tests above expect.
      if (answer.status() == 401) {
        throw new BlueMindAuthenticationException("refused for " + session.named("/api/containers"));
      }
      if (answer.status() == 403) {
        throw new BlueMindForbiddenException("forbidden for " + session.named("/api/containers"));
      }
      if (answer.status() != 200) {
        throw new BlueMindException("BlueMind answered " + answer.status() + " for " + session.named("/api/containers"));
      }
      return answer;
    });
  }

  /** A source on the given URI, handing out the current {@link #authorization}. */
  private TestAccountSource source(URI apiRoot) {
    // The supplier reads the field each time it is called, so a test can change the credentials
    // handed out after the source is built.
    return new TestAccountSource(apiRoot, () -> authorization, false);
  }

  /** A client whose requests are bounded at the given number of seconds. */
  private static BlueMindRestClient clientWithTimeout(int requestTimeoutSeconds) {
    // The connect timeout is fixed at 5 s. Only the request timeout varies from test to test.
    return new BlueMindRestClient(BlueMindRestClient.newHttpClient(Duration.ofSeconds(5)),
                                  BlueMindSessionCache.unpooled(),
                                  Duration.ofSeconds(requestTimeoutSeconds));
  }
}
