package org.welvelix.bluemind.mail.service;

import java.util.function.Function;

import org.welvelix.bluemind.client.BlueMindAccountSource;

/**
 * Opens a session on a BlueMind mailbox and runs mailbox verbs against it.
 */
public interface BlueMindMailboxTransport {

  /**
   * Runs a job against the mailbox held by the given account.
   *
   * @param account the mail account that authenticates the exchange, and whose
   *          mailbox the calls address
   * @param job the calls, expressed against the mailbox verbs
   * @param <T> the type of the response to the job
   * @return the response produced by the job
   */
  <T> T call(BlueMindAccountSource account, Function<BlueMindMailbox, T> job);

}
