package org.welvelix.bluemind.client;

/**
 * API used to integrate BlueMind client with other services as an embedded
 * library This Javadoc is used as placeholder to avoid Javadoc generation fail
 * when there is no Javadoc in a package / class
 *
 */
public interface JavadocPlaceholder {

}
