/*
 * Exercises the provider's register step against a real or mocked ConnectorCredentialsService,
 * with a Logback ListAppender on the provider's logger to count WARN events. The cases cover a
 * free name, a name already held, a name taken between the provider's look and its registration,
 * an unrelated refusal that must propagate, a repeat call by the same instance, the @PostConstruct
 * marker, and a yielding provider that must never call register. The helpers build a provider
 * whose other dependencies are mocks and a rival holder that reports the same name.
 */
package org.welvelix.bluemind.credentials.plugin;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.List;

import org.welvelix.bluemind.client.BlueMindSessionStorage;
import org.welvelix.services.connector.credentials.ConnectorCredentialsProvider;
import org.welvelix.services.connector.credentials.ConnectorCredentialsService;
import org.welvelix.services.connector.credentials.ConnectorProviderConfigStorage;
import org.welvelix.services.organization.OrganizationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * The provider registers itself under {@code bluemind-sudo}, and steps aside with a warning when another
 * provider already holds the name.
 */
public class BlueMindSudoCredentialsRegistrationTest {

  private Logger logger;

  private ListAppender<ILoggingEvent> logged;

  @BeforeEach
  void captureTheLog() {
    // The cast assumes Logback is the SLF4J binding on the test classpath; addAppender is
    // Logback's own API.
    logger = (Logger) LoggerFactory.getLogger(BlueMindSudoCredentialsProvider.class);
    logged = new ListAppender<>();
    // A Logback appender drops events until it is started.
    logged.start();
    logger.addAppender(logged);
  }

  @AfterEach
  void releaseTheLog() {
    // Loggers are shared per name across tests, so leaving the appender attached would keep
    // collecting events after this test.
    logger.detachAppender(logged);
  }

  @Test
  void registersWhenTheNameIsFree() {
    var service = new ConnectorCredentialsService();
    var provider = provider(service);

    provider.register();

    assertEquals(List.of(provider), service.getProviders());
    // count() returns a long, hence 0L.
    assertEquals(0L, warnings());
  }

  @Test
  void yieldsToAProviderAlreadyHoldingTheName() {
    var service = new ConnectorCredentialsService();
    var holder = holder();
    service.register(holder);
    var provider = provider(service);

    assertDoesNotThrow(provider::register);

    assertEquals(List.of(holder), service.getProviders());
    assertEquals(1L, warnings());
    // The message is passed as the failure text so a mismatch shows what was actually logged.
    assertTrue(logged.list.get(0).getFormattedMessage().contains("commons-exo still ships the bluemind-sudo credentials provider"),
               logged.list.get(0).getFormattedMessage());
    // The warning must name the holder's runtime class; for a Mockito mock that is the generated
    // class, so the test reads it from getClass rather than hard-coding it.
    assertTrue(logged.list.get(0).getFormattedMessage().contains(holder.getClass().getName()));
  }

  /**
   * The check and the registration are not one atomic step, so another provider can take the name
   * between them; the plugin then yields with a warning instead of failing.
   */
  @Test
  void yieldsWhenTheNameIsTakenBetweenTheLookAndTheRegistration() {
    var service = mock(ConnectorCredentialsService.class);
    var holder = holder();
    // Consecutive stubbing: the first look finds the registry empty, later calls find the rival,
    // as if it arrived after that look.
    when(service.getProviders()).thenReturn(List.of())
                                .thenReturn(List.of(holder));
    // Every register call fails here with a duplicate-name refusal.
    doThrow(new IllegalStateException("Duplicate ConnectorCredentialsProvider name: bluemind-sudo"))
                                                                                                    .when(service).register(any());
    var provider = provider(service);

    assertDoesNotThrow(provider::register);

    assertEquals(1L, warnings());
  }

  @Test
  void letsAnotherRegistryRefusalThrough() {
    // Unlike the race case, the registry stays empty after the refusal and the message differs.
    var service = mock(ConnectorCredentialsService.class);
    when(service.getProviders()).thenReturn(List.of());
    var refusal = new IllegalStateException("refused");
    doThrow(refusal).when(service).register(any());
    var provider = provider(service);

    // assertSame requires the very same exception object, neither wrapped nor replaced, and no
    // warning is logged.
    assertSame(refusal, assertThrows(IllegalStateException.class, provider::register));
    assertEquals(0L, warnings());
  }

  @Test
  void doesNotYieldToItself() {
    var service = new ConnectorCredentialsService();
    var provider = provider(service);

    provider.register();
    // A second call on the same instance must not treat its own earlier entry as a rival: it stays
    // listed once and no warning is logged.
    provider.register();

    assertEquals(List.of(provider), service.getProviders());
    assertEquals(0L, warnings());
  }

  @Test
  void registersFromItsPostConstruct() throws NoSuchMethodException {
    // getMethod finds public methods only, so register must stay public for this lookup to
    // succeed.
    var register = BlueMindSudoCredentialsProvider.class.getMethod("register");

    assertTrue(register.isAnnotationPresent(jakarta.annotation.PostConstruct.class));
  }

  /**
   * A provider that steps aside must not touch the registry beyond looking it over.
   */
  @Test
  void aYieldingProviderRegistersNothing() {
    var service = mock(ConnectorCredentialsService.class);
    var holder = holder();
    when(service.getProviders()).thenReturn(List.of(holder));
    var provider = provider(service);

    provider.register();

    // The mock sees getProviders only; register is never reached.
    verify(service, never()).register(any());
  }

  private static BlueMindSudoCredentialsProvider provider(ConnectorCredentialsService service) {
    // Constructor order is service, config storage, organization service, session storage; only
    // the service matters for these tests.
    return new BlueMindSudoCredentialsProvider(service,
                                               mock(ConnectorProviderConfigStorage.class),
                                               mock(OrganizationService.class),
                                               mock(BlueMindSessionStorage.class));
  }

  private static ConnectorCredentialsProvider holder() {
    // Reports the same name the provider uses, so the provider sees it as a rival.
    var holder = mock(ConnectorCredentialsProvider.class);
    when(holder.getName()).thenReturn("bluemind-sudo");
    return holder;
  }

  private long warnings() {
    // Counts only WARN events; other levels on this logger are ignored.
    return logged.list.stream().filter(event -> event.getLevel() == Level.WARN).count();
  }
}
