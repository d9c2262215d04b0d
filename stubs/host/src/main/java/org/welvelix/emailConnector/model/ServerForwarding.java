/*
 * Stand-in for the host platform's email connector rule model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

/** The forward a mail server holds: its address (null when none) and whether a copy is kept. */
public record ServerForwarding(ForwardingState state, String destination, boolean localCopy) {
}
