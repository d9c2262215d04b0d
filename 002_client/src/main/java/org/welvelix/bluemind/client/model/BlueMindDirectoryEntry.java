/*
 * Directory entry values: uid, email, display name and kind, all stored as given without checks.
 */
package org.welvelix.bluemind.client.model;

public record BlueMindDirectoryEntry(String entryUid,
                                     String email,
                                     String displayName,
                                     String kind) {
}
