/*
 * Stand-in for the host platform's email connector rule model
 * (org.welvelix.emailConnector.model), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.model;

/** The absence reply a mail server holds, and the fingerprint of its script (null without one). */
public record ServerVacation(VacationState state, VacationSetting setting, String scriptHash) {
}
