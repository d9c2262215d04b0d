/*
 * Builds the sudo provider over a real SettingProviderConfigStorage backed by a map-driven
 * SettingService mock and a prefix-stripping codec mock, plus a real BlueMindSessionStorage around
 * a mocked BlueMindAuthenticator. The test then asks for credentials for one user and checks the
 * whole path. Stored settings under the provider/"email"/instance-id keys are read and the secret
 * is decoded. A technical login follows, then a sudo into the user with the technical session key,
 * and the result becomes a Basic header.
 */
package org.welvelix.bluemind.credentials.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.welvelix.bluemind.client.BlueMindAuthenticator;
import org.welvelix.bluemind.client.BlueMindSessionStorage;
import org.welvelix.bluemind.client.model.BlueMindAccount;
import org.welvelix.bluemind.client.model.BlueMindLogin;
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
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Reads an instance's configuration stored in the settings store under the historical keys.
 */
public class BlueMindSudoStoredConfigurationTest {

  /**
   * Stored secrets carry this prefix; the mock codec removes it, so a correct decode yields the
   * bare secret.
   */
  private static final String ENCODED = "encoded:";

  /**
   * Backs the settings mock, keyed by full setting name.
   */
  private final Map<String, String> stored = new HashMap<>();

  private BlueMindAuthenticator bluemind;

  private BlueMindSudoCredentialsProvider provider;

  @BeforeEach
  void setUp() throws Exception {
    // Keys follow provider name / "email" / instance id 2 / field, which matches the context built
    // in the test below.
    stored.put("bluemind-sudo/email/2/apiUrl", "https://bm.example.com");
    stored.put("bluemind-sudo/email/2/technicalLogin", "admin0@global.virt");
    stored.put("bluemind-sudo/email/2/technicalSecret", ENCODED + "t0ps3cret");
    stored.put("bluemind-sudo/email/2/targetLoginField", "username");

    var settings = mock(SettingService.class);
    // The casts select the overload for any(); the answer looks up the third argument, and a
    // missing key yields null, as an empty store would.
    when(settings.get((Context) any(), (Scope) any(), anyString())).thenAnswer(call -> {
      var value = stored.get(call.<String>getArgument(2));
      return value == null ? null : SettingValue.create(value);
    });
    var codec = mock(AbstractCodec.class);
    // Returns the argument minus the prefix, so a secret that skipped decoding would keep the
    // prefix and fail the login assertion.
    when(codec.decode(anyString())).thenAnswer(call -> ((String) call.getArgument(0)).substring(ENCODED.length()));
    var codecInitializer = mock(CodecInitializer.class);
    when(codecInitializer.getCodec()).thenReturn(codec);

    // The same service instance goes to both the provider and the storage.
    var service = new ConnectorCredentialsService();
    bluemind = mock(BlueMindAuthenticator.class);
    provider = new BlueMindSudoCredentialsProvider(service,
                                                   new SettingProviderConfigStorage(settings,
                                                                                    codecInitializer,
                                                                                    service),
                                                   mock(OrganizationService.class),
                                                   new BlueMindSessionStorage(bluemind, 300, 10_000));
    provider.register();
  }

  @Test
  void aConfigurationStoredUnderTheOldKeysProducesCredentials() throws Exception {
    var technical = new BlueMindAccount(URI.create("https://bm.example.com"),
                                        "admin0@global.virt", "t0ps3cret", "exo-platform");
    // Any account gets session key sid-tech; sudo is stubbed only for that key, so a sudo with
    // another key would get null back.
    when(bluemind.login(any(BlueMindAccount.class))).thenReturn(session("sid-tech"));
    when(bluemind.sudo(any(URI.class), eq("sid-tech"), any())).thenReturn(session("sid-alice"));

    // Instance 2, provider name, target user, HTTP channel and "email" must line up with the
    // stored keys above.
    var context = new ConnectorCredentialsContext(2L, "bluemind-sudo", "alice",
        ConnectorCredentialsChannel.HTTP, "email");

    var material = provider.produce(context);

    assertEquals("alice", provider.resolveTargetIdentity(context));
    // Expected header: "Basic " plus Base64 of "alice:sid-alice" in UTF-8, the target user paired
    // with the sudo session's key.
    assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString("alice:sid-alice".getBytes(java.nio.charset.StandardCharsets.UTF_8)),
                 material.getAuthorizationHeaderValue());
    // Captures the account actually passed to login so it can be compared whole, secret included.
    var loggedIn = org.mockito.ArgumentCaptor.forClass(BlueMindAccount.class);
    verify(bluemind).login(loggedIn.capture());
    assertEquals(technical, loggedIn.getValue(), "the technical login, with the secret decoded");
    // Sudo must use the stored URL, the technical session key and the target user.
    verify(bluemind).sudo(URI.create("https://bm.example.com"), "sid-tech", "alice");
  }

  /**
   * Only the session key varies; the other fields are left null.
   */
  private static BlueMindLogin session(String key) {
    return new BlueMindLogin("https://bm.example.com", key, null, null, null, null);
  }
}
