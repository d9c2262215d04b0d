/*
 * Stand-in for the host platform's email connector model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

/** A folder found under a root of the mail store. */
public record DiscoveredFolder(String fullName, String displayName, String delimiter) {
}
