package org.welvelix.bluemind.calendar.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.meeds.spring.kernel.model.SpringBeanProxyFactoryBean;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.welvelix.agenda.service.AgendaRemoteEventService;
import org.welvelix.bluemind.test.BridgeExport;
import org.welvelix.caldav.model.CaldavServer;
import org.welvelix.caldav.plugin.CalendarServerSeed;
import org.welvelix.caldav.service.CaldavServerService;
import org.welvelix.caldav.service.CaldavServerUrlValidator;
import org.welvelix.caldav.service.CalendarServerSeedRegistry;
import org.welvelix.caldav.storage.CaldavServerStorage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The BlueMind server preset contributed by the add-on as a
 * {@link CalendarServerSeed}: its values, its statelessness, its discovery by
 * the host's {@link CalendarServerSeedRegistry} next to a rival seed with the
 * same id, and the row the caldav service seeds from it.
 */
public class BlueMindServerSeedTest {

  /** A rival seed on the host with the same id. */
  public static class RivalSeed implements CalendarServerSeed {
    /**
     * This is the same id as the add-on's seed, so the registry has to keep only one of the two.
     */
    @Override public String id() { return "bluemind"; }
    /**
     * The name and URL differ from the add-on's, so a row built from the rival fails the row
     * checks.
     */
    public String name() { return "Bluemind (rival)"; }
    public String serverUrl() { return "https://rival.example.invalid/dav/"; }
  }

  @Test
  public void theSeedIsTodaysBlueMindRow() {
    BlueMindServerSeed seed = new BlueMindServerSeed();
    assertEquals("bluemind", seed.id());
    assertEquals("Bluemind", seed.name());
    // The .invalid top-level domain is reserved and never resolves, so the seeded URL is a
    // placeholder the validator may reject.
    assertEquals("https://caldav.example.invalid/dav/", seed.serverUrl());
    assertEquals("MAIN_CALENDAR", seed.mirrorTarget().name());
    assertEquals("BLUEMIND_IMPORT", seed.writeChannel().name());
    // the quirks, in their declared order
    assertEquals(List.of("DROPS_CONFERENCE", "ADDS_COMPATIBILITY_MARKERS",
                         "ADDS_FORMATTED_DESCRIPTION", "STAMPS_DEFAULT_PRIORITY"),
                 seed.quirks().stream().map(Enum::name).toList());
  }

  /** The seed takes no collaborator and holds no instance state. */
  @Test
  public void theSeedHasNoCollaborator() {
    // Index 0 is reliable only while there is a single constructor. Reflection lists constructors
    // in no fixed order, so a second one would make this check arbitrary.
    assertEquals(0, BlueMindServerSeed.class.getDeclaredConstructors()[0].getParameterCount());
    // Only static fields are allowed, so one instance can be shared wherever it is exported.
    assertTrue(Arrays.stream(BlueMindServerSeed.class.getDeclaredFields())
                     .allMatch(field -> Modifier.isStatic(field.getModifiers())));
  }

  /**
   * The registry built on the host's bean provider keeps the add-on's seed
   * over the rival with the same id.
   */
  @ParameterizedTest
  @ValueSource(booleans = { true, false })
  public void theHostKeepsTheAddOnsSeed(boolean ownFirst) {
    DefaultListableBeanFactory host = host(ownFirst);
    assertTrue(BridgeExport.export(host, BlueMindServerSeed.class, new BlueMindServerSeed()),
               "the seed is exported");

    List<CalendarServerSeed> seeds =
      new CalendarServerSeedRegistry(host.getBeanProvider(CalendarServerSeed.class)).effectiveSeeds();
    // Two seeds with id "bluemind" are on the host, yet only one survives.
    assertEquals(1, seeds.size());
    assertEquals(BlueMindServerSeed.class, AopUtils.getTargetClass(seeds.get(0)));
  }

  /**
   * The add-on's seed is discovered while its own context has not created it
   * yet, and reading it creates it there.
   */
  @ParameterizedTest
  @ValueSource(booleans = { true, false })
  public void theAddOnsSeedIsFoundBeforeItsContextCreatedIt(boolean ownFirst) {
    DefaultListableBeanFactory addOn = new DefaultListableBeanFactory();
    // This registers only a definition; the add-on's context holds no instance until something
    // asks for it.
    addOn.registerBeanDefinition("blueMindAddonServerSeed", new RootBeanDefinition(BlueMindServerSeed.class));

    DefaultListableBeanFactory host = host(ownFirst);
    exportUncreated(host, addOn);
    assertFalse(addOn.containsSingleton("blueMindAddonServerSeed"), "the add-on's context created nothing yet");

    List<CalendarServerSeed> seeds =
      new CalendarServerSeedRegistry(host.getBeanProvider(CalendarServerSeed.class)).effectiveSeeds();
    assertEquals(1, seeds.size());
    assertEquals(BlueMindServerSeed.class, AopUtils.getTargetClass(seeds.get(0)));
    // The proxy's supplier called getBean on the add-on's context, which created the singleton
    // there.
    assertTrue(addOn.containsSingleton("blueMindAddonServerSeed"), "reading the seed created it in its own context");
  }

  /**
   * A fresh install with both seeds on the host gets exactly one BlueMind row
   * from the caldav service's default seeding, built from the add-on's seed.
   */
  @ParameterizedTest
  @ValueSource(booleans = { true, false })
  public void aFreshInstallWithBothReceivesOneBlueMindRow(boolean ownFirst) {
    // A mock that calls real methods returns the real seed values while still letting quirks() be
    // verified.
    BlueMindServerSeed addOnSeed = mock(BlueMindServerSeed.class, Mockito.CALLS_REAL_METHODS);

    DefaultListableBeanFactory host = host(ownFirst);
    assertTrue(BridgeExport.export(host, BlueMindServerSeed.class, addOnSeed), "the seed is exported");

    CaldavServerStorage storage = mock(CaldavServerStorage.class);
    // Zero existing servers marks the fresh install this test covers.
    when(storage.countServers()).thenReturn(0L);
    // This hands back the row passed in, so the captured argument and the stored row are the same
    // object.
    when(storage.createServer(any(), anyString())).thenAnswer(inv -> inv.getArgument(0));

    CaldavServerUrlValidator validator = mock(CaldavServerUrlValidator.class);
    // The validator rejects the placeholder URL, so the row is expected inactive.
    doThrow(new IllegalArgumentException("placeholder")).when(validator).validate(anyString());

    AgendaRemoteEventService agenda = mock(AgendaRemoteEventService.class);

    CaldavServerService service = new CaldavServerService();
    // Fields are injected by name through reflection. Renaming one in the service breaks this test
    // at run time, not at compile time.
    ReflectionTestUtils.setField(service, "caldavServerStorage", storage);
    ReflectionTestUtils.setField(service, "caldavServerUrlValidator", validator);
    ReflectionTestUtils.setField(service, "agendaRemoteEventService", agenda);
    ReflectionTestUtils.setField(service, "calendarServerSeedRegistry",
                                 new CalendarServerSeedRegistry(host.getBeanProvider(CalendarServerSeed.class)));

    // The method is likewise invoked by name, so a rename fails only at run time.
    ReflectionTestUtils.invokeMethod(service, "seedDefaultServers");

    ArgumentCaptor<CaldavServer> row = ArgumentCaptor.forClass(CaldavServer.class);
    // There is exactly one createServer call, even though both seeds share the id.
    verify(storage, times(1)).createServer(row.capture(), eq("agenda.caldavCalendar"));
    CaldavServer server = row.getValue();
    assertEquals("Bluemind", server.getName());
    assertEquals("https://caldav.example.invalid/dav/", server.getServerUrl());
    assertFalse(server.isActive());
    // These are exact strings, so the order and separators of the derived properties are part of
    // the expected row.
    assertEquals("X-MICROSOFT-*,X-MOZ-*,X-ALT-DESC,PRIORITY", server.getIgnoredProperties());
    assertEquals("CONFERENCE", server.getDroppedProperties());
    assertEquals("MAIN_CALENDAR", server.getMirrorTarget().name());
    assertEquals("BLUEMIND_IMPORT", server.getWriteChannel().name());

    // The row was built from the add-on's seed.
    verify(addOnSeed).quirks();
    verify(agenda, times(2)).saveRemoteProvider(any());
  }

  /**
   * The seed has its own bean name, not the one a scanner would derive, and
   * states an order ahead of the lowest precedence.
   */
  @Test
  public void theSeedHasItsOwnNameAndGoesFirst() {
    DefaultListableBeanFactory registry = new DefaultListableBeanFactory();
    // not the name a scanner would derive from the class name
    assertEquals("blueMindAddonServerSeed", BridgeExport.beanNameOf(BlueMindServerSeed.class, registry));
    assertNotEquals("blueMindServerSeed", BridgeExport.beanNameOf(BlueMindServerSeed.class, registry));
    // The rival states no order; the add-on's seed does.
    assertFalse(Ordered.class.isAssignableFrom(RivalSeed.class), "the rival states no order");
    // Integer.MAX_VALUE is the lowest precedence, the rank the unordered rival falls back to.
    assertTrue(new BlueMindServerSeed().getOrder() < Integer.MAX_VALUE);
  }

  private static DefaultListableBeanFactory host(boolean ownFirst) {
    DefaultListableBeanFactory host = new DefaultListableBeanFactory();
    // These are the same two host modes as in the other tests: sorted by stated order, or left in
    // registration order with the rival first.
    if (ownFirst) host.setDependencyComparator(AnnotationAwareOrderComparator.INSTANCE);
    BridgeExport.own(host, RivalSeed.class, new RivalSeed());
    return host;
  }

  /**
   * Registers on the host a lazy, synthetic proxy definition whose target is
   * the seed in the add-on's context, without creating that target.
   */
  private static void exportUncreated(DefaultListableBeanFactory host, DefaultListableBeanFactory addOn) {
    RootBeanDefinition proxy = new RootBeanDefinition(SpringBeanProxyFactoryBean.class);
    proxy.getPropertyValues().add("exposedType", BlueMindServerSeed.class);
    proxy.getPropertyValues().add("targetSupplier",
      (Supplier<Object>) () -> addOn.getBean("blueMindAddonServerSeed"));
    proxy.setSynthetic(true);
    // The definition is lazy, so the host does not create the proxy, or through it the target,
    // ahead of a lookup.
    proxy.setLazyInit(true);
    proxy.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
    // The proxy is registered under the add-on's bean name, the one the test reads back.
    host.registerBeanDefinition("blueMindAddonServerSeed", proxy);
  }

}
