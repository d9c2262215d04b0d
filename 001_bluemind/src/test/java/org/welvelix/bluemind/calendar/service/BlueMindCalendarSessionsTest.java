package org.welvelix.bluemind.calendar.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.welvelix.bluemind.client.BlueMindAccountSource;
import org.welvelix.bluemind.client.BlueMindRestClient;
import org.welvelix.bluemind.client.BlueMindSessionCache;
import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.exception.BlueMindForbiddenException;
import org.welvelix.bluemind.client.exception.BlueMindNotFoundException;
import org.welvelix.bluemind.client.exception.BlueMindSubjectMismatchException;
import org.welvelix.bluemind.client.model.BlueMindAccount;
import org.welvelix.bluemind.client.model.BlueMindSessionKey;
import org.welvelix.caldav.client.CalDavAuthenticationException;
import org.welvelix.caldav.client.CalDavEndpoint;
import org.welvelix.caldav.client.CalDavException;
import org.welvelix.caldav.client.CalDavForbiddenException;
import org.welvelix.caldav.client.CalDavNotFoundException;
import org.welvelix.caldav.client.CalDavSubjectMismatchException;
import org.welvelix.caldav.client.CalDavUnreachableException;
import org.welvelix.caldav.client.TestEndpoints;
import org.welvelix.caldav.provider.CaldavCredentialsResolver;
import org.welvelix.services.connector.credentials.ConnectorCredentialsException;
import org.welvelix.services.connector.credentials.ConnectorCredentialsService;
import org.welvelix.services.connector.credentials.HttpConnectorCredentials;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The calendar connector's session keeping, and the translation of the
 * library's failures into the host's CalDAV exception types, checked against a
 * mocked HTTP transport that records every request and answers from a queue.
 */
public class BlueMindCalendarSessionsTest {

  private static final String LOGIN = "tester@bm.example.com";

  /**
   * The password holds an at sign, a colon, a quote, a backslash and a space, so the material has
   * to survive the Basic header and any JSON it is written into.
   */
  private static final String PASSWORD = "Te@st:er\"pw\\ Pass1!";

  private static final String AUTHORIZATION = "Basic "
      + Base64.getEncoder().encodeToString((LOGIN + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));

  private static final URI BASE = URI.create("https://bm.example.com:8443/dav/calendars/__uids__/U1/");

  private static final String PATH = "/api/containers/_manage/c1/_acl";

  private final List<HttpRequest> sent = new ArrayList<>();

  private final Deque<Object> answers = new ArrayDeque<>();

  private HttpClient transport;

  private ConnectorCredentialsService credentials;

  private BlueMindRestClient restClient;

  private BlueMindCalendarSessions pooled;

  @BeforeEach
  void setUp() throws Exception {
    // The transport records each request and answers from the queue; an empty
    // queue answers 599, a queued IOException fails the exchange.
    this.transport = mock(HttpClient.class);
    // Stubbed because a bare mock answers null for this enum.
    when(transport.followRedirects()).thenReturn(HttpClient.Redirect.NEVER);
    when(transport.sendAsync(any(HttpRequest.class), any())).thenAnswer(call -> {
      sent.add(call.getArgument(0));
      // An unqueued request draws 599, a status no test queues, so a stray call shows up as a
      // failure and never as a success.
      Object next = answers.isEmpty() ? response(599, "") : answers.removeFirst();
      // A transport failure comes back as a failed future rather than a throw, as sendAsync
      // reports it.
      if (next instanceof IOException failure) {
        return CompletableFuture.failedFuture(failure);
      }
      return CompletableFuture.completedFuture(next);
    });

    // The personal provider needs user action to renew its material; the sudo one does not.
    this.credentials = mock(ConnectorCredentialsService.class);
    // Lenient, so a test that never consults a stub does not report it as unused under strict
    // stubbing.
    org.mockito.Mockito.lenient().when(credentials.requiresUserAction("personal"))
                       .thenReturn(true);
    org.mockito.Mockito.lenient().when(credentials.requiresUserAction("bluemind-sudo"))
                       .thenReturn(false);
    // Every resolution produces the same material and names the same account;
    // a throwing case lays its own failure over it.
    org.mockito.Mockito.lenient()
                       .doReturn(new HttpConnectorCredentials(AUTHORIZATION, null))
                       .when(credentials)
                       .produce(any());
    // This login becomes the third field of every calendar session key, as the key assertions at
    // the end expect.
    org.mockito.Mockito.lenient()
                       .doReturn(LOGIN)
                       .when(credentials)
                       .resolveTargetIdentity(any());

    // This client and its cache are shared by the calendar sessions and the mail source in the
    // forget-all test. That sharing is what lets one connector's forget-all be checked against the
    // other's kept session.
    this.restClient = new BlueMindRestClient(transport, new BlueMindSessionCache(300, 10), Duration.ofSeconds(5));
    this.pooled = new BlueMindCalendarSessions(restClient,
                                               new CaldavCredentialsResolver(credentials),
                                               true);
  }

  /** The session a call makes is kept, and the next call of the same account reuses it. */
  @Test
  void aKeptSessionIsReusedForTheSameAccount() throws Exception {
    CalDavEndpoint endpoint = endpoint(1L, "personal", "root");
    answer(200, login("k1", "U1"));
    answer(200, "[]");
    answer(200, "[]");

    assertEquals(200, get(pooled, endpoint));
    assertEquals(200, get(pooled, endpoint));

    assertEquals(List.of("POST /api/auth/login", "GET " + PATH, "GET " + PATH), requests());
    // The second GET still carries k1, so the session was reused rather than renewed.
    assertEquals("k1", keyOf(sent.get(2)));
  }

  /** A different target account is a different session: another entry, its own login. */
  @Test
  void anotherTargetAccountIsAnotherSession() throws Exception {
    CalDavEndpoint endpoint = endpoint(1L, "personal", "root");
    // The first resolution names the first account; every later one names the second.
    when(credentials.resolveTargetIdentity(any())).thenReturn("first@bm.example.com")
                                                  .thenReturn("second@bm.example.com");
    answer(200, login("k1", "U1"));
    answer(200, "[]");
    answer(200, login("k2", "U2"));
    answer(200, "[]");

    get(pooled, endpoint);
    get(pooled, endpoint);

    assertEquals(List.of("POST /api/auth/login", "GET " + PATH, "POST /api/auth/login", "GET " + PATH),
                 requests());
    assertEquals("k2", keyOf(sent.get(3)));
  }

  /** An endpoint without an eXo login, or sessions without a cache, keep nothing: the call logs in and out. */
  @Test
  void anEndpointWithoutAnExoLoginOrACacheIsNeverKept() throws Exception {
    answer(200, login("k1", "U1"));
    answer(200, "[]");
    answer(200, "");

    get(pooled, endpoint(1L, "personal", null));

    assertEquals(List.of("POST /api/auth/login", "GET " + PATH, "POST /api/auth/logout"), requests());

    // Sessions without a cache key nothing, and never ask the provider for the target account.
    assertNull(new BlueMindCalendarSessions(transport, new CaldavCredentialsResolver(credentials))
                   .keyOf(endpoint(1L, "personal", "root")),
               "a door whose cache keeps nothing keys nothing");
    // never() spans the whole test, so it also shows that the null eXo login above skipped the
    // target lookup.
    verify(credentials, never()).resolveTargetIdentity(any());
  }

  /** A provider that cannot name its account keys nothing, and the call falls back to the per-request session. */
  @Test
  void aProviderThatCannotNameItsAccountIsNotKept() throws Exception {
    // doThrow overrides the lenient doReturn set up for every test.
    doThrow(new ConnectorCredentialsException("no target")).when(credentials).resolveTargetIdentity(any());
    answer(200, login("k1", "U1"));
    answer(200, "[]");
    answer(200, "");

    assertEquals(200, get(pooled, endpoint(1L, "personal", "root")));

    assertEquals(List.of("POST /api/auth/login", "GET " + PATH, "POST /api/auth/logout"), requests());
  }

  /**
   * A kept session the server refuses is renewed once for the call: one login,
   * then the call re-issued with the new key.
   */
  @Test
  void aRefusedKeptSessionIsRenewedOnceForTheCall() throws Exception {
    CalDavEndpoint endpoint = endpoint(1L, "personal", "root");
    answer(200, login("k1", "U1"));
    answer(200, "[]");
    get(pooled, endpoint);

    // This 401 answers the reuse of k1, not a login. The renewal login and the re-issued GET take
    // the next two answers.
    answer(401, "");
    answer(200, login("k2", "U1"));
    answer(200, "[]");
    assertEquals(200, get(pooled, endpoint));

    assertEquals(List.of("POST /api/auth/login", "GET " + PATH,
                         "GET " + PATH, "POST /api/auth/login", "GET " + PATH),
                 requests());
    assertEquals("k1", keyOf(sent.get(2)));
    assertEquals("k2", keyOf(sent.get(4)));
  }

  /**
   * A refused login is retried once on fresh material for a provider that can
   * renew its material without user action. A provider that needs user action
   * gets no retry: its refusal is the authentication failure at once. Each
   * refused resolution is invalidated.
   */
  @Test
  void aRefusedLoginIsRetriedOnceOnFreshMaterialOnlyForAProviderThatProducesIt() throws Exception {
    answer(401, "");
    answer(200, login("k1", "U1"));
    answer(200, "[]");
    assertEquals(200, get(pooled, endpoint(1L, "bluemind-sudo", "root")));
    assertEquals(List.of("POST /api/auth/login", "POST /api/auth/login", "GET " + PATH), requests());
    // Invalidations count across the whole test, which is why the personal case expects two.
    verify(credentials, times(1)).invalidate(any());

    // Clearing resets the indices requests() reports. The answer queue is already empty here.
    sent.clear();
    answer(401, "");
    assertThrows(CalDavAuthenticationException.class,
                 () -> get(pooled, endpoint(1L, "personal", "alice")));
    // A single login shows that the personal provider got no retry.
    assertEquals(List.of("POST /api/auth/login"), requests());
    // The refused material is invalidated even without a retry.
    verify(credentials, times(2)).invalidate(any());
  }

  /**
   * Every library failure leaves as the host's type, with the library's
   * failure as its cause.
   */
  @Test
  void everyLibraryFailureLeavesAsTheHostsType() throws Exception {
    CalDavEndpoint endpoint = endpoint(1L, "personal", "root");

    // A refused login is the authentication refusal.
    answer(401, "");
    // Each check uses exactly the answers queued before it, in order. A leftover answer would be
    // read by the next check.
    assertTranslated(CalDavAuthenticationException.class, () -> get(pooled, endpoint));

    // An unreachable host — an HTTP refusal or a transport failure — is the link failure.
    answer(503, "");
    assertTranslated(CalDavUnreachableException.class, () -> get(pooled, endpoint));

    answers.add(new IOException("connection reset"));
    assertTranslated(CalDavUnreachableException.class, () -> get(pooled, endpoint));

    // A body that is not JSON is the generic failure, not a subtype.
    answer(200, "not json");
    CalDavException notJson = assertTranslated(CalDavException.class, () -> get(pooled, endpoint));
    // assertTranslated accepts subtypes, so the exact class is checked apart.
    assertEquals(CalDavException.class, notJson.getClass());

    // The library's own failures thrown from the callback.
    answer(200, login("k1", "U1"));
    assertTranslated(CalDavSubjectMismatchException.class, () -> pooled.call(endpoint, session -> {
      throw new BlueMindSubjectMismatchException("not the recorded entry");
    }));

    assertTranslated(CalDavForbiddenException.class, () -> pooled.call(endpoint, session -> {
      throw new BlueMindForbiddenException("refused");
    }));
    assertTranslated(CalDavNotFoundException.class, () -> pooled.call(endpoint, session -> {
      throw new BlueMindNotFoundException("absent");
    }));

    // A conversion outside any call translates too.
    assertTranslated(CalDavException.class, () -> pooled.parse("{", URI.create("https://bm.example.com/api/x")));
  }

  /**
   * Forgetting an account closes exactly that entry's kept session on the
   * server and leaves another account's alone; a forget-all drops every kept
   * session without logging any out.
   */
  @Test
  void forgettingAnAccountClosesItsKeptSessionAndOnlyIt() throws Exception {
    CalDavEndpoint endpoint = endpoint(1L, "personal", "root");
    answer(200, login("k1", "U1"));
    answer(200, "[]");
    get(pooled, endpoint);

    // Another account's entry is not this one's to close.
    pooled.forget(2L, "root");
    // Still two requests: forgetting another registration sends no logout.
    assertEquals(2, sent.size(), "another registration's user is not this entry");

    answer(200, "");
    pooled.forget(1L, "root");
    // Forgetting this account logs out at once, with the kept key.
    assertEquals("POST /api/auth/logout", requests().get(2));
    assertEquals("k1", keyOf(sent.get(2)));
    answer(200, login("k2", "U1"));
    answer(200, "[]");
    get(pooled, endpoint);
    assertEquals("POST /api/auth/login", requests().get(3), "a forgotten account logs in again");

    // A forget-all sends nothing, so no answer is queued before it, and indices 5 and 6 below are
    // the next login and GET.
    pooled.forgetAll();
    answer(200, login("k3", "U1"));
    answer(200, "[]");
    get(pooled, endpoint);
    assertEquals(List.of("POST /api/auth/login", "GET " + PATH), requests().subList(5, 7),
                 "nothing is logged out on forgetAll");
  }

  /**
   * The calendar and the mail connector share one session cache under
   * different key namespaces: forgetting all calendar sessions leaves the mail
   * connector's session kept.
   */
  @Test
  void aCalendarForgetAllLeavesTheMailConnectorsSessionKept() {
    CalDavEndpoint endpoint = endpoint(1L, "personal", "root");
    BlueMindAccountSource mail =
        new BlueMindAccountSource() {
          public URI apiRoot() {
            return BASE;
          }

          @Override
          public BlueMindAccount account() {
            return new BlueMindAccount(BASE, LOGIN, PASSWORD, "exo-email-connector");
          }

          @Override
          public BlueMindSessionKey sessionKey() {
            // Same login and user as the calendar's key. Only the namespace and the last field
            // keep the two entries apart.
            return new BlueMindSessionKey("mail-1", "root", LOGIN, "exo-email-connector");
          }
        };

    answer(200, login("k1", "U1"));
    answer(200, "[]");
    answer(200, login("m1", "U1"));
    answer(200, "[]");

    get(pooled, endpoint);
    restClient.call(mail, session -> session.get(PATH).status());
    pooled.forgetAll();
    // This answer goes straight to the mail GET. A login would take it instead and break the order
    // asserted below.
    answer(200, "[]");
    answer(200, login("k2", "U1"));
    answer(200, "[]");
    restClient.call(mail, session -> session.get(PATH).status());
    get(pooled, endpoint);

    // The mail call reused its kept session; the calendar logged in again.
    assertEquals(List.of("POST /api/auth/login", "GET " + PATH,
                         "POST /api/auth/login", "GET " + PATH,
                         "GET " + PATH,
                         "POST /api/auth/login", "GET " + PATH),
                 requests(), "the mail call after the forget-all logs in nowhere; the calendar's logs in again");
    assertEquals("m1", keyOf(sent.get(4)), "the mail connector's session survived");
    assertEquals("k2", keyOf(sent.get(6)));
  }

  /** The key names the calendar's namespace and the server id, 0 where there is none. */
  @Test
  void theKeyNamesTheServerInTheCalendarsNamespace() throws Exception {
    // A null server id keys as 0.
    assertEquals(new BlueMindSessionKey("caldav:0", "root", LOGIN, "exo-caldav"),
                 pooled.keyOf(endpoint(null, "personal", "root")));
    assertEquals(new BlueMindSessionKey("caldav:7", "root", LOGIN, "exo-caldav"),
                 pooled.keyOf(endpoint(7L, "personal", "root")));
  }

  /** GETs the calendar's ACL collection through the pool's call. */
  private static int get(BlueMindCalendarSessions sessions, CalDavEndpoint endpoint) {
    return sessions.call(endpoint, session -> session.get(PATH).status());
  }

  private static CalDavEndpoint endpoint(Long serverId, String provider, String exoLogin) {
    return TestEndpoints.endpoint(serverId, BASE, provider, exoLogin);
  }

  /** A successful login answer. */
  private static String login(String key, String uid) {
    return "{\"status\":\"Ok\",\"authKey\":\"" + key + "\",\"authUser\":{"
        + "\"uid\":\"" + uid + "\",\"domainUid\":\"bm.example.com\"}}";
  }

  private List<String> requests() {
    // Only the path is kept, so query strings do not affect the comparison.
    return sent.stream().map(request -> request.method() + " " + request.uri().getPath())
               .collect(Collectors.toList());
  }

  private static String keyOf(HttpRequest request) {
    // Null when the request carried no API key.
    return request.headers().firstValue("X-BM-ApiKey").orElse(null);
  }

  /** The failure is the host's type, with the library's failure as its cause. */
  private static <T extends CalDavException> T assertTranslated(Class<T> type, Executable call) {
    T failure = assertThrows(type, call);
    assertInstanceOf(BlueMindException.class, failure.getCause(), "the library's failure is the cause");
    // The exception must come from the host's package, not just be any CalDavException subtype.
    assertTrue(failure.getClass().getName().startsWith("org.welvelix.caldav."), failure.getClass().getName());
    return failure;
  }

  /** Queues the next answer the server gives, in send order. */
  private void answer(int status, String body) {
    answers.add(response(status, body));
  }

  @SuppressWarnings("unchecked")
  private static HttpResponse<byte[]> response(int status, String body) {
    HttpResponse<byte[]> response = mock(HttpResponse.class);
    // Lenient because not every answer has all its parts read.
    org.mockito.Mockito.lenient().when(response.statusCode()).thenReturn(status);
    org.mockito.Mockito.lenient().when(response.body()).thenReturn(body.getBytes(StandardCharsets.UTF_8));
    // Empty headers; the filter admits every entry.
    org.mockito.Mockito.lenient().when(response.headers()).thenReturn(HttpHeaders.of(Map.of(), (a, b) -> true));
    return response;
  }
}
