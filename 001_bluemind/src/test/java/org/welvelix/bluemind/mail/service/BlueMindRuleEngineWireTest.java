/*
 * Drives BlueMindRuleEngine through the real HTTP transport and REST client against a
 * RecordedMailServer that answers requests from a queue and records each one. Each test first
 * queues the captured owner login, then one answer per call the engine is expected to make, in
 * order, and then checks the recorded paths, methods, queries and bodies along with the returned
 * rule set. The engine finds the server through a system property keyed by connector id, which
 * setUp sets to the recorder's root and tearDown clears. The answer queue is the order the
 * engine's calls must follow: a call made out of turn gets another call's answer.
 */
package org.welvelix.bluemind.mail.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import java.time.Duration;
import java.util.List;

import javax.mail.PasswordAuthentication;

import org.welvelix.bluemind.client.BlueMindMailboxClient;
import org.welvelix.bluemind.client.BlueMindMailboxSharingClient;
import org.welvelix.bluemind.client.BlueMindRestClient;
import org.welvelix.bluemind.client.BlueMindSessionCache;
import org.welvelix.bluemind.mail.plugin.BlueMindRuleEngine;
import org.welvelix.bluemind.mail.util.RuleTranscripts;
import org.welvelix.emailConnector.exception.ServerRuleUnsupportedException;
import org.welvelix.emailConnector.model.EmailConnector;
import org.welvelix.emailConnector.model.ServerRule;
import org.welvelix.emailConnector.model.ServerRuleCapabilities;
import org.welvelix.emailConnector.model.ServerRuleSet;
import org.welvelix.emailConnector.model.ServerRulesState;
import org.welvelix.emailConnector.service.acl.MailCredentialsRefusal;
import org.welvelix.emailConnector.service.acl.MailboxAclSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * The engine's HTTP, held to captured traffic: a rule goes up as the accepted {@code PUT}, a refused
 * one is named as the server's, and listing reads only the mailbox's rules.
 */
public class BlueMindRuleEngineWireTest {

  /**
   * Used both in the base-URL property key and as the connector's id, so the two must match for
   * the engine to reach the recorder.
   */
  private static final long                CONNECTOR_ID = 96;

  /**
   * Serves as the session's login and as the user name in the password supplier.
   */
  private static final String              LOGIN = "jane.doe@mail.example";

  /**
   * The mailbox prefix that every per-mailbox path in these tests begins with.
   */
  private static final String              MAILBOX = "/api/mailboxes/19d43481671.internal/751E6D1A-7FDB-49B2-B668-B569E9A5A42D/";

  /**
   * The value that every test rule's SUBJECT CONTAINS condition matches.
   */
  private static final String              TOKEN = "[exo-1b-spike-20261001093210]";

  private static final JsonMapper          MAPPER = JsonMapper.builder().build();

  /**
   * A new recorder per test, so queued answers and recorded requests never carry over.
   */
  private RecordedMailServer               server;

  private BlueMindRuleEngine               engine;

  private MailboxAclSession                session;

  @BeforeEach
  public void setUp() throws Exception {
    server = new RecordedMailServer();
    // Points this connector's core URL at the recorder, so every REST call lands on it.
    System.setProperty("email.connector.bluemind.coreUrl." + CONNECTOR_ID, server.root());

    // Requests and the client use five-second timeouts, so a call the recorder fails to answer
    // ends the test instead of hanging it.
    BlueMindRestClient client = new BlueMindRestClient(BlueMindRestClient.newHttpClient(Duration.ofSeconds(5)),
                                                       new BlueMindSessionCache(300, 10),
                                                       Duration.ofSeconds(5));
    engine = new BlueMindRuleEngine(new HttpBlueMindMailboxTransport(client, new BlueMindMailboxClient(), new BlueMindMailboxSharingClient()));

    EmailConnector connector = new EmailConnector();
    connector.setId(CONNECTOR_ID);
    // The session carries the connector, the user, the login and a password supplier; the two null
    // arguments are left unset for these tests.
    session = new MailboxAclSession(connector,
                                    "jane",
                                    LOGIN,
                                    null,
                                    null,
                                    () -> new PasswordAuthentication(LOGIN, "secret"),
                                    mock(MailCredentialsRefusal.class));
  }

  @AfterEach
  public void tearDown() {
    // The server is closed before the property is cleared, so the next test starts with neither.
    server.close();
    System.clearProperty("email.connector.bluemind.coreUrl." + CONNECTOR_ID);
  }

  // ------------------------------------------------------------------ add

  @Test
  public void testANewRuleIsAddedAsBlueMindAcceptedIt() throws Exception {
    // After the login, five answers are consumed in order: exo's rules, the folder list, the PUT,
    // and the two re-reads, first exo's rules and then the whole mailbox.
    loginOk().answer(200, RecordedMailServer.transcript("bluemind-rest-rules-by-client-exo-none.captured.json"))
             .answer(200, RecordedMailServer.transcript("bluemind-rest-mail-folders-owner.captured.json"))
             .answer(200, RecordedMailServer.transcript("bluemind-rest-rule-w1-mark-read-put.captured.json"))
             // the post-write re-read asks the server for exo's rules and for the whole mailbox
             .answer(200, exoRulesAfterTheAdd())
             .answer(200, rulesAfterTheAdd());

    // A new move rule whose target is a custom folder, resolved through the server's folder list.
    ServerRuleSet saved = engine.saveRule(session,
                                          new ServerRule(null,
                                                         "[exo-1b-spike] MOVE_TO_FOLDER",
                                                         true,
                                                         true,
                                                         List.of(new ServerRule.Condition("SUBJECT",
                                                                                           "CONTAINS",
                                                                                           null,
                                                                                           TOKEN)),
                                                         List.of(new ServerRule.Action("MOVE_TO_FOLDER",
                                                                                        "CUSTOM:7",
                                                                                        "PROJETS",
                                                                                        null)),
                                                         false),
                                          null);

    // Six requests in all, so indexes 0 to 5 below count from the login.
    assertEquals(List.of("/api/auth/login",
                         "/api/mailboxes/19d43481671.internal/751E6D1A-7FDB-49B2-B668-B569E9A5A42D/_rulesByClient",
                         // the save asks the server once which folders it has, to find the target's id
                         "/api/mail_folders/19d43481671_internal/user.jane%5Edoe/_all",
                         "/api/mailboxes/19d43481671.internal/751E6D1A-7FDB-49B2-B668-B569E9A5A42D/_rules",
                         // the post-write re-read
                         "/api/mailboxes/19d43481671.internal/751E6D1A-7FDB-49B2-B668-B569E9A5A42D/_rulesByClient",
                         "/api/mailboxes/19d43481671.internal/751E6D1A-7FDB-49B2-B668-B569E9A5A42D/_rules"),
                 server.paths());
    // The read before the write asks for exo's rules alone.
    assertEquals("client=exo", server.requests().get(1).rawQuery());

    // The PUT carries the members of the captured accepted request.
    RecordedMailServer.Recorded put = server.requests().get(3);
    assertEquals("PUT", put.method());
    JsonNode body = MAPPER.readTree(put.body());
    ObjectNode accepted = RuleTranscripts.request("bluemind-rest-rule-p1-move-put.captured.json");
    // Members are compared one by one rather than as whole bodies, since the sent body also
    // carries clientProperties, which is checked on its own.
    for (String member : List.of("client", "type", "trigger", "deferred", "active", "name",
                                 "conditions", "actions", "stop")) {
      assertEquals(accepted.get(member), body.get(member), member);
    }
    // exo's marker rides in the client properties
    assertEquals("1", body.path("clientProperties").path("exoRef").asString());
    // the last request is a read
    assertEquals("GET", server.requests().get(5).method());
    // no Sieve filter is touched, nor the rule 3256
    assertTrue(server.requests().stream().noneMatch(request -> request.rawPath().contains("_filter")));
    assertTrue(server.requests().stream().noneMatch(request -> request.rawPath().contains("3256")));

    // The answer is the re-read set, beside BlueMind's own rules.
    assertEquals(ServerRulesState.OWN, saved.state());
    assertEquals("BlueMind", saved.foreignScriptName());
    assertEquals("1", saved.rules().get(0).ref());
  }

  @Test
  public void testAValidatorsRefusalIsARuleTheServerCannotHold() throws Exception {
    // The validator's captured 500 answers the PUT.
    loginOk().answer(200, RecordedMailServer.transcript("bluemind-rest-rules-by-client-exo-none.captured.json"))
             .answer(500, RecordedMailServer.transcript("bluemind-rest-rule-put-relative-refused.captured.json"));

    ServerRuleUnsupportedException refused = assertThrows(ServerRuleUnsupportedException.class,
                                                          () -> engine.saveRule(session,
                                                                                new ServerRule(null,
                                                                                               "x",
                                                                                               true,
                                                                                               true,
                                                                                               List.of(new ServerRule.Condition("SUBJECT",
                                                                                                                                "CONTAINS",
                                                                                                                                null,
                                                                                                                                TOKEN)),
                                                                                               List.of(new ServerRule.Action("STAR",
                                                                                                                             null,
                                                                                                                             null,
                                                                                                                             null)),
                                                                                               false),
                                                                                null));
    // The exception carries a message key rather than the server's text.
    assertEquals("emailConnector.rules.unsupported.serverRefused", refused.getMessage());
  }

  // ----------------------------------------------------------------- list

  @Test
  public void testTheCapturedMailboxHoldsNoRuleOfEXos() throws Exception {
    // The captured mailbox holds rules, none of them exo's.
    loginOk().answer(200, RecordedMailServer.transcript("bluemind-rest-rules-webmail-then-exo.captured.json"));

    ServerRuleSet listed = engine.listRules(session);

    // NONE, even though the mailbox holds rules, because none of them is exo's.
    assertEquals(ServerRulesState.NONE, listed.state());
    assertEquals(List.of(), listed.rules());
    assertEquals("BlueMind", listed.foreignScriptName());
    // One read of the mailbox's rules after the login.
    assertEquals(List.of("/api/auth/login", MAILBOX + "_rules"), server.paths());
  }

  // --------------------------------------------------------------- remove

  @Test
  public void testARuleIsRemovedByTheIdItsMarkerNames() throws Exception {
    // A one-rule by-client answer: the first captured exo rule, marked with ref "1".
    ArrayNode ours = MAPPER.createArrayNode();
    ours.add(RuleTranscripts.marked(RuleTranscripts.json("bluemind-rest-rules-by-client-exo-one.captured.json").get(0),
                                    "1",
                                    null,
                                    null));
    // Three answers after the login: exo's rules, an empty 200 for the DELETE, and a re-read
    // holding only webmail rules.
    loginOk().answer(200, ours.toString())
             .answer(200, "")
             .answer(200, RecordedMailServer.transcript("bluemind-rest-rules-webmail-only.captured.json"));

    ServerRuleSet left = engine.deleteRule(session, "1", null);

    // Index 2 follows the login and the by-client read.
    RecordedMailServer.Recorded delete = server.requests().get(2);
    assertEquals("DELETE", delete.method());
    // The id in the path is the captured rule's own, reached through marker "1", not the ref
    // itself.
    assertEquals(MAILBOX + "_rules/3257", delete.rawPath());
    // NONE because the re-read holds only webmail rules.
    assertEquals(ServerRulesState.NONE, left.state());
  }

  // ---------------------------------------------------------- save over it

  @Test
  public void testASavedRuleIsReplacedByTheIdItsMarkerNames() throws Exception {
    ArrayNode ours = MAPPER.createArrayNode();
    ours.add(RuleTranscripts.marked(RuleTranscripts.json("bluemind-rest-rules-by-client-exo-one.captured.json").get(0),
                                    "1",
                                    null,
                                    null));
    // As in the removal, exo's marked rule, then an empty 200 for the write and one re-read.
    loginOk().answer(200, ours.toString())
             .answer(200, "")
             .answer(200, rulesAfterTheAdd());

    // Ref "1" matches the marked rule, so the save updates that rule instead of adding a new one.
    engine.saveRule(session,
                    new ServerRule("1",
                                   "renamed",
                                   true,
                                   true,
                                   List.of(new ServerRule.Condition("SUBJECT", "CONTAINS", null, TOKEN)),
                                   List.of(new ServerRule.Action("MARK_READ", null, null, null)),
                                   false),
                    null);

    // The save finds the rule by its marker and replaces it: one POST on the same id.
    RecordedMailServer.Recorded update = server.requests().get(2);
    assertEquals("POST", update.method());
    assertEquals(MAILBOX + "_rules/3257", update.rawPath());
    // The new name travels in the body, so the id in the path is what ties the update to the old
    // rule.
    assertEquals("renamed", MAPPER.readTree(update.body()).path("name").asString());
  }

  // ---------------------------------------------------------------- probe

  @Test
  public void testAServerWithoutThePerRuleApiOffersNoRule() throws Exception {
    // The rules read answers 404; the probe reads that as no rule support, not as an outage.
    loginOk().answer(200, RecordedMailServer.transcript("bluemind-rest-mailbox-vacation-webmail.derived.json"))
             .answer(404, "");

    ServerRuleCapabilities capabilities = engine.probe(session);

    // Vacation is reported as supported from the first read, while the 404 removes rule conditions
    // such as FROM.
    assertTrue(capabilities.isSupported("vacation"));
    assertFalse(capabilities.isSupported("FROM"));
    // No reason code: a 404 is treated as no rule support, not as an outage.
    assertNull(capabilities.reasonCode());
  }

  private static String rulesAfterTheAdd() {
    // Works on a copy, so the set calls below change only this copy.
    ArrayNode rules = (ArrayNode) RuleTranscripts.json("bluemind-rest-rules-webmail-then-exo.captured.json").deepCopy();
    for (int i = 0; i < rules.size(); i++) {
      // Only rules whose client is exo get the marker, so webmail rules come back as they were
      // captured.
      if ("exo".equals(rules.get(i).path("client").asString())) {
        // put exo's marker on its rule, as the server returns the saved document
        rules.set(i, RuleTranscripts.marked(rules.get(i), "1", null, null));
      }
    }
    return rules.toString();
  }

  private static String exoRulesAfterTheAdd() {
    // A one-element array, matching a by-client read that finds the rule just added.
    ArrayNode rules = MAPPER.createArrayNode();
    rules.add(RuleTranscripts.marked(RuleTranscripts.json("bluemind-rest-rules-by-client-exo-one.captured.json").get(0),
                                     "1",
                                     null,
                                     null));
    return rules.toString();
  }

  /** Queues the captured login of the mailbox owner; every BlueMind call begins there. */
  private RecordedMailServer loginOk() {
    // Queued first because every engine call logs in before its REST call.
    return server.answer(200, RecordedMailServer.transcript("bluemind-rest-login-mailbox-owner.captured.json"));
  }
}
