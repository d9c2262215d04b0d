/*
 * Vacation reply settings; start and end are boxed, so either may be null.
 */
package org.welvelix.bluemind.client.model;

public record BlueMindVacation(boolean enabled,
                               Long start,
                               Long end,
                               String subject,
                               String text,
                               String textHtml) {
}
