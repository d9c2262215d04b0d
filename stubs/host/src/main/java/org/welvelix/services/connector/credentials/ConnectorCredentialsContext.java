/*
 * Stand-in for the host platform's connector credentials API
 * (org.welvelix.services.connector.credentials), so the add-on compiles and
 * runs here.
 */
package org.welvelix.services.connector.credentials;

/**
 * Whose credentials a provider is asked for: the connector instance, the
 * provider named for it, the user, the channel and the connector type.
 */
public record ConnectorCredentialsContext(Long connectorId,
                                          String providerName,
                                          String userName,
                                          ConnectorCredentialsChannel channel,
                                          String connectorType) {
}
