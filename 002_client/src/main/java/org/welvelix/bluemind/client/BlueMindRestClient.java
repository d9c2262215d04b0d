package org.welvelix.bluemind.client;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.welvelix.bluemind.client.exception.BlueMindAuthenticationException;
import org.welvelix.bluemind.client.exception.BlueMindBudgetExhaustedException;
import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.exception.BlueMindLoginNotFoundException;
import org.welvelix.bluemind.client.exception.BlueMindSessionRefusedException;
import org.welvelix.bluemind.client.exception.BlueMindTargetRefusedException;
import org.welvelix.bluemind.client.exception.BlueMindUnreachableException;
import org.welvelix.bluemind.client.model.BlueMindAccount;
import org.welvelix.bluemind.client.model.BlueMindAnswer;
import org.welvelix.bluemind.client.model.BlueMindLogin;
import org.welvelix.bluemind.client.model.BlueMindSessionKey;
import org.welvelix.bluemind.client.util.BlueMindText;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The REST client every connector uses to reach BlueMind: it logs in, keeps
 * sessions in the {@link BlueMindSessionCache} keyed by who asks and as whom,
 * renews them when their server changes, runs the sudo call and logs sessions
 * out when they are dropped.
 *
 * <p>Every failure is an unchecked {@link BlueMindException} whose message
 * carries the status and the path called, never the body or the session key.
 * The transport never follows redirects and bodies are capped at
 * {@link #MAX_BODY_BYTES}. Exchanges are bounded by the request timeout or, when
 * the caller set one, by its {@link BlueMindCallBudget}.
 */
public class BlueMindRestClient implements BlueMindAuthenticator {

  /** The session-key header every REST route accepts. */
  public static final String API_KEY_HEADER = "X-BM-ApiKey";

  /** The content type BlueMind answers on a REST route and reads on a body. */
  public static final String JSON_MEDIA_TYPE = "application/json";

  /** The connect bound the single-argument constructor uses. */
  public static final int DEFAULT_CONNECT_TIMEOUT_SECONDS = 10;

  /** The request bound the single-argument constructor uses. */
  public static final int DEFAULT_REQUEST_TIMEOUT_SECONDS = 30;

  /** The biggest body accepted. */
  public static final int MAX_BODY_BYTES = 1024 * 1024;

  private static final System.Logger LOG = System.getLogger(BlueMindRestClient.class.getName());

  /**
   * The characters encodeSegment copies as they are; every other byte is percent-encoded.
   */
  private static final String UNRESERVED =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";

  private static final String OK = "Ok";

  private final HttpClient httpClient;
  private final BlueMindSessionCache sessions;
  private final Duration requestTimeout;
  private final JsonMapper mapper = JsonMapper.builder().build();
  // The logins in progress, so concurrent callers for one key mint once:
  // contenders wait for the in-flight future instead of opening their own sessions.
  private final Map<BlueMindSessionKey, CompletableFuture<BlueMindLogin>> minting =
      new ConcurrentHashMap<>();

  /**
   * A client with the shipped transport bounded at
   * {@value #DEFAULT_CONNECT_TIMEOUT_SECONDS}s of connect and
   * {@value #DEFAULT_REQUEST_TIMEOUT_SECONDS}s of request, against the given
   * session cache.
   */
  public BlueMindRestClient(BlueMindSessionCache sessions) {
    this(
        newHttpClient(Duration.ofSeconds(DEFAULT_CONNECT_TIMEOUT_SECONDS)),
        sessions,
        Duration.ofSeconds(DEFAULT_REQUEST_TIMEOUT_SECONDS));
  }

  /**
   * Builds a client with the transport, the session cache and the per-request
   * bound it must use; the bound is at least one second.
   *
   * @throws IllegalArgumentException when the transport is missing or would
   *     follow redirects: the credentials of the call are presented only to the
   *     host they were minted for
   */
  public BlueMindRestClient(
      HttpClient httpClient, BlueMindSessionCache sessions, Duration requestTimeout) {
    // A transport that follows redirects is refused even when a caller supplies it, since every
    // exchange here carries a session key or a password.
    if (httpClient == null || httpClient.followRedirects() != HttpClient.Redirect.NEVER) {
      throw new IllegalArgumentException(
          "The BlueMind REST client needs a transport that never follows redirects");
    }
    this.httpClient = httpClient;
    this.sessions = sessions;
    // Null or anything under one second becomes one second; exchange compares each wait against
    // this value to tell a spent budget from a silent server.
    this.requestTimeout = atLeastOneSecond(requestTimeout);
  }

  /**
   * The transport {@link #BlueMindRestClient(BlueMindSessionCache)} wires: it
   * never follows a redirect, so the credentials of a call are presented only to
   * the host they were minted for, and it connects within the given bound (at
   * least one second).
   */
  public static HttpClient newHttpClient(Duration connectTimeout) {
    return HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NEVER)
        .connectTimeout(atLeastOneSecond(connectTimeout))
        .build();
  }

  /**
   * Runs a job against a session opened for the source and closes it afterwards,
   * so no caller handles login, renewal or logout.
   *
   * @throws UnsupportedOperationException when a session must be minted and the
   *     source carries no login and password
   */
  public <T> T call(BlueMindAccountSource source, Function<BlueMindSession, T> job) {
    try (BlueMindSession session = open(source)) {
      return job.apply(session);
    }
  }

  /**
   * Obtains a session against the source's server, reusing the one the cache
   * holds under the source's session key. A session the cache keeps outlives its
   * close; one the cache does not keep is logged out when the session closes.
   *
   * @throws UnsupportedOperationException when a session must be minted and the
   *     source carries no login and password
   */
  public BlueMindSession open(BlueMindAccountSource source) {
    String root = apiRootOf(source.apiRoot());
    BlueMindSessionKey key = source.sessionKey();
    // Without a usable key the cache is bypassed: the session is minted for this call alone, owned
    // by it, and logged out on close.
    BlueMindSessionKey kept = keyable(key) ? key : null;
    if (kept == null) {
      return new BlueMindSession(this, root, source, null, mint(root, source), false, true);
    }
    BlueMindLogin held = sessions.held(kept);
    // A cached session for another server is never reused. It is dropped, and logged out only when
    // this caller's drop removed it, so two callers racing here log it out once.
    if (held != null && !root.equals(held.apiRoot())) {
      if (sessions.drop(kept, held)) {
        logout(held.apiRoot(), held.authKey());
      }
      held = null;
    }
    boolean reused = held != null;
    // A borrowed session is not this caller's to log out; an acquired one is only when the cache
    // did not keep it.
    Acquired acquired = reused ? new Acquired(held, false) : acquire(kept, root, source);
    return new BlueMindSession(this, root, source, kept, acquired.login(), reused, acquired.mine());
  }

  /**
   * Whether the source provides a login and password to mint a session with.
   * No call is sent to BlueMind.
   */
  public boolean acceptsCredentials(BlueMindAccountSource source) {
    try {
      // A source whose material is not a login and password throws here, which counts as no
      // credentials.
      return source.account() != null;
    } catch (UnsupportedOperationException notALogin) {
      return false;
    }
  }

  /**
   * Drops the sessions the cache holds for an eXo user on the given server, and
   * logs each of them out.
   */
  public void forget(String server, String exoLogin) {
    // A blank eXo login leaves the cache untouched.
    if (BlueMindText.isBlank(exoLogin)) {
      return;
    }
    for (BlueMindLogin dropped : sessions.forget(server, exoLogin)) {
      logout(dropped.apiRoot(), dropped.authKey());
    }
  }

  /** Drops every cached session. */
  public void forgetAll() {
    sessions.forgetAll();
  }

  /** Drops the cached sessions under the given server prefix. */
  public void forgetNamespace(String serverPrefix) {
    sessions.forgetNamespace(serverPrefix);
  }

  /** Drops the session the cache holds under the key, and logs it out. */
  public void invalidate(BlueMindSessionKey key) {
    if (key == null) {
      return;
    }
    BlueMindLogin held = sessions.held(key);
    // The drop succeeds only while the cache still holds this very login, so a session another
    // caller kept in between survives.
    if (held != null && sessions.drop(key, held)) {
      logout(held.apiRoot(), held.authKey());
    }
  }

  /**
   * Logs an account in on its own server, minting a session.
   *
   * @throws BlueMindException               when the account is incomplete
   * @throws BlueMindLoginNotFoundException  when the login route answers 404
   * @throws BlueMindAuthenticationException when BlueMind refuses the login
   */
  @Override
  public BlueMindLogin login(BlueMindAccount account) {
    return login(apiRootOf(account.apiRoot()), account);
  }

  /**
   * Opens a session acting as another account, with the session key of a
   * technical account.
   *
   * @throws BlueMindSessionRefusedException when the technical session is refused (401)
   * @throws BlueMindTargetRefusedException  when BlueMind answers a status other
   *                                          than {@code Ok} with no message
   * @throws BlueMindAuthenticationException when BlueMind refuses otherwise
   */
  @Override
  public BlueMindLogin sudo(URI apiRoot, String technicalAuthKey, String targetLogin) {
    String root = apiRootOf(apiRoot);
    required(technicalAuthKey, "the technical account session token");
    required(targetLogin, "the account to act as");
    // The address without its query string. Errors and the budget label show it, so the target
    // login stays out of them.
    URI named = URI.create(root + "/api/auth/_su");
    HttpRequest request =
        HttpRequest.newBuilder(
                URI.create(
                    named
                        + "?login="
                        + URLEncoder.encode(targetLogin, StandardCharsets.UTF_8)))
            .timeout(requestTimeout)
            .header(API_KEY_HEADER, technicalAuthKey)
            .header("Accept", JSON_MEDIA_TYPE)
            .POST(HttpRequest.BodyPublishers.noBody())
            .build();
    BlueMindAnswer answer = send(request, named);
    // Checked before the gateway and 2xx checks, because a 401 here means the technical key was
    // refused, not the target.
    if (answer.status() == 401) {
      throw new BlueMindSessionRefusedException("BlueMind refused the technical session (401) for POST " + named);
    }
    checkGateway(answer.status(), "POST", named);
    // Any 2xx is read as an answer here, whereas login accepts only 200.
    if (answer.status() / 100 != 2) {
      throw new BlueMindException("BlueMind answered " + answer.status() + " for POST " + named);
    }
    JsonNode response = parse(answer.body(), named);
    String status = textOf(response, "status");
    String key = textOf(response, "authKey");
    if (OK.equals(status) && !BlueMindText.isBlank(key)) {
      return loginOf(root, key, response);
    }
    String message = textOf(response, "message");
    // Ok without a key, no status at all, or a status with a message is an authentication refusal.
    // Only a status other than Ok with no message reaches the target refusal below.
    if (OK.equals(status) || BlueMindText.isBlank(status) || !BlueMindText.isBlank(message)) {
      throw new BlueMindAuthenticationException(
          "BlueMind refused to act as " + targetLogin + ": status " + status + ", " + message);
    }
    // A status other than Ok, and no message to go with it.
    throw new BlueMindTargetRefusedException("BlueMind refused to act as " + targetLogin + ": status " + status + ", no message");
  }

  /**
   * Parses a body BlueMind answered.
   *
   * @throws BlueMindException when the body is not JSON
   */
  public JsonNode parse(String body, URI uri) {
    try {
      return mapper.readTree(body);
    } catch (RuntimeException notJson) {
      // The body stays out of the message.
      throw new BlueMindException("BlueMind answered something that is not JSON for " + uri);
    }
  }

  /** The named member as trimmed text, or {@code null} when absent, blank or not a value. */
  public static String textOf(JsonNode node, String name) {
    JsonNode member = node == null ? null : node.get(name);
    // A JSON null, an object or an array gives null, as does text that trims to nothing.
    return member == null || member.isNull() || !member.isValueNode()
        ? null
        : BlueMindText.trimToNull(member.asString());
  }

  /**
   * Percent-encodes one path segment byte by byte, keeping only the RFC 3986
   * unreserved characters.
   *
   * @throws BlueMindException when the segment is empty or a dot segment
   */
  public static String encodeSegment(String segment) {
    if (segment == null || segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
      throw new BlueMindException("Cannot call BlueMind: a path segment is empty or a dot segment");
    }
    StringBuilder encoded = new StringBuilder();
    // Works on UTF-8 bytes, not chars: "é" is the two bytes C3 A9 and becomes "%C3%A9", and a
    // space becomes "%20".
    for (byte b : segment.getBytes(StandardCharsets.UTF_8)) {
      char c = (char) (b & 0xFF);
      // A byte at or above 0x80 is negative as a Java byte and is always encoded. The mask keeps
      // the hex at two digits, so -61 prints as C3.
      if (b < 0 || UNRESERVED.indexOf(c) < 0) {
        encoded.append('%').append(String.format("%02X", b & 0xFF));
      } else {
        encoded.append(c);
      }
    }
    return encoded.toString();
  }

  /**
   * The scheme://host[:port] root of a BlueMind server, path excluded, with the
   * scheme in lower case.
   *
   * @throws BlueMindException when the URI carries no http(s) host
   */
  public static String apiRootOf(URI address) {
    // A null address, or one without a scheme, fails the check below like any other scheme.
    String scheme = address == null || address.getScheme() == null
        ? ""
        : address.getScheme().toLowerCase(Locale.ROOT);
    if (!("https".equals(scheme) || "http".equals(scheme)) || BlueMindText.isBlank(address.getHost())) {
      throw new BlueMindException("The declared BlueMind server has no usable URL for its REST API");
    }
    // Only scheme, host and port survive; path, query and user info are dropped. A port is added
    // only when the URI names one, because getPort gives -1 otherwise. getHost returns an IPv6
    // host bracketed, so the root stays a valid URI.
    return scheme + "://" + address.getHost() + (address.getPort() == -1 ? "" : ":" + address.getPort());
  }

  /**
   * Whether a path names a BlueMind server or its REST root rather than one of
   * its routes: empty, a slash or {@code /api}, with or without a trailing slash.
   */
  public static boolean isServerOrApiPath(String rawPath) {
    String path = rawPath == null ? "" : rawPath;
    // Only one trailing slash is stripped: "/api/" counts, but "/api//" and "//" do not.
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    return path.isEmpty() || "/api".equals(path);
  }

  /**
   * Turns every 502/503/504 into a {@link BlueMindUnreachableException}, so a
   * gateway never passes for one of the server's own answers.
   *
   * @throws BlueMindUnreachableException when the status is a gateway error
   */
  public static void checkGateway(int status, String method, URI uri) {
    if (status == 502
        || status == 503
        || status == 504) {
      throw new BlueMindUnreachableException("BlueMind could not be reached (" + status + ") for " + method + " " + uri);
    }
  }

  BlueMindSessionCache sessions() {
    return sessions;
  }

  Duration requestTimeout() {
    return requestTimeout;
  }

  /**
   * The keyed acquire, single-flight over the cache miss: concurrent callers for
   * one key mint once, and a contender whose owner's session does not fit its
   * server or is no longer cached mints its own.
   */
  Acquired acquire(BlueMindSessionKey key, String root, BlueMindAccountSource source) {
    return acquire(key, root, source, false);
  }

  private Acquired acquire(
      BlueMindSessionKey key, String root, BlueMindAccountSource source, boolean retried) {
    CompletableFuture<BlueMindLogin> mine = new CompletableFuture<>();
    // putIfAbsent decides the owner. Whoever inserts its own future mints; every other caller
    // waits on the future it found.
    CompletableFuture<BlueMindLogin> running = minting.putIfAbsent(key, mine);
    if (running != null) {
      BlueMindLogin shared;
      try {
        shared = await(running);
      } catch (BlueMindException didNotWait) {
        // When the owner gave up, take over the flight: again each time an owner
        // ran out of its own caller's time, once otherwise.
        boolean cut = didNotWait.getCause() instanceof BlueMindBudgetExhaustedException;
        if (SingleFlightStore.loaderGaveUp(didNotWait)
            && !Thread.currentThread().isInterrupted()
            && (!retried || cut)) {
          // Removes the stale flight only if it is still the one registered, so a flight another
          // contender already started is kept.
          minting.remove(key, running);
          // retried stays as it was after a budget cut, so takeovers after cuts can repeat. Any
          // other give-up sets it, so a second such give-up is rethrown.
          return acquire(key, root, source, retried || !cut);
        }
        throw SingleFlightStore.unwrapped(didNotWait);
      }
      // The shared login is used only when it fits this caller's server and the cache still holds
      // it under the key.
      if (root.equals(shared.apiRoot()) && sessions.holds(key, shared)) {
        return new Acquired(shared, false);
      }
      // The shared session is for another server or left the cache: mint apart.
      return mintAndKeep(key, root, source);
    }
    try {
      // Looked up again after winning the flight, since a flight that finished just before this
      // one may already have cached a login.
      BlueMindLogin held = sessions.held(key);
      Acquired acquired =
          held != null && root.equals(held.apiRoot())
              ? new Acquired(held, false)
              : mintAndKeep(key, root, source);
      // Completed before the finally frees the key, so every contender already waiting gets this
      // login.
      mine.complete(acquired.login());
      return acquired;
    } catch (Throwable t) {
      // Waiting contenders receive the same failure through await.
      mine.completeExceptionally(t);
      throw t;
    } finally {
      // Free the key for the next flight, whatever the outcome.
      minting.remove(key, mine);
    }
  }

  /**
   * Mints a session and offers it to the cache. When another session of the same
   * server holds the key, the fresh one is logged out and the held one shared;
   * when the held one is for another server, the fresh one replaces it and the
   * held one is logged out.
   */
  Acquired mintAndKeep(BlueMindSessionKey key, String root, BlueMindAccountSource source) {
    BlueMindLogin fresh = mint(root, source);
    BlueMindLogin winner = sessions.keep(key, fresh);
    if (winner == null) {
      // This caller owns the fresh session only when the cache does not hold it.
      return new Acquired(fresh, !sessions.holds(key, fresh));
    }
    if (root.equals(winner.apiRoot())) {
      // The cache may hand back the fresh login itself; the fresh one is logged out only when it
      // is a different session.
      if (!fresh.authKey().equals(winner.authKey())) {
        logout(root, fresh.authKey());
      }
      return new Acquired(winner, false);
    }
    // The held session belongs to another server: replace it and log it out.
    sessions.replace(key, fresh);
    logout(winner.apiRoot(), winner.authKey());
    return new Acquired(fresh, !sessions.holds(key, fresh));
  }

  /**
   * Waits for another caller's login in flight, bounded by this caller's call
   * budget ({@link BlueMindCallBudget}) when it has one. An interrupt is restored
   * for the code above.
   */
  private static BlueMindLogin await(CompletableFuture<BlueMindLogin> running) {
    Duration wait = BlueMindCallBudget.bound(null, "a BlueMind session");
    try {
      // With no bound, the wait is unlimited.
      return wait == null ? running.get() : running.get(wait.toNanos(), TimeUnit.NANOSECONDS);
    } catch (TimeoutException timedOut) {
      throw new BlueMindBudgetExhaustedException("No time was left to wait for a BlueMind session", timedOut);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new BlueMindException("Interrupted while waiting for a BlueMind session", e);
    } catch (ExecutionException e) {
      // The owner ran out of its own caller's time: the cause is kept so that
      // acquire can tell this apart and take over the flight.
      if (e.getCause() instanceof BlueMindBudgetExhaustedException spent) {
        throw new BlueMindException("The login another caller made ran out of that caller's time", spent);
      }
      // Other failures are rethrown as the owner threw them; only a checked cause is wrapped.
      if (e.getCause() instanceof RuntimeException failure) {
        throw failure;
      }
      if (e.getCause() instanceof Error error) {
        throw error;
      }
      throw new BlueMindException("Cannot open a BlueMind session", e.getCause());
    }
  }

  /**
   * Logs a session out, best-effort: a failure is logged at DEBUG and the
   * session expires on the server's side. Inside a call budget the logout is
   * sent asynchronously, so it spends none of the caller's time.
   */
  void logout(String root, String key) {
    URI uri = URI.create(root + "/api/auth/logout");
    HttpRequest request =
        HttpRequest.newBuilder(uri)
            .timeout(requestTimeout)
            .header(API_KEY_HEADER, key)
            .POST(HttpRequest.BodyPublishers.noBody())
            .build();
    // Inside a budget the logout runs in the background, bounded by the request timeout, and the
    // caller returns at once.
    if (BlueMindCallBudget.remaining() != null) {
      httpClient
          .sendAsync(request, HttpResponse.BodyHandlers.discarding())
          .orTimeout(requestTimeout.toNanos(), TimeUnit.NANOSECONDS)
          .whenComplete(
              (response, failure) -> {
                if (failure != null) {
                  // Two apostrophes, because with parameters System.Logger formats through
                  // MessageFormat, which prints '' as one.
                  LOG.log(System.Logger.Level.DEBUG, "The REST session opened on {0} could not be closed; it expires on the server''s side", root);
                }
              });
      return;
    }
    try {
      // Bounded by the request timeout rather than the budget, so a timeout here reports BlueMind
      // unreachable and is logged like any other failure.
      exchange(request, uri, requestTimeout);
    } catch (RuntimeException e) {
      LOG.log(System.Logger.Level.DEBUG, "The REST session opened on {0} could not be closed; it expires on the server''s side", root);
    }
  }

  BlueMindAnswer send(HttpRequest request, URI named) {
    return exchange(
        request, named, BlueMindCallBudget.bound(requestTimeout, String.valueOf(named)));
  }

  private BlueMindAnswer exchange(HttpRequest request, URI named, Duration wait) {
    CompletableFuture<HttpResponse<byte[]>> exchange =
        httpClient.sendAsync(
            request,
            info ->
                new BoundedBodySubscriber(
                    // One byte past the cap, so a body over it shows as over it.
                    MAX_BODY_BYTES + 1));
    HttpResponse<byte[]> response;
    try {
      response = exchange.get(wait.toNanos(), TimeUnit.NANOSECONDS);
    } catch (TimeoutException e) {
      // A wait shorter than the request timeout was the caller's budget running
      // out; otherwise BlueMind did not answer in time.
      exchange.cancel(true);
      if (wait.compareTo(requestTimeout) < 0) {
        throw new BlueMindBudgetExhaustedException("No time was left to finish the call to " + named, e);
      }
      throw new BlueMindUnreachableException("BlueMind did not answer in time for " + named);
    } catch (InterruptedException e) {
      // Stop the exchange and restore the flag for the code above.
      exchange.cancel(true);
      Thread.currentThread().interrupt();
      throw new BlueMindException("Interrupted while talking to " + named, e);
    } catch (CancellationException e) {
      throw new BlueMindUnreachableException("The call to " + named + " was cancelled", e);
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      // The request timeout set on the request itself.
      if (cause instanceof HttpTimeoutException) {
        throw new BlueMindUnreachableException("BlueMind did not answer in time for " + named, cause);
      }
      if (cause instanceof IOException) {
        throw new BlueMindUnreachableException("BlueMind could not be reached at " + named, cause);
      }
      throw new BlueMindException("The call to " + named + " failed", cause);
    }
    // A null body counts as empty.
    byte[] bytes = response.body() == null ? new byte[0] : response.body();
    // With the subscriber limit at MAX_BODY_BYTES + 1, exactly 1048576 bytes pass and a body read
    // to 1048577 is refused before the status is looked at.
    if (bytes.length > MAX_BODY_BYTES) {
      throw new BlueMindException("BlueMind answered more than " + MAX_BODY_BYTES + " bytes for " + named);
    }
    int status = response.statusCode();
    // A 3xx reaches here because the transport never follows it, and it is refused rather than
    // returned as an answer.
    if (status >= 300 && status < 400) {
      throw new BlueMindException("BlueMind answered a redirect (" + status + ") for " + named + ", which this client never follows");
    }
    // Decoded as UTF-8 whatever charset the response declares.
    return new BlueMindAnswer(status, new String(bytes, StandardCharsets.UTF_8));
  }

  /**
   * Whether a call can use a cached session: the cache keeps sessions and the key
   * names both the eXo user and the target account.
   */
  private boolean keyable(BlueMindSessionKey key) {
    return key != null
        && sessions.keeps()
        && !BlueMindText.isBlank(key.exoLogin())
        && !BlueMindText.isBlank(key.targetAccount());
  }

  /**
   * Mints a session; when BlueMind refuses, invalidates the source's material
   * and, when the source can refresh it, logs in once more with fresh material.
   */
  private BlueMindLogin mint(String root, BlueMindAccountSource source) {
    BlueMindAccount account = accountOf(root, source);
    try {
      return login(root, account);
    } catch (BlueMindAuthenticationException refused) {
      // Invalidated before the refreshable check, so a refusal always leaves the material
      // invalidated, whether or not a retry follows.
      source.invalidate();
      if (!source.refreshable()) {
        throw refused;
      }
      LOG.log(System.Logger.Level.DEBUG, () -> "BlueMind refused the provider's material for "
          + account.login() + "; logging in once more with fresh material", refused);
      try {
        // One retry only, with material fetched anew and checked against the root again. A second
        // refusal invalidates again and propagates.
        return login(root, accountOf(root, source));
      } catch (BlueMindAuthenticationException stillRefused) {
        source.invalidate();
        throw stillRefused;
      }
    }
  }

  /**
   * The source's material, refused when it is not a login and password or when
   * it names another server than the caller's.
   */
  private BlueMindAccount accountOf(String root, BlueMindAccountSource source) {
    BlueMindAccount account = source.account();
    if (account == null) {
      throw new UnsupportedOperationException("The configured credentials are not a login and password");
    }
    // Compared before anything is sent, so a password is never posted to a server other than the
    // one the caller asked for.
    if (!root.equals(apiRootOf(account.apiRoot()))) {
      throw new BlueMindException("The credentials produced for " + root + " name another server; nothing was sent");
    }
    return account;
  }

  /**
   * Runs the BlueMind login against the given API root. The password travels
   * JSON-encoded in the body, never in the query string.
   *
   * @throws BlueMindException               when the account is incomplete or
   *                                          BlueMind answers another error
   * @throws BlueMindLoginNotFoundException  when the login route answers 404
   * @throws BlueMindAuthenticationException when BlueMind refuses the login
   */
  private BlueMindLogin login(String apiRoot, BlueMindAccount account) {
    required(account.login(), "the login");
    required(account.password(), "the password");
    required(account.origin(), "the login origin");
    URI named = URI.create(apiRoot + "/api/auth/login");
    // URLEncoder form-encodes, so a space in the login travels as '+'.
    URI uri =
        URI.create(
            named
                + "?login="
                + URLEncoder.encode(account.login(), StandardCharsets.UTF_8)
                + "&origin="
                + URLEncoder.encode(account.origin(), StandardCharsets.UTF_8));
    HttpRequest request =
        HttpRequest.newBuilder(uri)
            .timeout(requestTimeout)
            .header("Content-Type", JSON_MEDIA_TYPE)
            .header("Accept", JSON_MEDIA_TYPE)
            .POST(
                HttpRequest.BodyPublishers.ofString(
                    mapper.writeValueAsString(account.password()), StandardCharsets.UTF_8))
            .build();
    BlueMindAnswer answer = send(request, named);
    // Tested ahead of the gateway check so that a refusal reaches mint, which may retry with fresh
    // material.
    if (answer.status() == 401
        || answer.status() == 403) {
      throw new BlueMindAuthenticationException("BlueMind refused the login of " + account.login() + " (" + answer.status() + ") for POST " + named);
    }
    checkGateway(answer.status(), "POST", named);
    if (answer.status() == 404) {
      throw new BlueMindLoginNotFoundException("No BlueMind login answers (404) for POST " + named);
    }
    // Only 200 counts here; any other status, other 2xx included, is an error.
    if (answer.status() != 200) {
      throw new BlueMindException("BlueMind answered " + answer.status() + " for POST " + named);
    }
    JsonNode response = parse(answer.body(), named);
    String status = textOf(response, "status");
    String key = textOf(response, "authKey");
    if (OK.equals(status) && !BlueMindText.isBlank(key)) {
      return loginOf(apiRoot, key, response);
    }
    // Ok without an authKey also lands here.
    throw new BlueMindAuthenticationException(
        "BlueMind refused the login of "
            + account.login()
            + " ("
            + BlueMindText.defaultIfNull(status, "no status")
            + ") for POST "
            + named);
  }

  private static BlueMindLogin loginOf(String apiRoot, String key, JsonNode response) {
    JsonNode authUser = response.get("authUser");
    // The time zone from authUser.settings, else from the top-level settings.
    String timeZone = textOf(authUser == null ? null : authUser.get("settings"), "timezone");
    if (timeZone == null) {
      // A missing top-level settings gives a null node, which textOf turns into a null time zone.
      timeZone = textOf(response.get("settings"), "timezone");
    }
    return new BlueMindLogin(
        apiRoot,
        key,
        textOf(authUser, "uid"),
        textOf(authUser, "domainUid"),
        textOf(response, "latd"),
        timeZone);
  }

  private static void required(String value, String what) {
    if (BlueMindText.isBlank(value)) {
      throw new BlueMindException("Cannot call BlueMind: " + what + " is not configured");
    }
  }

  private static Duration atLeastOneSecond(Duration timeout) {
    // For example, 500 ms becomes 1 s and 2 s stays 2 s.
    return timeout == null || timeout.compareTo(Duration.ofSeconds(1)) < 0
        ? Duration.ofSeconds(1)
        : timeout;
  }
}
