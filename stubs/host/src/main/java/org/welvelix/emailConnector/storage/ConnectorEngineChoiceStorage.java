/*
 * Stand-in for the host platform's email connector storage
 * (org.welvelix.emailConnector.storage), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.storage;

/** The engine each connector was set to use, per kind of engine ("acl", "rules"). */
public interface ConnectorEngineChoiceStorage {

  /** The name of the engine chosen for the connector, or null when none was chosen. */
  String engineOf(Long connectorId, String kind);
}
