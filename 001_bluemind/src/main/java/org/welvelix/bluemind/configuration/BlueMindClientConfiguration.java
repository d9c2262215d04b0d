package org.welvelix.bluemind.configuration;

import org.welvelix.bluemind.client.BlueMindMailboxClient;
import org.welvelix.bluemind.client.BlueMindMailboxSharingClient;
import org.welvelix.bluemind.client.BlueMindRestClient;
import org.welvelix.bluemind.client.BlueMindSessionCache;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Beans of the BlueMind client library.
 */
@Configuration
public class BlueMindClientConfiguration {

  /** Cache of the BlueMind account sessions: TTL of an entry, in seconds. */
  public static final String TTL_PROPERTY          = "exo.agenda.caldav.bluemind.session.ttlSeconds";

  /** Cache of the BlueMind account sessions: maximum number of accounts. */
  public static final String MAX_ACCOUNTS_PROPERTY = "exo.agenda.caldav.bluemind.session.maxAccounts";

  /**
   * The account session cache, 300 seconds TTL and 1000 accounts at most by default.
   */
  @Bean
  public BlueMindSessionCache blueMindSessionCache(@Value("${" + TTL_PROPERTY + ":300}") int ttlSeconds,
                                                   @Value("${" + MAX_ACCOUNTS_PROPERTY + ":1000}") int maxAccounts) {
    // The defaults are 300 seconds and 1000 accounts. If either property is set to 0 or below,
    // keeps returns false for these values.
    return new BlueMindSessionCache(ttlSeconds, maxAccounts);
  }

  /** The BlueMind REST client, backed by the session cache. */
  @Bean
  public BlueMindRestClient blueMindRestClient(BlueMindSessionCache blueMindSessionCache) {
    // Spring supplies the session cache bean declared above, so this client shares that cache
    // instance.
    return new BlueMindRestClient(blueMindSessionCache);
  }

  @Bean
  public BlueMindMailboxClient blueMindMailboxClient() {
    return new BlueMindMailboxClient();
  }

  @Bean
  public BlueMindMailboxSharingClient blueMindMailboxSharingClient() {
    return new BlueMindMailboxSharingClient();
  }

  /**
   * Whether the session cache keeps anything: both the TTL and the capacity must be positive.
   */
  public static boolean keeps(int ttlSeconds, int maxAccounts) {
    // For example, keeps(300, 1000) is true, while keeps(300, 0) and keeps(0, 1000) are false.
    return ttlSeconds > 0 && maxAccounts > 0;
  }
}
