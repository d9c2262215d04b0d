/*
 * Stand-in for the host platform's connector credentials API
 * (org.welvelix.services.connector.credentials), so the add-on compiles and
 * runs here.
 */
package org.welvelix.services.connector.credentials;

/** Produces a connector's credentials for a user; registered by name in {@link ConnectorCredentialsService}. */
public interface ConnectorCredentialsProvider {

  String getName();

  HttpConnectorCredentials produce(ConnectorCredentialsContext context);

  /** The account on the remote side the context acts as. */
  String resolveTargetIdentity(ConnectorCredentialsContext context);

  /** Forgets material the remote side refused, so the next {@link #produce} makes it anew. */
  default void invalidate(ConnectorCredentialsContext context) {
  }

  /** Whether the user must act (sign in, consent) before credentials can be produced. */
  default boolean requiresUserAction() {
    return false;
  }
}
