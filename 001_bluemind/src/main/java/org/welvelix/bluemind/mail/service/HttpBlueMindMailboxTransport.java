/*
 * Carries out mailbox jobs over the BlueMind REST client: the client handles the account's
 * session, and each session it hands back is wrapped with the mailbox and sharing clients so the
 * job sees only mailbox verbs. The job's result is returned unchanged. Spring registers it only
 * when ServerRuleEngine is on the classpath.
 */
package org.welvelix.bluemind.mail.service;

import java.util.function.Function;

import org.welvelix.bluemind.client.BlueMindAccountSource;
import org.welvelix.bluemind.client.BlueMindMailboxClient;
import org.welvelix.bluemind.client.BlueMindMailboxSharingClient;
import org.welvelix.bluemind.client.BlueMindRestClient;
import org.welvelix.emailConnector.service.rules.ServerRuleEngine;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

/**
 * Runs mailbox jobs through the BlueMind REST client, wrapping each session in
 * a {@link BlueMindSessionMailbox}.
 */
@Component
@ConditionalOnClass(ServerRuleEngine.class)
public class HttpBlueMindMailboxTransport implements BlueMindMailboxTransport {

  private final BlueMindRestClient restClient;

  private final BlueMindMailboxClient mailboxClient;

  private final BlueMindMailboxSharingClient sharingClient;

  public HttpBlueMindMailboxTransport(BlueMindRestClient restClient,
      BlueMindMailboxClient mailboxClient,
      BlueMindMailboxSharingClient sharingClient) {
    this.restClient = restClient;
    this.mailboxClient = mailboxClient;
    this.sharingClient = sharingClient;
  }

  @Override
  public <T> T call(BlueMindAccountSource account,
      Function<BlueMindMailbox, T> job) {
    // The wrapper is built inside the callback, so each session the REST client supplies gets its
    // own BlueMindSessionMailbox.
    return restClient.call(account, //
        session -> job.apply(new BlueMindSessionMailbox(mailboxClient, sharingClient, session)));
  }

}
