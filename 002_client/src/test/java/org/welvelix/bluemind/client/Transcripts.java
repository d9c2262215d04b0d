/*
 * Test helper that loads transcript files from the classpath as UTF-8 text and strips their note
 * lines. raw fails with IllegalArgumentException for a missing resource, and json drops every line
 * beginning with "//" and rejoins the rest; capturedBody is the same as json. For example, "//
 * login\n{"a":1}\n" becomes {"a":1}. A note indented by spaces is kept, since only a line starting
 * with "//" counts as a note.
 */
package org.welvelix.bluemind.client;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.stream.Collectors;

/**
 * Reads the recorded BlueMind answers under {@code /bluemind/client/transcripts} on the classpath.
 * A transcript is the answer's body, optionally preceded by note lines starting with {@code //}.
 */
final class Transcripts {

  private Transcripts() {
    // static utilities
  }

  /** The recorded answer, its comment lines stripped. Nothing is parsed: a proxy's page stays as it is. */
  static String json(String name) {
    // Only lines that begin with "//" are dropped, which lets transcripts carry notes while their
    // JSON stays intact. The rest are joined with "\n" and no trailing newline is added.
    return raw(name).lines()
                    .filter(line -> !line.startsWith("//"))
                    .collect(Collectors.joining("\n"));
  }

  /** The body of a captured answer, as {@link #json} reads it. */
  static String capturedBody(String name) {
    return json(name);
  }

  /** The whole transcript, comment lines included. */
  static String raw(String name) {
    try (InputStream stream = Transcripts.class.getResourceAsStream("/bluemind/client/transcripts/" + name)) {
      if (stream == null) {
        // getResourceAsStream gives null for a missing resource, and try-with-resources skips
        // closing a null, so this check is what reports the missing file.
        throw new IllegalArgumentException("No transcript " + name);
      }
      return new String(stream.readAllBytes(), UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
