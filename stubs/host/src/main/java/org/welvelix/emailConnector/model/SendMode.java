/*
 * Stand-in for the host platform's email connector model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

import java.util.EnumSet;
import java.util.Set;

/** How a delegate may send in the owner's name. */
public enum SendMode {
  NONE,
  AS,
  ON_BEHALF;

  /**
   * The send modes offered for a connector: the names listed in the system property
   * {@code email.connector.sendModes.<id>}, else {@code email.connector.sendModes}, else
   * sending on behalf only.
   */
  public static Set<SendMode> declaredFor(Long connectorId) {
    String declared = connectorId == null ? null : System.getProperty("email.connector.sendModes." + connectorId);
    if (declared == null || declared.isBlank()) {
      declared = System.getProperty("email.connector.sendModes", ON_BEHALF.name());
    }
    Set<SendMode> modes = EnumSet.noneOf(SendMode.class);
    for (String name : declared.split(",")) {
      if (!name.isBlank()) {
        modes.add(valueOf(name.trim()));
      }
    }
    return modes;
  }
}
