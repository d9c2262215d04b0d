package org.welvelix.bluemind.client;

import org.welvelix.bluemind.client.model.BlueMindLogin;

/**
 * A login and whether this caller obtained it ({@code mine}). Package-private: it never leaves this package.
 */
record Acquired(BlueMindLogin login, boolean mine) {
}
