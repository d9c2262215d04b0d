/*
 * Stand-in for the host platform's mailbox sharing services
 * (org.welvelix.emailConnector.service.acl), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.service.acl;

import org.welvelix.services.connector.credentials.ConnectorCredentialsChannel;

/** What to do when the server refuses the mail credentials a session handed out. */
public interface MailCredentialsRefusal {

  /** Drops the credentials of the channel, so the next ones are fetched afresh. */
  void invalidate(ConnectorCredentialsChannel channel);

  /** Whether a refused login may be tried once more with fresh credentials. */
  boolean retriesAfterRefusal();
}
