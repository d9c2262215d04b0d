/*
 * Implements the host's server rule engine on a BlueMind mailbox, covering the absence reply, the
 * forward and eXo's own filter rules. Every verb goes through call, which resolves the server and
 * mail credentials, runs the job in one transport session and maps BlueMind exceptions to the
 * host's unavailable or unsupported errors. Rule verbs also pass through rules, which carries
 * checked refusals out of the lambda. Rule edits read eXo's rules, check the caller's hash, build
 * the documents, write through a BlueMindRuleWrites that rolls back on failure, and then list the
 * mailbox again. Numbered references come from nextRef and are kept unique by settleRef.
 */
package org.welvelix.bluemind.mail.plugin;

import java.net.URI;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.mail.PasswordAuthentication;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.bluemind.client.exception.BlueMindAuthenticationException;
import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.exception.BlueMindForbiddenException;
import org.welvelix.bluemind.client.exception.BlueMindLoginNotFoundException;
import org.welvelix.bluemind.client.exception.BlueMindNotFoundException;
import org.welvelix.bluemind.client.exception.BlueMindRefusedException;
import org.welvelix.bluemind.client.model.BlueMindForwarding;
import org.welvelix.bluemind.client.model.BlueMindMailFolder;
import org.welvelix.bluemind.client.model.BlueMindVacation;
import org.welvelix.bluemind.constant.BlueMindPrecedence;
import org.welvelix.bluemind.mail.model.BlueMindExoRule;
import org.welvelix.bluemind.mail.service.BlueMindMailbox;
import org.welvelix.bluemind.mail.service.BlueMindMailboxTransport;
import org.welvelix.bluemind.mail.service.BlueMindRuleRefusal;
import org.welvelix.bluemind.mail.service.BlueMindRuleWrites;
import org.welvelix.bluemind.mail.service.BlueMindRulesJob;
import org.welvelix.bluemind.mail.service.MailAccountSource;
import org.welvelix.bluemind.mail.util.BlueMindEndpoint;
import org.welvelix.bluemind.mail.util.BlueMindRules;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.emailConnector.exception.ServerRuleConflictException;
import org.welvelix.emailConnector.exception.ServerRuleUnavailableException;
import org.welvelix.emailConnector.exception.ServerRuleUnsupportedException;
import org.welvelix.emailConnector.model.ForwardingChange;
import org.welvelix.emailConnector.model.ForwardingState;
import org.welvelix.emailConnector.model.HopRef;
import org.welvelix.emailConnector.model.ReconcileReport;
import org.welvelix.emailConnector.model.ServerForwarding;
import org.welvelix.emailConnector.model.ServerRule;
import org.welvelix.emailConnector.model.ServerRuleCapabilities;
import org.welvelix.emailConnector.model.ServerRuleElementSupport;
import org.welvelix.emailConnector.model.ServerRuleSet;
import org.welvelix.emailConnector.model.ServerRulesState;
import org.welvelix.emailConnector.model.ServerVacation;
import org.welvelix.emailConnector.model.VacationSetting;
import org.welvelix.emailConnector.model.VacationState;
import org.welvelix.emailConnector.service.acl.MailboxAclSession;
import org.welvelix.emailConnector.service.rules.ServerRuleEngine;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Service;

import tools.jackson.databind.node.ObjectNode;

/**
 * Server rules engine backed by BlueMind's per-rule API. eXo's rules are
 * BlueMind rules of client {@code exo} whose client properties carry the eXo
 * reference ({@link BlueMindRules}); the rules of the webmail and other clients
 * are never written. Every verb is one session: the rules are read first, the
 * writes go through a {@link BlueMindRuleWrites} that undoes them all when a
 * later step fails, and the mailbox's rules are read again to answer. The
 * absence reply and the forward are BlueMind's own mailbox settings.
 */
@Service(BlueMindRuleEngine.BEAN_NAME)
@ConditionalOnClass(ServerRuleEngine.class)
public class BlueMindRuleEngine implements ServerRuleEngine, Ordered {

  public static final String NAME = "bluemind";

  public static final String BEAN_NAME = "blueMindAddonRuleEngine";

  /** The name a foreign script running ahead of eXo's rules is reported under. */
  public static final String FOREIGN_SCRIPT_NAME = "BlueMind";

  /** The element of the absence reply, beside the rule fields and actions. */
  public static final String VACATION = "vacation";

  /** The condition fields {@link BlueMindRules} translates. */
  static final List<String> RULE_FIELDS = List.of("FROM", "TO", "CC", "ANY_RECIPIENT", "SUBJECT", "HEADER",
                                                  "MESSAGE_SIZE", "IS_LIST", "IS_AUTOMATED");

  /** The actions {@link BlueMindRules} translates. */
  static final List<String> RULE_ACTIONS = List.of("MOVE_TO_FOLDER", "MARK_JUNK", "DELETE", "MARK_READ", "STAR",
                                                   "TAG", "FORWARD");

  /** The host's elements kept for a later phase: the body and a refusal to the sender. */
  static final List<String> LATER_ELEMENTS = List.of("BODY", "REJECT");

  /** How many times a new rule moves to another reference before it is left where it is. */
  static final int MAX_MOVES = 5;

  /**
   * Reason code for elements that probe refuses whatever the server answers.
   */
  static final String NOT_IN_PHASE_1 = "emailConnector.rules.unsupported.notInPhase1";

  /**
   * Reason code used when BlueMind refuses or forbids a request; call raises it as unsupported.
   */
  static final String SERVER_REFUSED = "emailConnector.rules.unsupported.serverRefused";

  /**
   * Reason code for a stale hash, or for a rule that vanished between the read and the update.
   */
  static final String MODIFIED_OUTSIDE = "emailConnector.absence.modifiedOutside";

  /**
   * Reason code used when no server can be derived from the connector, or when BlueMind does not
   * know the login.
   */
  static final String SERVER_NOT_CONFIGURED = "emailConnector.absence.serverNotConfigured";

  /**
   * Reason code for any BlueMind failure that no more specific catch in call matches.
   */
  static final String SERVER_UNREACHABLE = "emailConnector.absence.serverUnreachable";

  /**
   * Reason code for mail credentials that are refused, missing, or not a login and password.
   */
  static final String AUTHENTICATION_FAILED = "emailConnector.absence.authenticationFailed";

  /**
   * Reason code used when no eXo rule is held under the requested reference.
   */
  static final String NOT_FOUND = "emailConnector.rules.notFound";

  /**
   * Reason code used when a hop reference reaches a verb other than reconcile.
   */
  static final String ACTION_INVALID = "emailConnector.rules.action.invalid";

  /**
   * Reason code used when reconcile would overwrite a readable user rule held under a hop's
   * reference.
   */
  static final String RULE_INVALID = "emailConnector.rules.invalid";

  private static final Log LOG = ExoLogger.getLogger(BlueMindRuleEngine.class);

  /**
   * The engine's only collaborator; no mailbox state is kept between verbs.
   */
  private final BlueMindMailboxTransport transport;

  public BlueMindRuleEngine(BlueMindMailboxTransport transport) {
    this.transport = transport;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public int getOrder() {
    // Ahead of a host engine of the same name, which the registry would otherwise serve.
    return BlueMindPrecedence.ORDER;
  }

  @Override
  public ServerRuleCapabilities probe(MailboxAclSession session) throws ServerRuleUnavailableException,
                                                                 ServerRuleUnsupportedException {
    // Each feature is probed by a real read. A 404 marks the feature absent, and any other failure
    // escapes to call and fails the whole probe.
    return call(session, mailbox -> {
      // A 404 means the feature is absent from this server, not a failure: the element is refused
      // and the capabilities carry no reason code.
      Map<String, ServerRuleElementSupport> elements = new LinkedHashMap<>();
      // Reading the absence reply is the test for that feature; the value read is discarded.
      boolean vacation = answers(() -> mailbox.getVacation());
      elements.put(VACATION, new ServerRuleElementSupport(vacation, vacation ? null : UNSUPPORTED));
      // One read of the exo client's rules stands for every rule field and action, so they are all
      // supported or all refused together.
      boolean rules = answers(() -> mailbox.getRulesByClient(BlueMindRules.CLIENT));
      for (String element : RULE_FIELDS) {
        elements.put(element, new ServerRuleElementSupport(rules, rules ? null : UNSUPPORTED));
      }
      for (String element : RULE_ACTIONS) {
        elements.put(element, new ServerRuleElementSupport(rules, rules ? null : UNSUPPORTED));
      }
      // These elements are refused with NOT_IN_PHASE_1 whatever the server offers.
      for (String element : LATER_ELEMENTS) {
        elements.put(element, new ServerRuleElementSupport(false, NOT_IN_PHASE_1));
      }
      // The other clients' rules are never read as eXo's.
      return new ServerRuleCapabilities(elements, false, null);
    });
  }

  @Override
  public ServerVacation readVacation(MailboxAclSession session) throws ServerRuleUnavailableException,
                                                                ServerRuleUnsupportedException {
    // With no zone given, the mailbox's own zone is used, and UTC when BlueMind names none.
    return readVacation(session, null);
  }

  @Override
  public ServerVacation readVacation(MailboxAclSession session, ZoneId zone) throws ServerRuleUnavailableException,
                                                                             ServerRuleUnsupportedException {
    return call(session, mailbox -> vacation(mailbox.getVacation(), zone == null ? zoneOf(mailbox) : zone));
  }

  /**
   * Writes the absence reply and reads it back. BlueMind answers each sender once
   * per absence, so the number of days is not kept, and it holds no script to
   * compare a hash with.
   */
  @Override
  public ServerVacation writeVacation(MailboxAclSession session, VacationSetting vacation, int days,
                                      String expectedScriptHash) throws ServerRuleUnavailableException,
                                                                 ServerRuleUnsupportedException {
    return call(session, mailbox -> {
      // Dates are sent as the epoch milliseconds of midnight in the mailbox's zone, and they are
      // read back in that same zone, so a written date returns unchanged.
      ZoneId zone = zoneOf(mailbox);
      // The days argument and the script hash are never sent. The answer is the reply read back
      // after the write, not the setting given.
      mailbox.setVacation(new BlueMindVacation(vacation.enabled(),
                                               epochMillis(vacation.start(), zone),
                                               epochMillis(vacation.end(), zone),
                                               vacation.subject(),
                                               vacation.text(),
                                               vacation.textHtml()));
      return vacation(mailbox.getVacation(), zone);
    });
  }

  @Override
  public ServerForwarding readForwarding(MailboxAclSession session) throws ServerRuleUnavailableException,
                                                                    ServerRuleUnsupportedException {
    return call(session, mailbox -> forwarding(mailbox.getForwarding()));
  }

  /**
   * Forwards to the destination, keeping a copy in the mailbox, and reads the
   * forward back; a blank destination stops forwarding. The third argument is
   * ignored: BlueMind holds no script to compare a hash with.
   */
  @Override
  public ForwardingChange writeForwarding(MailboxAclSession session, String destination,
                                          String expectedScriptHash) throws ServerRuleUnavailableException,
                                                                     ServerRuleUnsupportedException {
    // Stopping sends forwarding disabled, a local copy and an empty address set. Starting sends
    // the trimmed destination as the only address, always with a local copy.
    return call(session, mailbox -> {
      // The address read back is not compared with the one written: BlueMind may answer it in
      // another form.
      mailbox.setForwarding(StringUtils.isBlank(destination) ? new BlueMindForwarding(false, true, Set.of())
                                                             : new BlueMindForwarding(true, true, Set.of(destination.trim())));
      return new ForwardingChange(forwarding(mailbox.getForwarding()));
    });
  }

  @Override
  public ServerRuleSet listRules(MailboxAclSession session) throws ServerRuleUnavailableException,
                                                            ServerRuleUnsupportedException {
    return call(session, mailbox -> listing(mailbox.getRules()));
  }

  /**
   * Adds a rule without reference under the next free one, or replaces the rule
   * held under its reference in place, dropping any other rule under it.
   */
  @Override
  public ServerRuleSet saveRule(MailboxAclSession session, ServerRule rule,
                                String expectedHash) throws ServerRuleUnavailableException, ServerRuleConflictException,
                                                     ObjectNotFoundException, ServerRuleUnsupportedException {
    // The rule is validated before any session opens, so an invalid rule sends no request.
    ServerRule valid = rule.validated();
    // Hops are reconciled, never saved one by one.
    if (HopRef.isHopRef(valid.ref())) {
      throw new IllegalArgumentException(ACTION_INVALID);
    }
    return rules(session, mailbox -> {
      // Only rules of the exo client count here, for the hash, the references and the duplicates;
      // the rules of other clients are never written.
      List<BlueMindExoRule> exo = exoRules(mailbox.getRulesByClient(BlueMindRules.CLIENT));
      // The hash check comes before any write, so a stale caller gets a conflict and nothing
      // changes.
      checkHash(exo, expectedHash);
      List<BlueMindExoRule> under = under(exo, valid.ref());
      // A null reference means add. A non-null reference with nothing under it was never held or
      // was deleted meanwhile.
      if (valid.ref() != null && under.isEmpty()) {
        throw new ObjectNotFoundException(NOT_FOUND);
      }
      // Folders are fetched only when a move needs its target resolved, and are null when the
      // server has no folder list.
      List<BlueMindMailFolder> folders = moves(valid) ? folders(mailbox) : null;
      BlueMindRuleWrites writes = new BlueMindRuleWrites(mailbox);
      try {
        if (valid.ref() == null) {
          // With references 1 and 3 and a hop held, the new rule gets 4, which is written into its
          // client properties before the add.
          String ref = nextRef(exo);
          ObjectNode json = BlueMindRules.toBlueMind(valid.withRef(ref), folders);
          long id = writes.add(json);
          // settleRef runs after the add because it needs the new id to tell which of two rules
          // under the same reference came first.
          settleRef(mailbox, ref, id, json);
        } else {
          ObjectNode json = BlueMindRules.toBlueMind(valid, folders);
          // The earliest rule under the reference keeps its id; the others are dropped.
          update(writes, under.get(0), json);
          for (BlueMindExoRule duplicate : under.subList(1, under.size())) {
            writes.delete(duplicate);
          }
        }
        // All of the mailbox's rules are listed again, so the state, the foreign-script flag and
        // the hash reflect what BlueMind now holds.
        return listing(mailbox.getRules());
      } catch (Exception e) {
        writes.rollback();
        throw e;
      }
    });
  }

  /** Deletes every rule held under the reference, by its BlueMind id. */
  @Override
  public ServerRuleSet deleteRule(MailboxAclSession session, String ref,
                                  String expectedHash) throws ServerRuleUnavailableException, ServerRuleConflictException,
                                                       ObjectNotFoundException, ServerRuleUnsupportedException {
    if (HopRef.isHopRef(ref)) {
      throw new IllegalArgumentException(ACTION_INVALID);
    }
    return rules(session, mailbox -> {
      List<BlueMindExoRule> exo = exoRules(mailbox.getRulesByClient(BlueMindRules.CLIENT));
      checkHash(exo, expectedHash);
      List<BlueMindExoRule> under = under(exo, ref);
      // A null reference names no rule either.
      if (ref == null || under.isEmpty()) {
        throw new ObjectNotFoundException(NOT_FOUND);
      }
      BlueMindRuleWrites writes = new BlueMindRuleWrites(mailbox);
      try {
        // Every rule under the reference is deleted, so a reference held twice disappears
        // entirely.
        for (BlueMindExoRule held : under) {
          writes.delete(held);
        }
        return listing(mailbox.getRules());
      } catch (Exception e) {
        writes.rollback();
        throw e;
      }
    });
  }

  /** BlueMind applies each rule as it is written: publishing writes nothing and answers the rules. */
  @Override
  public ServerRuleSet publishRules(MailboxAclSession session,
                                    String expectedHash) throws ServerRuleUnavailableException, ServerRuleConflictException,
                                                         ObjectNotFoundException, ServerRuleUnsupportedException {
    // The rules are listed once and used both for the hash check and for the answer.
    return rules(session, mailbox -> {
      List<ObjectNode> listed = mailbox.getRules();
      checkHash(exoRules(listed), expectedHash);
      return listing(listed);
    });
  }

  /**
   * Holds exactly the given hops: each one held in another shape is updated, each
   * one missing is added, and every other hop is removed. A user's rule may be
   * added, under the next free reference, and the rules under another reference
   * removed, in the same change. Updates come first, then additions, removals
   * last; a failure undoes all of them.
   */
  @Override
  public ReconcileReport reconcile(MailboxAclSession session, List<HopRef> hops, ServerRule added, String removedRef,
                                   String expectedHash) throws ServerRuleUnavailableException, ServerRuleConflictException,
                                                        ObjectNotFoundException, ServerRuleUnsupportedException {
    // The user's rule and every hop are validated before a session opens, so a bad request sends
    // nothing.
    ServerRule user = added == null ? null : added.validated();
    if (user != null && HopRef.isHopRef(user.ref())) {
      throw new IllegalArgumentException(ACTION_INVALID);
    }
    Map<String, ServerRule> requested = new LinkedHashMap<>();
    // A hop given twice keeps its later rule. The map keeps the hops' order for the writes below.
    for (HopRef hop : hops) {
      requested.put(hop.ref(), hop.toRule().validated());
    }
    return rules(session, mailbox -> {
      List<BlueMindExoRule> exo = exoRules(mailbox.getRulesByClient(BlueMindRules.CLIENT));
      checkHash(exo, expectedHash);
      // Only readable rules are tested for shape, so an unreadable rule under a hop's reference
      // does not block the change and is overwritten below.
      for (ServerRule hop : requested.values()) {
        // A user's rule held under a hop's reference is not the hop's to replace.
        if (under(exo, hop.ref()).stream().anyMatch(held -> held.readable() && !hopShaped(held.rule()))) {
          throw new IllegalArgumentException(RULE_INVALID);
        }
      }
      List<BlueMindMailFolder> folders = user != null && moves(user) ? folders(mailbox) : null;
      // Every document is built before the first write, so a rule that does not translate writes
      // nothing.
      Map<String, ObjectNode> documents = new LinkedHashMap<>();
      for (ServerRule hop : requested.values()) {
        documents.put(hop.ref(), BlueMindRules.toBlueMind(hop, folders));
      }
      // The user's reference is drawn from the rules read before any hop is added. Hop references
      // are not numbered, so the added hops do not shift it.
      String ref = user == null ? null : nextRef(exo);
      ObjectNode userDocument = user == null ? null : BlueMindRules.toBlueMind(user.withRef(ref), folders);

      List<String> published = new ArrayList<>();
      List<String> removed = new ArrayList<>();
      BlueMindRuleWrites writes = new BlueMindRuleWrites(mailbox);
      try {
        for (ServerRule hop : requested.values()) {
          List<BlueMindExoRule> held = under(exo, hop.ref());
          // A hop is rewritten when its earliest held rule is unreadable or differs from the
          // request, for example a changed tag. Equal hops are left alone and are not reported as
          // published.
          if (!held.isEmpty() && !(held.get(0).readable() && held.get(0).rule().equals(hop))) {
            update(writes, held.get(0), documents.get(hop.ref()));
            published.add(hop.ref());
          }
        }
        for (ServerRule hop : requested.values()) {
          // This tests the snapshot read at the start, so hops updated by the loop above are not
          // added again.
          if (under(exo, hop.ref()).isEmpty()) {
            writes.add(documents.get(hop.ref()));
            published.add(hop.ref());
          }
        }
        if (userDocument != null) {
          // The reported reference is the one settleRef leaves the rule under, which moves past
          // ref when another rule with a lower id holds it.
          published.add(settleRef(mailbox, ref, writes.add(userDocument), userDocument));
        }
        for (BlueMindExoRule held : exo) {
          // Held hops that are not requested are deleted, and so is every rule under removedRef,
          // whether a hop or a user's rule.
          boolean dropped = HopRef.isHopRef(held.ref()) && !requested.containsKey(held.ref());
          if (dropped || held.ref().equals(removedRef)) {
            writes.delete(held);
            // A reference is reported once, even when several rules under it were deleted.
            if (!removed.contains(held.ref())) {
              removed.add(held.ref());
            }
          }
        }
        return new ReconcileReport(published, removed, listing(mailbox.getRules()));
      } catch (Exception e) {
        writes.rollback();
        throw e;
      }
    });
  }

  /** eXo's rules among the listed ones, in listing order, readable or not. */
  static List<BlueMindExoRule> exoRules(List<ObjectNode> listed) {
    // toExoRule keeps unreadable rules, so they still count towards the hash, the references and
    // the listing state.
    return listed.stream().filter(BlueMindRules::isExos).map(BlueMindRules::toExoRule).toList();
  }

  /**
   * Gives the rule just added under the reference its own reference: while an
   * earlier rule (a lower id) holds the same one, the rule moves to the next free
   * reference. The other writer moves its own rule, so only this one is written.
   *
   * @return the reference the rule is left under
   */
  static String settleRef(BlueMindMailbox mailbox, String ref, long id, ObjectNode rule) {
    // Example: the rule with id 9 is added under reference 4 while the rule with id 7 also holds
    // 4. The loop moves id 9 to reference 5 and rewrites it. If a rule with a lower id then holds
    // 5, it moves again, up to MAX_MOVES rounds.
    String settled = ref;
    for (int moves = 0; moves < MAX_MOVES; moves++) {
      // The rules are read again each round, so a reference taken by another writer in the
      // meantime is seen.
      List<BlueMindExoRule> held = exoRules(mailbox.getRulesByClient(BlueMindRules.CLIENT));
      String taken = settled;
      if (held.stream().noneMatch(other -> other.id() < id && taken.equals(other.ref()))) {
        return settled;
      }
      // nextRef also counts this rule's own current reference, so the new reference is above it
      // too.
      settled = nextRef(held);
      ((ObjectNode) rule.path("clientProperties")).put(BlueMindRules.REF_KEY, settled);
      // Only the client property changes; the rest of the document stays as it was added.
      mailbox.updateRule(id, rule);
    }
    // A store that keeps every reference taken is given up on: the rule stays where it moved last.
    return settled;
  }

  /** Runs a rule job, carrying its checked refusals through the transport. */
  private <T> T rules(MailboxAclSession session, BlueMindRulesJob<T> job) throws ServerRuleUnavailableException,
                                                                          ServerRuleConflictException,
                                                                          ObjectNotFoundException,
                                                                          ServerRuleUnsupportedException {
    try {
      // Checked exceptions cannot leave the Function that call takes, so they are wrapped in
      // BlueMindRuleRefusal here and unwrapped outside as the three declared types.
      return call(session, mailbox -> {
        try {
          return job.run(mailbox);
        } catch (RuntimeException e) {
          throw e;
        } catch (Exception e) {
          throw new BlueMindRuleRefusal(e);
        }
      });
    } catch (BlueMindRuleRefusal refusal) {
      throw refusal.rethrow(ServerRuleConflictException.class, ObjectNotFoundException.class,
                            ServerRuleUnsupportedException.class);
    }
  }

  /**
   * Runs a job in one BlueMind session of the session's account, and tells
   * BlueMind's failures as the host's.
   */
  private <T> T call(MailboxAclSession session, Function<BlueMindMailbox, T> job) throws ServerRuleUnavailableException,
                                                                                  ServerRuleUnsupportedException {
    // Server and credentials are resolved before the transport is called, so a missing one sends
    // no request.
    MailAccountSource source = new MailAccountSource(session, server(session), credentials(session));
    try {
      // The specific BlueMind exceptions are caught before BlueMindException, so only failures
      // that none of them matches are reported as unreachable.
      return transport.call(source, job);
    } catch (BlueMindAuthenticationException e) {
      // Only an authentication refusal is reported back to the account source; other failures
      // leave it alone.
      source.reportRefusal();
      throw unavailable(AUTHENTICATION_FAILED, e);
    } catch (BlueMindLoginNotFoundException e) {
      throw unavailable(SERVER_NOT_CONFIGURED, e);
    } catch (BlueMindNotFoundException e) {
      // A 404 on a rule read: the server has no per-rule API.
      LOG.debug("BlueMind failed: {} {}", e.getClass().getSimpleName(), e.getMessage());
      throw new ServerRuleUnsupportedException(UNSUPPORTED);
    } catch (BlueMindRefusedException | BlueMindForbiddenException e) {
      // The key is said, never the server's text.
      LOG.debug("BlueMind failed: {} {}", e.getClass().getSimpleName(), e.getMessage());
      throw new ServerRuleUnsupportedException(SERVER_REFUSED);
    } catch (BlueMindException e) {
      throw unavailable(SERVER_UNREACHABLE, e);
    } catch (UnsupportedOperationException e) {
      // The mail credentials are not a login and password.
      throw unavailable(AUTHENTICATION_FAILED, e);
    }
  }

  /**
   * This logs only the class and message at debug level and returns the exception without throwing
   * it, so callers write throw unavailable(...).
   */
  private static ServerRuleUnavailableException unavailable(String key, RuntimeException e) {
    LOG.debug("BlueMind failed: {} {}", e.getClass().getSimpleName(), e.getMessage());
    return new ServerRuleUnavailableException(key);
  }

  /** The connector's BlueMind server ({@link BlueMindEndpoint}). */
  private static URI server(MailboxAclSession session) throws ServerRuleUnavailableException {
    try {
      // An IllegalStateException from the lookup means the connector names no usable server.
      return BlueMindEndpoint.serverOf(session.connector());
    } catch (IllegalStateException e) {
      LOG.debug("No usable BlueMind server for the rules of {}: {}", session.username(), e.getMessage());
      throw new ServerRuleUnavailableException(SERVER_NOT_CONFIGURED);
    }
  }

  /** The session's mail credentials, read once per verb, which must name a user and a password. */
  private static PasswordAuthentication credentials(MailboxAclSession session) throws ServerRuleUnavailableException {
    PasswordAuthentication credentials = session.mailCredentials();
    // A blank user name or an empty password is refused. A password made only of spaces passes,
    // because only emptiness is tested.
    if (credentials != null && !StringUtils.isBlank(credentials.getUserName())
        && !StringUtils.isEmpty(credentials.getPassword())) {
      return credentials;
    }
    throw new ServerRuleUnavailableException(AUTHENTICATION_FAILED);
  }

  /** Whether a read answers, a 404 meaning the server does not offer it. */
  private static boolean answers(Runnable read) {
    // Only a 404 counts as absent. Any other exception propagates and fails the whole probe.
    try {
      read.run();
      return true;
    } catch (BlueMindNotFoundException e) {
      return false;
    }
  }

  /** The mailbox's folders; none when the server has no list, so a move does not resolve. */
  private static List<BlueMindMailFolder> folders(BlueMindMailbox mailbox) {
    try {
      return mailbox.getFolders();
    } catch (BlueMindNotFoundException e) {
      return null;
    }
  }

  /** Updates a held rule; a rule gone meanwhile was changed outside eXo. */
  private static void update(BlueMindRuleWrites writes, BlueMindExoRule held,
                             ObjectNode json) throws ServerRuleConflictException {
    try {
      writes.update(held, json);
    } catch (BlueMindNotFoundException e) {
      throw new ServerRuleConflictException(MODIFIED_OUTSIDE);
    }
  }

  /** eXo's rules as listed: the readable ones, the state, the foreign script ahead of them and the hash. */
  private static ServerRuleSet listing(List<ObjectNode> listed) {
    // The state is NONE with no eXo rules, OWN when all are readable, and UNREADABLE otherwise.
    // For example, three eXo rules with one unreadable list two rules as UNREADABLE.
    List<BlueMindExoRule> exo = exoRules(listed);
    List<ServerRule> rules = exo.stream().filter(BlueMindExoRule::readable).map(BlueMindExoRule::rule).toList();
    ServerRulesState state;
    if (exo.isEmpty()) {
      state = ServerRulesState.NONE;
    } else {
      state = rules.size() == exo.size() ? ServerRulesState.OWN : ServerRulesState.UNREADABLE;
    }
    // The hash covers all of eXo's rules, readable or not, which is the same list checkHash hashes
    // on the caller's next verb.
    return new ServerRuleSet(rules, state, webmailRunsFirst(listed) ? FOREIGN_SCRIPT_NAME : null,
                             BlueMindRules.hash(exo));
  }

  /** Whether an active webmail rule is listed before eXo's first rule. */
  private static boolean webmailRunsFirst(List<ObjectNode> listed) {
    // The scan stops at eXo's first rule, so a webmail rule listed after it is not reported.
    for (ObjectNode rule : listed) {
      if (BlueMindRules.isExos(rule)) {
        return false;
      }
      if (BlueMindRules.isActiveWebmailRule(rule)) {
        return true;
      }
    }
    return false;
  }

  /** A stale hash is refused; no hash, or a mailbox without eXo's rules, is not checked. */
  private static void checkHash(List<BlueMindExoRule> exo, String expectedHash) throws ServerRuleConflictException {
    String current = BlueMindRules.hash(exo);
    // A conflict needs both hashes to be non-null and different, so a caller without a hash always
    // passes.
    if (expectedHash != null && current != null && !expectedHash.equals(current)) {
      throw new ServerRuleConflictException(MODIFIED_OUTSIDE);
    }
  }

  /** The rules held under a reference, earliest (lowest id) first. */
  private static List<BlueMindExoRule> under(List<BlueMindExoRule> exo, String ref) {
    // Objects.equals makes a null reference match rules held without one. Sorting by id puts first
    // the rule whose id is kept on update.
    return exo.stream()
              .filter(rule -> Objects.equals(ref, rule.ref()))
              .sorted(Comparator.comparingLong(BlueMindExoRule::id))
              .toList();
  }

  /** One above the highest numbered reference held; hop references are not numbered. */
  private static String nextRef(List<BlueMindExoRule> exo) {
    // Only all-digit references count, so hop references are skipped. References 2 and 10 plus a
    // hop give 11, and a list with no numbered reference gives 1.
    long highest = exo.stream()
                      .map(BlueMindExoRule::ref)
                      .filter(ref -> ref.chars().allMatch(Character::isDigit))
                      .mapToLong(Long::parseLong)
                      .max()
                      .orElse(0L);
    return String.valueOf(highest + 1);
  }

  private static boolean moves(ServerRule rule) {
    // Folders are fetched only for a rule that has at least one move action.
    return rule.actions().stream().anyMatch(action -> "MOVE_TO_FOLDER".equals(action.type()));
  }

  /** The shape every hop is written in: one action, a tag. */
  private static boolean hopShaped(ServerRule rule) {
    // reconcile uses this to tell a hop it may overwrite from a user's rule held under the same
    // reference.
    return rule.actions().size() == 1 && "TAG".equals(rule.actions().get(0).type());
  }

  private static ServerVacation vacation(BlueMindVacation vacation, ZoneId zone) {
    // BlueMind keeps one absence reply per mailbox, whoever wrote it.
    VacationSetting setting = new VacationSetting(vacation.enabled(),
                                                  date(vacation.start(), zone),
                                                  date(vacation.end(), zone),
                                                  vacation.subject(),
                                                  vacation.text(),
                                                  vacation.textHtml());
    // The stored dates and texts are returned even when the reply is off; only the state says
    // whether it is on.
    return new ServerVacation(vacation.enabled() ? VacationState.OWN : VacationState.NONE, setting, null);
  }

  private static ServerForwarding forwarding(BlueMindForwarding forwarding) {
    // Only the first address of BlueMind's set is reported. Forwarding counts as on only when it
    // is enabled and an address exists.
    String destination = forwarding.emails().stream().findFirst().orElse(null);
    boolean on = forwarding.enabled() && destination != null;
    return new ServerForwarding(on ? ForwardingState.SERVER_FORWARD : ForwardingState.NONE, destination,
                                forwarding.localCopy());
  }

  /** The mailbox's own zone, UTC when BlueMind names none. */
  private static ZoneId zoneOf(BlueMindMailbox mailbox) {
    String zone = mailbox.timeZone();
    // A blank zone falls back to UTC. ZoneId.of throws on a zone name it does not know, which
    // fails the verb.
    return StringUtils.isBlank(zone) ? ZoneOffset.UTC : ZoneId.of(zone);
  }

  private static LocalDate date(Long epochMillis, ZoneId zone) {
    // A null epoch value stays null, so an absence without a start or end has no date.
    return epochMillis == null ? null : LocalDate.ofInstant(Instant.ofEpochMilli(epochMillis), zone);
  }

  private static Long epochMillis(LocalDate date, ZoneId zone) {
    // Midnight at the start of the day in the given zone, the inverse of date() for that same
    // zone.
    return date == null ? null : date.atStartOfDay(zone).toInstant().toEpochMilli();
  }

}
