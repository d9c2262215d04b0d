/*
 * Stand-in for the host platform's server rule engine SPI
 * (org.welvelix.emailConnector.service.rules), so the add-on compiles and runs
 * here.
 */
package org.welvelix.emailConnector.service.rules;

import java.time.ZoneId;
import java.util.List;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.emailConnector.exception.ServerRuleConflictException;
import org.welvelix.emailConnector.exception.ServerRuleUnavailableException;
import org.welvelix.emailConnector.exception.ServerRuleUnsupportedException;
import org.welvelix.emailConnector.model.ForwardingChange;
import org.welvelix.emailConnector.model.HopRef;
import org.welvelix.emailConnector.model.ReconcileReport;
import org.welvelix.emailConnector.model.ServerForwarding;
import org.welvelix.emailConnector.model.ServerRule;
import org.welvelix.emailConnector.model.ServerRuleCapabilities;
import org.welvelix.emailConnector.model.ServerRuleSet;
import org.welvelix.emailConnector.model.ServerVacation;
import org.welvelix.emailConnector.model.VacationSetting;
import org.welvelix.emailConnector.service.acl.MailboxAclSession;

/**
 * Keeps a mailbox's rules, absence reply and forward on its mail server. The
 * registry picks an engine by its name; the verbs an engine does not offer
 * refuse as unsupported.
 */
public interface ServerRuleEngine {

  String UNSUPPORTED = "emailConnector.rules.unsupported";

  /** The name connectors choose the engine by. */
  String getName();

  /** What the engine offers for the mailbox. */
  ServerRuleCapabilities probe(MailboxAclSession session) throws ServerRuleUnavailableException,
                                                          ServerRuleUnsupportedException;

  ServerVacation readVacation(MailboxAclSession session) throws ServerRuleUnavailableException,
                                                         ServerRuleUnsupportedException;

  /** The absence reply, its days read in the given zone. */
  default ServerVacation readVacation(MailboxAclSession session, ZoneId zone) throws ServerRuleUnavailableException,
                                                                              ServerRuleUnsupportedException {
    return readVacation(session);
  }

  /** Writes the absence reply, answered to each sender once every given number of days. */
  ServerVacation writeVacation(MailboxAclSession session, VacationSetting vacation, int days,
                               String expectedScriptHash) throws ServerRuleUnavailableException,
                                                          ServerRuleConflictException, ServerRuleUnsupportedException;

  default ServerForwarding readForwarding(MailboxAclSession session) throws ServerRuleUnavailableException,
                                                                      ServerRuleUnsupportedException {
    throw new ServerRuleUnsupportedException(UNSUPPORTED);
  }

  /** Forwards the mailbox's mail to the destination; a blank one stops forwarding. */
  default ForwardingChange writeForwarding(MailboxAclSession session, String destination,
                                           String expectedScriptHash) throws ServerRuleUnavailableException,
                                                                      ServerRuleConflictException,
                                                                      ServerRuleUnsupportedException {
    throw new ServerRuleUnsupportedException(UNSUPPORTED);
  }

  default ServerRuleSet listRules(MailboxAclSession session) throws ServerRuleUnavailableException,
                                                              ServerRuleUnsupportedException {
    throw new ServerRuleUnsupportedException(UNSUPPORTED);
  }

  /** Adds a rule (null reference) or replaces the one under its reference. */
  default ServerRuleSet saveRule(MailboxAclSession session, ServerRule rule,
                                 String expectedHash) throws ServerRuleUnavailableException, ServerRuleConflictException,
                                                      ObjectNotFoundException, ServerRuleUnsupportedException {
    throw new ServerRuleUnsupportedException(UNSUPPORTED);
  }

  default ServerRuleSet deleteRule(MailboxAclSession session, String ref,
                                   String expectedHash) throws ServerRuleUnavailableException,
                                                        ServerRuleConflictException, ObjectNotFoundException,
                                                        ServerRuleUnsupportedException {
    throw new ServerRuleUnsupportedException(UNSUPPORTED);
  }

  /** Makes the rules held take effect. */
  default ServerRuleSet publishRules(MailboxAclSession session,
                                     String expectedHash) throws ServerRuleUnavailableException,
                                                          ServerRuleConflictException, ObjectNotFoundException,
                                                          ServerRuleUnsupportedException {
    throw new ServerRuleUnsupportedException(UNSUPPORTED);
  }

  /** Holds exactly the given hops. */
  default ReconcileReport reconcile(MailboxAclSession session, List<HopRef> hops,
                                    String expectedHash) throws ServerRuleUnavailableException,
                                                         ServerRuleConflictException, ObjectNotFoundException,
                                                         ServerRuleUnsupportedException {
    return reconcile(session, hops, null, null, expectedHash);
  }

  /** Holds exactly the given hops, adds a user's rule and removes the rules under a reference. */
  default ReconcileReport reconcile(MailboxAclSession session, List<HopRef> hops, ServerRule added, String removedRef,
                                    String expectedHash) throws ServerRuleUnavailableException,
                                                         ServerRuleConflictException, ObjectNotFoundException,
                                                         ServerRuleUnsupportedException {
    throw new ServerRuleUnsupportedException(UNSUPPORTED);
  }
}
