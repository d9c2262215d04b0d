package org.welvelix.bluemind.mail.service;

import java.util.ArrayDeque;
import java.util.Deque;

import org.welvelix.bluemind.client.exception.BlueMindNotFoundException;
import org.welvelix.bluemind.mail.model.BlueMindExoRule;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;

import tools.jackson.databind.node.ObjectNode;

/**
 * Records each rule write along with the step that undoes it, so that a change
 * failing part-way can be rolled back.
 */
public class BlueMindRuleWrites {

  private static final Log LOG = ExoLogger.getLogger(BlueMindRuleWrites.class);

  private final BlueMindMailbox mailbox;

  /**
   * Steps are pushed onto the front, so rollback runs them newest first. An add followed by an
   * update undoes the update before deleting.
   */
  private final Deque<Runnable> undo = new ArrayDeque<>();

  public BlueMindRuleWrites(BlueMindMailbox mailbox) {
    this.mailbox = mailbox;
  }

  /** Adds a rule; undone by deleting it. */
  public long add(ObjectNode rule) {
    long id = mailbox.addRule(rule);
    undo.push(() -> mailbox.deleteRule(id));
    return id;
  }

  /** Updates a held rule; undone by writing its previous document back. */
  public void update(BlueMindExoRule held, ObjectNode rule) {
    // The undo step is recorded only after the write succeeds, so a failed write is never undone.
    mailbox.updateRule(held.id(), rule);
    // The id is dropped because updateRule and addRule take or assign it separately.
    ObjectNode previous = withoutId(held.raw());
    undo.push(() -> mailbox.updateRule(held.id(), previous));
  }

  /**
   * Deletes a held rule; undone by adding its previous document again. A rule
   * that is already gone is skipped.
   */
  public void delete(BlueMindExoRule held) {
    try {
      mailbox.deleteRule(held.id());
    } catch (BlueMindNotFoundException e) {
      LOG.debug("eXo's BlueMind rule {} was already gone", held.id());
      return;
    }
    ObjectNode previous = withoutId(held.raw());
    // Re-adding gets a new id from BlueMind, so held.id() no longer names the restored rule.
    undo.push(() -> mailbox.addRule(previous));
  }

  /** Undoes the recorded writes, most recent first. */
  public void rollback() {
    while (!undo.isEmpty()) {
      Runnable step = undo.pop();
      try {
        // A failing step is logged and skipped so the remaining steps still run. The deque ends
        // empty either way.
        step.run();
      } catch (RuntimeException e) {
        LOG.warn("eXo could not undo a write to its BlueMind rules after a failed change: {}",
            e.getClass().getSimpleName());
      }
    }
  }

  // a copy of the raw rule without its id
  private static ObjectNode withoutId(ObjectNode raw) {
    ObjectNode copy = raw.deepCopy();
    copy.remove("id");
    return copy;
  }

}
