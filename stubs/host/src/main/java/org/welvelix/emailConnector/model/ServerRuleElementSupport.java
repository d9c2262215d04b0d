/*
 * Stand-in for the host platform's email connector rule model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

/** Whether an engine offers one rule element; the reason is a message key, null when offered. */
public record ServerRuleElementSupport(boolean supported, String reasonKey) {
}
