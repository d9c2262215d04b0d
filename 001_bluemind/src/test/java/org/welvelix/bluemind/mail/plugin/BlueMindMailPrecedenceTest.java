/*
 * Checks which rule engine answers a connector when a host bean factory holds its own engine named
 * "bluemind" beside the exported add-on engine, and what a context scanned from the add-on's
 * packages contains. The first test wires a bare DefaultListableBeanFactory by hand, exports the
 * add-on engine into it through BridgeExport, and sets the JVM-wide engine property before asking
 * the registry. The second builds an annotation context and counts engines, transports and
 * clients. Both leave shared state behind, the context and the system property, which close()
 * releases after each test.
 */
package org.welvelix.bluemind.mail.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import java.util.Map;

import org.welvelix.bluemind.client.BlueMindMailboxClient;
import org.welvelix.bluemind.client.BlueMindRestClient;
import org.welvelix.bluemind.mail.service.BlueMindMailboxTransport;
import org.welvelix.bluemind.mail.service.HttpBlueMindMailboxTransport;
import org.welvelix.bluemind.test.BridgeExport;
import org.welvelix.emailConnector.model.EmailConnector;
import org.welvelix.emailConnector.model.ServerRuleCapabilities;
import org.welvelix.emailConnector.model.ServerVacation;
import org.welvelix.emailConnector.model.VacationSetting;
import org.welvelix.emailConnector.service.acl.MailboxAclSession;
import org.welvelix.emailConnector.service.rules.NoopRuleEngine;
import org.welvelix.emailConnector.service.rules.ServerRuleEngine;
import org.welvelix.emailConnector.service.rules.ServerRuleEngineRegistry;
import org.welvelix.emailConnector.storage.ConnectorEngineChoiceStorage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * Which BlueMind engine serves a connector when the host and the add-on both carry one, and what
 * the add-on's own context builds.
 */
public class BlueMindMailPrecedenceTest {

  /**
   * Only the second test sets this, so it stays null after the first and close() must check for
   * null.
   */
  private AnnotationConfigApplicationContext context;

  @AfterEach
  public void close() {
    if (context != null) {
      context.close();
    }
    // The engine property is JVM-wide, so clearing it keeps the first test's choice from reaching
    // later tests.
    System.clearProperty("email.connector.rulesEngine");
  }

  /**
   * The host registers its own engine named "bluemind" beside the exported add-on engine; the
   * registry still serves the BlueMind preset with the add-on's engine.
   */
  @Test
  public void testABlueMindPresetIsServedByTheAddOnsEngine() {
    DefaultListableBeanFactory host = new DefaultListableBeanFactory();
    // The comparator makes collections injected by this factory follow order annotations, so the
    // registry sees the engines sorted.
    host.setDependencyComparator(AnnotationAwareOrderComparator.INSTANCE);
    // A bare bean factory ignores autowiring annotations; this processor, tied to the host and
    // added before any bean is created, lets the registry's injected members be filled.
    AutowiredAnnotationBeanPostProcessor autowiring = new AutowiredAnnotationBeanPostProcessor();
    autowiring.setBeanFactory(host);
    host.addBeanPostProcessor(autowiring);
    host.registerBeanDefinition("noopRuleEngine",
                                new RootBeanDefinition(NoopRuleEngine.class, NoopRuleEngine::new));
    // The host engine's bean name differs from the add-on's, but its getName() also returns
    // "bluemind", so the two engines share one name.
    host.registerBeanDefinition("blueMindRuleEngine",
                                new RootBeanDefinition(HostBlueMindEngine.class, HostBlueMindEngine::new));

    // The transport is a mock because the test only resolves the engine and never calls it over
    // HTTP.
    BlueMindRuleEngine addOn = new BlueMindRuleEngine(mock(BlueMindMailboxTransport.class));
    assertTrue(BridgeExport.export(host, BlueMindRuleEngine.class, addOn),
               "the engine is exported");

    // The storage is registered before the registry is first requested, so it can be injected; as
    // a mock it answers every call with defaults.
    host.registerSingleton("connectorEngineChoiceStorage", mock(ConnectorEngineChoiceStorage.class));
    host.registerBeanDefinition("serverRuleEngineRegistry",
                                new RootBeanDefinition(ServerRuleEngineRegistry.class));
    // Set before getBean creates the registry, so the property is in place whether it is read at
    // construction or on engineFor.
    System.setProperty("email.connector.rulesEngine", "bluemind");

    ServerRuleEngine engine = host.getBean(ServerRuleEngineRegistry.class).engineFor(new EmailConnector());

    // getTargetClass unwraps a proxy if the export wrapped the engine in one, and returns the
    // plain class otherwise, so the check holds either way.
    assertEquals(BlueMindRuleEngine.class, AopUtils.getTargetClass(engine));
    assertEquals("bluemind", engine.getName());
  }

  /**
   * The add-on's context builds <b>one</b> engine over <b>one</b> HTTP transport; the transport is a
   * component, not an exported service, and the REST and mailbox clients exist once each.
   */
  @Test
  public void testTheAddOnsContextBuildsOneEngineOverItsTransport() {
    context = new AnnotationConfigApplicationContext();
    context.scan("org.welvelix.bluemind.mail",
                 "org.welvelix.bluemind.configuration");
    context.refresh();

    Map<String, ServerRuleEngine> engines = context.getBeansOfType(ServerRuleEngine.class);
    // Comparing whole maps requires exactly one engine and requires it under this bean name; if
    // the name were missing, get returns null and the maps differ.
    assertEquals(Map.of("blueMindAddonRuleEngine", engines.get("blueMindAddonRuleEngine")),
                 engines);
    // getClass rather than getTargetClass, so the transport bean must be the plain class and not a
    // proxy.
    assertEquals(HttpBlueMindMailboxTransport.class,
                 context.getBean(BlueMindMailboxTransport.class).getClass());

    assertTrue(HttpBlueMindMailboxTransport.class.isAnnotationPresent(Component.class));
    assertFalse(HttpBlueMindMailboxTransport.class.isAnnotationPresent(Service.class),
                "a door to BlueMind is not exported");

    assertEquals(1, context.getBeansOfType(BlueMindRestClient.class).size());
    assertEquals(1, context.getBeansOfType(BlueMindMailboxClient.class).size());
  }

  /** Stands in for the host's own engine named "bluemind". */
  public static class HostBlueMindEngine implements ServerRuleEngine {

    @Override
    public String getName() {
      // This name collides with the add-on engine's, which is what the precedence test needs.
      return "bluemind";
    }

    /**
     * Returns null because the test never calls it; it only has to exist as a competing bean.
     */
    public ServerRuleCapabilities probe(MailboxAclSession session) {
      return null;
    }

    public ServerVacation readVacation(MailboxAclSession session) {
      return null;
    }

    public ServerVacation writeVacation(MailboxAclSession session, VacationSetting vacation, int days, String expectedScriptHash) {
      return null;
    }
  }
}
