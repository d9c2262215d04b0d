package org.welvelix.bluemind.calendar.model;

/**
 * A subscription to a BlueMind container: the owner of the container and whether it is a resource.
 */
public record BlueMindContainerSubscription(String ownerUid, boolean resource) {
}
