package org.welvelix.bluemind.mail.service;

/**
 * Work performed against a BlueMind mailbox.
 */
@FunctionalInterface
public interface BlueMindRulesJob<T> {

  /**
   * May throw checked exceptions, unlike the Function given to the transport.
   */
  T run(BlueMindMailbox mailbox) throws Exception;

}
