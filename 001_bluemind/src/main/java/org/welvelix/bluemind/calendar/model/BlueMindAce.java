package org.welvelix.bluemind.calendar.model;

/**
 * An access grant on a BlueMind container: the subject and the verb naming its right.
 */
public record BlueMindAce(String subject, String verb) {
}
