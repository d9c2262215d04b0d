/*
 * Builds a Spring context from the host's ConnectorCredentialsService, its setting-backed config
 * storage and BlueMindCredentialsConfiguration, with settings stored under the
 * bluemind-sudo/email/2 prefix. Those settings point at a RecordedMailServer that replays queued
 * answers in order. The tests check the Basic header built from the target login and the sudo
 * session key, and the sequence of paths hit. They also check that after invalidation the kept
 * technical session sudoes again, while a Bad answer surfaces as BlueMindSudoRefusedException.
 */
package org.welvelix.bluemind.credentials.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.welvelix.bluemind.credentials.exception.BlueMindSudoRefusedException;
import org.welvelix.bluemind.mail.service.RecordedMailServer;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.services.connector.credentials.ConnectorCredentialsChannel;
import org.welvelix.services.connector.credentials.ConnectorCredentialsContext;
import org.welvelix.services.connector.credentials.ConnectorCredentialsService;
import org.welvelix.services.connector.credentials.storage.SettingProviderConfigStorage;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.web.security.codec.AbstractCodec;
import org.welvelix.web.security.codec.CodecInitializer;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The configuration in a Spring context with the host's credentials service and settings: the host
 * asks the provider registered under {@code bluemind-sudo}, which logs in and sudoes over HTTP.
 */
public class BlueMindSudoCredentialsWireTest {

  /**
   * 2L, bluemind-sudo and email are the same values that make up the key prefix store writes
   * under.
   */
  private static final ConnectorCredentialsContext ALICE =
      new ConnectorCredentialsContext(2L, "bluemind-sudo", "alice", ConnectorCredentialsChannel.HTTP, "email");

  @Test
  void theHostGetsASudoAuthorizationFromTheStoredSettings() throws Exception {
    try (var bluemind = new RecordedMailServer(); var context = host(bluemind)) {
      // The first answer goes to the login and opens the technical session sid-tech; the second
      // goes to _su and yields sid-alice.
      bluemind.answer(200, "{\"status\":\"Ok\",\"authKey\":\"sid-tech\"}")
              .answer(200, "{\"status\":\"Ok\",\"authKey\":\"sid-alice\"}");

      var credentials = context.getBean(ConnectorCredentialsService.class).produce(ALICE);

      // The header pairs the target login alice with the sudo session key, not with the technical
      // secret.
      assertEquals(basic("alice:sid-alice"), credentials.getAuthorizationHeaderValue());
      assertEquals(List.of("/api/auth/login", "/api/auth/_su"), bluemind.paths());
    }
  }

  @Test
  void anInvalidatedSessionIsOpenedAgainAndARefusedSudoReachesTheHost() throws Exception {
    try (var bluemind = new RecordedMailServer(); var context = host(bluemind)) {
      // The third answer gives the renewed session sid-alice-2, and the fourth, with status Bad,
      // is the refusal.
      bluemind.answer(200, "{\"status\":\"Ok\",\"authKey\":\"sid-tech\"}")
              .answer(200, "{\"status\":\"Ok\",\"authKey\":\"sid-alice\"}")
              .answer(200, "{\"status\":\"Ok\",\"authKey\":\"sid-alice-2\"}")
              .answer(200, "{\"status\":\"Bad\",\"message\":\"no such account\"}");
      var service = context.getBean(ConnectorCredentialsService.class);
      service.produce(ALICE);

      // The host's one retry after a refusal: the kept technical session sudoes anew.
      service.invalidate(ALICE);
      assertEquals(basic("alice:sid-alice-2"), service.produce(ALICE).getAuthorizationHeaderValue());
      service.invalidate(ALICE);
      assertThrows(BlueMindSudoRefusedException.class, () -> service.produce(ALICE));
      // One login in all: each produce after an invalidation calls only _su on the kept technical
      // session.
      assertEquals(List.of("/api/auth/login", "/api/auth/_su", "/api/auth/_su", "/api/auth/_su"), bluemind.paths());
    }
  }

  /** The host's credentials service and settings, with the configuration, pointed at {@code bluemind}. */
  private static AnnotationConfigApplicationContext host(RecordedMailServer bluemind) {
    var settings = new SettingService();
    store(settings, "apiUrl", bluemind.root());
    store(settings, "technicalLogin", "admin0@global.virt");
    // Stored encoded; the codec registered below decodes it back to the plain secret.
    store(settings, "technicalSecret", Base64.getEncoder().encodeToString("t0ps3cret".getBytes(StandardCharsets.UTF_8)));
    store(settings, "targetLoginField", "username");
    var context = new AnnotationConfigApplicationContext();
    context.getBeanFactory().registerSingleton("settingService", settings);
    // The platform's codec is stood in for by Base64.
    context.getBeanFactory().registerSingleton("codecInitializer", new CodecInitializer(new AbstractCodec() {
      @Override
      public String decode(String encoded) {
        // Only decode is overridden, and it matches the Base64 form technicalSecret is stored in
        // above.
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
      }
    }));
    // A bare mock whose methods return Mockito's defaults.
    context.getBeanFactory().registerSingleton("organizationService", mock(OrganizationService.class));
    // Refresh builds these three with the singletons above available for injection, so those must
    // be registered first.
    context.register(ConnectorCredentialsService.class, SettingProviderConfigStorage.class, BlueMindCredentialsConfiguration.class);
    context.refresh();
    return context;
  }

  private static String basic(String userAndSession) {
    // For example, basic("alice:sid-alice") is "Basic " plus the Base64 of those UTF-8 bytes.
    return "Basic " + Base64.getEncoder().encodeToString(userAndSession.getBytes(StandardCharsets.UTF_8));
  }

  private static void store(SettingService settings, String field, String value) {
    // Writes keys such as bluemind-sudo/email/2/apiUrl in the global context and scope.
    settings.set(Context.GLOBAL, Scope.GLOBAL, "bluemind-sudo/email/2/" + field, SettingValue.create(value));
  }
}
