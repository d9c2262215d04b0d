/*
 * Stand-in for the host platform's mailbox sharing services
 * (org.welvelix.emailConnector.service.acl), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.service.acl;

import java.util.function.Supplier;

import javax.mail.PasswordAuthentication;
import javax.mail.Store;
import javax.mail.Transport;

import org.welvelix.emailConnector.model.EmailConnector;
import org.welvelix.services.connector.credentials.ConnectorCredentialsChannel;

/** One account's mailbox, as a sharing engine works on it. */
public class MailboxAclSession {

  private final EmailConnector connector;

  private final String username;

  private final String mailboxIdentifier;

  private final Supplier<? extends Store> store;

  private final Supplier<PasswordAuthentication> mailCredentials;

  private final MailCredentialsRefusal refusal;

  /**
   * A session over the connected store; the transport is the host's, for sending, and no
   * engine here uses it.
   */
  public MailboxAclSession(EmailConnector connector, String username, String mailboxIdentifier,
      Supplier<? extends Store> store, Supplier<? extends Transport> transport) {
    this(connector, username, mailboxIdentifier, store, transport, null, null);
  }

  public MailboxAclSession(EmailConnector connector, String username, String mailboxIdentifier,
      Supplier<? extends Store> store, Supplier<? extends Transport> transport,
      Supplier<PasswordAuthentication> mailCredentials) {
    this(connector, username, mailboxIdentifier, store, transport, mailCredentials, null);
  }

  public MailboxAclSession(EmailConnector connector, String username, String mailboxIdentifier,
      Supplier<? extends Store> store, Supplier<? extends Transport> transport,
      Supplier<PasswordAuthentication> mailCredentials, MailCredentialsRefusal refusal) {
    this.connector = connector;
    this.username = username;
    this.mailboxIdentifier = mailboxIdentifier;
    this.store = store;
    this.mailCredentials = mailCredentials;
    this.refusal = refusal;
  }

  public EmailConnector connector() {
    return connector;
  }

  /** The user of the platform the session is opened for. */
  public String username() {
    return username;
  }

  /** The mail address of the account's own mailbox. */
  public String mailboxIdentifier() {
    return mailboxIdentifier;
  }

  /** The connected mail store, or null without one. */
  public Store store() {
    return store == null ? null : store.get();
  }

  /** The account's mail credentials, asked afresh on every call; null without any. */
  public PasswordAuthentication mailCredentials() {
    return mailCredentials == null ? null : mailCredentials.get();
  }

  public boolean retriesAfterRefusal() {
    return refusal != null && refusal.retriesAfterRefusal();
  }

  /** Tells the host the credentials of the channel were refused. */
  public void invalidateCredentials(ConnectorCredentialsChannel channel) {
    if (refusal != null) {
      refusal.invalidate(channel);
    }
  }
}
