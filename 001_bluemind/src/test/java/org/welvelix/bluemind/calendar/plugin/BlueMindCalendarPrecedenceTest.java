/*
 * Tests that the BlueMind add-on's four calendar plug-ins win over rival beans of the same
 * interfaces. Each rival recognises BlueMind servers or claims the same write channel or sharing
 * mechanism. Each parameterized test runs twice: once with an AnnotationAwareOrderComparator on
 * the host factory and once without. In each run, hostWithBoth registers the rivals and then
 * exports a fresh AddOn's plug-ins. One interface's bean provider is passed to the caldav registry
 * or writer lookup, and the test asserts the add-on's class was chosen. The last test checks the
 * exported bean names and that each contribution implements Ordered.
 */
package org.welvelix.bluemind.calendar.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.welvelix.bluemind.calendar.service.BlueMindCalendarSessionService;
import org.welvelix.bluemind.calendar.service.BlueMindImportWriter;
import org.welvelix.bluemind.test.BridgeExport;
import org.welvelix.caldav.client.CalDavEndpoint;
import org.welvelix.caldav.client.CalDavObjectWriter;
import org.welvelix.caldav.client.CalendarObjectWriter;
import org.welvelix.caldav.client.CalendarObjectWriters;
import org.welvelix.caldav.client.DavOptions;
import org.welvelix.caldav.client.SharingMechanism;
import org.welvelix.caldav.client.TestEndpoints;
import org.welvelix.caldav.model.CaldavServer;
import org.welvelix.caldav.model.CalendarShares;
import org.welvelix.caldav.model.WriteChannel;
import org.welvelix.caldav.plugin.CalendarOwners;
import org.welvelix.caldav.plugin.CalendarServerFlavour;
import org.welvelix.caldav.plugin.CalendarShareChannel;
import org.welvelix.caldav.plugin.CalendarSubscription;
import org.welvelix.caldav.plugin.CalendarSubscriptionChannel;
import org.welvelix.caldav.plugin.CalendarWriteChannelPlugin;
import org.welvelix.caldav.plugin.ShareHost;
import org.welvelix.caldav.plugin.ShareRecipient;
import org.welvelix.caldav.plugin.SharedCalendar;
import org.welvelix.caldav.plugin.SubscriptionEdits;
import org.welvelix.caldav.service.CaldavServerService;
import org.welvelix.caldav.service.CalendarServerFlavourRegistry;
import org.welvelix.caldav.service.CalendarShareChannelRegistry;
import org.welvelix.caldav.service.CalendarSubscriptionChannelRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;

/**
 * The precedence of the four calendar plug-ins the BlueMind add-on exports
 * (server flavour, write channel, subscription channel and share channel)
 * over rival beans of the same interfaces, with and without an
 * {@link AnnotationAwareOrderComparator} on the host.
 */
public class BlueMindCalendarPrecedenceTest {

  /**
   * Fixed principal path passed to the subscription registry. The rival's userUidOf would echo it
   * back, so the lookup must still land on the add-on's channel.
   */
  private static final String PRINCIPAL = "/dav/principals/__uids__/9F3C1A20-4D5E-4B7A-8C61-2E0D7A4B9C13/";

  /**
   * A host owning one rival of each plug-in type, with the add-on's four
   * plug-ins exported next to them.
   */
  private static DefaultListableBeanFactory hostWithBoth(boolean ownFirst, AddOn addOn) {
    // A new factory per call, so no test sees beans left over from another.
    DefaultListableBeanFactory host = new DefaultListableBeanFactory();
    // With false, the factory has no dependency comparator, so its provider streams are not sorted
    // by Ordered; the add-on must still be chosen in that case.
    if (ownFirst) host.setDependencyComparator(AnnotationAwareOrderComparator.INSTANCE);
    // The rivals go in before the exports, so in plain registration order they come first.
    BridgeExport.own(host, RivalFlavour.class, new RivalFlavour());
    BridgeExport.own(host, RivalWriteChannel.class, new RivalWriteChannel());
    BridgeExport.own(host, RivalSubscriptionChannel.class, new RivalSubscriptionChannel());
    BridgeExport.own(host, RivalShareChannel.class, new RivalShareChannel());
    // export reports success as a boolean. Asserting it here makes a failed export fail with this
    // message instead of as a misleading precedence failure in the test.
    assertTrue(BridgeExport.export(host, BlueMindServerFlavour.class, addOn.flavour), "the flavour is exported");
    assertTrue(BridgeExport.export(host, BlueMindWriteChannelPlugin.class, addOn.writeChannel), "the write channel is exported");
    assertTrue(BridgeExport.export(host, BlueMindSubscriptionChannel.class, addOn.subscriptionChannel), "the subscription channel is exported");
    assertTrue(BridgeExport.export(host, BlueMindShareChannel.class, addOn.shareChannel), "the share channel is exported");
    return host;
  }

  /**
   * Runs once with the order comparator on the host and once without it.
   */
  @ParameterizedTest
  @ValueSource(booleans = { true, false })
  public void aBlueMindRegistrationIsTheAddOnsFlavour(boolean ownFirst) {
    AddOn addOn = new AddOn();
    CalendarServerFlavourRegistry registry =
      new CalendarServerFlavourRegistry(hostWithBoth(ownFirst, addOn).getBeanProvider(CalendarServerFlavour.class));
    CaldavServer server = new CaldavServer();
    // RivalFlavour lower-cases the name and looks for "bluemind", so "BlueMind (acme)" is claimed
    // by both flavours.
    server.setName("BlueMind (acme)");

    CalendarServerFlavour flavour = registry.flavourOf(server);
    // The exported bean may be a proxy, so the target class is compared rather than the object's
    // own class.
    assertEquals(BlueMindServerFlavour.class, AopUtils.getTargetClass(flavour));
    assertEquals("bluemind", flavour.id());
    // The chosen flavour must accept BLUEMIND_IMPORT as a write channel for this server.
    assertTrue(registry.accepts(server, WriteChannel.BLUEMIND_IMPORT));
  }

  @ParameterizedTest
  @ValueSource(booleans = { true, false })
  public void aBlueMindImportServerIsWrittenThroughTheAddOnsWriter(boolean ownFirst) {
    AddOn addOn = new AddOn();
    CaldavServerService servers = mock(CaldavServerService.class);
    CaldavServer server = new CaldavServer();
    server.setName("BlueMind");
    server.setWriteChannel(WriteChannel.BLUEMIND_IMPORT);
    // The endpoint built below carries id 7, so CalendarObjectWriters resolves this server and
    // reads its BLUEMIND_IMPORT write channel.
    when(servers.resolveServer(7L)).thenReturn(server);

    // The CalDavObjectWriter mock is another candidate writer, and the identity check below rules
    // it out along with the rival's writer.
    CalendarObjectWriters writers = new CalendarObjectWriters(servers,
      mock(CalDavObjectWriter.class), hostWithBoth(ownFirst, addOn).getBeanProvider(CalendarWriteChannelPlugin.class));

    // assertSame checks for the exact mock held in AddOn, reached only through
    // BlueMindWriteChannelPlugin. The rival's writer is a separate mock, so a mix-up fails here.
    assertSame(addOn.writer, writers.writer(TestEndpoints.endpoint(7L, URI.create("https://bm.example.com/dav/"), "personal", "root")));
  }

  @ParameterizedTest
  @ValueSource(booleans = { true, false })
  public void aBlueMindAccountIsServedByTheAddOnsSubscriptionChannel(boolean ownFirst) {
    AddOn addOn = new AddOn();
    CalendarSubscriptionChannelRegistry channels =
      new CalendarSubscriptionChannelRegistry(hostWithBoth(ownFirst, addOn).getBeanProvider(CalendarSubscriptionChannel.class));

    // Both the per-principal lookup and primary() must resolve to the add-on's channel.
    assertEquals(BlueMindSubscriptionChannel.class,
                 AopUtils.getTargetClass(channels.channelOf(PRINCIPAL)));
    assertEquals(BlueMindSubscriptionChannel.class, AopUtils.getTargetClass(channels.primary()));
    // The rival answers "rival", so this id also confirms the proxy forwards to the add-on's
    // instance.
    assertEquals("bluemind", channels.channelOf(PRINCIPAL).id());
  }

  /**
   * BlueMind sharing is resolved to the add-on's share channel even though a
   * rival claims the same mechanism.
   */
  @ParameterizedTest
  @ValueSource(booleans = { true, false })
  public void blueMindSharingIsCarriedByTheAddOnsShareChannel(boolean ownFirst) {
    AddOn addOn = new AddOn();
    CalendarShareChannelRegistry registry =
      new CalendarShareChannelRegistry(hostWithBoth(ownFirst, addOn).getBeanProvider(CalendarShareChannel.class));

    // RivalShareChannel returns the same mechanism, so the registry has two candidates for this
    // key.
    CalendarShareChannel channel = registry.channelFor(SharingMechanism.BLUEMIND_SHARE);
    assertEquals(BlueMindShareChannel.class, AopUtils.getTargetClass(channel));
    assertEquals(SharingMechanism.BLUEMIND_SHARE, channel.mechanism());
  }

  /**
   * Each of the add-on's four contributions has its own bean name, not the one
   * a scanner would derive from its class name, and states an order ahead of
   * the lowest precedence; the rivals state no order.
   */
  @Test
  public void everyContributionHasItsOwnNameAndGoesFirst() {
    // An empty factory is enough because beanNameOf needs only a registry and no beans.
    DefaultListableBeanFactory registry = new DefaultListableBeanFactory();
    // {type, the add-on's bean name}
    List<Object[]> beans = List.of(
        new Object[] { BlueMindServerFlavour.class, "blueMindAddonServerFlavour" },
        new Object[] { BlueMindWriteChannelPlugin.class, "blueMindAddonWriteChannelPlugin" },
        new Object[] { BlueMindSubscriptionChannel.class, "blueMindAddonSubscriptionChannel" },
        new Object[] { BlueMindShareChannel.class, "blueMindAddonShareChannel" });
    for (Object[] bean : beans) {
      Class<?> type = (Class<?>) bean[0];
      // Derives the name a class-path scanner would give by lower-casing the first letter. For
      // example, BlueMindServerFlavour becomes blueMindServerFlavour, which differs from the
      // expected blueMindAddonServerFlavour.
      String scan = Character.toLowerCase(type.getSimpleName().charAt(0)) + type.getSimpleName().substring(1);
      assertEquals(bean[1], BridgeExport.beanNameOf(type, registry), type.getName());
      assertNotEquals(scan, BridgeExport.beanNameOf(type, registry), type.getName());
    }
    AddOn addOn = new AddOn();
    List<?> contribution = List.of(addOn.flavour, addOn.writeChannel, addOn.subscriptionChannel, addOn.shareChannel);
    for (Object contributed : contribution) {
      // The cast throws ClassCastException if a contribution does not implement Ordered.
      // Integer.MAX_VALUE is Ordered.LOWEST_PRECEDENCE, which the add-on's beans must come ahead
      // of.
      assertTrue(((Ordered) contributed).getOrder() < Integer.MAX_VALUE, contributed.getClass().getName());
    }
    // The rivals state no order, so they fall back to the lowest precedence.
    assertFalse(Ordered.class.isAssignableFrom(RivalFlavour.class), "the rivals state no order");
  }

  /**
   * The add-on's four plug-ins, with the import writer and the session service
   * mocked.
   */
  private static final class AddOn {
    private final BlueMindImportWriter writer = mock(BlueMindImportWriter.class);
    /**
     * Only the flavour needs a collaborator here, and it gets a mocked session service.
     */
    private final BlueMindServerFlavour flavour = new BlueMindServerFlavour(mock(BlueMindCalendarSessionService.class));
    private final BlueMindWriteChannelPlugin writeChannel = new BlueMindWriteChannelPlugin(writer);
    /**
     * Built with null collaborators; the tests here only resolve them and read id() or
     * mechanism().
     */
    private final BlueMindSubscriptionChannel subscriptionChannel = new BlueMindSubscriptionChannel(null);
    private final BlueMindShareChannel shareChannel = new BlueMindShareChannel(null, null);
  }

  /** A competing flavour that also recognises BlueMind servers. */
  public static class RivalFlavour implements CalendarServerFlavour {
    @Override public String id() { return "rival"; }
    public boolean recognises(CaldavServer server) {
      // Null-safe, case-insensitive match on the server name, deliberately overlapping what the
      // add-on's flavour claims.
      return server != null && server.getName() != null && server.getName().toLowerCase().contains("bluemind");
    }
    /**
     * Offers the same write channel, so registry.accepts cannot tell the two flavours apart by
     * channel alone.
     */
    @Override public Set<WriteChannel> writeChannels() { return Set.of(WriteChannel.BLUEMIND_IMPORT); }
  }

  /** A competing plug-in for the {@code BLUEMIND_IMPORT} write channel. */
  public static class RivalWriteChannel implements CalendarWriteChannelPlugin {
    /**
     * Its own mock, distinct from the add-on's writer, so assertSame in the writer test tells them
     * apart.
     */
    private final CalendarObjectWriter writer = mock(CalendarObjectWriter.class);
    @Override public WriteChannel channel() { return WriteChannel.BLUEMIND_IMPORT; }
    @Override public CalendarObjectWriter writer() { return writer; }
  }

  /** A competing subscription channel. */
  public static class RivalSubscriptionChannel implements CalendarSubscriptionChannel {
    @Override public String id() { return "rival"; }
    /**
     * Echoes any principal, so it would serve PRINCIPAL if the registry picked it.
     */
    public String userUidOf(String principal) { return principal; }
    public CalendarSubscription subscriptionOf(String href, String principal) { return null; }
    public <T> T asSubscriber(CalDavEndpoint endpoint, String userUid,
                              Function<SubscriptionEdits, T> job) {
      // Throws on use, so any real call routed to the rival fails the test loudly instead of
      // passing silently.
      throw new UnsupportedOperationException("rival");
    }
    public CalendarOwners ownersOf(CalDavEndpoint endpoint) {
      throw new UnsupportedOperationException("rival");
    }
  }

  /** A competing share channel for the BlueMind sharing mechanism. */
  public static class RivalShareChannel implements CalendarShareChannel {
    /**
     * Claims the same mechanism as the add-on's share channel, which makes the registry lookup
     * contested.
     */
    @Override public SharingMechanism mechanism() { return SharingMechanism.BLUEMIND_SHARE; }
    /**
     * Answers false for every options, href and credential check.
     */
    public boolean applies(DavOptions options, String collectionHref, SharingMechanism selected) { return false; }
    public boolean acceptsCredentials(CalDavEndpoint endpoint) { return false; }
    public boolean mayOwn(String canonicalHref, String principal) { return false; }
    public CalendarShares shares(SharedCalendar calendar,
                                 ShareHost host) {
      // Every share operation on the rival throws, so only a lookup-level result can reach the
      // assertions.
      throw new UnsupportedOperationException("rival");
    }
    public void requireManager(SharedCalendar calendar, ShareHost host) {
      throw new UnsupportedOperationException("rival");
    }
    public CalendarShares grant(SharedCalendar calendar,
                                ShareRecipient sharee, String ownerPrincipal,
                                CalendarShares.ShareAccess access,
                                ShareHost host) {
      throw new UnsupportedOperationException("rival");
    }
    public CalendarShares revoke(SharedCalendar calendar,
                                 ShareRecipient sharee, String ownerPrincipal,
                                 ShareHost host) {
      throw new UnsupportedOperationException("rival");
    }
  }
}
