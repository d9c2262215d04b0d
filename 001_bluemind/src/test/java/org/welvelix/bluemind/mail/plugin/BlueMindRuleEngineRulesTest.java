package org.welvelix.bluemind.mail.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import java.util.ArrayList;
import java.util.List;

import javax.mail.PasswordAuthentication;

import org.welvelix.bluemind.client.exception.BlueMindNotFoundException;
import org.welvelix.bluemind.client.exception.BlueMindRefusedException;
import org.welvelix.bluemind.client.exception.BlueMindUnreachableException;
import org.welvelix.bluemind.client.model.BlueMindAclEntry;
import org.welvelix.bluemind.client.model.BlueMindDirectoryEntry;
import org.welvelix.bluemind.client.model.BlueMindForwarding;
import org.welvelix.bluemind.client.model.BlueMindMailFolder;
import org.welvelix.bluemind.client.model.BlueMindMailboxSubscription;
import org.welvelix.bluemind.client.model.BlueMindSharedContainer;
import org.welvelix.bluemind.client.model.BlueMindVacation;
import org.welvelix.bluemind.mail.service.BlueMindMailbox;
import org.welvelix.bluemind.mail.service.BlueMindRuleRefusal;
import org.welvelix.bluemind.mail.service.FakeBlueMindTransport;
import org.welvelix.bluemind.mail.util.BlueMindRules;
import org.welvelix.bluemind.mail.util.RuleTranscripts;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.emailConnector.exception.ServerRuleConflictException;
import org.welvelix.emailConnector.exception.ServerRuleUnavailableException;
import org.welvelix.emailConnector.exception.ServerRuleUnsupportedException;
import org.welvelix.emailConnector.model.EmailConnector;
import org.welvelix.emailConnector.model.HopRef;
import org.welvelix.emailConnector.model.ReconcileReport;
import org.welvelix.emailConnector.model.ServerRule;
import org.welvelix.emailConnector.model.ServerRuleCapabilities;
import org.welvelix.emailConnector.model.ServerRuleSet;
import org.welvelix.emailConnector.model.ServerRulesState;
import org.welvelix.emailConnector.service.acl.MailCredentialsRefusal;
import org.welvelix.emailConnector.service.acl.MailboxAclSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.node.ObjectNode;

/**
 * The rule engine against a fake BlueMind.
 *
 * <p>A foreign rule must come out of every save unchanged. Saves are therefore
 * asserted on the foreign rules and, where it matters, on the full call sequence.
 *
 * <p>The rules are handed to the fake as JSON, and any endpoint can be made to
 * fail with a given transport fault.
 */
public class BlueMindRuleEngineRulesTest {

    private static final long CONNECTOR_ID = 95L;
    private static final String LOGIN = "jdoe@demo.example";

    private FakeBlueMindTransport bluemind;
    private BlueMindRuleEngine engine;
    private MailboxAclSession session;
    private List<ObjectNode> webmail;

    @BeforeEach
    public void setUp() {
        // The engine reads the core URL from this per-connector property. It is cleared in
        // tearDown so it does not leak into other tests.
        System.setProperty("email.connector.bluemind.coreUrl." + CONNECTOR_ID,
                           "https://webmail.demo.example/api");

        bluemind = new FakeBlueMindTransport();
        // The foreign rules of a captured mailbox, handed in as BlueMind returns them.
        webmail = new ArrayList<>();
        // The captured mailbox must hold at least three webmail rules, since the tests use index 0
        // and the rows at 1 and 2.
        RuleTranscripts.json("bluemind-rest-rules-webmail-only.captured.json")
                       .forEach(rule -> webmail.add((ObjectNode) rule));
        bluemind.holdRules(webmail);
        // PROJETS' id 487897 is what a move to "PROJETS" must resolve to.
        bluemind.holdFolders(List.of(new BlueMindMailFolder(487897L, "PROJETS", "6b04ee68-0c2b-4d7f-b3cc-fd4946282ce7"),
                                     new BlueMindMailFolder(20860L, "Junk", "j")));

        engine = new BlueMindRuleEngine(bluemind);
        EmailConnector connector = new EmailConnector();
        connector.setId(CONNECTOR_ID);
        session = new MailboxAclSession(connector, "jdoe", LOGIN, null, null,
                                        () -> new PasswordAuthentication(LOGIN, "secret"),
                                        mock(MailCredentialsRefusal.class));
    }

    @AfterEach
    public void tearDown() {
        System.clearProperty("email.connector.bluemind.coreUrl." + CONNECTOR_ID);
    }

    // ------------------------------------------------------------------
    // Story: an eXo rule next to the rules of the other clients
    // ------------------------------------------------------------------

    @Test
    public void testNoRuleOfEXosListsNone() throws Exception {
        // A mailbox without any rule of eXo's lists none.
        ServerRuleSet none = engine.listRules(session);
        assertEquals(List.of(), none.rules());
        assertEquals(ServerRulesState.NONE, none.state());
        // The foreign rules held in the mailbox are reported by name.
        assertEquals("BlueMind", none.foreignScriptName());
        assertNull(none.scriptHash());
        // A listing reads getRules only and never getRulesByClient.
        assertEquals(List.of("login", "getRules"), bluemind.calls());

        // …and a mailbox that has nothing at all owes no notice of any kind.
        bluemind.holdRules(List.of());
        assertNull(engine.listRules(session).foreignScriptName());
    }

    @Test
    public void testANewRuleGoesAfterTheWebmailsAndTouchesNone() throws Exception {
        // A rule added to a mailbox already carrying a webmail's rules leaves them untouched.
        ServerRuleSet saved = engine.saveRule(session, rule(null, "From the boss", star()), null);

        List<ObjectNode> held = bluemind.rules();
        // The fake lists eXo's rules right after the webmail's first rule. That puts the new rule
        // at index 1 and pushes the webmail's next two rows to 2 and 3.
        assertEquals(webmail.get(0), held.get(0), "the webmail's rule is untouched, first");
        assertEquals(webmail.subList(1, 3), held.subList(2, 4), "the reply's and the forward's rows are untouched");
        // …and the addition lands right after the webmail's first rule.
        ObjectNode exo = held.get(1);
        assertEquals("exo", exo.path("client").asString());
        assertEquals("1", exo.path("clientProperties").path("exoRef").asString());

        assertEquals(List.of(rule("1", "From the boss", star())), saved.rules());
        assertEquals(ServerRulesState.OWN, saved.state());
        assertEquals("BlueMind", saved.foreignScriptName());
        // The hash covers only eXo's rules in the held list, so foreign rules changing does not
        // stale it.
        assertEquals(BlueMindRules.hash(BlueMindRuleEngine.exoRules(held)), saved.scriptHash());

        // The read before addRule picks the reference and the one after it checks that nobody took
        // the same one. The final getRules builds the listing.
        assertEquals(List.of("login", "getRulesByClient", "addRule", "getRulesByClient", "getRules"),
                     bluemind.calls());
    }

    @Test
    public void testANewRulesReferenceFollowsTheHighest() throws Exception {
        // The next reference follows the highest one held.
        hold(rule("1", "one", star()), rule("3", "three", star()), hop("hop-9"));

        engine.saveRule(session, rule(null, "four", star()), null);

        // The next reference follows the highest number, not the count: "1" and "3" give "4",
        // where counting the two numbered rules would give "3". Hop references are left out of the
        // numbering.
        assertEquals(List.of("1", "3", "hop-9", "4"), refs());
    }

    @Test
    public void testTwoNewRulesSavedAtOnceKeepTheirOwnReferences() throws Exception {
        // Another writer adds a rule under the same reference while this one is saved:
        // each rule ends up with its own reference.
        ObjectNode racing = BlueMindRules.toBlueMind(rule("1", "the other tab's", star()), null).put("id", 4900L);
        // Runs just before the engine's addRule, as a writer in another tab would. The engine has
        // already picked "1" when this rule lands under "1".
        bluemind.beforeNextAdd(() -> {
            List<ObjectNode> held = new ArrayList<>(bluemind.rules());
            held.add(racing);
            bluemind.holdRules(held);
        });

        ServerRuleSet saved = engine.saveRule(session, rule(null, "this tab's", star()), null);

        assertEquals(List.of("1", "2"), refs());
        assertEquals(List.of("the other tab's", "this tab's"), saved.rules().stream().map(ServerRule::name).toList());

        // The same holds for a rule added within a reconciliation.
        ObjectNode another = BlueMindRules.toBlueMind(rule("3", "a third tab's", star()), null).put("id", 4950L);
        bluemind.beforeNextAdd(() -> {
            List<ObjectNode> held = new ArrayList<>(bluemind.rules());
            held.add(another);
            bluemind.holdRules(held);
        });
        // The save above left "1" and "2", so the engine picks "3". The racer takes "3" first with
        // a lower id, so the reconciled rule settles on "4". The report gives the settled
        // reference, not the first pick.
        ReconcileReport report = engine.reconcile(session, List.of(), rule(null, "reconciled", star()), null, null);

        assertEquals(List.of("4"), report.published());
        assertEquals(List.of("1", "2", "3", "4"), refs());
    }

    @Test
    public void testTheReferenceSettlesWhateverTheOrderOfTheWriters() throws Exception {
        // When two writers take the same reference, the earlier rule keeps it.
        ObjectNode later = BlueMindRules.toBlueMind(rule("1", "a later tab's", star()), null).put("id", 6000L);
        // The racer carries id 6000, where the one in the test above carries 4900, and the outcome
        // flips. This shows the id decides which writer is the earlier. This engine moves only its
        // own rule and leaves the other writer to move itself, hence "1", "1" and no update.
        bluemind.beforeNextAdd(() -> add(later));

        engine.saveRule(session, rule(null, "this tab's", star()), null);

        assertEquals(List.of("1", "1"), refs(),
                     "this one is the earlier: the later writer moves");
        assertFalse(bluemind.calls().contains("updateRule"));

        // Writers interleaving with the add and with the update still end on distinct references.
        bluemind.holdRules(webmail);
        // The first racer takes "1" before the add, so the new rule has to move to "2". The second
        // racer takes "2" before that move is written, so the rule moves again, to "3".
        bluemind.beforeNextAdd(() -> add(heldAs(rule("1", "first", star()), 4800L)));
        bluemind.beforeNextUpdate(() -> add(heldAs(rule("2", "second", star()), 4900L)));

        engine.saveRule(session, rule(null, "third", star()), null);

        // Sorted, because the order in which the racers and the moved rule end up held is not
        // fixed.
        assertEquals(List.of("1", "2", "3"), refs().stream().sorted().toList());

        // A store whose every reference is found taken is given up on after a bounded number of moves.
        ObjectNode json = BlueMindRules.toBlueMind(rule("1", "stuck", star()), null);
        StubbornMailbox stubborn = new StubbornMailbox();
        // The stubborn store always answers rules 1 up to the last reference written, each with an
        // id equal to its number and so below 10. Every check therefore finds the reference taken:
        // 1→2→3→4→5→6 is five moves, and the engine stops there and returns "6".
        assertEquals("6", BlueMindRuleEngine.settleRef(stubborn, "1", 10L, json));
        assertEquals(5, stubborn.updates);
    }

    @Test
    public void testANewRuleIsUndoneWhenItsReferenceCannotBeChecked() throws Exception {
        // A re-read that fails after the addition undoes the addition, on a save…
        bluemind.failAt("getRulesByClient", 2,
                        new BlueMindNotFoundException("fake 404 after the add"));

        // A 404 here reads as a server without the per-rule API. A 404 on updateRule instead reads
        // as a change made outside (see the refusals test).
        assertThrows(ServerRuleUnsupportedException.class, () -> engine.saveRule(session, rule(null, "x", star()), null));
        assertEquals(List.of(), refs());

        // …and within a reconciliation.
        bluemind.failAt("getRulesByClient", 4,
                        new BlueMindNotFoundException("fake 404 after the add"));

        assertThrows(ServerRuleUnsupportedException.class,
                     () -> engine.reconcile(session, List.of(), rule(null, "y", star()), null, null));
        assertEquals(List.of(), refs());
    }

    @Test
    public void testASavedRuleIsReplacedInPlace() throws Exception {
        // Saving an existing rule replaces it under the same id; a duplicate under its reference is dropped.
        hold(rule("1", "one", star()), rule("2", "two", star()), rule("1", "copy", star()));
        // Index 1 is the first of eXo's rules, because the fake lists them right after the
        // webmail's first rule.
        long id = bluemind.rules().get(1).path("id").asLong();
        ServerRule moved = rule("1", "one moved", new ServerRule.Action("MOVE_TO_FOLDER", "CUSTOM:4", "PROJETS", null));

        ServerRuleSet saved = engine.saveRule(session, moved, null);

        assertEquals(List.of("1", "2"), refs());
        ObjectNode replaced = bluemind.rules().get(1);
        assertEquals(id, replaced.path("id").asLong(), "the same rule, in place");
        // The destination is resolved by its name PROJETS to the folder id held in setUp; the
        // "CUSTOM:4" value plays no part in the id.
        assertEquals(487897L, replaced.path("actions").get(0).path("id").asLong());
        assertEquals(moved.validated(), saved.rules().get(0));
    }

    @Test
    public void testASaveThatNamesNoRuleOrAHopWritesNothing() throws Exception {
        // An absent rule and a hop are both refused, without a write.
        hold(hop("hop-2"));
        List<ObjectNode> before = bluemind.rules();

        assertEquals("emailConnector.rules.notFound",
                     assertThrows(ObjectNotFoundException.class,
                                  () -> engine.saveRule(session, rule("7", "x", star()), null)).getMessage());
        assertEquals("emailConnector.rules.action.invalid",
                     assertThrows(IllegalArgumentException.class,
                                  () -> engine.saveRule(session, rule("hop-2", "x", star()), null)).getMessage());
        assertEquals("emailConnector.rules.action.invalid",
                     assertThrows(IllegalArgumentException.class,
                                  () -> engine.saveRule(session, hop("hop-3"), null)).getMessage());

        assertEquals(before, bluemind.rules());
    }

    @Test
    public void testAWriteOverAChangeMadeOutsideEXoIsRefused() throws Exception {
        // A write with a stale hash is refused, whatever the verb, and nothing is written.
        engine.saveRule(session, rule(null, "first", star()), "stale hash of another engine");
        String hash = engine.listRules(session).scriptHash();
        List<ObjectNode> before = bluemind.rules();

        ServerRuleConflictException conflict = assertThrows(ServerRuleConflictException.class,
                                                            () -> engine.saveRule(session,
                                                                                  rule(null, "x", star()),
                                                                                  "stale"));
        assertEquals("emailConnector.absence.modifiedOutside", conflict.getMessage());
        // A change made outside eXo carries no script name, unlike a listing that names the
        // foreign rules.
        assertNull(conflict.getScriptName());
        assertThrows(ServerRuleConflictException.class,
                     () -> engine.deleteRule(session, "1", "stale"));
        assertThrows(ServerRuleConflictException.class,
                     () -> engine.publishRules(session, "stale"));
        assertThrows(ServerRuleConflictException.class,
                     () -> engine.reconcile(session, List.of(), "stale"));
        assertEquals(before, bluemind.rules());

        // The hash the mailbox actually answers is accepted, and so is no hash at all.
        engine.saveRule(session, rule(null, "second", star()), hash);
        assertEquals(List.of("1", "2"), refs());
        engine.saveRule(session, rule(null, "third", star()), null);
        assertEquals(List.of("1", "2", "3"), refs());
    }

    @Test
    public void testARuleIsRemovedAndNothingElse() throws Exception {
        // Removing a reference removes every rule under it, and nothing else.
        hold(rule("1", "one", star()), rule("2", "two", star()), rule("1", "copy", star()), hop("hop-4"));

        ServerRuleSet left = engine.deleteRule(session, "1", null);

        assertEquals(List.of("2", "hop-4"), refs());
        assertEquals(List.of("2", "hop-4"), left.rules().stream().map(ServerRule::ref).toList());
        assertEquals(webmail.get(0), bluemind.rules().get(0));

        // A reference with no rule under it is 404, whatever it is built of.
        assertThrows(ObjectNotFoundException.class, () -> engine.deleteRule(session, "1", null));
        assertThrows(ObjectNotFoundException.class, () -> engine.deleteRule(session, "a b", null));
        // A null reference is a 404 too, not an invalid argument.
        assertThrows(ObjectNotFoundException.class, () -> engine.deleteRule(session, null, null));
        // A hop's reference is not the client's to take: only reconciliations move them.
        assertEquals("emailConnector.rules.action.invalid",
                     assertThrows(IllegalArgumentException.class,
                                  () -> engine.deleteRule(session, "hop-4", null)).getMessage());

        assertEquals(List.of("2", "hop-4"), refs());
    }

    @Test
    public void testRepublishWritesNothing() throws Exception {
        // Republishing only re-reads and reports the rules as they are.
        hold(rule("1", "one", star()));
        List<ObjectNode> before = bluemind.rules();

        ServerRuleSet published = engine.publishRules(session, null);

        assertEquals(before, bluemind.rules());
        assertEquals(1, published.rules().size());
        assertEquals(List.of("login", "getRules"), bluemind.calls());
    }

    @Test
    public void testAReconciliationHoldsExactlyTheHops() throws Exception {
        // A reconciliation leaves exactly the requested hops, adds and removes the
        // given user's rules, and leaves the other user's rules alone.
        hold(rule("1", "kept", star()), hop("hop-2"), hop("hop-3"), rule("4", "dropped", star()), hop("hop-6"));

        HopRef changed = hopRef("hop-2", "exo-filter-22");      // new keyword, same conditions
        HopRef same = hopRef("hop-6", "exo-filter-6");          // same keyword, same conditions
        HopRef missing = hopRef("hop-7", "exo-filter-7");       // new
        ServerRule added = rule(null, "added",
                                new ServerRule.Action("MOVE_TO_FOLDER", "CUSTOM:1", "PROJETS", null));

        ReconcileReport report = engine.reconcile(session, List.of(changed, same, missing), added, "4", null);

        // "hop-6" already has the requested shape and is not republished. The new rule takes "5"
        // because "4" is still held when the reference is picked, even though it is being removed.
        assertEquals(List.of("hop-2", "hop-7", "5"), report.published());
        assertEquals(List.of("hop-3", "4"), report.removed());
        assertEquals(List.of("1", "hop-2", "hop-6", "hop-7", "5"), refs());
        // The report carries the resulting list, keyed by reference.
        assertEquals(changed.toRule().validated(), report.rules().find("hop-2").orElseThrow());
        // Updates come first, then additions, and removals last. Only the numbered rule gets a
        // check read after its add; hops do not. getFolders is there to resolve PROJETS for the
        // move.
        assertEquals(List.of("login", "getRulesByClient", "getFolders",
                             "updateRule", "addRule",
                             "addRule", "getRulesByClient",
                             "deleteRule", "deleteRule",
                             "getRules"),
                     bluemind.calls());
    }

    @Test
    public void testAReconciliationWithNothingToChangeWritesNothing() throws Exception {
        // A hop already in the requested shape: nothing to write, and nothing written.
        hold(rule("1", "kept", star()), hop("hop-2"));

        // "exo-filter-2" is the same keyword hop("hop-2") was built with, so the hop already
        // matches.
        ReconcileReport report = engine.reconcile(session, List.of(hopRef("hop-2", "exo-filter-2")), null);

        assertFalse(report.changed());
        assertEquals(List.of("login", "getRulesByClient", "getRules"),
                     bluemind.calls());
    }

    @Test
    public void testAReconciliationThatWouldMixAHopAndAUsersRuleIsRefused() throws Exception {
        // A user's rule under a hop's reference, and a hop given as a user's rule,
        // are both refused before any write.
        hold(rule("hop-1", "a user's rule under a hop's reference", star()));
        List<ObjectNode> before = bluemind.rules();

        assertEquals("emailConnector.rules.invalid",
                     assertThrows(IllegalArgumentException.class,
                                  () -> engine.reconcile(session,
                                                         List.of(hopRef("hop-1", "exo-filter-1")), null)).getMessage());
        assertEquals("emailConnector.rules.action.invalid",
                     assertThrows(IllegalArgumentException.class,
                                  () -> engine.reconcile(session, List.of(), hop("hop-5"), null, null)).getMessage());

        assertEquals(before, bluemind.rules());
    }

    @Test
    public void testAChangeThatFailsHalfWayIsUndone() throws Exception {
        // A reconciliation that fails part way leaves the rules as they were.
        hold(rule("1", "kept", star()), hop("hop-2"), hop("hop-3"));
        List<ObjectNode> before = bluemind.rules();
        // The first removal is of "hop-3", which is no longer requested. By then the update of
        // "hop-2" and the addition of "hop-8" have been made, and both have to be undone.
        bluemind.failAt("deleteRule", 1, new BlueMindUnreachableException("fake 503"));

        ServerRuleUnavailableException failure = assertThrows(ServerRuleUnavailableException.class,
                                                              () -> engine.reconcile(session,
                                                                                     List.of(hopRef("hop-2",
                                                                                                    "exo-filter-22"),
                                                                                             hopRef("hop-8",
                                                                                                    "exo-filter-8")),
                                                                                     null));
        assertEquals("emailConnector.absence.serverUnreachable", failure.getMessage());

        List<ObjectNode> after = bluemind.rules();
        // The undo leaves the same number of rules in the same order; only their ids may differ.
        assertEquals(before.size(), after.size());
        for (int i = 0; i < before.size(); i++) {
            ObjectNode expected = before.get(i).deepCopy();
            ObjectNode actual = after.get(i).deepCopy();
            // a restored rule may come back under another id
            expected.remove("id");
            actual.remove("id");
            assertEquals(expected, actual, "rule " + i);
        }
    }

    @Test
    public void testAnUndoThatFailsDoesNotStopTheOthers() throws Exception {
        // One undo failing does not stop the next.
        hold(hop("hop-2"), hop("hop-3"));
        // The removal of "hop-3" fails, so the undo starts.
        bluemind.failAt("deleteRule", 1, new BlueMindUnreachableException("fake 503 on the removal"));
        // The second updateRule is the undo of the "hop-2" change; the first was the change
        // itself. The addition of "hop-8" is still removed after this fails.
        bluemind.failAt("updateRule", 2, new BlueMindUnreachableException("fake 503 on the undo"));

        assertThrows(ServerRuleUnavailableException.class,
                     () -> engine.reconcile(session,
                                            List.of(hopRef("hop-2", "exo-filter-22"),
                                                    hopRef("hop-8", "exo-filter-8")),
                                            null));

        // the update that could not be undone stays made
        assertEquals(List.of("hop-2", "hop-3"), refs());
        // The keyword sits in the first flag of the hop's first action.
        assertEquals("exo-filter-22", bluemind.rules().get(1)
                         .path("actions").get(0).path("flags").get(0).asString());
    }

    @Test
    public void testRemovalsAreUndoneAndUnreadableHopsAreHops() throws Exception {
        // A removal that fails undoes the removals already made, by adding them back.
        hold(hop("hop-2"), hop("hop-3"));
        List<ObjectNode> before = bluemind.rules();
        // The removal of "hop-2" is the first call and succeeds; the removal of "hop-3" is the
        // second and fails. The undo adds "hop-2" back, so it lands after "hop-3" under a new id.
        bluemind.failAt("deleteRule", 2,
                        new BlueMindUnreachableException("fake 503 on the second removal"));

        assertThrows(ServerRuleUnavailableException.class, () -> engine.reconcile(session, List.of(), null));
        assertEquals(List.of("hop-3", "hop-2"), refs());
        // Index 2 is the re-added "hop-2"; in before it was index 1, the first of eXo's rules.
        ObjectNode restored = bluemind.rules().get(2).deepCopy();
        ObjectNode original = before.get(1).deepCopy();
        restored.remove("id");
        original.remove("id");
        assertEquals(original, restored);

        // A rule already gone counts as removed.
        bluemind.failAt("deleteRule", 3, new BlueMindNotFoundException("fake: already gone"));
        assertEquals(List.of("hop-3", "hop-2"), engine.reconcile(session, List.of(), null).removed());

        ObjectNode odd = BlueMindRules.toBlueMind(hop("hop-4"), null);
        ((ObjectNode) odd.path("actions").get(0)).put("name", "MARK_AS_DELETED");
        ObjectNode other = odd.deepCopy();
        ((ObjectNode) other.path("clientProperties")).put("exoRef", "hop-5");
        List<ObjectNode> held = new ArrayList<>(webmail);
        held.add(odd.put("id", 9004L));
        held.add(other.put("id", 9005L));
        bluemind.holdRules(held);
        // A hop with an action eXo does not know cannot be deleted as a rule…
        assertEquals("emailConnector.rules.action.invalid",
                     assertThrows(IllegalArgumentException.class,
                                  () -> engine.deleteRule(session, "hop-4", null)).getMessage());

        // …but a reconciliation still knows it by its reference and repairs or removes it.
        ReconcileReport report = engine.reconcile(session, List.of(hopRef("hop-4", "exo-filter-4")), null);
        assertEquals(List.of("hop-4"), report.published());
        assertEquals(List.of("hop-5"), report.removed());
        // No unreadable rule is left after the repair, so the listing reads as OWN again.
        assertEquals(ServerRulesState.OWN, report.rules().state());
    }

    // ------------------------------------------------------------------
    // Story: what BlueMind answers
    // ------------------------------------------------------------------

    @Test
    public void testBlueMindsRefusalsAreToldForWhatTheyAre() throws Exception {
        // A refusal is unsupported, a missing rule is a change made outside, and an
        // unreachable server is unavailable.
        bluemind.fail("addRule",
                      new BlueMindRefusedException("fake 500 FORBIDDEN", "FORBIDDEN"));
        assertEquals("emailConnector.rules.unsupported.serverRefused",
                     assertThrows(ServerRuleUnsupportedException.class,
                                  () -> engine.saveRule(session, rule(null, "x", star()), null)).getMessage());

        // A null fault clears the failure set above.
        bluemind.fail("addRule", null);
        hold(rule("1", "one", star()));
        bluemind.fail("updateRule", new BlueMindNotFoundException("fake 500 NOT_FOUND"));
        assertEquals("emailConnector.absence.modifiedOutside",
                     assertThrows(ServerRuleConflictException.class,
                                  () -> engine.saveRule(session, rule("1", "x", star()), null)).getMessage());

        bluemind.fail("getRules", new BlueMindUnreachableException("fake 503"));
        assertEquals("emailConnector.absence.serverUnreachable",
                     assertThrows(ServerRuleUnavailableException.class,
                                  () -> engine.listRules(session)).getMessage());
    }

    @Test
    public void testAServerWithoutThePerRuleApiHasNoServerRules() throws Exception {
        // A server without the per-rule API: no listing, no save, and the probe offers
        // no rule element.
        bluemind.fail("getRules", new BlueMindNotFoundException("fake 404"));
        bluemind.fail("getRulesByClient", new BlueMindNotFoundException("fake 404"));

        assertEquals("emailConnector.rules.unsupported",
                     assertThrows(ServerRuleUnsupportedException.class, () -> engine.listRules(session)).getMessage());
        assertEquals("emailConnector.rules.unsupported",
                     assertThrows(ServerRuleUnsupportedException.class,
                                  () -> engine.saveRule(session, rule(null, "x", star()), null)).getMessage());

        ServerRuleCapabilities capabilities = engine.probe(session);
        // Vacation is still offered, since it does not depend on the per-rule API.
        assertTrue(capabilities.isSupported("vacation"));
        assertFalse(capabilities.isSupported("FROM"));
        assertFalse(capabilities.isSupported("MOVE_TO_FOLDER"));
        // No call to an endpoint named with "Filter" is made as a fallback.
        assertTrue(bluemind.calls().stream().noneMatch(call -> call.contains("Filter")));
    }

    @Test
    public void testTheProbeOffersEXosVocabulary() throws Exception {
        // The probe offers eXo's rule vocabulary and nothing more.
        ServerRuleCapabilities capabilities = engine.probe(session);

        for (String element : BlueMindRuleEngine.RULE_FIELDS) {
            assertTrue(capabilities.isSupported(element), element);
        }
        for (String element : BlueMindRuleEngine.RULE_ACTIONS) {
            assertTrue(capabilities.isSupported(element), element);
        }

        // elements kept for later are refused, with the reason
        for (String element : BlueMindRuleEngine.LATER_ELEMENTS) {
            assertFalse(capabilities.isSupported(element), element);
            assertEquals("emailConnector.rules.unsupported.notInPhase1",
                         capabilities.elements().get(element).reasonKey());
        }

        // The other clients' rules are never read.
        assertFalse(capabilities.readsForeignRules());
    }

    @Test
    public void testAnUnreadableRuleIsNeitherListedNorTouched() throws Exception {
        // A rule of eXo's with an action eXo does not know makes the listing
        // unreadable; it is not listed, and a save leaves it exactly as found.
        hold(rule("1", "one", star()));
        ObjectNode odd = BlueMindRules.toBlueMind(rule("2", "odd", star()), null);
        ((ObjectNode) odd.path("actions").get(0)).put("name", "MARK_AS_DELETED");
        List<ObjectNode> held = new ArrayList<>(bluemind.rules());
        // The id lets the unreadable rule be found again after the save.
        held.add(odd.put("id", 9001L));
        bluemind.holdRules(held);

        ServerRuleSet listed = engine.listRules(session);
        assertEquals(ServerRulesState.UNREADABLE, listed.state());
        assertEquals(List.of("1"), listed.rules().stream().map(ServerRule::ref).toList());

        engine.saveRule(session, rule(null, "three", star()), null);
        assertEquals(odd, bluemind.rules().stream()
                              .filter(rule -> rule.path("id").asLong() == 9001L).findFirst().orElseThrow());
    }

    @Test
    public void testTheWebmailIsSaidToRunFirstOnlyWhenItDoes() throws Exception {
        // A webmail rule held after eXo's does not run first: no notice is given.
        bluemind.holdRules(List.of());
        engine.saveRule(session, rule(null, "eXo first", star()), null);
        List<ObjectNode> held = new ArrayList<>(bluemind.rules());
        held.add(webmail.get(0));
        bluemind.holdRules(held);
        // The foreign script is named only when an active foreign rule runs before eXo's; here the
        // webmail rule sits after eXo's.
        assertNull(engine.listRules(session).foreignScriptName());

        // …and a webmail rule switched off runs nowhere.
        ObjectNode off = webmail.get(0).deepCopy().put("active", false);
        // Index 1 is the webmail rule appended above, after eXo's rule at 0.
        held.set(1, off);
        bluemind.holdRules(held);
        assertNull(engine.listRules(session).foreignScriptName(),
                   "a switched-off webmail rule runs nowhere");
    }

    @Test
    public void testAMoveWhoseFolderCannotBeListedIsRefused() throws Exception {
        // A destination is picked by name, so the folders have to be listed to find
        // its id: without them the rule is refused and nothing is written.
        bluemind.fail("getFolders", new BlueMindNotFoundException("fake 404"));
        ServerRule moved = rule(null, "x", new ServerRule.Action("MOVE_TO_FOLDER", "CUSTOM:1", "PROJETS", null));

        assertEquals("emailConnector.rules.folder.unresolved",
                     assertThrows(IllegalArgumentException.class,
                                  () -> engine.saveRule(session, moved, null)).getMessage());
        // The count is unchanged, so the save added nothing.
        assertEquals(webmail.size(), bluemind.rules().size());
    }

    @Test
    public void testARefusalIsRethrownAsTheVerbDeclaresIt() throws Exception {
        // a declared cause is rethrown as is
        ObjectNotFoundException notFound = new ObjectNotFoundException("x");
        BlueMindRuleRefusal refusal = new BlueMindRuleRefusal(notFound);

        assertSame(notFound, assertThrows(ObjectNotFoundException.class,
                                          () -> refusal.rethrow(ServerRuleConflictException.class,
                                                                ObjectNotFoundException.class,
                                                                ServerRuleUnsupportedException.class)));
        // an undeclared cause is returned wrapped in an IllegalStateException
        IllegalStateException undeclared = refusal.rethrow(ServerRuleConflictException.class,
                                                           ServerRuleUnsupportedException.class,
                                                           ServerRuleUnsupportedException.class);
        assertSame(notFound, undeclared.getCause());
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private List<String> refs() {
        // Only eXo's rules, in the order the fake lists them.
        return bluemind.rules().stream()
                       .filter(BlueMindRules::isExos)
                       .map(rule -> rule.path("clientProperties").path("exoRef").asString())
                       .toList();
    }

    /**
     * Wraps the checked exception so that it can be used inside the fake's hooks.
     */
    private static ObjectNode heldAs(ServerRule rule, long id) {
        try {
            return BlueMindRules.toBlueMind(rule, null).put("id", id);
        } catch (ServerRuleUnsupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private void add(ObjectNode rule) {
        // Builds a new list and holds it again, after any rules already there.
        List<ObjectNode> held = new ArrayList<>(bluemind.rules());
        held.add(rule);
        bluemind.holdRules(held);
    }

    /** Holds rules as BlueMind would, after the webmail's ones, with fresh ids. */
    private void hold(ServerRule... rules) throws Exception {
        List<ObjectNode> held = new ArrayList<>(webmail);
        long id = 4000;
        for (ServerRule rule : rules) {
            ObjectNode node = BlueMindRules.toBlueMind(rule, null);
            // Ids start at 4000 and rise in the order given, so earlier arguments count as earlier
            // rules.
            held.add(node.put("id", id++));
        }
        bluemind.holdRules(held);
    }

    private static ServerRule rule(String ref, String name, ServerRule.Action action) {
        return new ServerRule(ref, name, true, true,
                              List.of(new ServerRule.Condition("FROM", "CONTAINS", null, "boss@acme.example")),
                              List.of(action), false).validated();
    }

    private static ServerRule hop(String ref) {
        // The keyword follows the reference's suffix: "hop-2" gives "exo-filter-2". The reference
        // must therefore start with "hop-".
        return hopRef(ref, "exo-filter-" + ref.substring("hop-".length())).toRule().validated();
    }

    private static HopRef hopRef(String ref, String keyword) {
        // Every hop matches the same condition; only the reference and the keyword differ between
        // them.
        return new HopRef(ref, "hop " + ref, true,
                          List.of(new ServerRule.Condition("SUBJECT", "CONTAINS", null, "invoice")),
                          keyword, false);
    }

    private static ServerRule.Action star() {
        return new ServerRule.Action("STAR", null, null, null);
    }

    /**
     * A store in which every reference written back is found already held, by
     * earlier rules numbered from {@code 1} up to it.
     */
    private static final class StubbornMailbox implements BlueMindMailbox {
        int updates;
        String current = "1";

        @Override
        public List<ObjectNode> getRulesByClient(String client) {
            List<ObjectNode> rules = new ArrayList<>();
            // current only ever holds a reference written back by updateRule, so it always parses
            // as a number.
            int top = Integer.parseInt(current);
            for (int number = 1; number <= top; number++) {
                // The id equals the number, so every listed rule counts as earlier than the rule
                // settled with id 10 in the test.
                rules.add(heldAs(rule(String.valueOf(number), "earlier", star()), number));
            }
            return rules;
        }

        @Override
        public void updateRule(long id, ObjectNode rule) {
            updates++;
            current = rule.path("clientProperties").path("exoRef").asString();
        }

        // the rest is never called here

        @Override
        public String timeZone() {
            throw new UnsupportedOperationException();
        }

        @Override
        public BlueMindVacation getVacation() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setVacation(BlueMindVacation vacation) {
            throw new UnsupportedOperationException();
        }

        @Override
        public BlueMindForwarding getForwarding() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setForwarding(BlueMindForwarding forwarding) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String userUid() {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<BlueMindAclEntry> getAcls() {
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
        public List<ObjectNode> getRules() {
            throw new UnsupportedOperationException();
        }

        @Override
        public long addRule(ObjectNode rule) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void deleteRule(long id) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<BlueMindMailFolder> getFolders() {
            throw new UnsupportedOperationException();
        }
    }
}
