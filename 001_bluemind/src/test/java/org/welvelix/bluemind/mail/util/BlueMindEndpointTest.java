/*
 * Checks how BlueMindEndpoint.serverOf picks a connector's server. The connector's own property
 * comes first, then the global property, then the webmail URL. It also checks that a missing or
 * non-HTTP value is refused with a message that does not echo the value.
 */
package org.welvelix.bluemind.mail.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;

import org.welvelix.emailConnector.model.EmailConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Which source names a mail connector's BlueMind server, and what is refused.
 */
public class BlueMindEndpointTest {

  @AfterEach
  void clear() {
    // Both properties are cleared, since each test may set either.
    System.clearProperty("email.connector.bluemind.coreUrl.7");
    System.clearProperty("email.connector.bluemind.coreUrl");
  }

  @Test
  void theConnectorsPropertyThenTheGlobalOneThenTheWebmailUrl() {
    EmailConnector connector = new EmailConnector();
    connector.setId(7L);
    connector.setWebmailUrl("https://webmail.example");
    assertEquals(URI.create("https://webmail.example"), BlueMindEndpoint.serverOf(connector));

    System.setProperty("email.connector.bluemind.coreUrl", "https://core.example");
    assertEquals(URI.create("https://core.example"), BlueMindEndpoint.serverOf(connector));

    System.setProperty("email.connector.bluemind.coreUrl.7", " https://bm7.example ");
    // The connector's property wins even over the global one, and surrounding spaces are trimmed.
    assertEquals(URI.create("https://bm7.example"), BlueMindEndpoint.serverOf(connector));
  }

  @Test
  void noUsableServerIsRefusedWithoutQuotingTheValue() {
    EmailConnector connector = new EmailConnector();
    connector.setId(7L);
    // With no property and no webmail URL, there is no source left, so serverOf throws.
    assertThrows(IllegalStateException.class, () -> BlueMindEndpoint.serverOf(connector));

    System.setProperty("email.connector.bluemind.coreUrl.7", "ftp://secret.example");
    IllegalStateException refused = assertThrows(IllegalStateException.class, () -> BlueMindEndpoint.serverOf(connector));
    // An ftp value is refused, and the message must not contain "secret" from the host name.
    assertFalse(refused.getMessage().contains("secret"));
  }
}
