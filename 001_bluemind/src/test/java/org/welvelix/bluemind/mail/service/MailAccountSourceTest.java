/*
 * Exercises MailAccountSource, which turns a MailboxAclSession and its credential material into a
 * BlueMind session key and account, and coordinates refusals with the session's
 * MailCredentialsRefusal. A source keeps the material it was built with until invalidate() tells
 * the refusal and makes the next account() poll the session's supplier. reportRefusal() tells the
 * refusal only if the source was used and the refusal was not already told. The tests pin when a
 * key exists, which material is rejected, and how many invalidations each sequence produces.
 */
package org.welvelix.bluemind.mail.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.mail.PasswordAuthentication;

import org.welvelix.bluemind.client.exception.BlueMindAuthenticationException;
import org.welvelix.bluemind.client.model.BlueMindAccount;
import org.welvelix.bluemind.client.model.BlueMindSessionKey;
import org.welvelix.emailConnector.model.EmailConnector;
import org.welvelix.emailConnector.service.acl.MailCredentialsRefusal;
import org.welvelix.emailConnector.service.acl.MailboxAclSession;
import org.welvelix.services.connector.credentials.ConnectorCredentialsChannel;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class MailAccountSourceTest {

  private static final URI SERVER = URI.create("https://webmail.company.example");

  private static final String LOGIN = "jane.doe@company.example";

  /** Fresh material handed out on request, one entry per poll. */
  private final Deque<PasswordAuthentication> fresh = new ArrayDeque<>();

  /**
   * A plain mock: retriesAfterRefusal is false unless stubbed, and every invalidate call is
   * counted.
   */
  private MailCredentialsRefusal refusal;

  private EmailConnector connector;

  private MailboxAclSession session;

  @BeforeEach
  public void setUp() {
    refusal = mock(MailCredentialsRefusal.class);
    connector = new EmailConnector();
    connector.setId(7L);
    // fresh::poll makes the supplier return null when nothing is queued.
    session = new MailboxAclSession(connector, "jane", LOGIN, null, null, fresh::poll, refusal);
  }

  @Test
  public void testTheSessionKey() {
    // The key is built from the connector id, the user and the trimmed login
    BlueMindSessionKey key = new MailAccountSource(session, SERVER, material(" " + LOGIN + " ")).sessionKey();
    assertEquals(new BlueMindSessionKey("mail:7", "jane", LOGIN, "exo-email-connector"), key);

    assertEquals(SERVER, new MailAccountSource(session, SERVER, material(LOGIN)).apiRoot());

    // No connector id, no key
    connector.setId(null);
    // Each missing or blank part of the key yields null rather than a partial key.
    assertNull(new MailAccountSource(session, SERVER, material(LOGIN)).sessionKey());
    connector.setId(7L);

    // No connector, no key
    assertNull(new MailAccountSource(new MailboxAclSession(null, "jane", LOGIN, null, null, fresh::poll, refusal),
                                     SERVER,
                                     material(LOGIN)).sessionKey());

    // A blank user, no key
    assertNull(new MailAccountSource(new MailboxAclSession(connector, " ", LOGIN, null, null, fresh::poll, refusal),
                                     SERVER,
                                     material(LOGIN)).sessionKey());

    // A blank login or no material at all, no key
    assertNull(new MailAccountSource(session, SERVER, material(" ")).sessionKey());
    // Null material also gives a null key rather than an exception; account() is the call that
    // throws on it, as the next test shows.
    assertNull(new MailAccountSource(session, SERVER, null).sessionKey());
  }

  @Test
  public void testTheAccount() {
    // Login and password come from the material; the source adds the server root and the origin.
    BlueMindAccount account = new MailAccountSource(session, SERVER, material(LOGIN)).account();

    assertEquals(new BlueMindAccount(SERVER, LOGIN, "secret", "exo-email-connector"), account);
    // The password never shows in the account's text form
    assertFalse(account.toString().contains("secret"));
  }

  /**
   * After an invalidation the refusal is told and fresh material is used; missing, blank-login
   * or empty-password material is refused.
   */
  @Test
  public void testFreshMaterialAfterInvalidation() {
    MailAccountSource source = new MailAccountSource(session, SERVER, material(LOGIN));

    // Invalidating before any use still tells the refusal, once, for the IMAP channel.
    source.invalidate();

    verify(refusal).invalidate(ConnectorCredentialsChannel.IMAP);

    fresh.add(new PasswordAuthentication(LOGIN, "renewed"));
    // The account is rebuilt from the polled entry, not from the material given at construction.
    assertEquals("renewed", source.account().password());

    // Each of these three fails at account(), not in the constructor: null material, a blank
    // login, and an empty password.
    assertThrows(BlueMindAuthenticationException.class, () -> new MailAccountSource(session, SERVER, null).account());

    assertThrows(BlueMindAuthenticationException.class,
                 () -> new MailAccountSource(session, SERVER, new PasswordAuthentication(" ", "secret")).account());
    assertThrows(BlueMindAuthenticationException.class,
                 () -> new MailAccountSource(session, SERVER, new PasswordAuthentication(LOGIN, "")).account());
  }

  /**
   * A keyed source refuses fresh material naming another account; a source without a connector
   * id takes it as given.
   */
  @Test
  public void testFreshMaterialNamingAnotherAccountIsRefused() {
    MailAccountSource source = new MailAccountSource(session, SERVER, material(LOGIN));
    source.invalidate();

    // After the invalidation, the supplier hands out material for a different login than the one
    // the source was built with.
    fresh.add(material("other@company.example"));

    assertThrows(BlueMindAuthenticationException.class, source::account);
    // The tell from invalidate() above already counts, so this report adds none and the total
    // stays one.
    source.reportRefusal();
    verify(refusal, times(1)).invalidate(ConnectorCredentialsChannel.IMAP);

    // With no connector id there is no session key to match against, so any login from the
    // supplier is accepted.
    connector.setId(null);
    MailAccountSource unbound = new MailAccountSource(session, SERVER, material(LOGIN));
    unbound.invalidate();
    fresh.add(material("other@company.example"));
    assertEquals("other@company.example", unbound.account().login());
  }

  @Test
  public void testRefreshableIsTheProvidersAnswer() {
    MailAccountSource source = new MailAccountSource(session, SERVER, material(LOGIN));

    // Delegates to retriesAfterRefusal, which the unstubbed mock answers with false.
    assertFalse(source.refreshable());

    when(refusal.retriesAfterRefusal()).thenReturn(true);
    assertTrue(source.refreshable());
  }

  @Test
  public void testTheRefusalIsReportedOnce() {
    // Never used: nothing to tell
    new MailAccountSource(session, SERVER, material(LOGIN)).reportRefusal();
    verify(refusal, never()).invalidate(any());

    // Used: told once, however often reported
    MailAccountSource inflight = new MailAccountSource(session, SERVER, material(LOGIN));
    // account() is what marks a source as used; reporting twice afterwards still yields one tell.
    inflight.account();
    inflight.reportRefusal();
    inflight.reportRefusal();
    verify(refusal, times(1)).invalidate(ConnectorCredentialsChannel.IMAP);

    // Already told on invalidation: a later report tells nothing more
    MailAccountSource refused = new MailAccountSource(session, SERVER, material(LOGIN));
    refused.account();
    refused.invalidate();
    fresh.add(material(LOGIN));
    refused.account();
    refused.reportRefusal();
    // Two in total: one from inflight and one from refused.invalidate(); refused's report after
    // renewed material adds none.
    verify(refusal, times(2)).invalidate(ConnectorCredentialsChannel.IMAP);
  }

  private static PasswordAuthentication material(String login) {
    // Every test material uses the password "secret", which testTheAccount looks for in the
    // account's text form.
    return new PasswordAuthentication(login, "secret");
  }
}
