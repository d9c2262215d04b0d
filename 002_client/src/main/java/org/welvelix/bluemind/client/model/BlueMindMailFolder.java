/*
 * Mail folder values: a numeric internal id, a full name and a uid, stored unchecked.
 */
package org.welvelix.bluemind.client.model;

public record BlueMindMailFolder(long internalId, String fullName, String uid) {

}
