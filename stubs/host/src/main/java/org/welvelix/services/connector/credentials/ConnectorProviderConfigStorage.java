/*
 * Stand-in for the host platform's connector credentials API
 * (org.welvelix.services.connector.credentials), so the add-on compiles and
 * runs here.
 */
package org.welvelix.services.connector.credentials;

/** The configuration stored for each connector instance a provider serves, field by field. */
public interface ConnectorProviderConfigStorage {

  /** The value stored for {@code field} of the context's connector instance, or {@code null} when unset. */
  String get(ConnectorCredentialsContext context, String field);

  /** The same for a field stored encoded, decoded. */
  String getSecret(ConnectorCredentialsContext context, String field);
}
