/*
 * Stand-in for the host platform's email connector rule model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

/** The outcome of writing a forward: the forward the server holds afterwards. */
public record ForwardingChange(ServerForwarding forwarding) {
}
