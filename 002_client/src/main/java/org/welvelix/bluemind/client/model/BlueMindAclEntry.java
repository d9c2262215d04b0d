/*
 * One entry of a shared container's rights list: a subject and a verb.
 */
package org.welvelix.bluemind.client.model;

public record BlueMindAclEntry(String subject, String verb) {

}
