package org.welvelix.bluemind.calendar.configuration;

import org.welvelix.bluemind.calendar.service.BlueMindCalendarSessions;
import org.welvelix.bluemind.client.BlueMindRestClient;
import org.welvelix.bluemind.configuration.BlueMindClientConfiguration;
import org.welvelix.caldav.client.CalDavClient;
import org.welvelix.caldav.client.HttpCalDavClient;
import org.welvelix.caldav.plugin.CalendarShareChannel;
import org.welvelix.caldav.provider.CaldavCredentialsResolver;
import org.welvelix.caldav.service.CaldavServerService;
import org.welvelix.services.connector.credentials.ConnectorCredentialsService;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires the BlueMind calendar addon: the CalDAV credentials resolver, the CalDAV client built on it
 * and the BlueMind session service.
 */
@Configuration
@ConditionalOnClass({ CalDavClient.class, CalendarShareChannel.class, ConnectorCredentialsService.class })
public class BlueMindCalendarConfiguration {

  /** Resolves the CalDAV credentials from the connector credentials. */
  @Bean
  public CaldavCredentialsResolver blueMindCaldavCredentialsResolver(ConnectorCredentialsService connectorCredentialsService) {
    // Both the CalDAV client and the session service take this bean under its parameter name, so
    // they share one resolver instance.
    return new CaldavCredentialsResolver(connectorCredentialsService);
  }

  /** The CalDAV client, authenticated through {@code blueMindCaldavCredentialsResolver}. */
  @Bean
  public CalDavClient blueMindCalDavClient(CaldavServerService caldavServerService,
                                           CaldavCredentialsResolver blueMindCaldavCredentialsResolver) {
    // The parameter name matches the resolver bean above, so Spring picks that bean even when
    // several resolvers exist.
    return new HttpCalDavClient(caldavServerService, blueMindCaldavCredentialsResolver);
  }

  /**
   * The BlueMind session service; sessions are kept when the configured time-to-live and account
   * limit allow it.
   */
  @Bean
  public BlueMindCalendarSessions blueMindCalendarSessions(BlueMindRestClient blueMindRestClient,
                                                           CaldavCredentialsResolver blueMindCaldavCredentialsResolver,
                                                           @Value("${" + BlueMindClientConfiguration.TTL_PROPERTY + ":300}") int ttlSeconds,
                                                           @Value("${" + BlueMindClientConfiguration.MAX_ACCOUNTS_PROPERTY + ":1000}") int maxAccounts) {
    // keeps reduces the time-to-live and account limit (by default 300 seconds and 1000 accounts)
    // to one flag. When it is false, keyOf always returns null and every call goes session-less.
    return new BlueMindCalendarSessions(blueMindRestClient,
                                        blueMindCaldavCredentialsResolver,
                                        BlueMindClientConfiguration.keeps(ttlSeconds, maxAccounts));
  }

}
