package org.welvelix.bluemind.mail.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Reads the transcripts under {@code /bluemind/mail/transcripts} on the classpath and marks captured rules with the
 * {@code clientProperties} a read would carry.
 */
public final class RuleTranscripts {

  /**
   * This prefix starts with "//", so body() also drops the request-body line.
   */
  private static final String REQUEST_BODY = "// request body: ";

  private static final JsonMapper MAPPER = JsonMapper.builder().build();

  private RuleTranscripts() {
    // static utilities
  }

  /** The transcript with its comment lines removed, ready to feed a parser. */
  public static String body(final String name) {
    // Every line starting with "//" is removed. The rest are joined with "\n" and no trailing
    // newline is added.
    return lines(name).stream()
                      .filter(line -> !line.startsWith("//"))
                      .collect(Collectors.joining("\n"));
  }

  /** The transcript's JSON answer, parsed. */
  public static JsonNode json(final String name) {
    return MAPPER.readTree(body(name));
  }

  /** The request body a transcript captured. Throws if the transcript carries none. */
  public static ObjectNode request(final String name) {
    // Only the first request-body line is used.
    final String line = lines(name).stream()
                                   .filter(text -> text.startsWith(REQUEST_BODY))
                                   .findFirst()
                                   .orElseThrow(() -> new IllegalArgumentException("no request body in " + name));
    // If the captured body is not a JSON object, this cast fails.
    return (ObjectNode) MAPPER.readTree(line.substring(REQUEST_BODY.length()));
  }

  /**
   * A copy of a rule with its {@code clientProperties} replaced by the exo marks.
   *
   * @param ref the reference
   * @param filing the filing, or null
   * @param folderKey the folder key, or null
   */
  public static ObjectNode marked(final JsonNode rule,
                                  final String ref,
                                  final String filing,
                                  final String folderKey) {
    // Deep copy, so the caller's rule is left unchanged. A rule that is not a JSON object fails
    // the cast.
    ObjectNode copy = (ObjectNode) rule.deepCopy();
    // putObject replaces any existing clientProperties, so earlier properties are lost.
    ObjectNode marks = copy.putObject("clientProperties");
    marks.put("exoRef", ref);
    marks.put("exoKind", "server-rule");
    // A null filing or folder key is left out rather than written as JSON null.
    if (filing != null) {
      marks.put("exoFiling", filing);
    }
    if (folderKey != null) {
      marks.put("exoFolderKey", folderKey);
    }
    return copy;
  }

  private static List<String> lines(final String name) {
    // The path is absolute from the classpath root, and a missing resource gives a null stream.
    try (InputStream in = RuleTranscripts.class.getResourceAsStream("/bluemind/mail/transcripts/" + name)) {
      if (in == null) {
        throw new IllegalArgumentException("No transcript " + name);
      }
      return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
