/*
 * Stand-in for the host platform's start, so the add-on runs here as the host
 * loads it: the host's context from its stand-ins, the add-on's context over it,
 * the add-on's services exported into the host's factory as the host kernel does,
 * then what the host finds through its own registries.
 */
package org.welvelix.stubs.example;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Supplier;

import io.meeds.spring.kernel.model.SpringBeanProxyFactoryBean;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Service;
import org.springframework.util.ClassUtils;
import org.welvelix.agenda.service.AgendaRemoteEventService;
import org.welvelix.caldav.client.CalDavObjectWriter;
import org.welvelix.caldav.client.CalendarObjectWriters;
import org.welvelix.caldav.client.SharingMechanism;
import org.welvelix.caldav.client.TestEndpoints;
import org.welvelix.caldav.model.CaldavServer;
import org.welvelix.caldav.model.WriteChannel;
import org.welvelix.caldav.plugin.CalendarServerFlavour;
import org.welvelix.caldav.plugin.CalendarServerSeed;
import org.welvelix.caldav.plugin.CalendarShareChannel;
import org.welvelix.caldav.plugin.CalendarSubscriptionChannel;
import org.welvelix.caldav.provider.CaldavCredentialsResolver;
import org.welvelix.caldav.service.CaldavServerService;
import org.welvelix.caldav.service.CaldavServerUrlValidator;
import org.welvelix.caldav.service.CalendarServerFlavourRegistry;
import org.welvelix.caldav.service.CalendarServerSeedRegistry;
import org.welvelix.caldav.service.CalendarShareChannelRegistry;
import org.welvelix.caldav.service.CalendarSubscriptionChannelRegistry;
import org.welvelix.caldav.storage.CaldavServerStorage;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.emailConnector.model.EmailConnector;
import org.welvelix.emailConnector.service.acl.ImapAclEngine;
import org.welvelix.emailConnector.service.acl.MailboxAclEngine;
import org.welvelix.emailConnector.service.acl.MailboxAclEngineRegistry;
import org.welvelix.emailConnector.service.rules.NoopRuleEngine;
import org.welvelix.emailConnector.service.rules.ServerRuleEngine;
import org.welvelix.emailConnector.service.rules.ServerRuleEngineRegistry;
import org.welvelix.emailConnector.storage.ConnectorEngineChoiceStorage;
import org.welvelix.services.connector.credentials.ConnectorCredentialsProvider;
import org.welvelix.services.connector.credentials.ConnectorCredentialsService;
import org.welvelix.services.connector.credentials.storage.SettingProviderConfigStorage;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.web.security.codec.AbstractCodec;
import org.welvelix.web.security.codec.CodecInitializer;

/**
 * Loads the add-on as the host does and prints what the host's registries find. The settings come
 * from {@code host-example.properties}, each overridable by a system property.
 */
public class HostExample {

  /** The packages of the add-on the host scans. */
  public static final String ADD_ON_PACKAGE = "org.welvelix.bluemind";

  /**
   * Builds the host context through host(), then asks its registries which mail engines, calendar
   * flavours, writers, seeds, share and subscription channels and credentials providers they find,
   * printing each with the class behind any proxy. host() first copies the example properties into
   * the system properties, because the settings store, the organization and identity lambdas and
   * the Rows server table all read from there. It refreshes the host before the add-on child
   * context so that the parent's services already exist. It then registers each add-on service as
   * a lazy proxy definition, so the host's registries see them only after both refreshes. Closing
   * the host closes the add-on context through the listener.
   */
  public static void main(String[] args) {
    AnnotationConfigApplicationContext host = host();
    EmailConnector connector = new EmailConnector();
    connector.setId(1L);
    MailboxAclEngine sharing = host.getBean(MailboxAclEngineRegistry.class).engineFor(connector);
    ServerRuleEngine rules = host.getBean(ServerRuleEngineRegistry.class).engineFor(connector);
    System.out.println("The host found, through its registries:");
    System.out.println("  mail sharing engine: " + sharing.getName() + " " + classOf(sharing));
    System.out.println("  mail rules engine: " + rules.getName() + " " + classOf(rules));
    CaldavServerService servers = host.getBean(CaldavServerService.class);
    for (long id : Rows.ids()) {
      CaldavServer row = servers.resolveServer(id);
      CalendarServerFlavour flavour = host.getBean(CalendarServerFlavourRegistry.class).flavourOf(row);
      System.out.println("  calendar server " + id + " (" + row.getName() + ", " + row.getServerUrl() + "): flavour "
          + (flavour == null ? "none" : flavour.id() + " " + classOf(flavour)));
      Object writer = host.getBean(CalendarObjectWriters.class)
                          .writer(TestEndpoints.endpoint(id, URI.create(row.getServerUrl()), "bluemind-sudo", null));
      System.out.println("    write channel " + row.getWriteChannel() + ": writer " + classOf(writer));
    }
    for (CalendarServerSeed seed : host.getBean(CalendarServerSeedRegistry.class).effectiveSeeds()) {
      System.out.println("  calendar seed: " + seed.id() + " " + classOf(seed) + ", row " + seed.name() + " at " + seed.serverUrl());
    }
    CalendarShareChannel share = host.getBean(CalendarShareChannelRegistry.class).channelFor(SharingMechanism.BLUEMIND_SHARE);
    System.out.println("  calendar share channel: " + (share == null ? "none" : share.mechanism() + " " + classOf(share)));
    CalendarSubscriptionChannel subscription = host.getBean(CalendarSubscriptionChannelRegistry.class).primary();
    System.out.println("  calendar subscription channel: "
        + (subscription == null ? "none" : subscription.id() + " " + classOf(subscription)));
    for (ConnectorCredentialsProvider provider : host.getBean(ConnectorCredentialsService.class).getProviders()) {
      System.out.println("  credentials provider: " + provider.getName() + " " + classOf(provider));
    }
    host.close();
  }

  /**
   * The host's context with the add-on loaded: its registries serve the add-on's contributions.
   * Closing it closes the add-on's context too.
   */
  public static AnnotationConfigApplicationContext host() {
    settings();
    AnnotationConfigApplicationContext host = new AnnotationConfigApplicationContext();
    // The connector credentials service, with its settings store and codec
    host.registerBean(SettingService.class, HostExample::storedConfiguration);
    host.registerBean(CodecInitializer.class, () -> new CodecInitializer(new AbstractCodec() {
      @Override
      public String decode(String encoded) {
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
      }
    }));
    host.register(ConnectorCredentialsService.class, SettingProviderConfigStorage.class);
    // The organization and identity services, over the users of the settings
    host.registerBean(OrganizationService.class,
                      () -> (userName, attribute) -> System.getProperty("organization." + userName + "." + attribute));
    host.registerBean(IdentityManager.class, () -> identityId -> {
      String userName = System.getProperty("identity." + identityId);
      return userName == null ? null : new Identity(userName);
    });
    // The email connector: no connector stores a choice, so the engine properties choose
    host.registerBean(ConnectorEngineChoiceStorage.class, () -> (connectorId, kind) -> null);
    host.register(ImapAclEngine.class, NoopRuleEngine.class, MailboxAclEngineRegistry.class, ServerRuleEngineRegistry.class);
    // The CalDAV connector
    host.registerBean(CaldavServerStorage.class, Rows::new);
    host.registerBean(AgendaRemoteEventService.class, () -> provider -> provider);
    host.register(CaldavServerUrlValidator.class, CaldavServerService.class, CalendarServerSeedRegistry.class,
                  CalendarServerFlavourRegistry.class, CalendarSubscriptionChannelRegistry.class, CalendarObjectWriters.class);
    // Of its two constructors, the host builds it over its channels
    host.registerBean(CalendarShareChannelRegistry.class,
                      () -> new CalendarShareChannelRegistry(host.getBeanProvider(CalendarShareChannel.class)));
    host.registerBean(CalDavObjectWriter.class,
                      () -> new CalDavObjectWriter(new CaldavCredentialsResolver(host.getBean(ConnectorCredentialsService.class))));
    host.refresh();

    // The add-on's context, over the host's services
    AnnotationConfigApplicationContext addOn = new AnnotationConfigApplicationContext();
    addOn.setParent(host);
    addOn.scan(ADD_ON_PACKAGE);
    addOn.refresh();
    host.addApplicationListener(event -> {
      if (event instanceof ContextClosedEvent closed && closed.getApplicationContext() == host) {
        addOn.close();
      }
    });

    // The host kernel's export: a lazy proxy of each add-on service, under its bean name, unless the
    // host already defines the bean
    DefaultListableBeanFactory factory = host.getDefaultListableBeanFactory();
    for (String name : addOn.getBeanNamesForAnnotation(Service.class)) {
      Class<?> type = ClassUtils.getUserClass(addOn.getType(name));
      if (!factory.containsBeanDefinition(name) && !factory.containsBeanDefinition(type.getName())) {
        RootBeanDefinition definition = new RootBeanDefinition(SpringBeanProxyFactoryBean.class);
        definition.getPropertyValues().add("exposedType", type);
        definition.getPropertyValues().add("targetSupplier", (Supplier<Object>) () -> addOn.getBean(name));
        definition.setSynthetic(true);
        definition.setLazyInit(true);
        definition.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
        factory.registerBeanDefinition(name, definition);
      }
    }
    return host;
  }

  /** Sets the properties of {@code host-example.properties} not already set as system properties. */
  private static void settings() {
    Properties defaults = new Properties();
    try (InputStream in = HostExample.class.getResourceAsStream("/host-example.properties")) {
      defaults.load(in);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read host-example.properties", e);
    }
    defaults.forEach((key, value) -> {
      if (System.getProperty((String) key) == null) {
        System.setProperty((String) key, (String) value);
      }
    });
  }

  /** The settings store, holding the {@code bluemind-sudo/...} stored configuration. */
  private static SettingService storedConfiguration() {
    SettingService settings = new SettingService();
    System.getProperties().stringPropertyNames().stream().filter(key -> key.startsWith("bluemind-sudo/"))
          .forEach(key -> settings.set(Context.GLOBAL, Scope.GLOBAL, key, SettingValue.create(System.getProperty(key))));
    return settings;
  }

  private static String classOf(Object found) {
    return "(" + AopUtils.getTargetClass(found).getName() + ")";
  }

  /** The CalDAV server rows, read from the {@code caldav.server.<id>.*} settings. */
  static class Rows implements CaldavServerStorage {

    private final Map<Long, CaldavServer> rows = new TreeMap<>();

    Rows() {
      for (long id : ids()) {
        CaldavServer row = new CaldavServer();
        row.setName(System.getProperty("caldav.server." + id + ".name"));
        row.setServerUrl(System.getProperty("caldav.server." + id + ".url"));
        String channel = System.getProperty("caldav.server." + id + ".writeChannel");
        row.setWriteChannel(channel == null ? null : WriteChannel.valueOf(channel));
        row.setActive(true);
        rows.put(id, row);
      }
    }

    static long[] ids() {
      return System.getProperties().stringPropertyNames().stream()
                   .filter(key -> key.matches("caldav\\.server\\.\\d+\\.name"))
                   .mapToLong(key -> Long.parseLong(key.split("\\.")[2])).sorted().toArray();
    }

    @Override
    public long countServers() {
      return rows.size();
    }

    @Override
    public CaldavServer getServerById(long id) {
      return rows.get(id);
    }

    @Override
    public CaldavServer createServer(CaldavServer server, String remoteProviderName) {
      rows.put(rows.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1, server);
      return server;
    }
  }
}
