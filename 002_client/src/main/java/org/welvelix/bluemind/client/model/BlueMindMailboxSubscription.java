/*
 * Subscription values: container uid, owner and name, stored as given.
 */
package org.welvelix.bluemind.client.model;

public record BlueMindMailboxSubscription(String containerUid,
                                          String owner,
                                          String name) {
}
