/*
 * Translates between a portable ServerRule and BlueMind's mailfilter JSON in both directions, and
 * fingerprints lists of stored rules. Writing starts in toBlueMind, which puts every condition
 * under one top-level AND group whose children carry the rule's AND/OR join. It then maps each
 * action, and move actions record their filing details in clientProperties as they go. Reading
 * uses isExos to pick out rules tagged with the client and kind markers, then toExoRule, which
 * calls read to reverse the mapping and keeps the raw JSON even when read rejects it. hash
 * canonicalises each raw rule without its id, so key order does not change the SHA-256 result.
 */
package org.welvelix.bluemind.mail.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.welvelix.bluemind.client.model.BlueMindMailFolder;
import org.welvelix.bluemind.mail.model.BlueMindExoRule;
import org.welvelix.emailConnector.exception.ServerRuleUnsupportedException;
import org.welvelix.emailConnector.model.ServerRule;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/** Maps the portable rule to BlueMind's native JSON representation and back. */
public final class BlueMindRules {
    /**
     * Written into the top-level "client" field; isExos requires this exact value, which keeps
     * these rules apart from those carrying WEBMAIL_CLIENT.
     */
    public static final String CLIENT = "exo";

    /** The client name carried by rules written by the BlueMind webmail. */
    public static final String WEBMAIL_CLIENT = "bluemind";

    /**
     * Key in clientProperties that holds the rule's ref; isExos requires it to pass
     * ServerRule.isValidRef, and toExoRule reads it back.
     */
    public static final String REF_KEY = "exoRef";

    public static final String KIND_KEY = "exoKind";

    /**
     * Value stored under KIND_KEY; isExos requires it as a second marker besides the client name.
     */
    public static final String KIND = "server-rule";

    /**
     * Key holding the portable action type behind a MOVE. MOVE_TO_FOLDER, MARK_JUNK and DELETE all
     * write the same MOVE shape, so readAction needs this key to tell them apart.
     */
    public static final String FILING_KEY = "exoFiling";

    /**
     * Key for the action's folder key; it is written only when that key is non-null, so reading
     * may yield null.
     */
    public static final String FOLDER_KEY = "exoFolderKey";

    /**
     * Message key of the ServerRuleUnsupportedException that glob throws when a value holds '*' or
     * '?'.
     */
    public static final String WILDCARD_VALUE = "emailConnector.rules.unsupported.wildcardValue";

    /**
     * Message key of the ServerRuleUnsupportedException that literal throws for values starting
     * with DYNAMIC_PREFIX.
     */
    public static final String RESERVED_VALUE = "emailConnector.rules.unsupported.reservedValue";

    /**
     * Values starting with this prefix are refused by literal in CONTAINS, NOT_CONTAINS, EQUALS
     * and STARTS_WITH conditions.
     */
    public static final String DYNAMIC_PREFIX = "BM_DYNAMIC_";

    /**
     * Header fields probed together by an IS_LIST condition; readCondition compares against this
     * exact list in this order, so reordering it would stop stored rules from reading back.
     */
    static final List<String> LIST_HEADERS = List.of("headers.list-id",
                                                     "headers.list-post",
                                                     "headers.list-unsubscribe");

    static final String AUTO_SUBMITTED = "headers.auto-submitted";

    /**
     * Converts the condition's KiB value into BlueMind's byte size, for example 10 becomes 10240,
     * and back again in readSize.
     */
    static final long KILOBYTE = 1024L;

    private static final String AND = "AND";

    private static final String OR = "OR";

    private static final String OPERATOR = "operator";

    private static final String FILTER = "filter";

    private static final String CONDITIONS = "conditions";

    private static final String NEGATE = "negate";

    private static final String FIELDS = "fields";

    private static final String VALUES = "values";

    private static final String COMPARATOR = "comparator";

    private static final String MODIFIER = "modifier";

    private static final String CASE_INSENSITIVE = "CASE_INSENSITIVE";

    private static final String SUBSTRING = "SUBSTRING";

    private static final String FULLSTRING = "FULLSTRING";

    private static final String PREFIX = "PREFIX";

    private static final String CONTAINS = "CONTAINS";

    private static final String MATCHES = "MATCHES";

    private static final String RANGE = "RANGE";

    private static final String EXISTS = "EXISTS";

    private static final String NAME = "name";

    private static final String MOVE = "MOVE";

    private static final String SUBTREE = "subtree";

    private static final String USER_SUBTREE = "user";

    private static final String FOLDER = "folder";

    private static final String ID = "id";

    private static final String MARK_AS_READ = "MARK_AS_READ";

    private static final String MARK_AS_IMPORTANT = "MARK_AS_IMPORTANT";

    private static final String SET_FLAGS = "SET_FLAGS";

    private static final String REDIRECT = "REDIRECT";

    private static final String CLIENT_PROPERTIES = "clientProperties";

    /**
     * One shared mapper builds every node and, in canonical, quotes keys and scalars.
     */
    private static final JsonMapper MAPPER = JsonMapper.builder().build();

    private BlueMindRules() {
    }

    /** Builds a rule in BlueMind's native representation. The payload carries no id. */
    public static ObjectNode toBlueMind(ServerRule rule, List<BlueMindMailFolder> folders)
            throws ServerRuleUnsupportedException {
        // The fixed envelope matters for reading back: read accepts only type GENERIC, trigger IN
        // and deferred false.
        ObjectNode json = MAPPER.createObjectNode();
        json.put("client", CLIENT);
        json.put("type", "GENERIC");
        json.put("trigger", "IN");
        json.put("deferred", false);
        json.put("active", rule.enabled());
        json.put(NAME, rule.name());

        // This node is passed into action() so that filing() can add keys to it while the actions
        // are being built.
        ObjectNode properties = json.putObject(CLIENT_PROPERTIES);
        properties.put(REF_KEY, rule.ref());
        properties.put(KIND_KEY, KIND);

        ArrayNode group = MAPPER.createArrayNode();
        // The join is chosen once and set as the operator of every child condition, while the top
        // group stays AND. read recovers matchAll from the first child's operator.
        String join = rule.matchAll() ? AND : OR;
        for (ServerRule.Condition condition : rule.conditions()) {
            group.add(condition(condition, join));
        }
        // Exactly one top-level group is written, because read's call to single() rejects any
        // other count; an empty condition list leaves an empty children array, which read also
        // rejects.
        ObjectNode top = json.putArray(CONDITIONS).addObject();
        top.put(OPERATOR, AND);
        top.putNull(FILTER);
        top.set(CONDITIONS, group);
        top.put(NEGATE, false);

        ArrayNode actions = json.putArray("actions");
        for (ServerRule.Action action : rule.actions()) {
            actions.add(action(action, folders, properties));
        }
        json.put("stop", rule.stop());
        return json;
    }

    /** True when the JSON is a BlueMind mailfilter rule written by emailConnector. */
    public static boolean isExos(JsonNode json) {
        // All checks must pass. The id must be an integral number, so a payload freshly built by
        // toBlueMind, which has no id, is not recognised.
        return json != null
                && CLIENT.equals(text(json, "client"))
                && KIND.equals(text(json.path(CLIENT_PROPERTIES), KIND_KEY))
                && ServerRule.isValidRef(text(json.path(CLIENT_PROPERTIES), REF_KEY))
                && json.path("id").isIntegralNumber();
    }

    /** Wraps a BlueMind rule, salvaging the portable rule when it is expressible. */
    public static BlueMindExoRule toExoRule(ObjectNode json) {
        // text returns null when the ref is missing or not a string.
        String ref = text(json.path(CLIENT_PROPERTIES), REF_KEY);
        ServerRule rule;
        // read throws IllegalArgumentException for any shape it cannot express as a portable rule;
        // the wrapper then carries a null rule but keeps the id, ref and raw JSON.
        try {
            rule = read(json, ref);
        } catch (IllegalArgumentException e) {
            rule = null;
        }
        return new BlueMindExoRule(json.path("id").asLong(), ref, json, rule);
    }

    /**
     * <p>
     * True when a BlueMind rule was written by the BlueMind webmail and is an active, immediate
     * rule on incoming mail.
     * </p>
     */
    public static boolean isActiveWebmailRule(JsonNode json) {
        // A missing or non-boolean deferred flag counts as not deferred, while a missing active
        // flag counts as inactive, so only rules explicitly marked active pass.
        return json != null && WEBMAIL_CLIENT.equals(text(json, "client")) &&
                "GENERIC".equals(text(json, "type")) &&
                "IN".equals(text(json, "trigger")) &&
                !json.path("deferred").asBoolean(false) &&
                json.path("active").asBoolean(false);
    }

    /**
     * <p>
     * Fingerprint of the given rules, <code>null</code> when there is none.
     * </p>
     * <p>
     * Each rule is hashed whole, without its id. Ordering is significant.
     * </p>
     */
    public static String hash(List<BlueMindExoRule> rules) {
        // An empty list yields null rather than the digest of "[]".
        if (rules.isEmpty()) {
            return null;
        }
        StringBuilder text = new StringBuilder("[");
        for (BlueMindExoRule rule : rules) {
            // The copy lets the id be removed without changing the raw JSON that the wrapper
            // holds.
            ObjectNode copy = rule.raw().deepCopy();
            copy.remove("id");
            // Anything beyond the opening bracket means an earlier rule was already written, so a
            // separator is needed.
            if (text.length() > 1) {
                text.append(',');
            }
            canonical(copy, text);
        }
        text.append(']');
        // The text has the form "[{...},{...}]", is encoded as UTF-8 and digested with SHA-256,
        // giving 64 lowercase hex characters.
        try {
            return HexFormat.of()
                    .formatHex(MessageDigest.getInstance("SHA-256")
                            .digest(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /**
     * Only the IS_LIST and IS_AUTOMATED branches use negated, which is true only when the operator
     * is IS_FALSE; all other fields take their meaning from the operator switch below.
     */
    private static ObjectNode condition(ServerRule.Condition condition, String join) throws ServerRuleUnsupportedException {
        String field = condition.field();
        boolean negated = "IS_FALSE".equals(condition.operator());
        if ("IS_LIST".equals(field)) {
            // A single EXISTS filter lists all three list headers; readCondition recognises
            // IS_LIST only by this exact field list.
            return leaf(join, filter(EXISTS, LIST_HEADERS), negated);
        }
        if ("IS_AUTOMATED".equals(field)) {
            // Auto-Submitted is present and not equal to "no"
            ObjectNode group = MAPPER.createObjectNode();
            // The group's own operator carries the rule's join, so read finds the same join on it
            // as on its siblings, while its two children always use AND and negation is applied to
            // the whole group.
            group.put(OPERATOR, join);
            group.putNull(FILTER);
            ArrayNode children = group.putArray(CONDITIONS);
            children.add(leaf(AND, filter(EXISTS, List.of(AUTO_SUBMITTED)), false));
            children.add(leaf(AND, contains(List.of(AUTO_SUBMITTED), "no", FULLSTRING), true));
            group.put(NEGATE, negated);
            return group;
        }
        if ("MESSAGE_SIZE".equals(field)) {
            // Whole KiB become bytes as text, for example "5" becomes "5120"; a non-numeric value
            // makes Long.parseLong throw NumberFormatException.
            String bytes = String.valueOf(Long.parseLong(condition.value()) * KILOBYTE);
            ObjectNode range = filter(RANGE, List.of("size"));
            // Any operator other than GT gives an upper bound, which readSize maps back to LT;
            // both bounds are exclusive.
            boolean over = "GT".equals(condition.operator());
            if (over) {
                range.put("lowerBound", bytes);
                range.putNull("upperBound");
            } else {
                range.putNull("lowerBound");
                range.put("upperBound", bytes);
            }
            range.put("inclusive", false);
            return leaf(join, range, false);
        }
        List<String> fields = fieldsOf(condition);
        String value = condition.value();
        return switch (condition.operator()) {
            // CONTAINS and NOT_CONTAINS differ only in the leaf's negate flag, and EQUALS and
            // STARTS_WITH use the FULLSTRING and PREFIX comparators; all of them match
            // case-insensitively, which readCondition requires.
            case "CONTAINS" -> leaf(join, contains(fields, literal(value), SUBSTRING), false);
            case "NOT_CONTAINS" -> leaf(join, contains(fields, literal(value), SUBSTRING), true);
            case "EQUALS" -> leaf(join, contains(fields, literal(value), FULLSTRING), false);
            case "STARTS_WITH" -> leaf(join, contains(fields, literal(value), PREFIX), false);
            // The value becomes a glob with a leading '*', for example "example.org" becomes
            // "*example.org"; because glob refuses wildcards in the value, stripping that '*' on
            // reading gives the value back.
            case "ENDS_WITH" -> leaf(join, matches(fields, List.of("*" + glob(value))), false);
            // Two globs are written in this order, for example "*@example.org" and
            // "*.example.org", so that an address on the domain or on any subdomain matches;
            // readCondition expects exactly this pair.
            case "MATCHES_DOMAIN" -> leaf(join, matches(fields, List.of("*@" + glob(value), "*." + glob(value))), false);
            // Unknown operators raise an unchecked IllegalArgumentException, while unsupported
            // values raise the checked ServerRuleUnsupportedException.
            default -> throw new IllegalArgumentException("emailConnector.rules.condition.invalid");
        };
    }

    private static ObjectNode action(ServerRule.Action action, List<BlueMindMailFolder> folders,
            ObjectNode properties) {
        ObjectNode json = MAPPER.createObjectNode();
        switch (action.type()) {
            case "MOVE_TO_FOLDER" -> {
                // folderOf throws when the path does not match the full name of any known folder.
                BlueMindMailFolder folder = folderOf(folders, action.folderPath());
                json.put(NAME, MOVE);
                json.put(SUBTREE, USER_SUBTREE);
                // readAction recognises MOVE_TO_FOLDER only when this id is an integral number, so
                // the folder's internal id must be written here.
                json.put(ID, folder.internalId());
                json.put(FOLDER, folder.fullName());
                filing(properties, action);
            }
            // Junk and trash moves use the action's folder path as given and a null id; readAction
            // relies on that null to recognise them.
            case "MARK_JUNK", "DELETE" -> {
                json.put(NAME, MOVE);
                json.put(SUBTREE, USER_SUBTREE);
                json.putNull(ID);
                json.put(FOLDER, action.folderPath());
                filing(properties, action);
            }
            case "MARK_READ" ->
                json.put(NAME, MARK_AS_READ);
            case "STAR" ->
                json.put(NAME, MARK_AS_IMPORTANT);
            case "TAG" -> {
                json.put(NAME, SET_FLAGS);
                // One keyword and an empty internalFlags array are written, the only SET_FLAGS
                // shape that readAction accepts.
                json.putArray("flags").add(action.keyword());
                json.putArray("internalFlags");
            }
            case "FORWARD" -> {
                json.put(NAME, REDIRECT);
                json.putArray("emails").add(action.destination());
                // readAction rejects a REDIRECT that lacks keepCopy true, so the flag is also
                // needed for reading back.
                json.put("keepCopy", true);
            }
            default ->
                throw new IllegalArgumentException("emailConnector.rules.action.invalid");
        }
        return json;
    }

    /**
     * <p>
     * Records the requested filing and folder key in the client properties, so that the move can
     * be read back as the action that was asked for.
     * </p>
     */
    private static void filing(ObjectNode properties, ServerRule.Action action) {
        // The rule has a single properties node, so when a rule has several move actions each call
        // overwrites the filing written by the previous one.
        properties.put(FILING_KEY, action.type());
        if (action.folderKey() != null) {
            properties.put(FOLDER_KEY, action.folderKey());
        }
    }

    /**
     * Scans for an exact, case-sensitive match on full name and returns the first one; a null list
     * or no match throws IllegalArgumentException.
     */
    private static BlueMindMailFolder folderOf(List<BlueMindMailFolder> folders, String path) {
        if (folders != null) {
            for (BlueMindMailFolder folder : folders) {
                if (folder.fullName().equals(path)) {
                    return folder;
                }
            }
        }
        throw new IllegalArgumentException("emailConnector.rules.folder.unresolved");
    }

    private static List<String> fieldsOf(ServerRule.Condition condition) {
        return switch (condition.field()) {
            // The field lists here must stay equal to the ones fieldOf compares against, including
            // the to-then-cc order for ANY_RECIPIENT.
            case "FROM" -> List.of("from.email");
            case "TO" -> List.of("to.email");
            case "CC" -> List.of("cc.email");
            case "ANY_RECIPIENT" -> List.of("to.email", "cc.email");
            case "SUBJECT" -> List.of("subject");
            // A header name is prefixed as it stands, for example "X-Spam" becomes
            // "headers.X-Spam".
            case "HEADER" -> List.of("headers." + condition.header());
            default -> throw new IllegalArgumentException("emailConnector.rules.condition.invalid");
        };
    }

    private static String literal(String value) throws ServerRuleUnsupportedException {
        if (value.startsWith(DYNAMIC_PREFIX)) {
            throw new ServerRuleUnsupportedException(RESERVED_VALUE);
        }
        return value;
    }

    /**
     * Rejecting '*' and '?' leaves the glob's own leading wildcard as its only one, which is what
     * readCondition assumes when it strips it.
     */
    private static String glob(String value) throws ServerRuleUnsupportedException {
        if (value.indexOf('*') >= 0 || value.indexOf('?') >= 0) {
            throw new ServerRuleUnsupportedException(WILDCARD_VALUE);
        }
        return value;
    }

    /**
     * A leaf carries its filter and an empty conditions array; readCondition rejects a leaf that
     * has sub-conditions.
     */
    private static ObjectNode leaf(String join, ObjectNode filter, boolean negate) {
        ObjectNode leaf = MAPPER.createObjectNode();
        leaf.put(OPERATOR, join);
        leaf.set(FILTER, filter);
        leaf.putArray(CONDITIONS);
        leaf.put(NEGATE, negate);
        return leaf;
    }

    private static ObjectNode filter(String operator, List<String> fields) {
        ObjectNode filter = MAPPER.createObjectNode();
        ArrayNode names = filter.putArray(FIELDS);
        // Field names keep the given order, since reading compares lists by order.
        fields.forEach(names::add);
        filter.put(OPERATOR, operator);
        return filter;
    }

    private static ObjectNode contains(List<String> fields, String value, String comparator) {
        // Every CONTAINS filter holds exactly one value and the case-insensitive modifier, the
        // shape readCondition checks before mapping the comparator.
        ObjectNode filter = filter(CONTAINS, fields);
        filter.putArray(VALUES).add(value);
        filter.put(COMPARATOR, comparator);
        filter.put(MODIFIER, CASE_INSENSITIVE);
        return filter;
    }

    private static ObjectNode matches(List<String> fields, List<String> globs) {
        ObjectNode filter = filter(MATCHES, fields);
        ArrayNode values = filter.putArray(VALUES);
        globs.forEach(values::add);
        return filter;
    }

    private static ServerRule read(ObjectNode json, String ref) {
        // A missing deferred flag counts as deferred here and is rejected, the opposite default
        // from isActiveWebmailRule.
        if (!"GENERIC".equals(text(json, "type")) || !"IN".equals(text(json, "trigger")) || json.path("deferred").asBoolean(true)) {
            throw new IllegalArgumentException("emailConnector.rules.invalid");
        }
        // single throws unless the conditions array holds exactly one element.
        JsonNode top = single(json.path(CONDITIONS));
        // The single top-level group must be a plain, non-negated AND group
        if (!top.path(FILTER).isNull() || top.path(NEGATE).asBoolean(true) || !AND.equals(text(top, OPERATOR))) {
            throw new IllegalArgumentException("emailConnector.rules.condition.invalid");
        }
        JsonNode children = top.path(CONDITIONS);
        if (!children.isArray() || children.isEmpty()) {
            throw new IllegalArgumentException("emailConnector.rules.condition.invalid");
        }
        // All conditions must share the join of the first one
        String join = text(children.get(0), OPERATOR);
        List<ServerRule.Condition> conditions = new ArrayList<>();
        for (JsonNode child : children) {
            if (join == null || !join.equals(text(child, OPERATOR))) {
                throw new IllegalArgumentException("emailConnector.rules.condition.invalid");
            }
            conditions.add(readCondition(child));
        }
        // The properties are passed to readAction so that MOVE actions can be resolved through the
        // filing markers.
        JsonNode properties = json.path(CLIENT_PROPERTIES);
        List<ServerRule.Action> actions = new ArrayList<>();
        JsonNode list = json.path("actions");
        if (!list.isArray()) {
            throw new IllegalArgumentException("emailConnector.rules.action.invalid");
        }
        for (JsonNode action : list) {
            actions.add(readAction(action, properties));
        }
        // get rather than path is used, so stop and active must be present and be real JSON
        // booleans; strings such as "true" are rejected.
        JsonNode stop = json.get("stop");
        JsonNode active = json.get("active");
        if (stop == null || !stop.isBoolean() || active == null || !active.isBoolean()) {
            throw new IllegalArgumentException("emailConnector.rules.invalid");
        }
        // matchAll is true only for an AND join; an OR join gives false.
        return new ServerRule(ref, text(json, NAME), active.asBoolean(), AND.equals(join), conditions, actions, stop.asBoolean()).validated();
    }

    private static ServerRule.Condition readCondition(JsonNode json) {
        // A missing negate flag counts as not negated.
        boolean negate = json.path(NEGATE).asBoolean(false);
        JsonNode filter = json.path(FILTER);
        // A node without a filter is accepted only as the automated group; any other group is
        // rejected.
        if (filter.isNull() || filter.isMissingNode()) {
            if (isAutomatedGroup(json.path(CONDITIONS))) {
                return new ServerRule.Condition("IS_AUTOMATED", negate ? "IS_FALSE" : "IS_TRUE", null, null);
            }
            throw new IllegalArgumentException("emailConnector.rules.condition.invalid");
        }
        if (!json.path(CONDITIONS).isEmpty()) {
            throw new IllegalArgumentException("emailConnector.rules.condition.invalid");
        }
        List<String> fields = strings(filter.path(FIELDS));
        String operator = text(filter, OPERATOR);
        if (EXISTS.equals(operator) && LIST_HEADERS.equals(fields)) {
            return new ServerRule.Condition("IS_LIST", negate ? "IS_FALSE" : "IS_TRUE", null, null);
        }
        // A negated range is not handled here; it falls through to fieldOf, which rejects the
        // "size" field.
        if (RANGE.equals(operator) && !negate) {
            return readSize(filter, fields);
        }
        // The field is resolved first, so an unknown field list is rejected whatever the operator.
        ServerRule.Condition field = fieldOf(fields);
        List<String> values = strings(filter.path(VALUES));
        // Only the SUBSTRING comparator may be negated, which matches what condition writes; a
        // negated FULLSTRING or PREFIX ends in the final throw.
        if (CONTAINS.equals(operator) && values.size() == 1 && CASE_INSENSITIVE.equals(text(filter, MODIFIER))) {
            String comparator = text(filter, COMPARATOR);
            String text = values.get(0);
            if (SUBSTRING.equals(comparator)) {
                return with(field, negate ? "NOT_CONTAINS" : "CONTAINS", text);
            }
            if (!negate && FULLSTRING.equals(comparator)) {
                return with(field, "EQUALS", text);
            }
            if (!negate && PREFIX.equals(comparator)) {
                return with(field, "STARTS_WITH", text);
            }
        }
        if (MATCHES.equals(operator) && !negate) {
            // A single glob has its leading '*' stripped, for example "*example.org" gives
            // ENDS_WITH "example.org".
            if (values.size() == 1 && values.get(0).startsWith("*")) {
                return with(field, "ENDS_WITH", values.get(0).substring(1));
            }
            // The pair must be "*@d" followed by "*.d", for example "*@example.org" and
            // "*.example.org" give MATCHES_DOMAIN "example.org"; the reverse order is rejected.
            if (values.size() == 2 && values.get(0).startsWith("*@") &&
                    values.get(1).equals("*." + values.get(0).substring(2))) {
                return with(field, "MATCHES_DOMAIN", values.get(0).substring(2));
            }
        }
        throw new IllegalArgumentException("emailConnector.rules.condition.invalid");
    }

    /**
     * <p>
     * Recognises the group emitted for the automated matcher: an existing Auto-Submitted header
     * whose value is not "no".
     * </p>
     */
    private static boolean isAutomatedGroup(JsonNode children) {
        // The group must hold exactly two children, in the order condition writes them.
        if (!children.isArray() || children.size() != 2) {
            return false;
        }
        JsonNode exists = children.get(0);
        JsonNode notNo = children.get(1);
        // The negate defaults make a missing flag fail both checks: the EXISTS child must be
        // explicitly not negated, and the "no" child must be explicitly negated.
        return AND.equals(text(exists, OPERATOR)) && !exists.path(NEGATE).asBoolean(true) &&
                EXISTS.equals(text(exists.path(FILTER), OPERATOR)) &&
                List.of(AUTO_SUBMITTED).equals(strings(exists.path(FILTER).path(FIELDS))) &&
                AND.equals(text(notNo, OPERATOR)) && notNo.path(NEGATE).asBoolean(false) &&
                CONTAINS.equals(text(notNo.path(FILTER), OPERATOR)) &&
                List.of(AUTO_SUBMITTED).equals(strings(notNo.path(FILTER).path(FIELDS))) &&
                List.of("no").equals(strings(notNo.path(FILTER).path(VALUES))) &&
                FULLSTRING.equals(text(notNo.path(FILTER), COMPARATOR)) &&
                CASE_INSENSITIVE.equals(text(notNo.path(FILTER), MODIFIER));
    }

    private static ServerRule.Condition readSize(JsonNode filter, List<String> fields) {
        // Only string bounds are seen, since text returns null for numbers; toBlueMind writes the
        // bounds as strings.
        String lower = text(filter, "lowerBound");
        String upper = text(filter, "upperBound");
        // Only a single exclusive bound in whole KiB is accepted
        if (!List.of("size").equals(fields) || filter.path("inclusive").asBoolean(true) || (lower == null) == (upper == null)) {
            throw new IllegalArgumentException("emailConnector.rules.condition.invalid");
        }
        long bytes;
        try {
            bytes = Long.parseLong(lower == null ? upper : lower);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("emailConnector.rules.condition.invalid", e);
        }
        // The byte count must be a positive whole number of KiB, for example a lower bound of
        // "5120" gives GT 5, while "5000" and "0" are rejected.
        if (bytes <= 0 || bytes % KILOBYTE != 0) {
            throw new IllegalArgumentException("emailConnector.rules.condition.invalid");
        }
        return new ServerRule.Condition("MESSAGE_SIZE", lower == null ? "LT" : "GT", null, String.valueOf(bytes / KILOBYTE));
    }

    private static ServerRule.Condition fieldOf(List<String> fields) {
        // Returns a template holding only the field and, for headers, the header name; with()
        // later adds the operator and value.
        if (fields.equals(List.of("from.email"))) {
            return new ServerRule.Condition("FROM", null, null, null);
        }
        if (fields.equals(List.of("to.email"))) {
            return new ServerRule.Condition("TO", null, null, null);
        }
        if (fields.equals(List.of("cc.email"))) {
            return new ServerRule.Condition("CC", null, null, null);
        }
        if (fields.equals(List.of("to.email", "cc.email"))) {
            return new ServerRule.Condition("ANY_RECIPIENT", null, null, null);
        }
        if (fields.equals(List.of("subject"))) {
            return new ServerRule.Condition("SUBJECT", null, null, null);
        }
        // The remainder after "headers." becomes the header name, for example "headers.X-Spam"
        // gives HEADER "X-Spam"; a bare "headers." is rejected.
        if (fields.size() == 1 && fields.get(0).startsWith("headers.") && fields.get(0).length() > "headers.".length()) {
            return new ServerRule.Condition("HEADER", null, fields.get(0).substring("headers.".length()), null);
        }
        throw new IllegalArgumentException("emailConnector.rules.condition.invalid");
    }

    private static ServerRule.Condition with(ServerRule.Condition field, String operator, String value) {
        // Copies the field and header from the template and sets the operator and value.
        return new ServerRule.Condition(field.field(), operator, field.header(), value);
    }

    private static ServerRule.Action readAction(JsonNode json, JsonNode properties) {
        String name = text(json, NAME);
        if (MOVE.equals(name) && USER_SUBTREE.equals(text(json, SUBTREE))) {
            String filing = text(properties, FILING_KEY);
            String folderKey = text(properties, FOLDER_KEY);
            // The id decides between a folder move, where it is integral, and a junk or trash
            // move, where it is null.
            boolean byId = json.path(ID).isIntegralNumber();
            String folder = text(json, FOLDER);
            // folderKey may be null when the rule was written without one; a MOVE that matches
            // neither branch falls through to the final throw.
            if ("MOVE_TO_FOLDER".equals(filing) && byId) {
                return new ServerRule.Action("MOVE_TO_FOLDER", folderKey, folder, null);
            }
            // Junk and trash moves are written without a folder id
            if (("MARK_JUNK".equals(filing) || "DELETE".equals(filing)) && json.path(ID).isNull()) {
                return new ServerRule.Action(filing, folderKey, folder, null);
            }
        } else if (MARK_AS_READ.equals(name)) {
            return new ServerRule.Action("MARK_READ", null, null, null);
        } else if (MARK_AS_IMPORTANT.equals(name)) {
            return new ServerRule.Action("STAR", null, null, null);
        } else if (SET_FLAGS.equals(name) && json.path("internalFlags").isEmpty()) {
            List<String> flags = strings(json.path("flags"));
            if (flags.size() == 1) {
                return new ServerRule.Action("TAG", null, null, flags.get(0));
            }
        } else if (REDIRECT.equals(name) && json.path("keepCopy").asBoolean(false)) {
            List<String> emails = strings(json.path("emails"));
            if (emails.size() == 1) {
                return new ServerRule.Action("FORWARD", null, null, null, emails.get(0));
            }
        }
        throw new IllegalArgumentException("emailConnector.rules.action.invalid");
    }

    private static JsonNode single(JsonNode list) {
        // Returns the only element, or throws unless the node is an array of size one.
        if (list.isArray() && list.size() == 1) {
            return list.get(0);
        }
        throw new IllegalArgumentException("emailConnector.rules.condition.invalid");
    }

    private static List<String> strings(JsonNode list) {
        List<String> texts = new ArrayList<>();
        // A non-array gives an empty list, and any non-string element empties the whole result, so
        // list comparisons fail instead of matching part of a list.
        if (!list.isArray()) {
            return texts;
        }
        for (JsonNode item : list) {
            if (!item.isString()) {
                return List.of();
            }
            texts.add(item.asString());
        }
        return texts;
    }

    private static String text(JsonNode node, String name) {
        // Returns null when the node is null, when the member is missing, or when the member is
        // not a string, such as a number or a JSON null.
        JsonNode member = node == null ? null : node.get(name);
        return member != null && member.isString() ? member.asString() : null;
    }

    /**
     * <p>
     * Object keys are sorted, so two payloads carrying the keys in another order are still
     * recognised as equal. Array order is significant as it is semantic to rules.
     * </p>
     */
    private static void canonical(JsonNode node, StringBuilder out) {
        if (node.isObject()) {
            // The TreeMap orders keys by natural string order, for example {"b":1,"a":2} is
            // written as {"a":2,"b":1}.
            Map<String, JsonNode> sorted = new TreeMap<>();
            node.properties().forEach(entry -> sorted.put(entry.getKey(), entry.getValue()));
            out.append('{');
            boolean first = true;
            for (Map.Entry<String, JsonNode> entry : sorted.entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                // writeValueAsString on a String gives the key quoted and escaped as JSON.
                out.append(MAPPER.writeValueAsString(entry.getKey())).append(':');
                canonical(entry.getValue(), out);
            }
            out.append('}');
        } else if (node.isArray()) {
            out.append('[');
            for (int i = 0; i < node.size(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                canonical(node.get(i), out);
            }
            out.append(']');
        } else {
            // Scalars, including null, are written in the mapper's own JSON form.
            out.append(MAPPER.writeValueAsString(node));
        }
    }
}
