package org.welvelix.bluemind.client.model;

/**
 * Key of a cached BlueMind session: server, eXo login, target account and origin.
 */
public record BlueMindSessionKey(
    String server,
    String exoLogin,
    String targetAccount,
    String origin) {}
