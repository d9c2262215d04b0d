/*
 * Wires the BlueMind add-on's rule engine into a bare host bean factory and drives every rule,
 * absence-reply and forwarding verb against a recorded mail server. The add-on context is scanned
 * and refreshed first, so its engine bean can be exported into the host. The host then gets a
 * second engine, a choice storage that always answers "bluemind", and the registry that picks
 * between the engines. A per-connector system property points the connector at the recorded
 * server. That property is cleared after the test, together with closing the context and the
 * server. The final assertion pins the exact request sequence: one login, then each verb's
 * requests in call order.
 */
package org.welvelix.bluemind.mail.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;

import javax.mail.PasswordAuthentication;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.welvelix.bluemind.mail.plugin.BlueMindRuleEngine;
import org.welvelix.bluemind.mail.util.BlueMindRules;
import org.welvelix.bluemind.test.BridgeExport;
import org.welvelix.emailConnector.model.EmailConnector;
import org.welvelix.emailConnector.model.ForwardingState;
import org.welvelix.emailConnector.model.HopRef;
import org.welvelix.emailConnector.model.ServerRule;
import org.welvelix.emailConnector.model.ServerRulesState;
import org.welvelix.emailConnector.model.VacationSetting;
import org.welvelix.emailConnector.model.VacationState;
import org.welvelix.emailConnector.service.acl.MailboxAclSession;
import org.welvelix.emailConnector.service.rules.NoopRuleEngine;
import org.welvelix.emailConnector.service.rules.ServerRuleEngine;
import org.welvelix.emailConnector.service.rules.ServerRuleEngineRegistry;
import org.welvelix.emailConnector.storage.ConnectorEngineChoiceStorage;

import tools.jackson.databind.node.ObjectNode;

/**
 * The add-on's context exported into a host: the host's registry serves the BlueMind rule engine a
 * connector chose, and its every verb reaches the server the connector names.
 */
public class BlueMindRulesHostWireTest {

  /**
   * Keys the per-connector property "email.connector.bluemind.coreUrl.97", which is set in the
   * test and cleared in close().
   */
  private static final long CONNECTOR_ID = 97L;

  /**
   * The path prefix that every verb's request is compared against in the final assertion; only the
   * login request lacks it.
   */
  private static final String MAILBOX = "/api/mailboxes/19d43481671.internal/751E6D1A-7FDB-49B2-B668-B569E9A5A42D/";

  /**
   * Kept as a field, rather than a local, so close() can shut it down after the test, whether it
   * passed or failed.
   */
  private AnnotationConfigApplicationContext addOn;

  private RecordedMailServer server;

  /**
   * Clearing the property here stops a later test in the same JVM from resolving connector 97 to
   * this test's closed server.
   */
  @AfterEach
  public void close() {
    addOn.close();
    server.close();
    System.clearProperty("email.connector.bluemind.coreUrl." + CONNECTOR_ID);
  }

  @Test
  public void testTheHostsRegistryServesTheAddOnsEngineWhoseVerbsReachTheServer() throws Exception {
    addOn = new AnnotationConfigApplicationContext();
    addOn.scan("org.welvelix.bluemind.mail", "org.welvelix.bluemind.configuration");
    // refresh() must come before getBean below; the scan only registers bean definitions.
    addOn.refresh();

    // A bare bean factory runs no post-processors by itself, so autowiring is added by hand and
    // needs the factory set on it. The order comparator makes injected engine lists follow @Order
    // and Ordered.
    DefaultListableBeanFactory host = new DefaultListableBeanFactory();
    host.setDependencyComparator(AnnotationAwareOrderComparator.INSTANCE);
    AutowiredAnnotationBeanPostProcessor autowiring = new AutowiredAnnotationBeanPostProcessor();
    autowiring.setBeanFactory(host);
    host.addBeanPostProcessor(autowiring);
    // With the noop engine also present, the target-class assertion below shows the registry
    // picked the BlueMind engine by the stored choice, not as the only candidate.
    host.registerBeanDefinition("noopRuleEngine", new RootBeanDefinition(NoopRuleEngine.class, NoopRuleEngine::new));
    BridgeExport.export(host, BlueMindRuleEngine.class, addOn.getBean(BlueMindRuleEngine.class));
    // the connector's stored choice names the engine
    host.registerSingleton("connectorEngineChoiceStorage",
                           (ConnectorEngineChoiceStorage) (connectorId, kind) -> "bluemind");
    // The registry is only a definition, so it is created at the getBean call below, after every
    // engine and the choice storage are registered.
    host.registerBeanDefinition("serverRuleEngineRegistry", new RootBeanDefinition(ServerRuleEngineRegistry.class));

    server = new RecordedMailServer().answerLogoutsAside();
    // BlueMindEndpoint reads the per-connector property before the global one and the webmail URL,
    // so this sends connector 97 to the recorded server.
    System.setProperty("email.connector.bluemind.coreUrl." + CONNECTOR_ID, server.root());
    EmailConnector connector = new EmailConnector();
    connector.setId(CONNECTOR_ID);

    ServerRuleEngine engine = host.getBean(ServerRuleEngineRegistry.class).engineFor(connector);
    // getTargetClass sees through a proxy, so the check holds even if the exported bean is
    // wrapped.
    assertEquals(BlueMindRuleEngine.class, AopUtils.getTargetClass(engine));

    ServerRule rule = new ServerRule(null, "From the boss", true, true,
                                     List.of(new ServerRule.Condition("FROM", "CONTAINS", null, "boss@acme.example")),
                                     List.of(new ServerRule.Action("STAR", null, null, null)), false);
    HopRef hop = new HopRef("hop-1", "hop", true, List.of(new ServerRule.Condition("SUBJECT", "CONTAINS", null, "invoice")),
                            "exo-filter-1", false);
    // The saved rule is serialized with ref "1" and given id 3300, the id the scripted add answers
    // with, so later listings return exactly what the save wrote. hopHeld does the same with 3301.
    ObjectNode saved = BlueMindRules.toBlueMind(rule.withRef("1"), null).put("id", 3300L);
    ObjectNode hopHeld = BlueMindRules.toBlueMind(hop.toRule(), null).put("id", 3301L);
    String webmail = RecordedMailServer.transcript("bluemind-rest-rules-webmail-only.captured.json");
    // Eighteen answers for the eighteen requests asserted at the end, one per request in order. A
    // request added to or dropped from any verb shifts every later answer onto the wrong request.
    server.answer(200, RecordedMailServer.transcript("bluemind-rest-login-mailbox-owner.captured.json"))
          // list
          .answer(200, webmail)
          // save: read, add, check, list
          .answer(200, "[]")
          .answer(200, "3300")
          .answer(200, "[" + saved + "]")
          .answer(200, "[" + saved + "]")
          // reconcile: read, add the hop, list
          .answer(200, "[" + saved + "]")
          .answer(200, "3301")
          .answer(200, "[" + saved + "," + hopHeld + "]")
          // delete: read, delete, list
          .answer(200, "[" + saved + "," + hopHeld + "]")
          .answer(200, "")
          .answer(200, "[" + hopHeld + "]")
          // the absence reply read, written and read back; the forward likewise
          .answer(200, RecordedMailServer.transcript("bluemind-rest-mailbox-vacation-webmail.derived.json"))
          .answer(200, "")
          .answer(200, "{\"enabled\":false}")
          .answer(200, RecordedMailServer.transcript("bluemind-rest-mailbox-forwarding-on.derived.json"))
          .answer(200, "")
          .answer(200, RecordedMailServer.transcript("bluemind-rest-mailbox-forwarding-on.derived.json"));
    // The password supplier is only a lambda here: the engine calls it when it logs in.
    MailboxAclSession session = new MailboxAclSession(connector, "jane", "jane.doe@mail.example", null, null,
                                                      () -> new PasswordAuthentication("jane.doe@mail.example",
                                                                                       "secret"));

    // The webmail-only listing holds no rule of this client, so the state is NONE.
    assertEquals(ServerRulesState.NONE, engine.listRules(session).state());
    // The listing after the save holds only the rule serialized with ref "1", so the first
    // returned rule carries that ref.
    assertEquals("1", engine.saveRule(session, rule, null).rules().get(0).ref());
    assertEquals(List.of("hop-1"), engine.reconcile(session, List.of(hop), null).published());
    // Deleting ref "1" removes id 3300; the remaining listing holds only the hop's rule, which
    // must equal hop.toRule() field for field.
    assertEquals(List.of(hop.toRule()), engine.deleteRule(session, "1", null).rules());
    assertEquals(VacationState.OWN, engine.readVacation(session).state());
    // The read-back answer is {"enabled":false}, so the written setting comes back as NONE even
    // though a date range and text were sent.
    assertEquals(VacationState.NONE,
                 engine.writeVacation(session,
                                      new VacationSetting(false, LocalDate.of(2026, 10, 1), null, "Absent", "Back soon.", null),
                                      7,
                                      null)
                       .state());
    // Both the read and the read-back after the write are served the forwarding-on transcript,
    // hence SERVER_FORWARD twice.
    assertEquals(ForwardingState.SERVER_FORWARD, engine.readForwarding(session).state());
    assertEquals(ForwardingState.SERVER_FORWARD,
                 engine.writeForwarding(session, "jane.backup@mail.example", null).forwarding().state());

    // one login, then each verb's requests, in order
    assertEquals(List.of("POST /api/auth/login",
                         "GET " + MAILBOX + "_rules",
                         "GET " + MAILBOX + "_rulesByClient",
                         "PUT " + MAILBOX + "_rules",
                         "GET " + MAILBOX + "_rulesByClient",
                         "GET " + MAILBOX + "_rules",
                         "GET " + MAILBOX + "_rulesByClient",
                         "PUT " + MAILBOX + "_rules",
                         "GET " + MAILBOX + "_rules",
                         "GET " + MAILBOX + "_rulesByClient",
                         "DELETE " + MAILBOX + "_rules/3300",
                         "GET " + MAILBOX + "_rules",
                         "GET " + MAILBOX + "_vacation",
                         "POST " + MAILBOX + "_vacation",
                         "GET " + MAILBOX + "_vacation",
                         "GET " + MAILBOX + "_forwarding",
                         "POST " + MAILBOX + "_forwarding",
                         "GET " + MAILBOX + "_forwarding"),
                 server.requests().stream().map(request -> request.method() + " " + request.rawPath()).toList());
  }
}
