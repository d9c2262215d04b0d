/*
 * Exports the add-on's BlueMind ACL engine into a bare host bean factory and checks that a folder
 * grant, made through the host's registry, reaches the recorded server. The host holds the IMAP
 * engine as well, plus a choice storage that always answers "bluemind", so the registry must pick
 * by choice. The recorded server answers login, directory and folder lookups, then the folder ACL
 * read, write and read-back. Only those last three requests are pinned by path.
 */
package org.welvelix.bluemind.mail.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.mail.PasswordAuthentication;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.welvelix.bluemind.mail.plugin.BlueMindAclEngine;
import org.welvelix.bluemind.mail.util.BlueMindAcls;
import org.welvelix.bluemind.test.BridgeExport;
import org.welvelix.emailConnector.model.AclScope;
import org.welvelix.emailConnector.model.DelegationPreset;
import org.welvelix.emailConnector.model.EmailConnector;
import org.welvelix.emailConnector.service.acl.ImapAclEngine;
import org.welvelix.emailConnector.service.acl.MailboxAclEngine;
import org.welvelix.emailConnector.service.acl.MailboxAclEngineRegistry;
import org.welvelix.emailConnector.service.acl.MailboxAclSession;
import org.welvelix.emailConnector.storage.ConnectorEngineChoiceStorage;

/**
 * The add-on's context exported into a host: the host's registry serves the BlueMind engine a
 * connector chose, and its folder grant reaches the server the connector names.
 */
public class BlueMindSharingHostWireTest {

  /**
   * Keys the per-connector property "email.connector.bluemind.coreUrl.95", which is set in the
   * test and cleared in close().
   */
  private static final long CONNECTOR_ID = 95L;

  /**
   * The owner's entry uid, placed in the inline directory answer that the grant is served second.
   */
  private static final String OWNER = "751E6D1A-7FDB-49B2-B668-B569E9A5A42D";

  /**
   * The manage path of the target folder's ACL, which the last three requests must hit.
   */
  private static final String FOLDER_ACL =
      "/api/containers/_manage/mbox_records_57a59a7d-6127-48a3-9a51-27f383d77f8a/_acl";

  private AnnotationConfigApplicationContext addOn;

  private RecordedMailServer server;

  /**
   * Clearing the property keeps later tests in the same JVM from resolving connector 95 to this
   * closed server.
   */
  @AfterEach
  public void close() {
    addOn.close();
    server.close();
    System.clearProperty("email.connector.bluemind.coreUrl." + CONNECTOR_ID);
  }

  @Test
  public void testTheHostsRegistryServesTheAddOnsEngineWhoseGrantReachesTheServer() throws Exception {
    addOn = new AnnotationConfigApplicationContext();
    addOn.scan("org.welvelix.bluemind.mail", "org.welvelix.bluemind.configuration");
    addOn.refresh();

    // A bare bean factory applies no post-processors by itself: autowiring and list ordering are
    // set up by hand.
    DefaultListableBeanFactory host = new DefaultListableBeanFactory();
    host.setDependencyComparator(AnnotationAwareOrderComparator.INSTANCE);
    AutowiredAnnotationBeanPostProcessor autowiring = new AutowiredAnnotationBeanPostProcessor();
    autowiring.setBeanFactory(host);
    host.addBeanPostProcessor(autowiring);
    // The host's own engine; with it present, the target-class assertion shows the registry chose
    // by the stored choice.
    host.registerBeanDefinition("imapAclEngine", new RootBeanDefinition(ImapAclEngine.class, ImapAclEngine::new));
    BridgeExport.export(host, BlueMindAclEngine.class, addOn.getBean(BlueMindAclEngine.class));
    // the connector's stored choice names the engine
    host.registerSingleton("connectorEngineChoiceStorage",
                           (ConnectorEngineChoiceStorage) (connectorId, kind) -> "bluemind");
    // Created at the getBean call below, once both engines and the choice storage are in place.
    host.registerBeanDefinition("mailboxAclEngineRegistry", new RootBeanDefinition(MailboxAclEngineRegistry.class));

    server = new RecordedMailServer().answerLogoutsAside();
    System.setProperty("email.connector.bluemind.coreUrl." + CONNECTOR_ID, server.root());
    EmailConnector connector = new EmailConnector();
    connector.setId(CONNECTOR_ID);

    MailboxAclEngine engine = host.getBean(MailboxAclEngineRegistry.class).engineFor(connector);
    assertEquals(BlueMindAclEngine.class, AopUtils.getTargetClass(engine));

    // Eight answers served in request order: login, the owner's directory entry, the grantee
    // lookup, the owner's folders, the mailbox ACLs, then the folder's ACL before, the empty write
    // answer and the folder's ACL after.
    server.answer(200, RecordedMailServer.transcript("bluemind-rest-login-owner.captured.json"))
          .answer(200, "{\"entryUid\":\"" + OWNER + "\",\"kind\":\"USER\",\"email\":\"owner.sample@mail.example\"}")
          .answer(200, RecordedMailServer.transcript("bluemind-rest-directory-byemail-grantee.captured.json"))
          .answer(200, RecordedMailServer.transcript("bluemind-rest-mail-folders-owner-all.captured.json"))
          .answer(200, RecordedMailServer.transcript("bluemind-rest-mailbox-acls-restored.captured.json"))
          .answer(200, RecordedMailServer.transcript("bluemind-rest-folder-acl-target-before.captured.json"))
          .answer(200, "")
          .answer(200, RecordedMailServer.transcript("bluemind-rest-folder-acl-after-read.captured.json"));
    MailboxAclSession session = new MailboxAclSession(connector, "owner", "owner.sample@mail.example", null, null,
                                                      () -> new PasswordAuthentication("owner.sample@mail.example",
                                                                                       "secret"));

    // The preset READER with every BlueMind letter is granted on one named folder, so the result's
    // scope is FOLDER.
    assertEquals(AclScope.FOLDER,
                 engine.grant(session, "eXo-4.5d-spike", "grantee.sample@mail.example", DelegationPreset.READER,
                              BlueMindAcls.ALL_LETTERS)
                       .scope());
    // the folder's list is read, written whole, then read back
    List<RecordedMailServer.Recorded> requests = server.requests();
    // Requests 6 to 8 are the folder ACL steps. The first five are the login and the lookups, so a
    // change in their number moves this window.
    assertEquals(List.of("GET " + FOLDER_ACL, "PUT " + FOLDER_ACL, "GET " + FOLDER_ACL),
                 requests.subList(5, 8).stream().map(request -> request.method() + " " + request.rawPath()).toList());
  }
}
