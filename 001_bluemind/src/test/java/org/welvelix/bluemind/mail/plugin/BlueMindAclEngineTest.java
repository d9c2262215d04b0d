package org.welvelix.bluemind.mail.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.imap.Rights;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;

import org.welvelix.bluemind.client.BlueMindAccountSource;
import org.welvelix.bluemind.client.model.BlueMindAclEntry;
import org.welvelix.bluemind.client.model.BlueMindMailFolder;
import org.welvelix.bluemind.mail.service.BlueMindMailbox;
import org.welvelix.bluemind.mail.service.BlueMindMailboxTransport;
import org.welvelix.bluemind.mail.service.HttpBlueMindMailboxTransport;
import org.welvelix.bluemind.mail.util.BlueMindAcls;
import org.welvelix.bluemind.test.BridgeExport;
import org.welvelix.emailConnector.exception.MailboxAclException;
import org.welvelix.emailConnector.model.DelegationPreset;
import org.welvelix.emailConnector.model.EmailConnector;
import org.welvelix.emailConnector.model.FolderRole;
import org.welvelix.emailConnector.model.GrantGranularity;
import org.welvelix.emailConnector.model.MailboxAclCapabilities;
import org.welvelix.emailConnector.model.MailboxRights;
import org.welvelix.emailConnector.model.SendMode;
import org.welvelix.emailConnector.model.SharedMailbox;
import org.welvelix.emailConnector.provider.EmailCredentialsResolver;
import org.welvelix.emailConnector.service.acl.ImapAclEngine;
import org.welvelix.emailConnector.service.acl.MailboxAclEngine;
import org.welvelix.emailConnector.service.acl.MailboxAclEngineRegistry;
import org.welvelix.emailConnector.service.acl.MailboxAclSession;
import org.welvelix.emailConnector.service.acl.NoopAclEngine;
import org.welvelix.emailConnector.storage.ConnectorEngineChoiceStorage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * Tests of the BlueMind ACL engine: its export into the host's bean factory, the registry's choice
 * of it, the serialisation of concurrent list writes, and the preset, letter, folder and namespace
 * rules it keeps.
 */
public class BlueMindAclEngineTest {

  private static final String OWNER_EMAIL = "jane.doe@mail.example";

  private static final String SHARED_ROOT = "Autres utilisateurs/jane.doe";

  private AnnotationConfigApplicationContext context;

  @AfterEach
  public void close() {
    if (context != null) {
      context.close();
    }
    // The engine choice is a JVM-wide property; leaving it set would steer the registry in every
    // later test.
    System.clearProperty("email.connector.aclEngine");
  }

  @Test
  public void testTheEngineIsAnExportableServiceGuardedByTheSpi() {
    BlueMindAclEngine engine = new BlueMindAclEngine(() -> null);

    assertEquals("bluemind", engine.getName());
    assertEquals("blueMindAddonAclEngine", BlueMindAclEngine.class.getAnnotation(Service.class).value());
    // the class is not final: the bean stays proxyable
    assertFalse(Modifier.isFinal(BlueMindAclEngine.class.getModifiers()));
    // the engine exists only where the host provides the engine contract
    assertEquals(List.of(MailboxAclEngine.class),
                 List.of(BlueMindAclEngine.class.getAnnotation(ConditionalOnClass.class).value()));
    // An order of Integer.MAX_VALUE is the lowest precedence, the same as declaring none, so the
    // engine must rank ahead of any bean left at that default.
    assertTrue(engine.getOrder() < Integer.MAX_VALUE);
    // the server notifies the owner itself
    assertTrue(engine.serverNotifiesOwner());
  }

  @Test
  public void testTheEngineTakesNoHostPrivateBean() {
    // host-private beans carry the `@Component` stereotype
    assertTrue(EmailCredentialsResolver.class.isAnnotationPresent(Component.class));
    // Only the annotation on each parameter type is checked, so a host-private bean reached
    // through a wrapper such as ObjectProvider is not caught here.
    for (Constructor<?> constructor : BlueMindAclEngine.class.getConstructors()) {
      for (Class<?> parameter : constructor.getParameterTypes()) {
        assertFalse(parameter.isAnnotationPresent(Component.class), constructor.toString());
      }
    }
    // no field of the engine holds such a bean either
    for (Field field : BlueMindAclEngine.class.getDeclaredFields()) {
      assertFalse(field.getType().isAnnotationPresent(Component.class), field.getName());
    }
    // the IMAP engine holds only static fields, besides its sweep clock
    for (Field field : ImapAclEngine.class.getDeclaredFields()) {
      // The clock is matched by both name and type, so renaming or retyping it turns it into the
      // state this loop forbids.
      boolean sweepClock = "clock".equals(field.getName()) && field.getType() == LongSupplier.class;
      assertTrue(Modifier.isStatic(field.getModifiers()) || sweepClock,
                 "the IMAP engine holds no state: " + field.getName());
    }
  }

  @Test
  public void testABlueMindPresetIsServedByTheAddOnsEngine() {
    // a host bean factory with the core's engines: the add-on's engine is
    // exported into it and the host's registry takes it up
    DefaultListableBeanFactory host = new DefaultListableBeanFactory();
    // Without this comparator the engine list handed to the registry keeps registration order, not
    // the engines' declared order.
    host.setDependencyComparator(AnnotationAwareOrderComparator.INSTANCE);
    // A bare DefaultListableBeanFactory runs no annotation processing; this post-processor makes
    // the registry's injection points resolve.
    AutowiredAnnotationBeanPostProcessor autowiring = new AutowiredAnnotationBeanPostProcessor();
    autowiring.setBeanFactory(host);
    host.addBeanPostProcessor(autowiring);
    // Instance suppliers build the core engines without reflective constructor lookup.
    host.registerBeanDefinition("imapAclEngine", new RootBeanDefinition(ImapAclEngine.class, ImapAclEngine::new));
    host.registerBeanDefinition("noopAclEngine", new RootBeanDefinition(NoopAclEngine.class, NoopAclEngine::new));
    BlueMindAclEngine engine =
        new BlueMindAclEngine(() -> mock(BlueMindMailboxTransport.class));

    // The registry is only instantiated by getBean below, so the engines and the choice storage
    // must all be in the factory before that call.
    assertTrue(BridgeExport.export(host, BlueMindAclEngine.class, engine), "the engine is exported");
    host.registerSingleton("connectorEngineChoiceStorage", mock(ConnectorEngineChoiceStorage.class));
    host.registerBeanDefinition("mailboxAclEngineRegistry", new RootBeanDefinition(MailboxAclEngineRegistry.class));
    // Cleared again in close().
    System.setProperty("email.connector.aclEngine", "bluemind");

    // A fresh connector carries no engine choice of its own, so the property set above is what
    // decides.
    MailboxAclEngine served = host.getBean(MailboxAclEngineRegistry.class).engineFor(new EmailConnector());
    // with the bluemind engine chosen, the registry serves the add-on's engine
    assertEquals(BlueMindAclEngine.class, AopUtils.getTargetClass(served));
    assertEquals("bluemind", served.getName());
  }

  @Test
  public void testTheAddOnsContextBuildsOneEngineOverItsTransport() {
    context = new AnnotationConfigApplicationContext();
    context.scan("org.welvelix.bluemind.mail", "org.welvelix.bluemind.configuration");
    // Beans are only available after refresh; getBeansOfType before it throws.
    context.refresh();

    Map<String, MailboxAclEngine> engines = context.getBeansOfType(MailboxAclEngine.class);
    // the scan yields exactly one engine, over the HTTP transport
    assertEquals(List.of("blueMindAddonAclEngine"), List.copyOf(engines.keySet()));
    assertEquals(HttpBlueMindMailboxTransport.class,
                 context.getBean(BlueMindMailboxTransport.class).getClass());

    // without a transport the probe reports the provider unsupported
    MailboxAclSession session = new MailboxAclSession(new EmailConnector(),
                                                      "jane", OWNER_EMAIL,
                                                      null, null);
    // A bare Mockito mock answers null from every provider lookup, so the engine sees no
    // transport.
    assertEquals("emailConnector.delegation.unsupported.provider",
                 new BlueMindAclEngine(mock(ObjectProvider.class)).probe(session).reasonCode());
  }

  @Test
  public void testTwoWritesToOneListAreSerialised() throws Exception {
    // two grants racing on one mailbox's list must both survive
    String ownerUid = "OWNER-1";
    // The map resolves each address to its directory uid; the list is the mailbox's starting ACL,
    // with the owner holding All.
    RacingMailbox mailbox = new RacingMailbox(ownerUid, Map.of(OWNER_EMAIL, ownerUid,
                                                               "b@x.fr", "B-1",
                                                               "c@x.fr", "C-1"),
                                              List.of(new BlueMindAclEntry(ownerUid, "All")));
    BlueMindMailboxTransport transport = new BlueMindMailboxTransport() {
      // The job runs on the caller's thread with no locking here, so any serialisation the test
      // sees comes from the engine.
      @Override public <T> T call(BlueMindAccountSource source, Function<BlueMindMailbox, T> job) {
        return job.apply(mailbox);
      }
    };
    BlueMindAclEngine engine = new BlueMindAclEngine(() -> transport);
    EmailConnector connector = new EmailConnector();
    // The id is the suffix of the core-url property below; each race test uses its own id and
    // clears its property.
    connector.setId(97L);
    // the connector's BlueMind core
    System.setProperty("email.connector.bluemind.coreUrl.97", "https://bm.example");
    try {
      MailboxAclSession session = new MailboxAclSession(connector, "jane", OWNER_EMAIL,
                                                        null, null, () -> new PasswordAuthentication(OWNER_EMAIL, "secret"));

      // Both worker threads add to this list, hence a thread-safe one.
      List<Throwable> failures = new CopyOnWriteArrayList<>();
      // started with a head start: the first holds the gate before the
      // second reaches it
      Thread first = new Thread(() -> grant(engine, session, "b@x.fr", failures));
      Thread second = new Thread(() -> grant(engine, session, "c@x.fr", failures));
      first.start();
      // With no gate in the engine, the second read-modify-write would start from the list as it
      // stood before the first one wrote, and one grant would be lost.
      Thread.sleep(50);
      second.start();
      // Bounded joins make a stuck gate fail the assertions below instead of hanging the build.
      first.join(5000);
      second.join(5000);

      // Comparing with an empty list prints any caught exception in the failure message.
      assertEquals(List.of(), failures);
      // both grants survived, the owner's entry kept
      assertEquals(Set.of("OWNER-1", "B-1", "C-1"),
                   mailbox.held().stream().map(BlueMindAclEntry::subject).collect(Collectors.toSet()));
    } finally {
      // Cleared in finally because the property is JVM-wide.
      System.clearProperty("email.connector.bluemind.coreUrl.97");
    }
  }

  @Test
  public void testTwoWritesToOneFolderListAreSerialised() throws Exception {
    // two grants racing on one folder's list must both survive, and leave
    // the whole mailbox's list alone
    String ownerUid = "OWNER-3";
    // Same set-up as the mailbox race, with uids of its own so the tests cannot share state.
    RacingMailbox mailbox = new RacingMailbox(ownerUid, Map.of(OWNER_EMAIL, ownerUid,
                                                               "b@x.fr", "B-3",
                                                               "c@x.fr", "C-3"),
                                              List.of(new BlueMindAclEntry(ownerUid, "All")));
    BlueMindMailboxTransport transport = new BlueMindMailboxTransport() {
      @Override public <T> T call(BlueMindAccountSource source, Function<BlueMindMailbox, T> job) {
        return job.apply(mailbox);
      }
    };
    BlueMindAclEngine engine = new BlueMindAclEngine(() -> transport);
    EmailConnector connector = new EmailConnector();
    // Suffix of the core-url property set below.
    connector.setId(99L);
    // the connector's BlueMind core
    System.setProperty("email.connector.bluemind.coreUrl.99", "https://bm.example");
    try {
      MailboxAclSession session = new MailboxAclSession(connector, "jane", OWNER_EMAIL,
                                                        null, null, () -> new PasswordAuthentication(OWNER_EMAIL, "secret"));

      List<Throwable> failures = new CopyOnWriteArrayList<>();
      // the whole letter set granted on the same folder by two callers at once
      Thread first = new Thread(() -> grantOnInbox(engine, session, "b@x.fr", failures));
      Thread second = new Thread(() -> grantOnInbox(engine, session, "c@x.fr", failures));
      first.start();
      Thread.sleep(50);
      second.start();
      first.join(5000);
      second.join(5000);

      assertEquals(List.of(), failures);
      // both grants survived, the owner's entry kept
      assertEquals(Set.of("OWNER-3", "B-3", "C-3"),
                   mailbox.heldOnInbox().stream().map(BlueMindAclEntry::subject)
                          .collect(Collectors.toSet()));
      // A folder grant that also rewrote the mailbox-wide list would leave B-3 or C-3 here.
      assertEquals(Set.of("OWNER-3"),
                   mailbox.held().stream().map(BlueMindAclEntry::subject)
                          .collect(Collectors.toSet()),
                   "the whole mailbox's list is untouched");
    } finally {
      // Cleared in finally because the property is JVM-wide.
      System.clearProperty("email.connector.bluemind.coreUrl.99");
    }
  }

  @Test
  public void testTwoConsentsToOneListAreSerialised() throws Exception {
    // two send-mode consents racing on one mailbox's list must both
    // survive, each beside its grantee's existing rights
    String ownerUid = "OWNER-2";
    // B-2 and C-2 already hold rights, so a consent has to be added beside them; replacing the
    // entry would drop Write and Read.
    RacingMailbox mailbox = new RacingMailbox(ownerUid, Map.of(OWNER_EMAIL, ownerUid,
                                                               "b@x.fr", "B-2",
                                                               "c@x.fr", "C-2"),
                                              List.of(new BlueMindAclEntry(ownerUid, "All"),
                                                      new BlueMindAclEntry("B-2", "Write"),
                                                      new BlueMindAclEntry("C-2", "Read")));
    BlueMindMailboxTransport transport = new BlueMindMailboxTransport() {
      @Override public <T> T call(BlueMindAccountSource source, Function<BlueMindMailbox, T> job) {
        return job.apply(mailbox);
      }
    };
    BlueMindAclEngine engine = new BlueMindAclEngine(() -> transport);
    EmailConnector connector = new EmailConnector();
    // Suffix of the core-url property set below.
    connector.setId(98L);
    // the connector's BlueMind core
    System.setProperty("email.connector.bluemind.coreUrl.98", "https://bm.example");
    try {
      MailboxAclSession session = new MailboxAclSession(connector, "jane", OWNER_EMAIL,
                                                        null, null, () -> new PasswordAuthentication(OWNER_EMAIL, "secret"));

      List<Throwable> failures = new CopyOnWriteArrayList<>();
      // started with a head start: the first holds the gate before the
      // second reaches it
      Thread first = new Thread(() -> consent(engine, session, "b@x.fr", SendMode.AS, failures));
      Thread second = new Thread(() -> consent(engine, session, "c@x.fr", SendMode.ON_BEHALF, failures));
      first.start();
      Thread.sleep(50);
      second.start();
      first.join(5000);
      second.join(5000);

      assertEquals(List.of(), failures);
      // each grantee's consent survived, beside its existing rights
      assertEquals(Set.of("Write", "SendAs"), BlueMindAcls.heldBy(mailbox.held(), "B-2"));
      assertEquals(Set.of("Read", "SendOnBehalf"), BlueMindAcls.heldBy(mailbox.held(), "C-2"));
      // a later whole-mailbox grant replaces the access verb and keeps the consent
      grant(engine, session, "b@x.fr", failures);
      assertEquals(List.of(), failures);
      assertEquals(Set.of("Read", "SendAs"), BlueMindAcls.heldBy(mailbox.held(), "B-2"));
    } finally {
      // Cleared in finally because the property is JVM-wide.
      System.clearProperty("email.connector.bluemind.coreUrl.98");
    }
  }

  @Test
  public void testAnEditorOfTheTrashHoldsWriteAndTheProbeSaysSo() {
    assertEquals("Write", BlueMindAclEngine.EDITOR_VERB_ON_TRASH);

    // the verb follows the preset, whatever the folder's role; a custom
    // set has none
    assertEquals("Write", BlueMindAclEngine.verbFor(DelegationPreset.EDITOR, FolderRole.TRASH));
    assertEquals("Read", BlueMindAclEngine.verbFor(DelegationPreset.READER, FolderRole.TRASH));
    assertEquals("Write", BlueMindAclEngine.verbFor(DelegationPreset.EDITOR, FolderRole.SENT));
    assertEquals("Write", BlueMindAclEngine.verbFor(DelegationPreset.EDITOR, null));
    assertNull(BlueMindAclEngine.verbFor(DelegationPreset.CUSTOM, FolderRole.TRASH));

    BlueMindAclEngine engine = new BlueMindAclEngine(() -> null);
    // The editor's letters on the trash are the plain write set; the trash gets no extra letters.
    assertEquals(BlueMindAcls.WRITE_LETTERS, engine.lettersFor(DelegationPreset.EDITOR, FolderRole.TRASH));
    // the editor's letters on the trash include expunge
    assertTrue(engine.lettersFor(DelegationPreset.EDITOR, FolderRole.TRASH).canExpunge());

    assertEquals(BlueMindAcls.READ_LETTERS, engine.lettersFor(DelegationPreset.READER, null));
    // A null preset yields no letters rather than an exception.
    assertEquals(MailboxRights.NONE, engine.lettersFor(null, null));

    // the capabilities need no connector
    MailboxAclCapabilities capabilities =
        BlueMindAclEngine.capabilities(new MailboxAclSession(null, "jane", OWNER_EMAIL, null, null));
    assertTrue(capabilities.editorExpungesTrash());
    // grants are per folder, and the whole mailbox can be shared too
    assertEquals(GrantGranularity.FOLDER, capabilities.grantGranularity());
    assertTrue(capabilities.mailboxScope());
  }

  @Test
  public void testAFolderIsFoundByItsExactName() {
    // Sent carries a blank uid, so it exists by name yet never matches.
    List<BlueMindMailFolder> folders = List.of(new BlueMindMailFolder(1L, "INBOX", "i-1"),
                                               new BlueMindMailFolder(2L, "PROJETS", "p-1"),
                                               new BlueMindMailFolder(3L, "Sent", " "));

    // INBOX matches trimmed and in any case, other names only exactly
    assertEquals("i-1", BlueMindAclEngine.folderNamed(folders, " Inbox ").uid());
    assertEquals("p-1", BlueMindAclEngine.folderNamed(folders, "PROJETS").uid());
    assertNull(BlueMindAclEngine.folderNamed(folders, "projets"));
    // a folder with a blank uid is no match
    assertNull(BlueMindAclEngine.folderNamed(folders, "Sent"));

    // a missing folder is refused
    assertEquals("emailConnector.delegation.serverRefused",
                 assertThrows(MailboxAclException.class,
                              () -> BlueMindAclEngine.requireFolder(folders, "Sent")).getCode());

    // the grantee is trimmed, a blank one is refused
    assertEquals("b@x.fr", BlueMindAclEngine.requireGrantee(" b@x.fr "));
    assertEquals("emailConnector.delegation.serverRefused",
                 assertThrows(MailboxAclException.class,
                              () -> BlueMindAclEngine.requireGrantee(" ")).getCode());

    // the owner is never a grantee of his own mailbox
    assertEquals("emailConnector.delegation.serverRefused",
                 assertThrows(MailboxAclException.class,
                              () -> BlueMindAclEngine.requireNotOwner("o", "o")).getCode());
    // Distinct owner and grantee pass without an exception.
    BlueMindAclEngine.requireNotOwner("b", "o");
  }

  @Test
  public void testASessionWithoutAConnectorIsOfferedTheGlobalDeclaration() {
    MailboxAclSession session =
        new MailboxAclSession(null, "jane", OWNER_EMAIL, null, null);

    // without a connector only sending on behalf is offered, stored on
    // the server
    assertEquals(Set.of(SendMode.ON_BEHALF),
                 BlueMindAclEngine.capabilities(session).sendModes());
    assertTrue(BlueMindAclEngine.capabilities(session).sendModeOnServer());
  }

  /**
   * The helpers below record failures because an exception on a worker thread would not fail the
   * test by itself; the engine's refusals are unchecked and land here.
   */
  private static void consent(BlueMindAclEngine engine, MailboxAclSession session,
                              String grantee, SendMode mode,
                              List<Throwable> failures) {
    try {
      engine.grantSendMode(session, grantee, mode);
    } catch (RuntimeException e) {
      failures.add(e);
    }
  }

  private static void grantOnInbox(BlueMindAclEngine engine, MailboxAclSession session,
                                   String grantee, List<Throwable> failures) {
    try {
      // Both a preset and the full letter set are passed; the assertions only check who ends up on
      // the list.
      engine.grant(session, "INBOX", grantee, DelegationPreset.READER, BlueMindAcls.ALL_LETTERS);
    } catch (RuntimeException e) {
      failures.add(e);
    }
  }

  private static void grant(BlueMindAclEngine engine, MailboxAclSession session,
                            String grantee, List<Throwable> failures) {
    try {
      engine.grantWholeMailbox(session, grantee, DelegationPreset.READER, BlueMindAcls.ALL_LETTERS);
    } catch (RuntimeException e) {
      failures.add(e);
    }
  }

  @Test
  public void testTheDelegatesLettersReadAsBlueMindsPresets() {
    BlueMindAclEngine engine = new BlueMindAclEngine(() -> null);

    // BlueMind's read and write letter sets read as reader and editor
    assertEquals(DelegationPreset.READER, engine.presetOf(MailboxRights.of("lrp")));
    assertEquals(DelegationPreset.EDITOR, engine.presetOf(MailboxRights.of("lrswipkxte")));
    // so do the smaller sets that carry the same verb
    assertEquals(DelegationPreset.READER, engine.presetOf(MailboxRights.of("lrs")));
    assertEquals(DelegationPreset.EDITOR, engine.presetOf(MailboxRights.of("lrswit")));
    // the full set, a bare lookup and nothing at all are custom
    assertEquals(DelegationPreset.CUSTOM, engine.presetOf(BlueMindAcls.ALL_LETTERS));
    assertEquals(DelegationPreset.CUSTOM, engine.presetOf(MailboxRights.of("lr")));
    assertEquals(DelegationPreset.CUSTOM, engine.presetOf(null));
  }

  @Test
  public void testTheDelegatesRightsAreReadOverImap() throws Exception {
    BlueMindAclEngine engine = new BlueMindAclEngine(() -> null);

    // Each stub answers only its exact argument; any other call gets Mockito's null or empty
    // default.
    IMAPStore store = mock(IMAPStore.class);
    IMAPFolder inbox = mock(IMAPFolder.class);
    when(store.getFolder(SHARED_ROOT)).thenReturn(inbox);
    // MYRIGHTS answers the delegate's letters
    when(inbox.myRights()).thenReturn(new Rights("lrp"));

    Folder namespace = mock(Folder.class);
    when(namespace.getFullName()).thenReturn("Autres utilisateurs");
    when(namespace.getSeparator()).thenReturn('/');
    // A single namespace, named without a trailing separator, with '/' as its separator.
    when(store.getUserNamespaces(null)).thenReturn(new Folder[] { namespace });
    Folder root = mock(Folder.class);
    when(store.getDefaultFolder()).thenReturn(root);
    Folder owner = mock(Folder.class);
    when(owner.getName()).thenReturn("jane.doe");
    when(owner.getFullName()).thenReturn(SHARED_ROOT);
    when(owner.getSeparator()).thenReturn('/');
    when(owner.list("%")).thenReturn(new Folder[0]);
    // The owner's folder is reached by listing the namespace name plus separator and the %
    // wildcard.
    when(root.list("Autres utilisateurs/%")).thenReturn(new Folder[] { owner });

    MailboxAclSession session = new MailboxAclSession(new EmailConnector(),
                                                      "john", "john.smith@mail.example",
                                                      () -> store, null);
    assertEquals(MailboxRights.of("lrp"), engine.myRights(session, SHARED_ROOT));
    // a blank root lists nothing
    assertTrue(engine.listFoldersUnder(session, " ", "/").isEmpty());
    // listing and finding shared mailboxes is not answered over IMAP
    assertEquals("emailConnector.delegation.unsupported.provider",
                 assertThrows(MailboxAclException.class,
                              () -> engine.listSharedMailboxes(session)).getCode(),
                 "which mailboxes are shared is BlueMind's answer, never the IMAP listing's alone");
    assertEquals("emailConnector.delegation.unsupported.provider",
                 assertThrows(MailboxAclException.class,
                              () -> engine.findSharedMailbox(session, "jane.doe")).getCode());
    // a blank name finds nothing
    assertNull(engine.findSharedMailbox(session, " "));
    // After the reads the session still hands out the same store instance.
    assertSame(store, session.store());
  }

  @Test
  public void testTheRootIsTheOneFolderOfTheLoginNoOtherHolds() {
    SharedMailbox jane = new SharedMailbox("jane.doe", "U/jane.doe", "U/jane.doe", "/");
    SharedMailbox inside = new SharedMailbox("sam.taylor", "U/jane.doe/sam.taylor",
                                             "U/jane.doe/sam.taylor", "/");
    // The login's own mailbox has a null separator, and it is still found as the root.
    SharedMailbox self = new SharedMailbox("sam.taylor", "U/sam.taylor", "U/sam.taylor", null);
    // the root is the one mailbox named after the login, in any case
    assertSame(self, BlueMindAclEngine.rootOf(List.of(jane, inside, self), List.of(), "Sam.Taylor"));
    // a mailbox bearing the login inside another's is no root
    assertNull(BlueMindAclEngine.rootOf(List.of(jane, inside), List.of(), "sam.taylor"));
    // two mailboxes bearing the login: no root
    assertNull(BlueMindAclEngine.rootOf(List.of(self, new SharedMailbox("sam.taylor", "V/sam.taylor",
                                                                        "V/sam.taylor", "/")),
                                        List.of(), "sam.taylor"));
    // a mailbox without a path counts as inside
    assertTrue(BlueMindAclEngine.isInside(new SharedMailbox("x", null, null, "/"), List.of()));
    // a path merely starting with another's name is not inside it
    assertFalse(BlueMindAclEngine.isInside(jane,
        List.of(jane, new SharedMailbox("x", "U/jane", "U/jane", "/"))));
    // the namespace prefixes tell the namespace folder apart from the
    // mailboxes listed beside it
    List<String> prefixes = List.of("U/");
    // The namespace folder is listed beside the mailboxes it contains, with a path equal to the
    // namespace name without its separator.
    SharedMailbox named = new SharedMailbox("U", "U", "U", "/");
    assertSame(self, BlueMindAclEngine.rootOf(List.of(named, jane, inside, self), prefixes,
                                              "sam.taylor"),
                     "the namespace listed with its own entries holds nothing away");
    // The login comparison ignores case in this direction too.
    assertSame(jane, BlueMindAclEngine.rootOf(List.of(named, jane, inside, self), prefixes,
                                              "Jane.Doe"));
    assertNull(BlueMindAclEngine.rootOf(List.of(named, jane, inside), prefixes, "sam.taylor"),
               "a folder bearing the login is never the root");
    // a mailbox without a path is no root
    assertNull(BlueMindAclEngine.rootOf(List.of(new SharedMailbox("x", null, null, "/")), prefixes, "x"));
  }

  @Test
  public void testTheNamespacePrefixes() throws Exception {
    IMAPStore store = mock(IMAPStore.class);
    Folder flat = mock(Folder.class);
    when(flat.getFullName()).thenReturn("Flat");
    // A zero separator stands for a flat namespace.
    when(flat.getSeparator()).thenReturn((char) 0);
    Folder nameless = mock(Folder.class);
    when(nameless.getFullName()).thenReturn(" ");
    when(nameless.getSeparator()).thenReturn('/');
    Folder unknown = mock(Folder.class);
    when(unknown.getFullName()).thenReturn("Unknown");
    // 0xFFFF is treated as an unknown separator.
    when(unknown.getSeparator()).thenReturn((char) 0xFFFF);
    Folder others = mock(Folder.class);
    // A name that already ends in its separator is returned as it is, with no second '/'.
    when(others.getFullName()).thenReturn("Autres utilisateurs/");
    when(others.getSeparator()).thenReturn('/');
    // The three stubbed answers are used up in order, one per call, so the three assertions below
    // must stay in this order.
    when(store.getUserNamespaces(null))
        .thenReturn(new Folder[] { flat, nameless, unknown, others }, (Folder[]) null)
        .thenThrow(new MessagingException("NO"));

    MailboxAclSession session = new MailboxAclSession(new EmailConnector(),
                                                      "john", "john.smith@mail.example",
                                                      () -> store, null);
    // a flat namespace, a blank name and an unknown separator give no prefix
    assertEquals(List.of("Autres utilisateurs/"),
                 BlueMindAclEngine.namespacePrefixes(session));
    // no namespaces give no prefix
    assertEquals(List.of(), BlueMindAclEngine.namespacePrefixes(session));
    // a library failure is the server's refusal
    assertEquals("emailConnector.delegation.serverRefused",
                 assertThrows(MailboxAclException.class,
                              () -> BlueMindAclEngine.namespacePrefixes(session)).getCode());
  }

  @Test
  public void testTheReadBackSetsAFolderSharesFootprintAside() {
    // Only b's entry differs between the two lists, going from Read to Visible.
    List<BlueMindAclEntry> before = List.of(new BlueMindAclEntry("owner", "All"),
                                            new BlueMindAclEntry("b", "Read"));
    List<BlueMindAclEntry> footprint = List.of(new BlueMindAclEntry("owner", "All"),
                                               new BlueMindAclEntry("b", "Visible"));
    // the grantee's entry changed: the write is recorded
    BlueMindAclEngine.checkWritten(footprint, before, "b", Set.of());

    // an unchanged list is not recorded
    assertEquals("emailConnector.delegation.notRecorded",
        assertThrows(MailboxAclException.class,
                     () -> BlueMindAclEngine.checkWritten(before, before, "b", Set.of())).getCode());
    // nor is a list missing the requested verb
    assertEquals("emailConnector.delegation.notRecorded",
        assertThrows(MailboxAclException.class,
                     () -> BlueMindAclEngine.checkWritten(footprint, footprint, "b", Set.of("Read"))).getCode());
  }

  @Test
  public void testWithoutImapTheDelegatesReadsFailWithACode() {
    // without an IMAP store the delegate's rights cannot be read
    BlueMindAclEngine engine = new BlueMindAclEngine(() -> null);
    // No store supplier: the engine has no IMAP store to read from.
    MailboxAclSession session = new MailboxAclSession(new EmailConnector(),
                                                      "john", "john.smith@mail.example",
                                                      null, null);
    // The code names the missing IMAP store, not the provider as a whole.
    assertEquals("emailConnector.delegation.unsupported.notImap",
        assertThrows(MailboxAclException.class,
                     () -> engine.myRights(session, "INBOX")).getCode());
  }
}
