/*
 * Stand-in for the host platform's email connector model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

/** Where a grant applies: one folder or the whole mailbox. */
public enum AclScope {
  FOLDER,
  MAILBOX
}
