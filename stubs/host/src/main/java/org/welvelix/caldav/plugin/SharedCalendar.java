/*
 * Stand-in for the host platform's CalDAV connector plug-in API (org.welvelix.caldav.plugin),
 * so the add-on compiles and runs here.
 */
package org.welvelix.caldav.plugin;

import org.welvelix.caldav.client.CalDavEndpoint;

/**
 * A host calendar mirrored on a CalDAV server, as a share channel sees it: its owner, the host
 * calendar id, the server, the collection's canonical href, the endpoint to reach it, the collection
 * the share requests go to ({@code null} for the endpoint's base) and whether it is a resource's
 * calendar.
 */
public record SharedCalendar(Long ownerIdentityId,
                             String ownerLogin,
                             Long calendarId,
                             Long serverId,
                             String canonicalHref,
                             CalDavEndpoint endpoint,
                             String collection,
                             boolean resource) {
}
