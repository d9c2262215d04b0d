/*
 * Stand-in for a BlueMind server, so the add-on can run here: a loopback HTTP
 * server that keeps its state in memory and answers the REST routes the
 * add-on's client sends and the CalDAV requests of the host's CalDAV client,
 * each answer computed from the requests it has seen. Its users come from a
 * small data file; their IMAP side is left to dovecot (stubs/imap).
 */
package org.welvelix.stubs.bluemind;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.JsonNodeFactory;
import tools.jackson.databind.node.ObjectNode;

/**
 * The BlueMind stand-in. Settings: {@code bluemind.server.port} (8091 unless set) and
 * {@code bluemind.server.users}, a users file in the form of the {@code bluemind-users.json}
 * resource, which is read when the setting is absent.
 */
public final class BlueMindServer {

  /** The folders every mailbox starts with. */
  static final List<String> FOLDERS = List.of("INBOX", "Sent", "Drafts", "Trash", "Junk", "Projects");

  private static final String DAV = "DAV:";

  private static final String CALDAV = "urn:ietf:params:xml:ns:caldav";

  private static final String CALENDARSERVER = "http://calendarserver.org/ns/";

  private final JsonMapper mapper = JsonMapper.builder().build();

  private final Map<String, User> users = new LinkedHashMap<>();

  /** Live sessions, by their key. */
  private final Map<String, User> sessions = new HashMap<>();

  private final Map<String, List<Folder>> folders = new HashMap<>();

  /** Every container: mailboxes' lists, folders and calendars, by container uid. */
  private final Map<String, Container> containers = new LinkedHashMap<>();

  /**
   * Settings, rules, subscriptions and sessions live only in these maps, so they are lost when
   * this stub stops, whereas BlueMind keeps a mailbox's settings in its own storage.
   */
  private final Map<String, ObjectNode> vacations = new HashMap<>();

  private final Map<String, ObjectNode> forwardings = new HashMap<>();

  /** Each mailbox's rules by id, in the order they were added. */
  private final Map<String, Map<Long, ObjectNode>> rules = new HashMap<>();

  private final Map<String, Set<String>> subscriptions = new HashMap<>();

  /** The status of each import task. */
  private final Map<String, ObjectNode> tasks = new HashMap<>();

  private final ExecutorService imports = Executors.newSingleThreadExecutor();

  private long lastId;

  BlueMindServer(JsonNode seed) {
    for (JsonNode entry : seed) {
      User user = new User(entry.path("login").asString(), entry.path("password").asString(),
                           entry.path("uid").asString(), entry.path("domain").asString(),
                           entry.path("email").asString(), entry.path("displayName").asString(),
                           entry.path("maySudo").asBoolean(false), entry.path("timezone").asString(null));
      users.put(user.uid(), user);
      // A mailbox is named by its login, as its root in the IMAP shared namespace is.
      container(mailboxContainer(user.uid()), user, "mailboxacl", user.login());
      container("calendar:Default:" + user.uid(), user, "calendar", user.displayName());
      List<Folder> own = new ArrayList<>();
      for (String name : FOLDERS) {
        Folder folder = new Folder(UUID.nameUUIDFromBytes((user.uid() + "/" + name).getBytes(StandardCharsets.UTF_8)).toString(),
                                   ++lastId, name);
        own.add(folder);
        container("mbox_records_" + folder.uid(), user, "mailbox_records", name);
      }
      folders.put(user.uid(), own);
      // Every account is subscribed to its own mailbox and calendar.
      subscriptionsOf(user.uid()).addAll(List.of(mailboxContainer(user.uid()), "calendar:Default:" + user.uid()));
    }
  }

  public static void main(String[] args) throws IOException {
    int port = Integer.getInteger("bluemind.server.port", 8091);
    String file = System.getProperty("bluemind.server.users");
    JsonNode seed;
    try (InputStream in = file == null ? BlueMindServer.class.getResourceAsStream("/bluemind-users.json")
                                       : Files.newInputStream(Path.of(file))) {
      seed = JsonMapper.builder().build().readTree(in);
    }
    BlueMindServer server = new BlueMindServer(seed);
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", server::handle);
    http.start();
    System.out.println("BlueMind stand-in listening on http://127.0.0.1:" + http.getAddress().getPort() + "/ for "
        + server.users.size() + " users");
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      List<String> path = new ArrayList<>();
      for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
        if (!segment.isEmpty()) {
          // Percent-decoding only: a '+' in a path stays a '+'.
          path.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
      }
      Map<String, String> query = new HashMap<>();
      String rawQuery = exchange.getRequestURI().getRawQuery();
      if (rawQuery != null) {
        for (String pair : rawQuery.split("&")) {
          int equals = pair.indexOf('=');
          query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
      }
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Reply reply;
      try {
        reply = route(new Request(exchange.getRequestMethod(), path, query, body,
                                  exchange.getRequestHeaders().getFirst("X-BM-ApiKey"),
                                  exchange.getRequestHeaders().getFirst("Authorization")));
      } catch (Fault fault) {
        reply = fault.reply;
      } catch (RuntimeException e) {
        reply = fault(500, "UNKNOWN", String.valueOf(e)).reply;
      }
      if (reply.status() == 401 && !path.isEmpty() && "dav".equals(path.get(0))) {
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"BlueMind\"");
      }
      byte[] bytes = reply.body() == null ? new byte[0] : reply.body().getBytes(StandardCharsets.UTF_8);
      if (reply.type() != null) {
        exchange.getResponseHeaders().set("Content-Type", reply.type());
      }
      exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
      if (bytes.length > 0) {
        exchange.getResponseBody().write(bytes);
      }
    }
  }

  private synchronized Reply route(Request request) {
    List<String> path = request.path();
    if (is(path, "api", "auth", "login") && request.is("POST")) {
      return login(request);
    }
    if (is(path, "api", "auth", "_su") && request.is("POST")) {
      return sudo(request);
    }
    if (!path.isEmpty() && "dav".equals(path.get(0))) {
      return dav(request, davUser(request));
    }
    User user = request.apiKey() == null ? null : sessions.get(request.apiKey());
    if (user == null) {
      throw fault(401, "AUTHENTICATION_FAIL", "No live session for this key");
    }
    if (is(path, "api", "auth", "logout") && request.is("POST")) {
      sessions.remove(request.apiKey());
      return ok();
    }

    if (is(path, "api", "mailboxes", "*", "*", "*")) {
      String owner = ownMailbox(user, path.get(2), path.get(3)).uid();
      String setting = path.get(4);
      if ("_vacation".equals(setting) && request.is("GET")) {
        return json(vacations.computeIfAbsent(owner, uid -> {
          ObjectNode off = mapper.createObjectNode().put("enabled", false);
          List.of("start", "end", "subject", "text", "textHtml").forEach(off::putNull);
          return off;
        }));
      }
      if ("_vacation".equals(setting) && request.is("POST")) {
        vacations.put(owner, object(request.body()));
        return ok();
      }
      if ("_forwarding".equals(setting) && request.is("GET")) {
        return json(forwardings.computeIfAbsent(owner, uid -> {
          ObjectNode off = mapper.createObjectNode().put("enabled", false).put("localCopy", false);
          off.putArray("emails");
          return off;
        }));
      }
      if ("_forwarding".equals(setting) && request.is("POST")) {
        forwardings.put(owner, object(request.body()));
        return ok();
      }
      if (("_rules".equals(setting) || "_rulesByClient".equals(setting)) && request.is("GET")) {
        String client = "_rulesByClient".equals(setting) ? request.query().get("client") : null;
        ArrayNode listed = mapper.createArrayNode();
        rulesOf(owner).values().stream()
                      .filter(rule -> client == null || client.equals(rule.path("client").asString(null)))
                      .forEach(listed::add);
        return json(listed);
      }
      if ("_rules".equals(setting) && request.is("PUT")) {
        ObjectNode rule = rule(owner, request.body());
        long id = ++lastId;
        rulesOf(owner).put(id, rule.put("id", id));
        return new Reply(200, "application/json", Long.toString(id));
      }
      if ("_acls".equals(setting) && request.is("GET")) {
        return json(containers.get(mailboxContainer(owner)).acl);
      }
      if ("_acls".equals(setting) && request.is("POST")) {
        containers.get(mailboxContainer(owner)).acl = acl(request.body());
        return ok();
      }
    }
    if (is(path, "api", "mailboxes", "*", "*", "_rules", "*")) {
      String owner = ownMailbox(user, path.get(2), path.get(3)).uid();
      Map<Long, ObjectNode> own = rulesOf(owner);
      Long id = path.get(5).matches("[0-9]{1,18}") ? Long.valueOf(path.get(5)) : null;
      if (id == null || !own.containsKey(id)) {
        throw fault(404, "NOT_FOUND", "No rule " + path.get(5) + " in this mailbox");
      }
      if (request.is("POST")) {
        own.put(id, rule(owner, request.body()).put("id", id));
        return ok();
      }
      if (request.is("DELETE")) {
        own.remove(id);
        return ok();
      }
    }
    if (is(path, "api", "mail_folders", "*", "*", "_all") && request.is("GET")) {
      User owner = users.values().stream()
                        .filter(candidate -> candidate.domain().replace('.', '_').equals(path.get(2))
                            && ("user." + candidate.login().replace('.', '^')).equals(path.get(3)))
                        .findFirst()
                        .orElseThrow(() -> fault(404, "NOT_FOUND", "No mailbox " + path.get(3)));
      ownMailbox(user, owner.domain(), owner.uid());
      ArrayNode listed = mapper.createArrayNode();
      for (Folder folder : folders.get(owner.uid())) {
        ObjectNode item = listed.addObject().put("uid", folder.uid()).put("internalId", folder.internalId());
        item.putObject("value").put("fullName", folder.fullName()).put("deleted", false);
      }
      return json(listed);
    }
    if (is(path, "api", "containers", "_manage", "*", "_acl")) {
      Container container = containers.get(path.get(3));
      if (container == null) {
        throw fault(404, "NOT_FOUND", "No container " + path.get(3));
      }
      if (!container.owner.uid().equals(user.uid())) {
        throw fault(500, "PERMISSION_DENIED", user.latd() + " does not manage " + container.uid);
      }
      if (request.is("GET")) {
        return json(container.acl);
      }
      if (request.is("PUT")) {
        container.acl = acl(request.body());
        return ok();
      }
    }
    if (is(path, "api", "containers", "*", "*", "_shared") && request.is("GET")) {
      User owner = ownMailbox(user, path.get(2), path.get(3));
      String type = request.query().get("type");
      ArrayNode listed = mapper.createArrayNode();
      for (Container container : containers.values()) {
        boolean shared = false;
        for (JsonNode row : container.acl) {
          shared |= !owner.uid().equals(row.path("subject").asString());
        }
        if (container.owner == owner && (type == null || type.equals(container.type)) && shared) {
          ObjectNode item = listed.addObject();
          item.putObject("shared").put("uid", container.uid).put("name", container.name)
              .put("owner", owner.uid()).put("type", container.type);
          item.set("givenRights", container.acl);
        }
      }
      return json(listed);
    }
    if (is(path, "api", "directory", "*", "*", "*") && request.is("GET")) {
      if (!user.domain().equals(path.get(2))) {
        throw fault(500, "PERMISSION_DENIED", user.latd() + " does not read the directory of " + path.get(2));
      }
      String key = path.get(4);
      User found = users.values().stream()
                        .filter(candidate -> candidate.domain().equals(path.get(2)))
                        .filter(candidate -> "_byEmail".equals(path.get(3)) ? candidate.email().equalsIgnoreCase(key)
                                           : "entry-uid".equals(path.get(3)) && candidate.uid().equals(key))
                        .findFirst()
                        .orElseThrow(() -> fault(404, "NOT_FOUND", "No directory entry " + key));
      return json(mapper.createObjectNode().put("entryUid", found.uid()).put("email", found.email())
                        .put("displayName", found.displayName()).put("kind", "USER"));
    }
    if (is(path, "api", "users", "*", "subscriptions", "*") && request.is("GET")) {
      String type = request.query().get("type");
      ArrayNode listed = mapper.createArrayNode();
      for (String uid : subscriptionsOf(ownMailbox(user, path.get(2), path.get(4)).uid())) {
        Container container = containers.get(uid);
        if (type == null || type.equals(container.type)) {
          listed.addObject().put("containerUid", uid).put("owner", container.owner.uid()).put("name", container.name);
        }
      }
      return json(listed);
    }
    if (is(path, "api", "users", "*", "subscriptions", "*", "*") && request.is("POST")) {
      Set<String> own = subscriptionsOf(ownMailbox(user, path.get(2), path.get(4)).uid());
      JsonNode listed = read(request.body());
      if (!listed.isArray() || !Set.of("_subscribe", "_unsubscribe").contains(path.get(5))) {
        throw fault(500, "INVALID_PARAMETER", "Not a list of subscriptions");
      }
      List<String> named = new ArrayList<>();
      for (JsonNode item : listed) {
        String uid = "_subscribe".equals(path.get(5)) ? item.path("containerUid").asString(null) : item.asString(null);
        if ("_subscribe".equals(path.get(5)) && !containers.containsKey(uid)) {
          throw fault(404, "NOT_FOUND", "No container " + uid);
        }
        named.add(uid);
      }
      if ("_subscribe".equals(path.get(5))) {
        own.addAll(named);
      } else {
        own.removeAll(named);
      }
      return ok();
    }
    if (is(path, "api", "calendars", "vevent", "*", "_import") && request.is("PUT")) {
      Container calendar = containers.get(path.get(3));
      if (calendar == null || !"calendar".equals(calendar.type)) {
        throw fault(404, "NOT_FOUND", "No calendar " + path.get(3));
      }
      if (calendar.owner != user && !holds(calendar, user, "Write", "All")) {
        throw fault(500, "PERMISSION_DENIED", user.latd() + " may not write in " + calendar.uid);
      }
      String id = UUID.randomUUID().toString();
      tasks.put(id, mapper.createObjectNode().put("state", "InProgress"));
      imports.execute(() -> importInto(calendar, id, request.body()));
      return json(mapper.createObjectNode().put("id", id));
    }
    if (is(path, "api", "tasks", "*", "_status") && request.is("GET")) {
      ObjectNode status = tasks.get(path.get(2));
      if (status == null) {
        throw fault(404, "NOT_FOUND", "No task " + path.get(2));
      }
      return json(status);
    }
    throw fault(404, "NOT_FOUND", "No route " + request.method() + " /" + String.join("/", path));
  }

  private Reply login(Request request) {
    String login = request.query().get("login");
    JsonNode password = read(request.body());
    User user = named(login);
    if (user == null || !password.isString() || !accepts(user, password.asString())) {
      throw fault(401, "AUTHENTICATION_FAIL", "Login failed for " + login);
    }
    return session(user);
  }

  private Reply sudo(Request request) {
    User technical = request.apiKey() == null ? null : sessions.get(request.apiKey());
    if (technical == null) {
      throw fault(401, "AUTHENTICATION_FAIL", "No live session for this key");
    }
    if (!technical.maySudo()) {
      throw fault(403, "PERMISSION_DENIED", technical.latd() + " may not act as another user");
    }
    User target = named(request.query().get("login"));
    // Refused without a message: the target is unknown.
    return target == null ? json(mapper.createObjectNode().put("status", "Bad")) : session(target);
  }

  private Reply session(User user) {
    String key = UUID.randomUUID().toString();
    sessions.put(key, user);
    ObjectNode answer = mapper.createObjectNode().put("status", "Ok").put("authKey", key).put("latd", user.latd());
    answer.putObject("authUser").put("uid", user.uid()).put("domainUid", user.domain())
          .put("displayName", user.displayName())
          .putObject("settings").put("timezone", user.timezone());
    return json(answer);
  }

  /**
   * The CalDAV side: the principal's calendar user addresses, and the CalendarServer share of a
   * calendar, which sets or removes the sharee's row in the calendar's access list.
   */
  private Reply dav(Request request, User user) {
    List<String> path = request.path();
    if (is(path, "dav", "principals", "__uids__", "*") && request.is("PROPFIND")) {
      User principal = users.get(path.get(3));
      if (principal == null) {
        return new Reply(404, "text/plain", "No principal " + path.get(3));
      }
      String href = "/dav/principals/__uids__/" + principal.uid() + "/";
      StringBuilder missing = new StringBuilder();
      if (!request.body().isBlank()) {
        Element prop = child(xml(request.body()).getDocumentElement(), DAV, "prop");
        for (Node asked = prop == null ? null : prop.getFirstChild(); asked != null; asked = asked.getNextSibling()) {
          if (asked instanceof Element element
              && !(CALDAV.equals(element.getNamespaceURI()) && "calendar-user-address-set".equals(element.getLocalName()))) {
            missing.append("<X:").append(element.getLocalName()).append(" xmlns:X=\"")
                   .append(element.getNamespaceURI()).append("\"/>");
          }
        }
      }
      return new Reply(207, "application/xml; charset=utf-8",
                       "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                           + "<D:multistatus xmlns:D=\"DAV:\" xmlns:C=\"" + CALDAV + "\"><D:response><D:href>" + href + "</D:href>"
                           + "<D:propstat><D:prop><C:calendar-user-address-set><D:href>mailto:" + principal.email()
                           + "</D:href><D:href>" + href + "</D:href></C:calendar-user-address-set></D:prop>"
                           + "<D:status>HTTP/1.1 200 OK</D:status></D:propstat>"
                           + (missing.length() == 0 ? ""
                               : "<D:propstat><D:prop>" + missing + "</D:prop><D:status>HTTP/1.1 404 Not Found</D:status></D:propstat>")
                           + "</D:response></D:multistatus>\n");
    }
    if (is(path, "dav", "calendars", "__uids__", "*", "*") && request.is("POST")) {
      Container calendar = containers.get(path.get(4));
      if (calendar == null || !"calendar".equals(calendar.type)) {
        return new Reply(404, "text/plain", "No calendar " + path.get(4));
      }
      if (calendar.owner != user) {
        return new Reply(403, "text/plain", user.latd() + " does not own " + calendar.uid);
      }
      Element share = xml(request.body()).getDocumentElement();
      if (!CALENDARSERVER.equals(share.getNamespaceURI()) || !"share".equals(share.getLocalName())) {
        return new Reply(400, "text/plain", "Not a CalendarServer share request");
      }
      ArrayNode acl = calendar.acl.deepCopy();
      for (Node change = share.getFirstChild(); change != null; change = change.getNextSibling()) {
        if (!(change instanceof Element element) || !CALENDARSERVER.equals(element.getNamespaceURI())) {
          continue;
        }
        Element href = child(element, DAV, "href");
        String address = href == null ? "" : href.getTextContent().trim().replaceFirst("(?i)^mailto:", "");
        User sharee = users.values().stream()
                           .filter(candidate -> candidate.email().equalsIgnoreCase(address))
                           .findFirst()
                           .orElse(null);
        if (sharee == null) {
          return new Reply(400, "text/plain", "No user at " + address);
        }
        for (int i = acl.size() - 1; i >= 0; i--) {
          if (sharee.uid().equals(acl.get(i).path("subject").asString())) {
            acl.remove(i);
          }
        }
        if ("set".equals(element.getLocalName())) {
          String verb = child(element, CALENDARSERVER, "read-write") != null ? "Write" : "Read";
          acl.addObject().put("subject", sharee.uid()).put("verb", verb);
        }
      }
      calendar.acl = acl;
      return new Reply(200, null, null);
    }
    return new Reply(404, "text/plain", "No DAV resource " + request.method() + " /" + String.join("/", path));
  }

  /** The user of a Basic authorization, whose password or one of whose live session keys it carries. */
  private User davUser(Request request) {
    String header = request.authorization();
    if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
      String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
      int colon = pair.indexOf(':');
      User user = colon < 0 ? null : named(pair.substring(0, colon));
      if (user != null && accepts(user, pair.substring(colon + 1))) {
        return user;
      }
    }
    throw new Fault(new Reply(401, "text/plain", "Authentication required"));
  }

  /** Writes the events of an iCalendar text into a calendar, and ends the task with the UIDs it wrote. */
  private synchronized void importInto(Container calendar, String id, String ics) {
    String unfolded = ics.replaceAll("\r?\n[ \t]", "");
    if (!unfolded.contains("BEGIN:VCALENDAR")) {
      tasks.put(id, mapper.createObjectNode().put("state", "InError").put("message", "Not an iCalendar object"));
      return;
    }
    Map<String, String> written = new LinkedHashMap<>();
    int total = 0;
    StringBuilder event = null;
    String uid = null;
    for (String line : unfolded.split("\r?\n")) {
      if ("BEGIN:VEVENT".equals(line)) {
        event = new StringBuilder();
        uid = null;
      }
      if (event != null) {
        event.append(line).append("\r\n");
        if (line.matches("UID[:;].*")) {
          uid = line.substring(line.indexOf(':') + 1);
        }
      }
      if ("END:VEVENT".equals(line) && event != null) {
        total++;
        if (uid != null) {
          // An override of a recurring event keeps its master's UID: both make up one event.
          written.merge(uid, event.toString(), String::concat);
        }
        event = null;
      }
    }
    calendar.events.putAll(written);
    ObjectNode done = mapper.createObjectNode().put("state", "Success");
    ObjectNode result = done.putObject("result").put("total", total);
    written.keySet().forEach(result.putArray("uids")::add);
    tasks.put(id, done);
  }

  /** The mailbox a path names, refused unless it is the session's own. */
  private User ownMailbox(User user, String domainUid, String userUid) {
    User owner = users.get(userUid);
    if (owner == null || !owner.domain().equals(domainUid)) {
      throw fault(404, "NOT_FOUND", "No mailbox " + userUid + " in " + domainUid);
    }
    if (owner != user) {
      throw fault(500, "PERMISSION_DENIED", user.latd() + " may not use the mailbox of " + owner.latd());
    }
    return owner;
  }

  /** A rule as it is stored, without its id; refused when it cannot be run on this mailbox. */
  private ObjectNode rule(String owner, String body) {
    JsonNode rule = read(body);
    if (!rule.isObject() || (rule.has("actions") && !rule.get("actions").isArray())) {
      throw fault(500, "INVALID_PARAMETER", "Not a mail filter rule");
    }
    for (JsonNode action : rule.path("actions")) {
      JsonNode folder = action.get("id");
      if ("MOVE".equals(action.path("name").asString(null)) && folder != null && folder.isIntegralNumber()
          && folders.get(owner).stream().noneMatch(own -> own.internalId() == folder.asLong())) {
        throw fault(500, "INVALID_PARAMETER", "The rule moves mail to a folder " + folder + " the mailbox does not have");
      }
    }
    ObjectNode copy = (ObjectNode) rule.deepCopy();
    copy.remove("id");
    return copy;
  }

  private ArrayNode acl(String body) {
    JsonNode rows = read(body);
    if (!rows.isArray()) {
      throw fault(500, "INVALID_PARAMETER", "Not an access-control list");
    }
    ArrayNode acl = mapper.createArrayNode();
    for (JsonNode row : rows) {
      if (!row.path("subject").isString() || !row.path("verb").isString()) {
        throw fault(500, "INVALID_PARAMETER", "An access-control row names no subject or no verb");
      }
      acl.addObject().put("subject", row.get("subject").asString()).put("verb", row.get("verb").asString());
    }
    return acl;
  }

  private boolean holds(Container container, User user, String... verbs) {
    for (JsonNode row : container.acl) {
      if (user.uid().equals(row.path("subject").asString()) && List.of(verbs).contains(row.path("verb").asString())) {
        return true;
      }
    }
    return false;
  }

  /** The user a login names: its login at its domain, its e-mail address, or its bare login when only one has it. */
  private User named(String login) {
    List<User> bare = new ArrayList<>();
    for (User user : users.values()) {
      if (user.latd().equalsIgnoreCase(String.valueOf(login)) || user.email().equalsIgnoreCase(String.valueOf(login))) {
        return user;
      }
      if (user.login().equalsIgnoreCase(String.valueOf(login))) {
        bare.add(user);
      }
    }
    return bare.size() == 1 ? bare.get(0) : null;
  }

  /** Whether the secret is the user's password or the key of one of its live sessions. */
  private boolean accepts(User user, String secret) {
    return user.password().equals(secret) || sessions.get(secret) == user;
  }

  private Map<Long, ObjectNode> rulesOf(String owner) {
    return rules.computeIfAbsent(owner, uid -> new LinkedHashMap<>());
  }

  private Set<String> subscriptionsOf(String owner) {
    return subscriptions.computeIfAbsent(owner, uid -> new LinkedHashSet<>());
  }

  private void container(String uid, User owner, String type, String name) {
    Container container = new Container(uid, owner, type, name);
    container.acl.addObject().put("subject", owner.uid()).put("verb", "All");
    containers.put(uid, container);
  }

  private static String mailboxContainer(String ownerUid) {
    return "mailbox:acls-" + ownerUid;
  }

  private JsonNode read(String body) {
    try {
      return mapper.readTree(body);
    } catch (RuntimeException notJson) {
      throw fault(500, "INVALID_PARAMETER", "The body is not JSON");
    }
  }

  private ObjectNode object(String body) {
    JsonNode node = read(body);
    if (!node.isObject()) {
      throw fault(500, "INVALID_PARAMETER", "The body is not a JSON object");
    }
    return (ObjectNode) node;
  }

  private static org.w3c.dom.Document xml(String body) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new Fault(new Reply(400, "text/plain", "The body is not XML"));
    }
  }

  private static Element child(Element parent, String namespace, String name) {
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element element && namespace.equals(element.getNamespaceURI()) && name.equals(element.getLocalName())) {
        return element;
      }
    }
    return null;
  }

  private static boolean is(List<String> path, String... shape) {
    if (path.size() != shape.length) {
      return false;
    }
    for (int i = 0; i < shape.length; i++) {
      if (!"*".equals(shape[i]) && !shape[i].equals(path.get(i))) {
        return false;
      }
    }
    return true;
  }

  private Reply json(JsonNode node) {
    return new Reply(200, "application/json", mapper.writeValueAsString(node));
  }

  private static Reply ok() {
    return new Reply(200, null, null);
  }

  private Fault fault(int status, String code, String message) {
    return new Fault(new Reply(status, "application/json",
                               mapper.writeValueAsString(mapper.createObjectNode().put("errorCode", code).put("message", message))));
  }

  private record User(String login, String password, String uid, String domain, String email, String displayName,
      boolean maySudo, String timezone) {

    String latd() {
      return login + "@" + domain;
    }
  }

  private record Folder(String uid, long internalId, String fullName) {
  }

  private record Request(String method, List<String> path, Map<String, String> query, String body, String apiKey,
      String authorization) {

    boolean is(String verb) {
      return verb.equals(method);
    }
  }

  private record Reply(int status, String type, String body) {
  }

  /** A container: a mailbox's access list, a mail folder or a calendar, with its access list. */
  private static final class Container {

    final String uid;

    final User owner;

    final String type;

    final String name;

    ArrayNode acl = JsonNodeFactory.instance.arrayNode();

    /** A calendar's events, by UID. */
    final Map<String, String> events = new LinkedHashMap<>();

    Container(String uid, User owner, String type, String name) {
      this.uid = uid;
      this.owner = owner;
      this.type = type;
      this.name = name;
    }
  }

  /** An answer other than the route's own, thrown to leave the route. */
  private static final class Fault extends RuntimeException {

    final transient Reply reply;

    Fault(Reply reply) {
      super(null, null, false, false);
      this.reply = reply;
    }
  }
}
