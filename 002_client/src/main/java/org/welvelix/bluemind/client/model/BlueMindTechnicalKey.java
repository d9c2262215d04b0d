/*
 * Technical-login key, which a sudo key also yields by dropping its target.
 */
package org.welvelix.bluemind.client.model;

public record BlueMindTechnicalKey(String apiUrl, String technicalLogin) {

}
