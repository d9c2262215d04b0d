/*
 * Tests the two-way translation in BlueMindRules between the connector's ServerRule model and the
 * mail server's JSON filter rules. Writing goes through toBlueMind, and its output is compared
 * with captured requests that the server accepted. Reading goes through isExos and toExoRule,
 * applied to captured stored rules that RuleTranscripts loads and marks. Further tests round-trip
 * each condition and action form, and they edit written JSON to show that any shape the writer
 * does not produce reads as unreadable while keeping its ref. The rest check reserved values,
 * folder resolution, webmail rule detection and the order-sensitive hash over held rules.
 */
package org.welvelix.bluemind.mail.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.welvelix.bluemind.client.model.BlueMindMailFolder;
import org.welvelix.bluemind.mail.model.BlueMindExoRule;
import org.welvelix.emailConnector.exception.ServerRuleUnsupportedException;
import org.welvelix.emailConnector.model.ServerRule;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * The rule translation, checked against the rules BlueMind was sent and answered with, as captured
 * in the transcript files.
 */
public class BlueMindRulesTest {

  /**
   * Subject value of the single condition that rule() builds. assertWritten compares the written
   * conditions with the captures, so this must equal the value in those requests exactly.
   */
  private static final String TOKEN = "[exo-1b-spike-20261001093210]";

  /**
   * Parses expected JSON and re-reads written trees, with default settings.
   */
  private static final JsonMapper MAPPER = JsonMapper.builder().build();

  /**
   * Folder list handed to toBlueMind so that a move action can be resolved against it. The moves
   * written here name RH or PROJETS; a move to a folder not in the list is refused.
   */
  private static final List<BlueMindMailFolder> FOLDERS =
      List.of(new BlueMindMailFolder(487893L, "RH", "f7d7e417-6548-45b0-833f-ca66f98b785a"),
              new BlueMindMailFolder(487897L, "PROJETS", "6b04ee68-0c2b-4d7f-b3cc-fd4946282ce7"));

  /**
   * Each call builds the same one-condition rule through rule() and swaps only the action. A
   * mismatch therefore points at the action or stop translation alone.
   */
  @Test
  public void testEachActionIsWrittenAsBlueMindAcceptedIt() throws Exception {
    // Same rule, one action varied per capture.
    assertWritten("bluemind-rest-rule-p1-move-put.captured.json",
        rule(false, new ServerRule.Action("MOVE_TO_FOLDER", "CUSTOM:7", "PROJETS", null)));
    assertWritten("bluemind-rest-rule-p3-junk-put.captured.json",
        rule(false, new ServerRule.Action("MARK_JUNK", "JUNK", "Junk", null)));
    assertWritten("bluemind-rest-rule-p4-trash-put.captured.json",
        rule(false, new ServerRule.Action("DELETE", "TRASH", "Trash", null)));
    assertWritten("bluemind-rest-rule-p5-star-put.captured.json",
        rule(false, new ServerRule.Action("STAR", null, null, null)));
    assertWritten("bluemind-rest-rule-p6-tag-put.captured.json",
        rule(false, new ServerRule.Action("TAG", null, null, "exo-filter-spike1b")));
    // The forward address goes in the fifth constructor argument, which the four-argument actions
    // do not pass.
    assertWritten("bluemind-rest-rule-p7-forward-put.captured.json",
        rule(false, new ServerRule.Action("FORWARD", null, null, null, "exo-1b-spike-nobody@mail.example")));
    assertWritten("bluemind-rest-rule-w1-mark-read-put.captured.json",
        rule(false, new ServerRule.Action("MARK_READ", null, null, null)));
    // Same action as the mark-read capture above but with stop set, so these two captures differ
    // only in how stop is written.
    assertWritten("bluemind-rest-rule-p9-stop-put.captured.json",
        rule(true, new ServerRule.Action("MARK_READ", null, null, null)));
  }

  @Test
  public void testEveryConditionIsWrittenAsBlueMindAcceptedIt() throws Exception {
    // One rule carrying every condition form with one action.
    List<ServerRule.Condition> conditions = List.of(
        new ServerRule.Condition("FROM", "CONTAINS", null, "exo-1b-spike@example.invalid"),
        new ServerRule.Condition("TO", "EQUALS", null, "exo-1b-spike@example.invalid"),
        new ServerRule.Condition("CC", "STARTS_WITH", null, "exo-1b-spike"),
        new ServerRule.Condition("ANY_RECIPIENT", "CONTAINS", null, "exo-1b-spike"),
        new ServerRule.Condition("FROM", "MATCHES_DOMAIN", null, "example.invalid"),
        new ServerRule.Condition("HEADER", "CONTAINS", "x-exo-1b-spike", "yes"),
        new ServerRule.Condition("MESSAGE_SIZE", "GT", null, "102400"),
        new ServerRule.Condition("IS_LIST", "IS_TRUE", null, null),
        new ServerRule.Condition("IS_AUTOMATED", "IS_TRUE", null, null),
        new ServerRule.Condition("SUBJECT", "NOT_CONTAINS", null, "exo-1b-spike-never"));
    // Enabled, matchAll false, with a single mark-read action, so no folder list is needed when
    // writing.
    ServerRule rule =
        new ServerRule("1", "vocabulary", true, false, conditions, List.of(new ServerRule.Action("MARK_READ", null, null, null)), false).validated();

    // toBlueMind places the rule's leaves under conditions[0].conditions.
    JsonNode written = BlueMindRules.toBlueMind(rule, null)
                                    .path("conditions")
                                    .get(0)
                                    .path("conditions");
    // The captured request holds its leaves in its second top-level group, hence index 1 here
    // against index 0 on the written side.
    JsonNode sent = RuleTranscripts.request("bluemind-rest-rule-p8-conditions-put.captured.json")
                                   .path("conditions")
                                   .get(1)
                                   .path("conditions");
    // The leaves of the captured request that hold the conditions written here, in their order.
    int[] capturedLeaf = { 0, 1, 2, 3, 5, 6, 7, 9, 10, 11 };
    // Captured leaves 4 and 8 are not among the ten conditions written here, so written leaf i is
    // checked against captured leaf capturedLeaf[i].
    assertEquals(conditions.size(), written.size());
    // The size check above guarantees exactly ten written leaves. For example, written leaf 4 (the
    // domain match) is compared with captured leaf 5, and written leaf 7 (the list test) with
    // captured leaf 9.
    for (int i = 0; i < capturedLeaf.length; i++) {
      assertEquals(sent.get(capturedLeaf[i]), written.get(i), "condition " + conditions.get(i));
    }
    // The GET capture shows the leaves as the server stored them, again in its second group.
    JsonNode stored = RuleTranscripts.json("bluemind-rest-rule-p8-conditions-get.captured.json")
                                     .path("conditions")
                                     .get(1)
                                     .path("conditions");
    // The rule read back with the leaves BlueMind stored in place of the written ones.
    ObjectNode readBack = BlueMindRules.toBlueMind(rule, null).put("id", 3265L);
    ArrayNode leaves = (ArrayNode) readBack.path("conditions").get(0).path("conditions");
    // Clearing and refilling in capturedLeaf order puts each stored leaf at the position of the
    // condition it stands for, so the read rule's condition order matches the original.
    leaves.removeAll();
    for (int index : capturedLeaf) {
      leaves.add(stored.get(index));
    }
    // Passing means the reader accepts the server's stored form of each leaf and rebuilds the
    // exact validated rule, header name and matchAll false included.
    assertEquals(rule, BlueMindRules.toExoRule(readBack).rule());
  }

  @Test
  public void testTheOtherFormsAreWrittenInTheSameVocabulary() throws Exception {
    // Forms no capture holds: a lower size bound, a subject suffix, negated list and automated tests,
    // a disabled rule matching any condition.
    ServerRule rule = new ServerRule("1", "others", false, true,
        List.of(new ServerRule.Condition("MESSAGE_SIZE", "LT", null, "5"),
                new ServerRule.Condition("SUBJECT", "ENDS_WITH", null, "Invoice"),
                new ServerRule.Condition("IS_LIST", "IS_FALSE", null, null),
                new ServerRule.Condition("IS_AUTOMATED", "IS_FALSE", null, null)),
        List.of(new ServerRule.Action("STAR", null, null, null)),
        false).validated();

    // No folder list is needed because the only action stars the message.
    ObjectNode written = BlueMindRules.toBlueMind(rule, null);
    // asBoolean(true) answers true for a missing member, so this fails unless active is present
    // and false.
    assertFalse(written.path("active").asBoolean(true));

    JsonNode leaves = written.path("conditions").get(0).path("conditions");
    // With matchAll true, each leaf is joined by AND.
    leaves.forEach(leaf -> assertEquals("AND", leaf.path("operator").asString()));
    // Sizes are scaled by 1024 and held as strings: LT 5 is written as upperBound 5 × 1024 = 5120.
    assertEquals("5120", leaves.get(0).path("filter").path("upperBound").asString());
    // path() on an absent member returns a missing node whose isNull() is false, so lowerBound
    // must be present as an explicit JSON null.
    assertTrue(leaves.get(0).path("filter").path("lowerBound").isNull());
    // The default is again true, so inclusive must be written as false; LT is written as a strict
    // bound.
    assertFalse(leaves.get(0).path("filter").path("inclusive").asBoolean(true));
    // ENDS_WITH becomes a MATCHES glob on the subject with a leading star, so "Invoice" is sent as
    // "*Invoice".
    assertEquals(MAPPER.readTree("{\"fields\":[\"subject\"],\"operator\":\"MATCHES\",\"values\":[\"*Invoice\"]}"),
                 leaves.get(1).path("filter"));
    // IS_FALSE is written as the list test with negate set; the next line shows the same for the
    // automated test.
    assertTrue(leaves.get(2).path("negate").asBoolean());
    assertTrue(leaves.get(3).path("negate").asBoolean());

    // These are the three marker members that isExos depends on: the client value, the rule's ref
    // ("1" here) and the kind. Other tests show that changing the client, removing the kind or
    // using a ref with a space stops a rule counting as the connector's.
    assertEquals("exo", written.path("client").asString());
    assertEquals("1", written.path("clientProperties").path("exoRef").asString());
    assertEquals("server-rule", written.path("clientProperties").path("exoKind").asString());
  }

  /**
   * The captured stored rules lack the connector's marker. RuleTranscripts.marked adds it with ref
   * "1", and for filing actions it also adds the filing name and folder key, before the rule is
   * read.
   */
  @Test
  public void testEveryCapturedRuleReadsBackAsEXoWroteIt() {
    // The read side alone, on the captured stored rules marked as eXo's.
    assertReadBack("bluemind-rest-rule-p1-move-get.captured.json",
        "MOVE_TO_FOLDER", "CUSTOM:7",
        rule(false, new ServerRule.Action("MOVE_TO_FOLDER", "CUSTOM:7", "PROJETS", null)));
    // Junk and trash actions pass their filing name and a fixed folder key, the same way the
    // custom folder move does.
    assertReadBack("bluemind-rest-rule-p3-junk-get.captured.json",
        "MARK_JUNK", "JUNK",
        rule(false, new ServerRule.Action("MARK_JUNK", "JUNK", "Junk", null)));
    assertReadBack("bluemind-rest-rule-p4-trash-get.captured.json",
        "DELETE", "TRASH",
        rule(false, new ServerRule.Action("DELETE", "TRASH", "Trash", null)));
    // Actions that file nothing pass null for both the filing name and the folder key.
    assertReadBack("bluemind-rest-rule-p5-star-get.captured.json",
        null, null,
        rule(false, new ServerRule.Action("STAR", null, null, null)));
    assertReadBack("bluemind-rest-rule-p6-tag-get.captured.json",
        null, null,
        rule(false, new ServerRule.Action("TAG", null, null, "exo-filter-spike1b")));
    assertReadBack("bluemind-rest-rule-p7-forward-get.captured.json",
        null, null,
        rule(false, new ServerRule.Action("FORWARD", null, null, null, "exo-1b-spike-nobody@mail.example")));
    assertReadBack("bluemind-rest-rule-w1-mark-read-get.captured.json",
        null, null,
        rule(false, new ServerRule.Action("MARK_READ", null, null, null)));
    assertReadBack("bluemind-rest-rule-p9-stop-get.captured.json",
        null, null,
        rule(true, new ServerRule.Action("MARK_READ", null, null, null)));
  }

  /**
   * Two condition sets are used: a single ENDS_WITH leaf, and one of each remaining form. Each
   * runs with matchAll true and false, always with the same four actions.
   */
  @Test
  public void testEveryFormRoundTrips() throws Exception {
    // Every condition and action written reads back to itself, under either way of joining them.
    List<List<ServerRule.Condition>> sets = List.of(
        List.of(new ServerRule.Condition("FROM", "ENDS_WITH", null, "@acme.com")),
        List.of(new ServerRule.Condition("CC", "NOT_CONTAINS", null, "x"),
                new ServerRule.Condition("TO", "MATCHES_DOMAIN", null, "acme.com"),
                new ServerRule.Condition("HEADER", "STARTS_WITH", "X-Spam", "yes"),
                new ServerRule.Condition("HEADER", "EQUALS", "list-id", "a"),
                new ServerRule.Condition("MESSAGE_SIZE", "LT", null, "10"),
                new ServerRule.Condition("MESSAGE_SIZE", "GT", null, "10000000"),
                new ServerRule.Condition("IS_LIST", "IS_FALSE", null, null),
                new ServerRule.Condition("IS_AUTOMATED", "IS_FALSE", null, null),
                new ServerRule.Condition("ANY_RECIPIENT", "EQUALS", null, "me@acme.com"),
                new ServerRule.Condition("SUBJECT", "ENDS_WITH", null, "]")));
    for (boolean matchAll : List.of(true, false)) {
      for (List<ServerRule.Condition> conditions : sets) {
        // enabled is the opposite of matchAll and stop follows matchAll, so each of these three
        // flags is seen both ways across the loop.
        ServerRule rule = new ServerRule("12", "Round trip", !matchAll, matchAll, conditions,
            List.of(new ServerRule.Action("MOVE_TO_FOLDER", "CUSTOM:3", "RH", null),
                    new ServerRule.Action("STAR", null, null, null),
                    new ServerRule.Action("TAG", null, null, "exo-filter-12"),
                    new ServerRule.Action("FORWARD", null, null, null, "boss@acme.com")),
            matchAll).validated();
        // FOLDERS lets the move to RH resolve; the write throws when no folder list is given.
        ObjectNode written = BlueMindRules.toBlueMind(rule, FOLDERS);
        // Stamped as BlueMind would on a saved rule.
        written.put("id", 99L);
        // isExos accepts the rule only once it carries an id, so this check must come after the
        // put above.
        assertTrue(BlueMindRules.isExos(written));

        BlueMindExoRule read = BlueMindRules.toExoRule(written);
        assertEquals(99L, read.id());
        assertEquals("12", read.ref());
        // Equality covers the whole validated record: name, flags, conditions and all four
        // actions.
        assertEquals(rule, read.rule());
      }
    }
  }

  @Test
  public void testAFormEXoDoesNotWriteIsUnreadable() throws Exception {
    // Each change turns a rule eXo writes into one it does not write, which must no longer read,
    // while its ref still does.
    ServerRule base = new ServerRule("3", "base", true, true,
        List.of(new ServerRule.Condition("SUBJECT", "CONTAINS", null, "a"),
                new ServerRule.Condition("MESSAGE_SIZE", "GT", null, "1")),
        List.of(new ServerRule.Action("MOVE_TO_FOLDER", "CUSTOM:1", "RH", null),
                new ServerRule.Action("TAG", null, null, "exo-filter-3"),
                new ServerRule.Action("FORWARD", null, null, null, "a@b.c")),
        false).validated();

    // Each consumer edits the written JSON in place into a shape the writer never produces.
    List<Consumer<ObjectNode>> changes = new ArrayList<>();
    // Changes to names, comparators and modifiers on the subject leaf and the actions.
    changes.add(json -> action(json, 0).put("name", "MARK_AS_DELETED"));
    changes.add(json -> ((ObjectNode) leaf(json, 0).path("filter")).put("comparator", "SUFFIX"));
    changes.add(json -> ((ObjectNode) leaf(json, 0).path("filter")).put("modifier", "NONE"));
    changes.add(json -> ((ObjectNode) leaf(json, 0).put("negate", true).path("filter")).put("comparator", "FULLSTRING"));
    // The size leaf made inclusive, or given a lower or upper bound other than the one written.
    changes.add(json -> ((ObjectNode) leaf(json, 1).path("filter")).put("inclusive", true));
    changes.add(json -> ((ObjectNode) leaf(json, 1).path("filter")).put("lowerBound", "1000"));
    changes.add(json -> ((ObjectNode) leaf(json, 1).path("filter")).put("upperBound", "1024"));
    changes.add(json -> action(json, 2).put("keepCopy", false));
    changes.add(json -> ((ArrayNode) action(json, 1).path("flags")).add("exo-filter-4"));
    // A second condition group, copied from the first, appended to the rule.
    changes.add(json -> ((ArrayNode) json.path("conditions")).add(json.path("conditions").get(0).deepCopy()));
    changes.add(json -> leaf(json, 1).put("operator", "OR"));
    changes.add(json -> json.put("deferred", true));
    changes.add(json -> json.put("trigger", "OUT"));
    changes.add(json -> json.put("type", "FORWARD"));
    changes.add(json -> ((ObjectNode) json.path("clientProperties")).put("exoFiling", "MARK_JUNK"));
    // The move action losing its id.
    changes.add(json -> action(json, 0).putNull("id"));
    changes.add(json -> ((ArrayNode) (((ArrayNode) json.path("conditions")).get(0)).path("conditions")).removeAll());
    changes.add(json -> ((ObjectNode) leaf(json, 0).path("filter")).putArray("fields").add("part.content"));
    changes.add(json -> json.remove("stop"));
    changes.add(json -> ((ObjectNode) json.path("conditions").get(0)).put("negate", true));
    // Leaf 0 given a stray member and a conditions array, which a plain leaf is not written with.
    changes.add(json -> leaf(json, 0).put("negate", true).put("x", 1).putArray("conditions").add(1));
    changes.add(json -> ((ObjectNode) json.path("conditions").get(0)).putObject("filter"));
    changes.add(json -> ((ObjectNode) json.path("conditions").get(0)).put("operator", "OR"));
    // Members of the wrong JSON type, or missing: actions as a string, active as a string, stop as
    // a number, and a null or absent filter or operator.
    changes.add(json -> json.put("actions", "none"));
    changes.add(json -> json.put("active", "yes"));
    changes.add(json -> json.put("stop", 1));
    changes.add(json -> leaf(json, 0).putNull("filter"));
    changes.add(json -> leaf(json, 0).remove("filter"));
    changes.add(json -> leaf(json, 0).putNull("operator"));
    // Filter values of the wrong type or empty, malformed or scalar fields, and filter operators
    // other than the one written.
    changes.add(json -> ((ObjectNode) leaf(json, 0).path("filter")).putArray("values").add(1));
    changes.add(json -> ((ObjectNode) leaf(json, 0).path("filter")).putArray("values"));
    changes.add(json -> ((ObjectNode) leaf(json, 0).path("filter")).putArray("fields").add("headers."));
    changes.add(json -> ((ObjectNode) leaf(json, 0).path("filter")).put("fields", "subject"));
    changes.add(json -> ((ObjectNode) leaf(json, 0).path("filter")).put("operator", "EXISTS"));
    changes.add(json -> ((ObjectNode) leaf(json, 0).path("filter")).put("operator", "MATCHES"));
    changes.add(json -> leaf(json, 1).put("negate", true));
    // A non-numeric, zero or null lower bound on the size leaf, or a field other than the size.
    changes.add(json -> ((ObjectNode) leaf(json, 1).path("filter")).put("lowerBound", "a lot"));
    changes.add(json -> ((ObjectNode) leaf(json, 1).path("filter")).put("lowerBound", "0"));
    changes.add(json -> ((ObjectNode) leaf(json, 1).path("filter")).putNull("lowerBound"));
    changes.add(json -> ((ObjectNode) leaf(json, 1).path("filter")).putArray("fields").add("attachments.count"));
    // Action members the writer leaves out, an extra forward address, and a renamed forward
    // action.
    changes.add(json -> action(json, 0).put("subtree", "mailshare"));
    changes.add(json -> action(json, 1).putArray("internalFlags").add("\\Seen"));
    changes.add(json -> ((ArrayNode) action(json, 2).path("emails")).add("c@d.e"));
    changes.add(json -> action(json, 2).put("name", "TRANSFER"));

    // The base is written afresh on each pass because each change mutates its argument in place.
    for (int i = 0; i < changes.size(); i++) {
      ObjectNode json = BlueMindRules.toBlueMind(base, FOLDERS);
      json.put("id", 7L);
      // The base is read from a copy, so this check cannot alter the JSON that the change then
      // edits.
      assertTrue(BlueMindRules.toExoRule(json.deepCopy()).readable(), "the base reads");
      changes.get(i).accept(json);
      BlueMindExoRule read = BlueMindRules.toExoRule(json);
      // The message carries the index, so a failure names the edit by its position in changes.
      assertFalse(read.readable(), "change " + i);
      // Even when unreadable, the rule still yields the ref from its marker, so it can be matched
      // to the connector rule it came from.
      assertEquals("3", read.ref());
    }
  }

  @Test
  public void testOnlyEXosMarkerMakesARuleEXos() {
    // A stored rule taken straight from the capture, without the connector's marker.
    JsonNode captured = RuleTranscripts.json("bluemind-rest-rule-p5-star-get.captured.json");
    assertFalse(BlueMindRules.isExos(captured), "the captured rule's kind is not eXo's");
    // Marked with ref "4" and no filing, it qualifies.
    ObjectNode marked = RuleTranscripts.marked(captured, "4", null, null);
    assertTrue(BlueMindRules.isExos(marked));
    // Any other client value disqualifies the rule.
    assertFalse(BlueMindRules.isExos(marked.deepCopy().put("client", "bluemind")));
    // A ref containing a space is refused.
    assertFalse(BlueMindRules.isExos(RuleTranscripts.marked(captured, "a b", null, null)));
    // A rule without an id, which is the shape toBlueMind returns before the server stores it, is
    // not counted.
    ObjectNode noId = marked.deepCopy();
    noId.remove("id");
    assertFalse(BlueMindRules.isExos(noId));
    // Removing only the kind from the client properties is enough to disqualify the rule.
    ObjectNode noKind = marked.deepCopy();
    ((ObjectNode) noKind.path("clientProperties")).remove("exoKind");
    assertFalse(BlueMindRules.isExos(noKind));
    // null is answered with false, not an exception.
    assertFalse(BlueMindRules.isExos(null));
    // The first webmail rule, which the next test shows to be an active webmail rule, is not the
    // connector's.
    assertFalse(BlueMindRules.isExos(RuleTranscripts.json("bluemind-rest-rules-webmail-only.captured.json").get(0)));
  }

  @Test
  public void testTheWebmailsActiveRulesAreTold() {
    // Rule 0 of the capture qualifies and rules 1 and 2 do not. The copies of rule 0 below then
    // show that being inactive, deferred, outgoing-triggered or carrying the connector's client
    // value each disqualifies it on its own.
    JsonNode rules = RuleTranscripts.json("bluemind-rest-rules-webmail-only.captured.json");
    assertTrue(BlueMindRules.isActiveWebmailRule(rules.get(0)));
    assertFalse(BlueMindRules.isActiveWebmailRule(rules.get(1)));
    assertFalse(BlueMindRules.isActiveWebmailRule(rules.get(2)));
    ObjectNode ui = (ObjectNode) rules.get(0);
    assertFalse(BlueMindRules.isActiveWebmailRule(ui.deepCopy().put("active", false)));
    assertFalse(BlueMindRules.isActiveWebmailRule(ui.deepCopy().put("deferred", true)));
    assertFalse(BlueMindRules.isActiveWebmailRule(ui.deepCopy().put("trigger", "OUT")));
    assertFalse(BlueMindRules.isActiveWebmailRule(ui.deepCopy().put("client", "exo")));
    // null is answered with false here too.
    assertFalse(BlueMindRules.isActiveWebmailRule(null));
  }

  @Test
  public void testAValueBlueMindWouldNotCompareAsWrittenIsRefused() throws Exception {
    // A reserved dynamic value is refused under the operators that would compare it.
    for (String operator : List.of("CONTAINS", "NOT_CONTAINS", "EQUALS", "STARTS_WITH")) {
      // A reserved value under each of the four comparing operators; the write throws with the
      // message key checked below.
      ServerRule dynamic = single(new ServerRule.Condition("FROM", operator, null, "BM_DYNAMIC_ADDRESSES_ME"));
      assertEquals("emailConnector.rules.unsupported.reservedValue",
                   assertThrows(ServerRuleUnsupportedException.class, () -> BlueMindRules.toBlueMind(dynamic, null)).getMessage());
    }
    // Under another operator or in another case it is still written.
    BlueMindRules.toBlueMind(single(new ServerRule.Condition("FROM", "ENDS_WITH", null, "BM_DYNAMIC_X")), null);
    // The line above writes a similar value under ENDS_WITH. This line shows that a lowercase
    // value passes even under CONTAINS, one of the refused operators, so the reserved check is
    // case-sensitive.
    BlueMindRules.toBlueMind(single(new ServerRule.Condition("FROM", "CONTAINS", null, "bm_dynamic_x")), null);

    // A wild-card in a value written as a glob is refused.
    for (String value : List.of("a*b", "a?")) {
      // ENDS_WITH is written as a glob, so a star or question mark in the value would act as a
      // wild-card; both are refused.
      ServerRule wildcard = single(new ServerRule.Condition("SUBJECT", "ENDS_WITH", null, value));
      assertEquals("emailConnector.rules.unsupported.wildcardValue",
                   assertThrows(ServerRuleUnsupportedException.class, () -> BlueMindRules.toBlueMind(wildcard, null)).getMessage());
    }
    // A wild-card where no glob is written is written as asked.
    BlueMindRules.toBlueMind(single(new ServerRule.Condition("SUBJECT", "CONTAINS", null, "a*?")), null);
  }

  @Test
  public void testAMoveToAFolderTheMailboxDoesNotHoldIsRefused() {
    // The folder named here is not in FOLDERS, so it cannot be resolved.
    ServerRule move = rule(false, new ServerRule.Action("MOVE_TO_FOLDER", "CUSTOM:9", "Archive/2026", null));
    // This refusal is an IllegalArgumentException, not the ServerRuleUnsupportedException raised
    // for unsupported values.
    assertEquals("emailConnector.rules.folder.unresolved",
                 assertThrows(IllegalArgumentException.class, () -> BlueMindRules.toBlueMind(move, FOLDERS)).getMessage());

    // Without a folder list the folder cannot be resolved either.
    assertEquals("emailConnector.rules.folder.unresolved",
                 assertThrows(IllegalArgumentException.class, () -> BlueMindRules.toBlueMind(move, null)).getMessage());
  }

  @Test
  public void testTheHashFollowsTheRulesNotTheIds() throws Exception {
    // Two different rules with refs 1 and 2, written without folders since neither files mail.
    ObjectNode first = BlueMindRules.toBlueMind(rule(false, new ServerRule.Action("STAR", null, null, null)).withRef("1"), null);
    ObjectNode second = BlueMindRules.toBlueMind(rule(true, new ServerRule.Action("MARK_READ", null, null, null)).withRef("2"), null);

    // held stamps each written rule with a server id and reads it back; the hash is taken over
    // that list.
    String hash = BlueMindRules.hash(List.of(held(first, 10L), held(second, 11L)));
    assertEquals(64, hash.length());
    // The ids a server hands out are not part of the rules, nor is the order of a rule's members.
    assertEquals(hash, BlueMindRules.hash(List.of(held(first, 20L), held(second, 21L))), "renumbered");
    // Builds a copy of first with its members inserted in reverse order. ObjectNode keeps
    // insertion order but ignores it in equals, so only the serialized order differs.
    ObjectNode reordered = MAPPER.createObjectNode();
    List<String> names = new ArrayList<>();
    first.properties().forEach(member -> names.add(member.getKey()));
    for (int i = names.size() - 1; i >= 0; i--) {
      reordered.set(names.get(i), first.get(names.get(i)));
    }
    assertEquals(hash, BlueMindRules.hash(List.of(held(reordered, 10L), held(second, 11L))), "members reordered");
    // But a changed rule or another rule order does move it.
    assertNotEquals(hash, BlueMindRules.hash(List.of(held(second, 11L), held(first, 10L))), "rules reordered");
    assertNotEquals(hash, BlueMindRules.hash(List.of(held(first.deepCopy().put("name", "other"), 10L), held(second, 11L))));
    // An empty list gives null rather than a digest of nothing.
    assertNull(BlueMindRules.hash(List.of()));
  }

  /**
   * The rule this writes equals the captured request, member by member, over the members BlueMind
   * acts on.
   */
  private static void assertWritten(String transcript, ServerRule rule) throws Exception {
    ObjectNode sent = RuleTranscripts.request(transcript);
    // Serializing and re-parsing gives the written tree the node types of a parsed file, since
    // Jackson's node equality tells an int node from a long node of the same value.
    JsonNode written = MAPPER.readTree(MAPPER.writeValueAsString(BlueMindRules.toBlueMind(rule.validated(), FOLDERS)));

    // Only these members are compared; name, id and the client properties are left out.
    for (String member : List.of("client", "type", "trigger", "deferred", "active",
                                 "conditions", "actions", "stop")) {
      assertEquals(sent.get(member), written.get(member), transcript + ": " + member);
    }
  }

  /**
   * The captured stored rule, marked as eXo's, reads back to the expected rule under the name
   * BlueMind stored.
   */
  private static void assertReadBack(String transcript, String filing, String folderKey, ServerRule expected) {
    // Ref "1" matches the ref of the rules that rule() builds.
    ObjectNode marked = RuleTranscripts.marked(RuleTranscripts.json(transcript), "1", filing, folderKey);
    assertTrue(BlueMindRules.isExos(marked), transcript);

    BlueMindExoRule read = BlueMindRules.toExoRule(marked);
    // The name the server stored replaces the expected one, so only the translated content has to
    // match.
    ServerRule named = new ServerRule("1", marked.path("name").asString(),
                                      expected.enabled(), expected.matchAll(), expected.conditions(),
                                      expected.actions(), expected.stop()).validated();
    assertEquals(named, read.rule(), transcript);
  }

  /**
   * Enabled and matching all, with one subject-contains condition on TOKEN and the given action.
   */
  private static ServerRule rule(boolean stop, ServerRule.Action action) {
    return new ServerRule("1", "a rule", true, true,
                          List.of(new ServerRule.Condition("SUBJECT", "CONTAINS", null, TOKEN)),
                          List.of(action), stop).validated();
  }

  /**
   * Enabled single-condition rule with a star action, so it needs no folder list.
   */
  private static ServerRule single(ServerRule.Condition condition) {
    return new ServerRule("1", "one", true, true, List.of(condition),
                          List.of(new ServerRule.Action("STAR", null, null, null)), false).validated();
  }

  /**
   * Works on a copy, so one written JSON can be held under several ids without the puts affecting
   * each other.
   */
  private static BlueMindExoRule held(ObjectNode json, long id) {
    ObjectNode copy = json.deepCopy();
    copy.put("id", id);
    return BlueMindRules.toExoRule(copy);
  }

  /**
   * Leaf at the given index in the first condition group, where the writer puts the rule's leaves.
   */
  private static ObjectNode leaf(ObjectNode json, int index) {
    return (ObjectNode) json.path("conditions").get(0).path("conditions").get(index);
  }

  private static ObjectNode action(ObjectNode json, int index) {
    return (ObjectNode) json.path("actions").get(index);
  }

  /**
   * A member of the group the first leaf is written as.
   */
  private static ObjectNode member(ObjectNode json, int index) {
    // For the automated test, indexes 0 and 1 are the two members of its group.
    return (ObjectNode) leaf(json, 0).path("conditions").get(index);
  }

  @Test
  public void testTheAutomatedTestAndTheGlobsReadOnlyAsWritten() throws Exception {
    // Enabled, matchAll false, an automated test plus a domain match, and a star action.
    ServerRule base = new ServerRule("5", "automated", true, false,
                                     List.of(new ServerRule.Condition("IS_AUTOMATED", "IS_TRUE", null, null),
                                             new ServerRule.Condition("FROM", "MATCHES_DOMAIN", null, "acme.com")),
                                     List.of(new ServerRule.Action("STAR", null, null, null)), false).validated();

    List<Consumer<ObjectNode>> changes = new ArrayList<>();
    // Any change to the group the automated test is written as.
    changes.add(json -> ((ArrayNode) leaf(json, 0).path("conditions")).remove(1));
    changes.add(json -> member(json, 0).put("operator", "OR"));
    // Member 0 must not be negated and member 1 must be, since flipping either one breaks the
    // read.
    changes.add(json -> member(json, 0).put("negate", true));
    changes.add(json -> ((ObjectNode) member(json, 0).path("filter")).put("operator", "CONTAINS"));
    changes.add(json -> ((ObjectNode) member(json, 0).path("filter")).putArray("fields").add("headers.x"));
    changes.add(json -> member(json, 1).put("operator", "OR"));
    changes.add(json -> member(json, 1).put("negate", false));
    changes.add(json -> ((ObjectNode) member(json, 1).path("filter")).put("operator", "MATCHES"));
    changes.add(json -> ((ObjectNode) member(json, 1).path("filter")).putArray("fields").add("headers.x"));
    changes.add(json -> ((ObjectNode) member(json, 1).path("filter")).putArray("values").add("yes"));
    changes.add(json -> ((ObjectNode) member(json, 1).path("filter")).put("comparator", "SUBSTRING"));
    changes.add(json -> ((ObjectNode) member(json, 1).path("filter")).put("modifier", "NONE"));
    // Replaces the group's members with an empty array.
    changes.add(json -> leaf(json, 0).putArray("conditions"));

    // Domain globs other than the pair eXo writes.
    changes.add(json -> ((ObjectNode) leaf(json, 1).path("filter")).putArray("values").add("*@acme.com").add("*.other.com"));
    changes.add(json -> ((ObjectNode) leaf(json, 1).path("filter")).putArray("values").add("@acme.com").add("*.acme.com"));
    changes.add(json -> ((ObjectNode) leaf(json, 1).path("filter")).putArray("values").add("acme.com"));
    changes.add(json -> ((ObjectNode) leaf(json, 1).path("filter")).putArray("values").add("*@a").add("*.a").add("*.b"));

    for (int i = 0; i < changes.size(); i++) {
      // No folder list is needed for the star action.
      ObjectNode json = BlueMindRules.toBlueMind(base, null);
      json.put("id", 8L);
      // The unedited rule reads back equal to base, so any failure after the edit comes from that
      // edit alone.
      assertEquals(base, BlueMindRules.toExoRule(json.deepCopy()).rule(), "the base reads");
      changes.get(i).accept(json);
      assertFalse(BlueMindRules.toExoRule(json).readable(), "change " + i);
    }
  }

}
