/*
 * Supplies BlueMind with the API root, a login taken from mail credentials, and a session key.
 * Credentials are either passed in or fetched from the ACL session on the first account() call and
 * again after invalidate(). The produced and invalidated flags let reportRefusal invalidate the
 * IMAP credentials at most once, and only after account() has handed a login out.
 */
package org.welvelix.bluemind.mail.service;

import java.net.URI;

import javax.mail.PasswordAuthentication;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.bluemind.client.BlueMindAccountSource;
import org.welvelix.bluemind.client.exception.BlueMindAuthenticationException;
import org.welvelix.bluemind.client.model.BlueMindAccount;
import org.welvelix.bluemind.client.model.BlueMindSessionKey;
import org.welvelix.emailConnector.model.EmailConnector;
import org.welvelix.emailConnector.service.acl.MailboxAclSession;
import org.welvelix.services.connector.credentials.ConnectorCredentialsChannel;

/**
 * How a mail account reaches BlueMind.
 *
 * <p>
 * The session key is built from the connector's id, the session's user name and
 * the login of the mail credentials.
 */
public class MailAccountSource implements BlueMindAccountSource {

  /**
   * Sent both as the login origin of each account and as the last part of the session key.
   */
  public static final String LOGIN_ORIGIN = "exo-email-connector";

  /** Prefix of the connector's id in the session key. */
  public static final String SERVER_NAMESPACE = "mail:";

  private final MailboxAclSession session;

  private final URI server;

  private final BlueMindSessionKey sessionKey;

  /**
   * Null until credentials are fetched; invalidate() clears it so they are fetched again.
   */
  private PasswordAuthentication material;

  // whether account() already produced credentials
  private boolean produced;

  /**
   * Never reset, so once set, later refusals do not invalidate again.
   */
  private boolean invalidated;

  public MailAccountSource(MailboxAclSession session, URI server, PasswordAuthentication material) {
    this.session = session;
    this.server = server;
    this.material = material;
    // Built once from the constructor's material; null material gives a null key, which stays null
    // and skips the account check in account().
    this.sessionKey = keyOf(session, material);
  }

  @Override
  public URI apiRoot() {
    return server;
  }

  @Override
  public BlueMindAccount account() {
    if (material == null) {
      material = session.mailCredentials();
    }
    // The user name must hold a non-space character, but any non-empty password passes, even one
    // of spaces.
    if (material == null //
        || StringUtils.isBlank(material.getUserName()) //
        || StringUtils.isEmpty(material.getPassword())) {
      throw new BlueMindAuthenticationException("The mail credentials provider produced no login and password");
    }
    // The key holds the trimmed login, so a key built on " u1 " accepts fresh material named "u1 "
    // and rejects "u2".
    if (sessionKey != null && !sessionKey.targetAccount().equals(material.getUserName().trim())) {
      // the fresh credentials must name the account the session key was built on
      throw new BlueMindAuthenticationException("The mail credentials provider's fresh material names another account");
    }
    // Set only after every check passes, so reportRefusal does nothing if account() never
    // succeeded.
    this.produced = true;
    return new BlueMindAccount(server, material.getUserName(), material.getPassword(), LOGIN_ORIGIN);
  }

  @Override
  public BlueMindSessionKey sessionKey() {
    return sessionKey;
  }

  @Override
  public boolean refreshable() {
    return session.retriesAfterRefusal();
  }

  @Override
  public void invalidate() {
    this.invalidated = true;
    // Clearing it makes the next account() call fetch fresh credentials from the session.
    this.material = null;
    session.invalidateCredentials(ConnectorCredentialsChannel.IMAP);
  }

  public void reportRefusal() {
    // Unlike invalidate(), this keeps material and only invalidates the IMAP channel.
    if (produced && !invalidated) {
      this.invalidated = true;
      session.invalidateCredentials(ConnectorCredentialsChannel.IMAP);
    }
  }

  /**
   * Returns null when the connector, its id, the session user name or the login is missing. For
   * connector id 42 the key starts with "mail:42", followed by the session user name, the trimmed
   * login and the login origin.
   */
  static BlueMindSessionKey keyOf(MailboxAclSession session, PasswordAuthentication material) {
    EmailConnector connector = session.connector();
    if (connector == null || connector.getId() == null
        || StringUtils.isBlank(session.username())
        || material == null
        || StringUtils.isBlank(material.getUserName())) {
      return null;
    }
    return new BlueMindSessionKey( //
        SERVER_NAMESPACE + connector.getId(), //
        session.username(), //
        material.getUserName().trim(), //
        LOGIN_ORIGIN);
  }

}
