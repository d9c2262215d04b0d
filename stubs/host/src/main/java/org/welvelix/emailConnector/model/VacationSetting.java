/*
 * Stand-in for the host platform's email connector rule model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

import java.time.LocalDate;

/** An absence reply: its days (either may be null) and its message. */
public record VacationSetting(boolean enabled, LocalDate start, LocalDate end, String subject, String text,
                              String textHtml) {
}
