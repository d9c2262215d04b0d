/*
 * Stands in for the BlueMind HTTP transport with one in-memory mailbox, which every job passed to
 * call runs against. Every mailbox verb first passes through enter, which records the verb, bumps
 * its per-verb count and throws any fault armed for that count or for the verb. Rules are stored
 * as deep copies stamped with ids counted up from 5000, and are listed generic first. One-shot
 * hooks let a test change the held rules in the middle of an add or an update. The sharing verbs
 * always throw UnsupportedOperationException.
 */
package org.welvelix.bluemind.mail.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.welvelix.bluemind.client.BlueMindAccountSource;
import org.welvelix.bluemind.client.exception.BlueMindNotFoundException;
import org.welvelix.bluemind.client.model.BlueMindAclEntry;
import org.welvelix.bluemind.client.model.BlueMindDirectoryEntry;
import org.welvelix.bluemind.client.model.BlueMindForwarding;
import org.welvelix.bluemind.client.model.BlueMindMailFolder;
import org.welvelix.bluemind.client.model.BlueMindMailboxSubscription;
import org.welvelix.bluemind.client.model.BlueMindSharedContainer;
import org.welvelix.bluemind.client.model.BlueMindVacation;

import tools.jackson.databind.node.ObjectNode;

/**
 * An in-memory BlueMind mailbox behind a transport: it holds rules and folders,
 * records every call by the name of its mailbox verb, and fails a verb on demand.
 *
 * <p>Rules go in and come out as copies, so a snapshot taken by a test never
 * changes under it. They are listed as BlueMind lists them: the generic rules
 * first, then the reply's and the forward's rows, each in the order held.
 */
public final class FakeBlueMindTransport implements BlueMindMailboxTransport {

  /** Ids handed to added rules start here, above the ids the tests hold their rules under. */
  private static final long FIRST_ID = 5000L;

  /**
   * Rules in the order they were added; updates keep a rule's position. Every entry is a private
   * copy carrying an "id".
   */
  private final List<ObjectNode> held = new ArrayList<>();

  /**
   * The log that calls() copies: "login" for each job, then each mailbox verb, including the ones
   * that then threw.
   */
  private final List<String> calls = new ArrayList<>();

  /**
   * Calls per verb, counted from 1 and never reset, so failAt's n counts every call since
   * construction.
   */
  private final Map<String, Integer> counts = new HashMap<>();

  /**
   * Standing faults set by fail(); they fire on every call until disarmed with null.
   */
  private final Map<String, RuntimeException> faults = new HashMap<>();

  /** Faults armed for the n-th call of a verb, by verb, then by n. */
  private final Map<String, Map<Integer, RuntimeException>> faultsAt = new HashMap<>();

  /**
   * One mailbox serves every job, so state written by one call is seen by the next.
   */
  private final Mailbox mailbox = new Mailbox();

  private List<BlueMindMailFolder> folders = List.of();

  /**
   * Starts disabled, so a read before any write returns a switched-off reply.
   */
  private BlueMindVacation vacation = new BlueMindVacation(false, null, null, null, null, null);

  private BlueMindForwarding forwarding = new BlueMindForwarding(false, true, null);

  /**
   * Grows with each add and never goes back, so ids are not reused after a delete.
   */
  private long nextId = FIRST_ID;

  /**
   * Both hooks are one-shot: the verb clears its hook before running it.
   */
  private Runnable beforeNextAdd;

  private Runnable beforeNextUpdate;

  public FakeBlueMindTransport() {
    // an empty mailbox
  }

  /**
   * Records "login" before the job, so calls() shows one login for each call made here, however
   * many verbs the job runs.
   */
  @Override
  public <T> T call(BlueMindAccountSource account, Function<BlueMindMailbox, T> job) {
    // Every job starts with a login, as over HTTP; the account's material is never read.
    calls.add("login");
    return job.apply(mailbox);
  }

  /** Replaces the rules held. */
  public void holdRules(List<ObjectNode> rules) {
    held.clear();
    // Copies on the way in, so a test that later mutates its nodes does not change what is held.
    rules.forEach(rule -> held.add(rule.deepCopy()));
  }

  public void holdFolders(List<BlueMindMailFolder> folders) {
    // List.copyOf throws on a null element and leaves the fake's list fixed against later changes
    // to the caller's list.
    this.folders = List.copyOf(folders);
  }

  /** A copy of the rules held, in listing order. */
  public List<ObjectNode> rules() {
    // Two passes over held: first the GENERIC rules, then all others, each in held order. For held
    // [reply, genericA, forward, genericB] this gives [genericA, genericB, reply, forward].
    List<ObjectNode> listed = new ArrayList<>();
    // Stable: each group keeps the order the rules are held in.
    held.stream().filter(FakeBlueMindTransport::generic).forEach(rule -> listed.add(rule.deepCopy()));
    held.stream().filter(rule -> !generic(rule)).forEach(rule -> listed.add(rule.deepCopy()));
    return listed;
  }

  /** "login", then the mailbox verbs called, since construction. */
  public List<String> calls() {
    return new ArrayList<>(calls);
  }

  /** Runs once, inside the next addRule, before the rule is added. */
  public void beforeNextAdd(Runnable hook) {
    this.beforeNextAdd = hook;
  }

  /** Runs once, inside the next updateRule, before the rule is replaced. */
  public void beforeNextUpdate(Runnable hook) {
    this.beforeNextUpdate = hook;
  }

  /** Every later call of the verb throws the fault; a null fault disarms the verb. */
  public void fail(String verb, RuntimeException fault) {
    if (fault == null) {
      faults.remove(verb);
    } else {
      faults.put(verb, fault);
    }
  }

  /** The n-th call of the verb, counted from construction and from 1, throws the fault. */
  public void failAt(String verb, int n, RuntimeException fault) {
    // Keeps the fault after it fires, but the count only grows, so it fires on the n-th call
    // alone. A fault for n also takes precedence over one armed by fail().
    faultsAt.computeIfAbsent(verb, name -> new HashMap<>()).put(n, fault);
  }

  private static boolean generic(ObjectNode rule) {
    // A rule whose "type" is anything but "GENERIC", or has no type, is listed in the second
    // group.
    return "GENERIC".equals(rule.path("type").asString());
  }

  // records the call, then throws the fault armed for it, if any
  private void enter(String verb) {
    // The verb is logged and counted before any fault is thrown, so failed calls still show in
    // calls() and advance n. With failAt("addRule", 2, f), the first add succeeds, the second
    // throws and the third succeeds.
    calls.add(verb);
    int n = counts.merge(verb, 1, Integer::sum);
    RuntimeException fault = faultsAt.getOrDefault(verb, Map.of()).get(n);
    if (fault == null) {
      fault = faults.get(verb);
    }
    if (fault != null) {
      throw fault;
    }
  }

  private static void run(Runnable hook) {
    if (hook != null) {
      hook.run();
    }
  }

  private int indexOf(long id) {
    for (int i = 0; i < held.size(); i++) {
      // The first rule whose "id" matches wins.
      if (held.get(i).path("id").asLong() == id) {
        return i;
      }
    }
    // Reached when no held rule has the id, so an update or delete of an unknown id throws after
    // the call is recorded.
    throw new BlueMindNotFoundException("fake: no rule " + id);
  }

  /** The mailbox the jobs are run against. */
  private final class Mailbox implements BlueMindMailbox {

    @Override
    public String timeZone() {
      // Fixed, so date handling in tests does not depend on the JVM's zone.
      return "UTC";
    }

    @Override
    public BlueMindVacation getVacation() {
      enter("getVacation");
      // Returns the stored object itself, not a copy.
      return vacation;
    }

    @Override
    public void setVacation(BlueMindVacation vacation) {
      enter("setVacation");
      FakeBlueMindTransport.this.vacation = vacation;
    }

    @Override
    public BlueMindForwarding getForwarding() {
      enter("getForwarding");
      return forwarding;
    }

    @Override
    public void setForwarding(BlueMindForwarding forwarding) {
      enter("setForwarding");
      FakeBlueMindTransport.this.forwarding = forwarding;
    }

    @Override
    public String userUid() {
      return "fake-user";
    }

    @Override
    public List<ObjectNode> getRules() {
      enter("getRules");
      return rules();
    }

    @Override
    public List<ObjectNode> getRulesByClient(String client) {
      enter("getRulesByClient");
      // Filters the listing order, so the generic-first grouping also holds for one client's
      // rules.
      return rules().stream().filter(rule -> client.equals(rule.path("client").asString())).toList();
    }

    @Override
    public long addRule(ObjectNode rule) {
      enter("addRule");
      Runnable hook = beforeNextAdd;
      // Cleared before the hook runs, so a hook that itself calls addRule does not run again.
      beforeNextAdd = null;
      run(hook);
      // The id is taken after the hook, so rules the hook adds get lower ids than this one.
      long id = nextId++;
      // Any "id" in the incoming rule is overwritten by the assigned one.
      held.add(rule.deepCopy().put("id", id));
      return id;
    }

    @Override
    public void updateRule(long id, ObjectNode rule) {
      enter("updateRule");
      Runnable hook = beforeNextUpdate;
      beforeNextUpdate = null;
      run(hook);
      // indexOf runs after the hook, so a hook that deletes the target makes this update throw
      // BlueMindNotFoundException.
      held.set(indexOf(id), rule.deepCopy().put("id", id));
    }

    @Override
    public void deleteRule(long id) {
      enter("deleteRule");
      held.remove(indexOf(id));
    }

    @Override
    public List<BlueMindMailFolder> getFolders() {
      enter("getFolders");
      // Returns the list stored by holdFolders; it is unmodifiable.
      return folders;
    }

    // Sharing is not the rule engine's: these refuse, as RacingMailbox refuses what it does not serve.

    @Override
    public List<BlueMindAclEntry> getAcls() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void setAcls(List<BlueMindAclEntry> entries) {
      throw new UnsupportedOperationException();
    }

    @Override
    public BlueMindDirectoryEntry findByEmail(String email) {
      throw new UnsupportedOperationException();
    }

    @Override
    public BlueMindDirectoryEntry findByUid(String uid) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void subscribeToMailbox(String ownerUid) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void unsubscribeFromMailbox(String ownerUid) {
      throw new UnsupportedOperationException();
    }

    @Override
    public List<BlueMindMailboxSubscription> mailboxSubscriptions() {
      throw new UnsupportedOperationException();
    }

    @Override
    public List<BlueMindAclEntry> getFolderAcl(String folderUid) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void setFolderAcl(String folderUid, List<BlueMindAclEntry> entries) {
      throw new UnsupportedOperationException();
    }

    @Override
    public List<BlueMindSharedContainer> getSharedFolders() {
      throw new UnsupportedOperationException();
    }
  }
}
