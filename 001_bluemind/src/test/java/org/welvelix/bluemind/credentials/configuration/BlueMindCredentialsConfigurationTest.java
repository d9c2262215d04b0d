/*
 * Tests that BlueMindCredentialsConfiguration, started in a bare Spring context with the
 * credentials service, a mocked config storage and a mocked OrganizationService preregistered as
 * singletons, registers one sudo provider, tolerates a name already held, binds its four int
 * settings to fixed property keys with defaults, and applies an overridden lifetime. Reflection
 * checks then confirm that its beans come only from factory methods and that the configuration is
 * conditional on ConnectorCredentialsService. They also confirm that every type the provider or a
 * factory method receives falls into one of the allowed sets held in the three static fields. Each
 * test closes its context with try-with-resources.
 */
package org.welvelix.bluemind.credentials.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welvelix.bluemind.client.BlueMindSessionStorage;
import org.welvelix.bluemind.client.model.BlueMindCachedSession;
import org.welvelix.bluemind.credentials.plugin.BlueMindSudoCredentialsProvider;
import org.welvelix.services.connector.credentials.ConnectorCredentialsProvider;
import org.welvelix.services.connector.credentials.ConnectorCredentialsService;
import org.welvelix.services.connector.credentials.ConnectorProviderConfigStorage;
import org.welvelix.services.connector.credentials.storage.SettingProviderConfigStorage;
import org.welvelix.services.organization.OrganizationService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.MapPropertySource;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

public class BlueMindCredentialsConfigurationTest {

  /**
   * A {@code @Service} this module injects directly into the configuration.
   */
  private static final Set<Class<?>> EXPORTED_SERVICES = Set.of(ConnectorCredentialsService.class);

  /**
   * The interface this module injects, for each {@code @Service} it hands across under a subtype.
   */
  private static final Map<Class<?>, Class<?>> IMPLEMENTATIONS = Map.of(
                                                                        ConnectorProviderConfigStorage.class,
                                                                        SettingProviderConfigStorage.class);

  /**
   * Types isHandedAcross accepts with no annotation check at all.
   */
  private static final Set<Class<?>> KERNEL_COMPONENTS = Set.of(OrganizationService.class);

  @Test
  void theContextRegistersTheProvider() {
    // A real service, so the assertions read the actual registry that the provider wrote to during
    // refresh.
    var service = new ConnectorCredentialsService();

    try (var context = context(service)) {
      var providers = service.getProviders();

      assertEquals(1, providers.size());
      assertInstanceOf(BlueMindSudoCredentialsProvider.class, providers.get(0));
      // Equality with the context bean shows the registered entry is the managed instance, not a
      // second copy.
      assertEquals(context.getBean(BlueMindSudoCredentialsProvider.class), providers.get(0));
    }
  }

  @Test
  void theContextStartsWhenTheNameIsAlreadyHeld() {
    var service = new ConnectorCredentialsService();
    // A mock already holding the provider's name, registered before refresh, so refresh must not
    // fail on the clash.
    var holder = mock(ConnectorCredentialsProvider.class);
    when(holder.getName()).thenReturn("bluemind-sudo");
    service.register(holder);

    try (var context = context(service)) {
      assertNotNull(context.getBean(BlueMindSudoCredentialsProvider.class));
      // The bean still exists, but the registry keeps only the earlier holder.
      assertEquals(List.of(holder), service.getProviders());
    }
  }

  @Test
  void readsTheSettingsUnderTheirHistoricalNamesAndDefaults() throws NoSuchMethodException {
    // Looking the factory up by four int parameters pins its signature; any change in count or
    // type throws NoSuchMethodException and the test errors.
    var factory = BlueMindCredentialsConfiguration.class.getMethod("blueMindCredentialsSessionStorage",
                                                                   int.class,
                                                                   int.class,
                                                                   int.class,
                                                                   int.class);

    // Every parameter must carry @Value, or getAnnotation returns null and the map step throws;
    // the list keeps parameter order, so the assertion also pins which key feeds which argument.
    var properties = Arrays.stream(factory.getParameters())
                           .map(parameter -> parameter.getAnnotation(Value.class).value())
                           .toList();

    // Each entry is a ${key:default} placeholder, so the defaults here are 300, 10000, 10 and 30.
    assertEquals(List.of("${exo.connector.credentials.bluemind.session.ttlSeconds:300}",
                         "${exo.connector.credentials.bluemind.session.maxSessions:10000}",
                         "${exo.connector.credentials.bluemind.connectTimeoutSeconds:10}",
                         "${exo.connector.credentials.bluemind.requestTimeoutSeconds:30}"),
                 properties);
  }

  @Test
  void aTunedLifetimeTakesEffect() {
    var service = new ConnectorCredentialsService();
    // Built by hand rather than through the helper because the property source has to be in place
    // before refresh.
    var context = new AnnotationConfigApplicationContext();
    // addFirst puts this source ahead of the environment's others, so the ttl key resolves to 42
    // instead of its default.
    context.getEnvironment()
           .getPropertySources()
           .addFirst(new MapPropertySource("tuned",
                                           Map.of("exo.connector.credentials.bluemind.session.ttlSeconds", "42")));
    context.getBeanFactory().registerSingleton("connectorCredentialsService", service);
    context.getBeanFactory().registerSingleton("settingProviderConfigStorage", mock(ConnectorProviderConfigStorage.class));
    context.getBeanFactory().registerSingleton("organizationService", mock(OrganizationService.class));
    context.register(BlueMindCredentialsConfiguration.class);
    context.refresh();

    // Aliasing the context in try-with-resources closes it even when getBean or the assertion
    // fails.
    try (var opened = context) {
      var sessions = context.getBean(BlueMindSessionStorage.class);

      // For a session built with 0L the expected value is the tuned 42 seconds expressed as 42 ×
      // 1000 = 42,000 ms.
      assertEquals(42_000L, sessions.expiresAtMillis(new BlueMindCachedSession("sid", 0L)));
    }
  }

  @Test
  void nothingIsExported() {
    try (var context = context(new ConnectorCredentialsService())) {
      for (var type : List.of(BlueMindSudoCredentialsProvider.class, BlueMindSessionStorage.class)) {
        var names = context.getBeanNamesForType(type);

        // Exactly one bean per type; the type name becomes the failure message.
        assertEquals(1, names.length, type.getName());
        assertNull(context.getBeanFactory().getBeanDefinition(names[0]).getBeanClassName(),
                   names[0]);
      }
      // Without a stereotype annotation the provider class cannot be registered a second time by a
      // component scan.
      assertFalse(BlueMindSudoCredentialsProvider.class.isAnnotationPresent(Service.class));
      assertFalse(BlueMindSudoCredentialsProvider.class.isAnnotationPresent(Component.class));
    }
  }

  @Test
  void isGuardedByTheCredentialsModule() {
    // getAnnotation returns null when the annotation is absent, hence the null check before
    // value() is read.
    var guard = BlueMindCredentialsConfiguration.class.getAnnotation(ConditionalOnClass.class);

    assertNotNull(guard);
    // Only requires that ConnectorCredentialsService be among the guarded classes; other entries
    // are allowed.
    assertTrue(java.util.Arrays.asList(guard.value()).contains(ConnectorCredentialsService.class));
  }

  /**
   * Every dependency of the provider, and every bean parameter of the configuration methods, must be
   * an exported {@code @Service}, a Kernel type, or a bean this very configuration builds, and never a
   * {@code @Component}.
   */
  @Test
  void receivesOnlyWhatTheBridgeHandsAcross() {
    var injected = new ArrayList<Class<?>>();
    // All declared constructors are scanned, not only the one Spring would pick.
    for (var constructor : BlueMindSudoCredentialsProvider.class.getDeclaredConstructors()) {
      injected.addAll(java.util.Arrays.asList(constructor.getParameterTypes()));
    }
    for (var field : BlueMindSudoCredentialsProvider.class.getDeclaredFields()) {
      // Static fields and fields of java.* types are skipped; every other instance field counts as
      // something received.
      if (!Modifier.isStatic(field.getModifiers()) && !field.getType().getName().startsWith("java.")) {
        injected.add(field.getType());
      }
    }
    for (var method : BlueMindCredentialsConfiguration.class.getDeclaredMethods()) {
      if (method.isAnnotationPresent(Bean.class)) {
        java.util.Arrays.stream(method.getParameterTypes())
                        .filter(type -> !type.isPrimitive())
                        .forEach(injected::add);
      }
    }
    // Keeps the loop below from passing vacuously if reflection found nothing.
    assertFalse(injected.isEmpty());

    for (var type : injected) {
      // Checked before isHandedAcross, so a @Component type fails with this message even if it
      // sits in an allowed set.
      assertFalse(type.isAnnotationPresent(Component.class),
                  type + " is a @Component, which the bridge does not export");
      if (!isHandedAcross(type)) {
        fail(type
            + " is neither an exported @Service, a Kernel component, nor a bean this configuration builds");
      }
    }
  }

  private static boolean isHandedAcross(Class<?> type) {
    if (EXPORTED_SERVICES.contains(type)) {
      return type.isAnnotationPresent(Service.class);
    }
    if (IMPLEMENTATIONS.containsKey(type)) {
      var implementation = IMPLEMENTATIONS.get(type);
      return type.isInterface() && type.isAssignableFrom(implementation)
          && implementation.isAnnotationPresent(Service.class);
    }
    // Anything else passes only as a listed Kernel type or as the return type of a factory method
    // here.
    return KERNEL_COMPONENTS.contains(type) || isBuiltHere(type);
  }

  private static boolean isBuiltHere(Class<?> type) {
    return java.util.Arrays.stream(BlueMindCredentialsConfiguration.class.getDeclaredMethods())
                           .anyMatch(method -> method.isAnnotationPresent(Bean.class)
                               && method.getReturnType().equals(type));
  }

  /**
   * Singletons are registered by name before the configuration, so refresh resolves the
   * configuration's dependencies from them; the caller owns the returned context and must close
   * it.
   */
  private static AnnotationConfigApplicationContext context(ConnectorCredentialsService service) {
    var context = new AnnotationConfigApplicationContext();
    context.getBeanFactory().registerSingleton("connectorCredentialsService", service);
    context.getBeanFactory().registerSingleton("settingProviderConfigStorage", mock(ConnectorProviderConfigStorage.class));
    context.getBeanFactory().registerSingleton("organizationService", mock(OrganizationService.class));
    context.register(BlueMindCredentialsConfiguration.class);
    context.refresh();
    return context;
  }
}
