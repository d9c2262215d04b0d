/*
 * Stand-in for the host platform's CalDAV credentials resolver (org.welvelix.caldav.provider),
 * so the add-on compiles and runs here: it asks the connector credentials service
 * for the HTTP credentials of a server, a provider and a user.
 */
package org.welvelix.caldav.provider;

import org.welvelix.services.connector.credentials.ConnectorCredentialsChannel;
import org.welvelix.services.connector.credentials.ConnectorCredentialsContext;
import org.welvelix.services.connector.credentials.ConnectorCredentialsService;
import org.welvelix.services.connector.credentials.HttpConnectorCredentials;

/** The CalDAV connector's view of the connector credentials. */
public class CaldavCredentialsResolver {

  /** The connector type the CalDAV connector asks credentials for. */
  public static final String CONNECTOR_TYPE = "caldav";

  private final ConnectorCredentialsService connectorCredentialsService;

  public CaldavCredentialsResolver(ConnectorCredentialsService connectorCredentialsService) {
    this.connectorCredentialsService = connectorCredentialsService;
  }

  /** The {@code Authorization} header value for the user on the server, or {@code null} when there is none. */
  public String authorization(Long serverId, String providerName, String exoLogin) {
    HttpConnectorCredentials credentials = connectorCredentialsService.produce(contextOf(serverId, providerName, exoLogin));
    return credentials == null ? null : credentials.getAuthorizationHeaderValue();
  }

  /** The account on the server the user's credentials act as. */
  public String targetAccount(Long serverId, String providerName, String exoLogin) {
    return connectorCredentialsService.resolveTargetIdentity(contextOf(serverId, providerName, exoLogin));
  }

  /** Whether fresh credentials may be produced after a refusal, without the user acting. */
  public boolean retriesAfterRefusal(String providerName) {
    return !connectorCredentialsService.requiresUserAction(providerName);
  }

  /** Forgets the credentials the server refused. */
  public void invalidate(Long serverId, String providerName, String exoLogin) {
    connectorCredentialsService.invalidate(contextOf(serverId, providerName, exoLogin));
  }

  private static ConnectorCredentialsContext contextOf(Long serverId, String providerName, String exoLogin) {
    return new ConnectorCredentialsContext(serverId, providerName, exoLogin, ConnectorCredentialsChannel.HTTP, CONNECTOR_TYPE);
  }
}
