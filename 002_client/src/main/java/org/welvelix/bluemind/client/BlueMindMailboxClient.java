package org.welvelix.bluemind.client;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.welvelix.bluemind.client.exception.BlueMindException;
import org.welvelix.bluemind.client.exception.BlueMindRefusedException;
import org.welvelix.bluemind.client.model.BlueMindAnswer;
import org.welvelix.bluemind.client.model.BlueMindForwarding;
import org.welvelix.bluemind.client.model.BlueMindMailFolder;
import org.welvelix.bluemind.client.model.BlueMindVacation;
import org.welvelix.bluemind.client.util.BlueMindText;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Reads and writes one mailbox through a live {@link BlueMindSession}: its settings, its rules and its folder list. Stateless.
 *
 * <p>The settings are sub-paths of {@code mailboxes/{domain}/{uid}}. Every operation takes the {@link BlueMindSession} to use.
 *
 * <p>{@code _vacation} and {@code _forwarding} carry one object; {@code _rules} a list of objects.
 */
public class BlueMindMailboxClient {

  public static final String VACATION = "_vacation";

  public static final String FORWARDING = "_forwarding";

  public static final String RULES = "_rules";

  public static final String RULES_BY_CLIENT = "_rulesByClient";

  /**
   * The status BlueMind answers a fault with.
   */
  static final int FAULT_STATUS = 500;

  /**
   * The fault codes that are a reason to refuse rather than a server fault.
   */
  static final Set<String> REFUSALS = Set.of("INVALID_PARAMETER", "FORBIDDEN");

  private final JsonMapper mapper = JsonMapper.builder().build();

  /**
   * The vacation answer, {@code enabled} false when BlueMind answers nothing.
   */
  public BlueMindVacation getVacation(BlueMindSession session) {
    String path = mailboxPath(session, VACATION);
    URI called = session.named(path);

    BlueMindAnswer answer = session.get(path);
    check(answer, "GET", called);

    // A blank body or JSON null reads as a disabled vacation; a body that is not JSON throws.
    JsonNode vacation = BlueMindText.isBlank(answer.body()) ? null : parse(answer.body(), called);
    if (vacation == null || vacation.isNull()) {
      return new BlueMindVacation(false, null, null, null, null, null);
    }

    // A missing enabled member reads as false.
    return new BlueMindVacation(vacation.path("enabled").asBoolean(false),
                                instantOf(vacation.get("start"), called), instantOf(vacation.get("end"), called),
                                rawTextOf(vacation, "subject"), rawTextOf(vacation, "text"), rawTextOf(vacation, "textHtml"));
  }

  public void setVacation(BlueMindSession session, BlueMindVacation vacation) {
    String path = mailboxPath(session, VACATION);

    ObjectNode body = mapper.createObjectNode();
    body.put("enabled", vacation.enabled());

    body.put("start", vacation.start());
    body.put("end", vacation.end());

    body.put("subject", vacation.subject());
    body.put("text", vacation.text());
    body.put("textHtml", vacation.textHtml());

    BlueMindAnswer answer = session.post(path, mapper.writeValueAsString(body), BlueMindRestClient.JSON_MEDIA_TYPE);
    check(answer, "POST", session.named(path));
  }

  /**
   * The forwarding answer, disabled and empty when BlueMind answers nothing.
   */
  public BlueMindForwarding getForwarding(BlueMindSession session) {
    String path = mailboxPath(session, FORWARDING);
    URI called = session.named(path);

    BlueMindAnswer answer = session.get(path);
    check(answer, "GET", called);

    JsonNode forwarding = BlueMindText.isBlank(answer.body()) ? null : parse(answer.body(), called);
    if (forwarding == null || forwarding.isNull()) {
      return new BlueMindForwarding(false, false, Set.of());
    }

    // Insertion order keeps BlueMind's order. Duplicates that match after trimming collapse to
    // one, and entries that are blank or not strings are dropped.
    Set<String> emails = new LinkedHashSet<>();
    JsonNode list = forwarding.get("emails");
    if (list != null && list.isArray()) {
      list.forEach(email -> {
        if (email.isString() && !BlueMindText.isBlank(email.asString())) {
          emails.add(email.asString().trim());
        }
      });
    }

    return new BlueMindForwarding(forwarding.path("enabled").asBoolean(false), forwarding.path("localCopy").asBoolean(false),
                                  emails);
  }

  public void setForwarding(BlueMindSession session, BlueMindForwarding forwarding) {
    String path = mailboxPath(session, FORWARDING);

    ObjectNode body = mapper.createObjectNode();
    body.put("enabled", forwarding.enabled());
    body.put("localCopy", forwarding.localCopy());
    ArrayNode emails = body.putArray("emails");
    // Addresses go out in the iteration order of the set.
    forwarding.emails().forEach(emails::add);

    BlueMindAnswer answer = session.post(path, mapper.writeValueAsString(body), BlueMindRestClient.JSON_MEDIA_TYPE);
    check(answer, "POST", session.named(path));
  }

  /**
   * The mailbox's rules, in BlueMind's order.
   */
  public List<ObjectNode> getRules(BlueMindSession session) {
    return ruleList(session, mailboxPath(session, RULES));
  }

  public List<ObjectNode> getRulesByClient(BlueMindSession session, String client) {
    // A blank client is refused before any request is made.
    if (BlueMindText.isBlank(client)) {
      throw new BlueMindException("No client to list the rules of; nothing is sent");
    }

    // The client is URL-encoded as a query value, so characters like & or = cannot split the
    // query.
    return ruleList(session,
                    mailboxPath(session, RULES_BY_CLIENT) + "?client=" + URLEncoder.encode(client, StandardCharsets.UTF_8));
  }

  /**
   * PUT a rule and return the id BlueMind answers with.
   */
  public long addRule(BlueMindSession session, ObjectNode rule) {
    String path = mailboxPath(session, RULES);
    URI called = session.named(path);

    BlueMindAnswer answer = session.put(path, mapper.writeValueAsString(rule), BlueMindRestClient.JSON_MEDIA_TYPE);
    // PUT on the list path creates a rule, while POST at an id replaces one.
    checkRuleWrite(answer, "PUT", called);

    JsonNode id = BlueMindText.isBlank(answer.body()) ? null : parse(answer.body(), called);
    // The body must be a bare integral number: 42 gives 42, while "42" as a string or 4.2 is
    // rejected.
    if (id == null || !id.isIntegralNumber()) {
      throw new BlueMindException("BlueMind answered no rule id for PUT " + called.getRawPath());
    }

    return id.asLong();
  }

  /**
   * POST a rule at its own id.
   */
  public void updateRule(BlueMindSession session, long id, ObjectNode rule) {
    String path = mailboxPath(session, RULES) + "/" + id;

    BlueMindAnswer answer = session.post(path, mapper.writeValueAsString(rule), BlueMindRestClient.JSON_MEDIA_TYPE);
    checkRuleWrite(answer, "POST", session.named(path));
  }

  /**
   * DELETE a rule.
   */
  public void deleteRule(BlueMindSession session, long id) {
    String path = mailboxPath(session, RULES) + "/" + id;

    BlueMindAnswer answer = session.delete(path);
    checkRuleWrite(answer, "DELETE", session.named(path));
  }

  /**
   * The folders of this mailbox. Folders flagged deleted are left out.
   */
  public List<BlueMindMailFolder> getFolders(BlueMindSession session) {
    String domain = session == null ? null : session.domainUid();
    // loginOf runs before domain.replace below: it throws a BlueMindException when the session,
    // domain or login is missing, so replace never sees null.
    String user = loginOf(session);

    // Example: domain example.org and login jane.doe give the segments example_org and
    // user.jane^doe, each encoded before use.
    String path = "/api/mail_folders/" + BlueMindRestClient.encodeSegment(domain.replace('.', '_')) + "/"
                  + BlueMindRestClient.encodeSegment("user." + user.replace('.', '^')) + "/_all";
    URI called = session.named(path);

    BlueMindAnswer answer = session.get(path);
    check(answer, "GET", called);

    JsonNode listed = BlueMindText.isBlank(answer.body()) ? null : parse(answer.body(), called);
    if (listed == null || !listed.isArray()) {
      throw new BlueMindException("BlueMind answered no folder list for GET " + called.getRawPath());
    }

    List<BlueMindMailFolder> folders = new ArrayList<>();
    for (JsonNode item : listed) {
      // The deleted flag and fullName come from value, while internalId and uid come from the
      // entry itself.
      JsonNode node = item.path("value");
      if (node.path("deleted").asBoolean(false)) {
        continue;
      }

      // An entry without an integral internal id or a full name is unreadable.
      JsonNode id = item.get("internalId");
      String fullName = rawTextOf(node, "fullName");
      // A single unreadable folder fails the whole list; it is not skipped.
      if (id == null || !id.isIntegralNumber() || BlueMindText.isBlank(fullName)) {
        throw new BlueMindException("BlueMind answered a folder eXo cannot read for GET " + called.getRawPath());
      }

      folders.add(new BlueMindMailFolder(id.asLong(), fullName, rawTextOf(item, "uid")));
    }

    return folders;
  }

  /**
   * The login behind the session: its login-at-domain with the {@code @domain} suffix removed.
   */
  static String loginOf(BlueMindSession session) {
    String account = session == null ? null : session.latd();
    String domain = session == null ? null : session.domainUid();

    String suffix = "@" + domain;
    if (!BlueMindText.isBlank(account) && !BlueMindText.isBlank(domain) && account.endsWith(suffix) && account.length() != suffix.length()) {
      return account.substring(0, account.length() - suffix.length());
    }

    throw new BlueMindException("No BlueMind login to list the folders of");
  }

  /**
   * A rule list; a blank or null body answers an empty list. An element that is not an object is rejected.
   */
  private List<ObjectNode> ruleList(BlueMindSession session, String path) {
    URI called = session.named(path);

    BlueMindAnswer answer = session.get(path);
    check(answer, "GET", called);

    JsonNode listed = BlueMindText.isBlank(answer.body()) ? null : parse(answer.body(), called);
    // An empty body or JSON null is an empty list; any other value that is not an array throws.
    if (listed == null || listed.isNull()) {
      return List.of();
    }
    if (!listed.isArray()) {
      throw new BlueMindException("BlueMind answered no rule list for GET " + called.getRawPath());
    }

    List<ObjectNode> rules = new ArrayList<>();
    for (JsonNode rule : listed) {
      if (!rule.isObject()) {
        throw new BlueMindException("BlueMind answered a rule eXo cannot read for GET " + called.getRawPath());
      }
      rules.add((ObjectNode) rule);
    }
    return rules;
  }

  /**
   * The verdict on a rule write: a fault whose code is a refusal becomes a {@link BlueMindRefusedException} carrying that code.
   */
  private void checkRuleWrite(BlueMindAnswer answer, String method, URI called) {
    // This must run before check, which would otherwise turn the 500 into another exception first.
    // Only INVALID_PARAMETER and FORBIDDEN become refusals; other codes go on to check.
    if (answer.status() == FAULT_STATUS) {
      String code = faultCodeOf(answer.body());
      if (code != null && REFUSALS.contains(code)) {
        throw new BlueMindRefusedException("BlueMind refused " + method + " " + called.getRawPath() + " (" + code + ")", code);
      }
    }

    check(answer, method, called);
  }

  /**
   * The {@code errorCode} BlueMind put on a fault, {@code null} when the body has none or is not JSON.
   */
  private String faultCodeOf(String body) {
    if (BlueMindText.isBlank(body)) {
      return null;
    }

    try {
      return BlueMindRestClient.textOf(mapper.readTree(body), "errorCode");
    } catch (RuntimeException notBlueMind) {
      return null;
    }
  }

  /**
   * A vacation bound as epoch milliseconds, read from a number or an ISO-8601 instant; {@code null} when absent. Anything else is
   * rejected.
   */
  static Long instantOf(JsonNode node, URI called) {
    if (node == null || node.isNull()) {
      return null;
    }
    // An integral number is taken as epoch milliseconds as it is. A fractional number such as 1.5
    // is rejected below.
    if (node.isIntegralNumber()) {
      return node.asLong();
    }

    if (node.isString() && !BlueMindText.isBlank(node.asString())) {
      try {
        // The string has to parse as an Instant; a date-time with no zone fails and is rejected.
        return Instant.parse(node.asString().trim()).toEpochMilli();
      } catch (DateTimeParseException notOne) {
        // Unreadable too: the throw below is the answer to it.
      }
    }

    throw new BlueMindException("BlueMind answered a date eXo cannot read for " + called.getRawPath());
  }

  private static String mailboxPath(BlueMindSession session, String setting) {
    // Both ids are required, and the refusal comes before any request is sent.
    if (session == null
        || BlueMindText.isBlank(session.userUid())
        || BlueMindText.isBlank(session.domainUid())) {
      throw new BlueMindException("No BlueMind account to address " + setting + " for");
    }

    return "/api/mailboxes/" + BlueMindRestClient.encodeSegment(session.domainUid()) + "/"
           + BlueMindRestClient.encodeSegment(session.userUid()) + "/" + setting;
  }

  private void check(BlueMindAnswer answer, String method, URI called) {
    BlueMindAnswers.check(answer, method, called);
  }

  private JsonNode parse(String body, URI called) {
    try {
      return mapper.readTree(body);
    } catch (RuntimeException e) {
      throw new BlueMindException("BlueMind answered something that is not JSON for " + called.getRawPath());
    }
  }

  /**
   * The text of a value member; {@code null} when the member is absent, null or not a value.
   */
  private static String rawTextOf(JsonNode owner, String member) {
    JsonNode node = owner.get(member);
    // A number or boolean comes back as its text, so 5 gives "5"; objects and arrays give null.
    return node == null || node.isNull() || !node.isValueNode() ? null : node.asString();
  }
}
