/*
 * Stand-in for the host platform's email connector rule model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

import java.util.Map;

/**
 * The rule elements an engine offers for a mailbox, by element name (a field,
 * an action, or "vacation"). The reason code tells why nothing is offered, null
 * otherwise.
 */
public record ServerRuleCapabilities(Map<String, ServerRuleElementSupport> elements, boolean readsForeignRules,
                                     String reasonCode) {

  public ServerRuleCapabilities {
    elements = Map.copyOf(elements);
  }

  /** Whether the element is known and offered. */
  public boolean isSupported(String element) {
    ServerRuleElementSupport support = elements.get(element);
    return support != null && support.supported();
  }
}
