package org.welvelix.bluemind.client;

import org.welvelix.bluemind.client.model.BlueMindLogin;

/** A session kept hot: the open login, and when it expires. */
record KeptSession(BlueMindLogin login, long expiresAt) {
}
