package org.welvelix.bluemind.credentials.configuration;

import java.time.Duration;

import org.welvelix.bluemind.client.BlueMindRestClient;
import org.welvelix.bluemind.client.BlueMindSessionCache;
import org.welvelix.bluemind.client.BlueMindSessionStorage;
import org.welvelix.bluemind.credentials.plugin.BlueMindSudoCredentialsProvider;
import org.welvelix.services.connector.credentials.ConnectorCredentialsService;
import org.welvelix.services.connector.credentials.ConnectorProviderConfigStorage;
import org.welvelix.services.organization.OrganizationService;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wiring of the BlueMind sudo credentials provider, active only when {@link ConnectorCredentialsService}
 * is on the classpath. Its session storage uses its own REST client, separate from the agenda's one.
 */
@Configuration
@ConditionalOnClass(ConnectorCredentialsService.class)
public class BlueMindCredentialsConfiguration {

  /** Cache of the BlueMind sudo sessions: TTL of an entry, in seconds. */
  public static final String TTL_PROPERTY           = "exo.connector.credentials.bluemind.session.ttlSeconds";

  /** Cache of the BlueMind sudo sessions: maximum number of sessions. */
  public static final String MAX_SESSIONS_PROPERTY  = "exo.connector.credentials.bluemind.session.maxSessions";

  /** HTTP client of the BlueMind sudo: connection timeout, in seconds. */
  public static final String CONNECT_TIMEOUT_PROPERTY = "exo.connector.credentials.bluemind.connectTimeoutSeconds";

  /** HTTP client of the BlueMind sudo: timeout per request, in seconds. */
  public static final String REQUEST_TIMEOUT_PROPERTY = "exo.connector.credentials.bluemind.requestTimeoutSeconds";

  /**
   * The sudo session storage, 300 seconds TTL and 10000 sessions at most by default, authenticating
   * through an unpooled REST client with its own timeouts.
   */
  @Bean
  public BlueMindSessionStorage blueMindCredentialsSessionStorage(@Value("${" + TTL_PROPERTY + ":300}") int ttlSeconds,
                                                                  @Value("${" + MAX_SESSIONS_PROPERTY + ":10000}") int maxSessions,
                                                                  @Value("${" + CONNECT_TIMEOUT_PROPERTY + ":10}") int connectTimeoutSeconds,
                                                                  @Value("${" + REQUEST_TIMEOUT_PROPERTY + ":30}") int requestTimeoutSeconds) {
    // This client is built here rather than injected, so it shares neither the agenda's session
    // cache nor its HTTP client. With the defaults, the connect timeout is 10 seconds and each
    // request may take 30 seconds.
    BlueMindRestClient authenticator = new BlueMindRestClient(BlueMindRestClient.newHttpClient(Duration.ofSeconds(connectTimeoutSeconds)),
                                                              BlueMindSessionCache.unpooled(),
                                                              Duration.ofSeconds(requestTimeoutSeconds));
    // The defaults are 300 seconds and 10000 sessions. This storage is bounded separately from the
    // agenda's 1000-account cache and is configured by its own properties.
    return new BlueMindSessionStorage(authenticator, ttlSeconds, maxSessions);
  }

  /** The BlueMind sudo credentials provider. */
  @Bean
  public BlueMindSudoCredentialsProvider blueMindSudoCredentialsProvider(ConnectorCredentialsService connectorCredentialsService,
                                                                         ConnectorProviderConfigStorage connectorProviderConfigStorage,
                                                                         OrganizationService organizationService,
                                                                         BlueMindSessionStorage blueMindCredentialsSessionStorage) {
    // The parameter name matches the storage bean method above, so Spring can still pick that bean
    // by name if other BlueMindSessionStorage beans exist.
    return new BlueMindSudoCredentialsProvider(connectorCredentialsService, connectorProviderConfigStorage, organizationService, blueMindCredentialsSessionStorage);
  }
}
