package org.welvelix.bluemind.calendar.service;

import java.net.URI;

import org.welvelix.bluemind.client.BlueMindAccountSource;
import org.welvelix.bluemind.client.model.BlueMindAccount;
import org.welvelix.bluemind.client.model.BlueMindSessionKey;
import org.welvelix.caldav.client.CalDavEndpoint;
import org.welvelix.caldav.provider.CaldavCredentialsResolver;

/**
 * The {@link BlueMindAccountSource} view of a CalDAV-authenticated BlueMind connection: it reads the
 * endpoint's base URI and its account from the {@link CaldavCredentialsResolver}, and tells whether
 * the credentials may be refreshed after a refusal, which needs an eXo login.
 */
public class CaldavAccountSource implements BlueMindAccountSource {

  /** The login origin of the BlueMind accounts it provides. */
  public static final String LOGIN_ORIGIN = "exo-caldav";

  private final CalDavEndpoint    endpoint;

  private final CaldavCredentialsResolver caldavCredentialsResolver;

  private final BlueMindSessionKey sessionKey;

  public CaldavAccountSource(CalDavEndpoint endpoint,
                             CaldavCredentialsResolver caldavCredentialsResolver) {
    // No key, so sessions from this source are not kept.
    this(endpoint, caldavCredentialsResolver, null);
  }

  /**
   * @param sessionKey the cache key for the endpoint, {@code null} when the session is not to be
   *          kept (see {@code BlueMindCalendarSessions.keyOf})
   */
  public CaldavAccountSource(CalDavEndpoint endpoint,
                             CaldavCredentialsResolver caldavCredentialsResolver,
                             BlueMindSessionKey sessionKey) {
    this.endpoint = endpoint;
    this.caldavCredentialsResolver = caldavCredentialsResolver;
    this.sessionKey = sessionKey;
  }

  @Override
  public URI apiRoot() {
    return endpoint.getBaseUri();
  }

  @Override
  public BlueMindAccount account() {
    // Nothing is held here: each call asks the resolver again for the header.
    String authorization = caldavCredentialsResolver.authorization(endpoint.getServerId(),
                                                                   endpoint.getAuthProviderName(),
                                                                   endpoint.getExoLogin());
    // The base URI serves as both the API root and part of the account, so both name the same
    // server.
    return BlueMindAccount.fromBasicAuthorization(endpoint.getBaseUri(), authorization, LOGIN_ORIGIN);
  }

  @Override
  public BlueMindSessionKey sessionKey() {
    return sessionKey;
  }

  @Override
  public boolean refreshable() {
    // Only a null login is excluded, so a blank login passes here, unlike in keyOf. The provider
    // must also allow retrying after a refusal.
    return endpoint.getExoLogin() != null && caldavCredentialsResolver.retriesAfterRefusal(endpoint.getAuthProviderName());
  }

  @Override
  public void invalidate() {
    // This passes the same server, provider and login that account() reads with.
    caldavCredentialsResolver.invalidate(endpoint.getServerId(), endpoint.getAuthProviderName(), endpoint.getExoLogin());
  }

}
