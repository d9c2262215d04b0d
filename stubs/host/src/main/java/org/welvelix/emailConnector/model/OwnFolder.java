/*
 * Stand-in for the host platform's email connector model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

/** A folder of the account's own mailbox, with its role if it has one. */
public record OwnFolder(String fullName, String displayName, String delimiter, FolderRole role) {
}
