/*
 * Stand-in for the host platform's email connector model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

/** The finest unit an engine can grant access on. */
public enum GrantGranularity {
  FOLDER
}
