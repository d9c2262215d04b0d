/*
 * Stand-in for the host platform's email connector rule model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

/** Whether a mailbox holds an absence reply. */
public enum VacationState {
  NONE,
  OWN
}
