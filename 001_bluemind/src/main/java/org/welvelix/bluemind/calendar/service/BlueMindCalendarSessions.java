package org.welvelix.bluemind.calendar.service;

import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.bluemind.calendar.util.CalDavFailures;
import org.welvelix.bluemind.client.BlueMindRestClient;
import org.welvelix.bluemind.client.BlueMindSession;
import org.welvelix.bluemind.client.BlueMindSessionCache;
import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.model.BlueMindSessionKey;
import org.welvelix.caldav.client.CalDavEndpoint;
import org.welvelix.caldav.provider.CaldavCredentialsResolver;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

import tools.jackson.databind.JsonNode;

/**
 * The BlueMind sessions of CalDAV-authenticated connections: it builds the
 * {@link BlueMindSessionKey} from the CalDAV endpoint and its {@link CaldavCredentialsResolver},
 * translates BlueMind failures into CalDAV failures, and files every held session under
 * {@link #SERVER_NAMESPACE}.
 */
public class BlueMindCalendarSessions {

  /** The namespace every CalDAV-held session is filed under. */
  static final String                 SERVER_NAMESPACE = "caldav:";

  private static final Log            LOG = ExoLogger.getLogger(BlueMindCalendarSessions.class);

  private final BlueMindRestClient    restClient;

  private final CaldavCredentialsResolver caldavCredentialsResolver;

  /** Whether sessions are kept under a key; when {@code false} every call goes session-less. */
  private final boolean               keeps;

  public BlueMindCalendarSessions(BlueMindRestClient restClient,
                                  CaldavCredentialsResolver caldavCredentialsResolver,
                                  boolean keeps) {
    this.restClient = restClient;
    this.caldavCredentialsResolver = caldavCredentialsResolver;
    this.keeps = keeps;
  }

  /**
   * Over a bare HTTP client with an unpooled session cache and a 30 second timeout; sessions are
   * not kept.
   */
  public BlueMindCalendarSessions(HttpClient httpClient,
                                  CaldavCredentialsResolver caldavCredentialsResolver) {
    // keeps is false here, so keyOf always returns null and no session is filed under a key.
    this(new BlueMindRestClient(httpClient,
                                BlueMindSessionCache.unpooled(),
                                Duration.ofSeconds(BlueMindRestClient.DEFAULT_REQUEST_TIMEOUT_SECONDS)),
         caldavCredentialsResolver,
         false);
  }

  /**
   * Invokes the supplied job against a BlueMind session of the CalDAV-authenticated account.
   *
   * @param endpoint the CalDAV endpoint
   * @param job the function invoked on a valid {@link BlueMindSession}
   * @param <T> the type of the value returned by the job
   * @return the job result
   */
  public <T> T call(CalDavEndpoint endpoint, Function<BlueMindSession, T> job) {
    try {
      // A fresh account source is built on each call. Its key decides whether the session is kept,
      // and BlueMind failures reach callers as CalDAV failures.
      return restClient.call(new CaldavAccountSource(endpoint, caldavCredentialsResolver, keyOf(endpoint)), job);
    } catch (BlueMindException e) {
      throw CalDavFailures.translate(e);
    }
  }

  /** Opens a session against the CalDAV-authenticated account. */
  public BlueMindSession open(CalDavEndpoint endpoint) {
    try {
      return restClient.open(new CaldavAccountSource(endpoint, caldavCredentialsResolver, keyOf(endpoint)));
    } catch (BlueMindException e) {
      throw CalDavFailures.translate(e);
    }
  }

  /** Whether the endpoint's CalDAV credentials can be used against BlueMind. */
  public boolean acceptsCredentials(CalDavEndpoint endpoint) {
    // The source is built without a key, so the credential check never files a session under one.
    return restClient.acceptsCredentials(new CaldavAccountSource(endpoint, caldavCredentialsResolver));
  }

  /** Parses a raw BlueMind response into a tree. */
  public JsonNode parse(String body, URI uri) {
    try {
      return restClient.parse(body, uri);
    } catch (BlueMindException e) {
      throw CalDavFailures.translate(e);
    }
  }

  /** Drops the held sessions of the given eXo user on the given server. */
  public void forget(Long serverId, String exoLogin) {
    // This uses the same serverOf namespace keyOf files under, including 0 for a null id.
    restClient.forget(serverOf(serverId), exoLogin);
  }

  /** Drops every held session of every CalDAV-held account. */
  public void forgetAll() {
    // Every server namespace starts with SERVER_NAMESPACE ("caldav:0", "caldav:42"), so this
    // covers all servers at once.
    restClient.forgetNamespace(SERVER_NAMESPACE);
  }

  /**
   * Builds the cache key for the given CalDAV endpoint, or {@code null} when the call must go
   * session-less: when sessions are not kept, when the endpoint has no eXo login, or when the
   * credentials resolver cannot name the account it addresses.
   */
  BlueMindSessionKey keyOf(CalDavEndpoint endpoint) {
    // With no eXo login there is no user to file the session under, so the call goes session-less.
    if (!keeps || StringUtils.isBlank(endpoint.getExoLogin())) {
      return null;
    }
    String actsAs;
    // A resolver failure only costs the cache. The call still proceeds session-less instead of
    // failing.
    try {
      actsAs = caldavCredentialsResolver.targetAccount(endpoint.getServerId(),
                                                       endpoint.getAuthProviderName(),
                                                       endpoint.getExoLogin());
    } catch (RuntimeException e) {
      LOG.debug("The configured provider could not name the account it addresses for {}; its session is not kept",
                new Object[] { endpoint, e });
      return null;
    }
    // A blank account name is treated like a failed lookup.
    if (StringUtils.isBlank(actsAs)) {
      return null;
    }
    // The key joins server, eXo login, addressed account and login origin. So one eXo user acting
    // as two accounts holds two separate keys.
    return new BlueMindSessionKey(serverOf(endpoint.getServerId()),
                                  endpoint.getExoLogin(),
                                  actsAs,
                                  CaldavAccountSource.LOGIN_ORIGIN);
  }

  /** The namespace a server's sessions are filed under; a {@code null} id maps to {@code 0}. */
  static String serverOf(Long serverId) {
    // Id 42 gives "caldav:42". Null gives "caldav:0", so a null id and id 0 share one namespace.
    return SERVER_NAMESPACE + (serverId == null ? 0L : serverId);
  }

}
