/*
 * Checks that scanning the add-on's packages, with only three mocked host services present, yields
 * exactly one bean per calendar SPI under the expected bean names and identifiers. It also checks,
 * by reflection, that each contribution and component carries the annotations and modifiers the
 * assertion messages say the bridge needs. boot builds a fresh context before each test and close
 * disposes of it afterwards, so no test sees beans from another. The bean tests query the
 * refreshed context, while the reflection tests read the classes directly.
 */
package org.welvelix.bluemind.calendar.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welvelix.bluemind.calendar.configuration.BlueMindCalendarConfiguration;
import org.welvelix.bluemind.calendar.service.BlueMindAclClient;
import org.welvelix.bluemind.calendar.service.BlueMindCalendarImportClient;
import org.welvelix.bluemind.calendar.service.BlueMindCalendarSessionService;
import org.welvelix.bluemind.calendar.service.BlueMindImportWriter;
import org.welvelix.bluemind.calendar.service.BlueMindSubscriptionClient;
import org.welvelix.caldav.client.CalDavClient;
import org.welvelix.caldav.client.SharingMechanism;
import org.welvelix.caldav.model.WriteChannel;
import org.welvelix.caldav.plugin.CalendarServerFlavour;
import org.welvelix.caldav.plugin.CalendarServerSeed;
import org.welvelix.caldav.plugin.CalendarShareChannel;
import org.welvelix.caldav.plugin.CalendarSubscriptionChannel;
import org.welvelix.caldav.plugin.CalendarWriteChannelPlugin;
import org.welvelix.caldav.provider.CaldavCredentialsResolver;
import org.welvelix.caldav.service.CaldavServerService;
import org.welvelix.services.connector.credentials.ConnectorCredentialsService;
import org.welvelix.social.core.manager.IdentityManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Boots the add-on's packages alone, in a context that holds only mocks of
 * the kernel services it injects.
 */
public class BlueMindCalendarContextTest {

  /**
   * Rebuilt by boot and closed by close for every test, so scanned beans and registered mocks
   * never carry over from one test to the next.
   */
  private AnnotationConfigApplicationContext context;

  @BeforeEach
  void boot() {
    context = new AnnotationConfigApplicationContext();
    // What an eXo kernel exports.
    context.getBeanFactory().registerSingleton("connectorCredentialsService", mock(ConnectorCredentialsService.class));
    context.getBeanFactory().registerSingleton("caldavServerService", mock(CaldavServerService.class));
    context.getBeanFactory().registerSingleton("identityManager", mock(IdentityManager.class));
    // Scanning only registers bean definitions for the two package roots; the beans themselves are
    // created by refresh on the next line.
    context.scan("org.welvelix.bluemind.calendar", "org.welvelix.bluemind.configuration");
    // refresh instantiates the singletons and evaluates their conditions, so a missing dependency
    // fails here, during setup, rather than inside a test body.
    context.refresh();
  }

  @AfterEach
  void close() {
    context.close();
  }

  @Test
  void eachSpiHasExactlyOneContributionOfTheRightIdentifier() {
    Map<String, CalendarServerFlavour> flavours = context.getBeansOfType(CalendarServerFlavour.class);
    // Comparing the whole map with a one-entry map proves two things: the bean is named
    // blueMindAddonServerFlavour, and no second flavour exists, because a second flavour would
    // make the maps differ in size.
    assertEquals(Map.of("blueMindAddonServerFlavour", flavours.get("blueMindAddonServerFlavour")), flavours);
    assertEquals("bluemind", flavours.get("blueMindAddonServerFlavour").id());
    assertEquals(Set.of(WriteChannel.BLUEMIND_IMPORT), flavours.get("blueMindAddonServerFlavour").writeChannels());

    Map<String, CalendarWriteChannelPlugin> writers = context.getBeansOfType(CalendarWriteChannelPlugin.class);
    assertEquals(1, writers.size());
    CalendarWriteChannelPlugin writer = writers.get("blueMindAddonWriteChannelPlugin");
    assertEquals(WriteChannel.BLUEMIND_IMPORT, writer.channel());
    // The plugin's writer must equal the BlueMindImportWriter bean taken from the same context.
    assertEquals(context.getBean(BlueMindImportWriter.class), writer.writer());

    Map<String, CalendarSubscriptionChannel> subscriptions = context.getBeansOfType(CalendarSubscriptionChannel.class);
    assertEquals(1, subscriptions.size());
    assertEquals("bluemind", subscriptions.get("blueMindAddonSubscriptionChannel").id());

    Map<String, CalendarShareChannel> shares = context.getBeansOfType(CalendarShareChannel.class);
    assertEquals(1, shares.size());
    assertEquals(SharingMechanism.BLUEMIND_SHARE, shares.get("blueMindAddonShareChannel").mechanism());

    Map<String, CalendarServerSeed> seeds = context.getBeansOfType(CalendarServerSeed.class);
    assertEquals(1, seeds.size());
    assertEquals("bluemind", seeds.get("blueMindAddonServerSeed").id());
  }

  @Test
  void everyContributionIsAnExportableServiceGuardedByItsSpi() {
    // Each contribution is a @Service, not final, and on the
    // @ConditionalOnClass of its own SPI.
    Map<Class<?>, Class<?>> spiOf = Map.of(
        BlueMindServerFlavour.class, CalendarServerFlavour.class,
        BlueMindWriteChannelPlugin.class, CalendarWriteChannelPlugin.class,
        BlueMindSubscriptionChannel.class, CalendarSubscriptionChannel.class,
        BlueMindShareChannel.class, CalendarShareChannel.class,
        BlueMindServerSeed.class, CalendarServerSeed.class);
    // Map.of has no defined iteration order, so when several classes fail, any of the five may be
    // reported first.
    spiOf.forEach((contribution, spi) -> {
      assertTrue(contribution.isAnnotationPresent(Service.class), contribution + " is a @Service, which the bridge exports");
      // A final class cannot be subclassed, and class-based proxying depends on subclassing.
      assertTrue(!Modifier.isFinal(contribution.getModifiers()), contribution + " is not final, which the bridge proxies");
      ConditionalOnClass guard = contribution.getAnnotation(ConditionalOnClass.class);
      // The null check comes first, so a missing annotation fails the assertion instead of
      // throwing. The test passes when the SPI is among the guard's classes, so extra guard
      // classes are allowed.
      assertTrue(guard != null && List.of(guard.value()).contains(spi), contribution + " is guarded by " + spi);
    });
  }

  @Test
  void everyCalendarComponentIsGuardedByTheContributionSpis() {
    // Guarded on the SPI, so they are not built against a host without it.
    for (Class<?> component : List.of(
        BlueMindCalendarConfiguration.class,
        BlueMindAclClient.class,
        BlueMindSubscriptionClient.class,
        BlueMindCalendarImportClient.class,
        BlueMindImportWriter.class,
        BlueMindCalendarSessionService.class)) {
      // All six components must list the same SPI, CalendarShareChannel, in their guard, whichever
      // contribution they support.
      ConditionalOnClass guard = component.getAnnotation(ConditionalOnClass.class);
      assertTrue(guard != null && List.of(guard.value()).contains(CalendarShareChannel.class),
          component + " is guarded by " + CalendarShareChannel.class);
    }
  }

  @Test
  void theHostCollaboratorsTheAddOnBuildsAreNotExported() {
    // Built by a producer method, these have no bean class of their own and
    // so are not exported as services of the plugin.
    for (String name : context.getBeanNamesForType(CalDavClient.class)) {
      assertNull(context.getBeanFactory().getBeanDefinition(name).getBeanClassName(), name);
    }
    for (String name : context.getBeanNamesForType(CaldavCredentialsResolver.class)) {
      assertNull(context.getBeanFactory().getBeanDefinition(name).getBeanClassName(), name);
    }
    // Exactly one client is built.
    assertEquals(1, context.getBeanNamesForType(CalDavClient.class).length);
  }
}
