/*
 * Stand-in for the host platform's connector credentials API
 * (org.welvelix.services.connector.credentials), so the add-on compiles and
 * runs here.
 */
package org.welvelix.services.connector.credentials;

/** The channel a connector's credentials are used on. */
public enum ConnectorCredentialsChannel {
  HTTP,
  IMAP
}
