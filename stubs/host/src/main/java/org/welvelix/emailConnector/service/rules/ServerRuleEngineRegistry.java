/*
 * Stand-in for the host platform's server rule engine SPI
 * (org.welvelix.emailConnector.service.rules), so the add-on compiles and runs
 * here.
 */
package org.welvelix.emailConnector.service.rules;

import org.springframework.beans.factory.ObjectProvider;
import org.welvelix.emailConnector.model.EmailConnector;
import org.welvelix.emailConnector.storage.ConnectorEngineChoiceStorage;

/**
 * Hands out the rule engine of a connector: the one stored for it, else the one the
 * system property {@code email.connector.rulesEngine} names, else the no-op engine. Of the
 * engines bearing that name the first in their declared order wins.
 */
public class ServerRuleEngineRegistry {

  public static final String ENGINE_PROPERTY = "email.connector.rulesEngine";

  public static final String KIND = "rules";

  private final ObjectProvider<ServerRuleEngine> engines;

  private final ConnectorEngineChoiceStorage choices;

  public ServerRuleEngineRegistry(ObjectProvider<ServerRuleEngine> engines, ConnectorEngineChoiceStorage choices) {
    this.engines = engines;
    this.choices = choices;
  }

  public ServerRuleEngine engineFor(EmailConnector connector) {
    String name = connector == null || connector.getId() == null ? null : choices.engineOf(connector.getId(), KIND);
    if (name == null || name.isBlank()) {
      name = System.getProperty(ENGINE_PROPERTY, NoopRuleEngine.NAME);
    }
    ServerRuleEngine chosen = named(name.trim());
    return chosen != null ? chosen : named(NoopRuleEngine.NAME);
  }

  private ServerRuleEngine named(String name) {
    return engines.orderedStream().filter(engine -> name.equals(engine.getName())).findFirst().orElse(null);
  }
}
