/*
 * Stand-in for the host platform's email connector rule model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

/** Whose rules a mailbox holds: none of eXo's, eXo's, or eXo's with one that does not read. */
public enum ServerRulesState {
  NONE,
  OWN,
  UNREADABLE
}
