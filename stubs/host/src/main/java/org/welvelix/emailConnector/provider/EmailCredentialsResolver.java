/*
 * Stand-in for the host platform's email credentials resolver
 * (org.welvelix.emailConnector.provider), so the add-on compiles and runs here.
 */
package org.welvelix.emailConnector.provider;

import org.springframework.stereotype.Component;

/** Resolves the mail credentials of an account; a bean private to the host. */
@Component
public class EmailCredentialsResolver {
}
