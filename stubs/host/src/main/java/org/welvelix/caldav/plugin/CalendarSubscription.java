/*
 * Stand-in for the host platform's CalDAV connector plug-in API (org.welvelix.caldav.plugin),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.plugin;

/** A calendar a user sees through a subscription: its owner, and whether the owner is a resource. */
public record CalendarSubscription(String ownerUid, boolean resource, String ownerPrincipal) {
}
