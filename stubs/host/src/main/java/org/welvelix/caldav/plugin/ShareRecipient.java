/*
 * Stand-in for the host platform's CalDAV connector plug-in API (org.welvelix.caldav.plugin),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.plugin;

/** The user a calendar is shared with: the host identity, its user name and its CalDAV principal. */
public record ShareRecipient(Long identityId, String userName, String principal) {
}
