/*
 * Stand-in for the host platform's email connector model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

/** A mailbox another account shares with this one, as the mail store shows it. */
public record SharedMailbox(String ownerIdentifier, String remoteRoot, String inboxName, String delimiter) {
}
