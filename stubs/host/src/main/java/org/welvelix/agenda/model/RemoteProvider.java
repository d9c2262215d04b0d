/*
 * Stand-in for the host platform's agenda model (org.welvelix.agenda.model),
 * so the add-on compiles and runs here.
 */
package org.welvelix.agenda.model;

/** A remote calendar provider the agenda connects to, by name, and whether users may use it. */
public record RemoteProvider(String name, boolean enabled) {
}
