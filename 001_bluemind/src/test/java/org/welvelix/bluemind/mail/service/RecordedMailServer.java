package org.welvelix.bluemind.mail.service;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A loopback HTTP server that records every request, body included, and answers them from a
 * queue of scripted answers, in order.
 */
public final class RecordedMailServer implements AutoCloseable {

  /** The status answered to a request no answer was queued for. */
  static final int UNSCRIPTED = 599;

  /** The recorded request, for assertions. */
  record Recorded(String method, String rawPath, String rawQuery, String apiKey, String body) {}

  private final List<Recorded> requests = new ArrayList<>();
  private final Deque<String[]> answers = new ArrayDeque<>(); // { status, body }
  private final HttpServer server;

  /** When set, logouts get an empty 200 without taking a queued answer. */
  private boolean logoutsAside;

  public RecordedMailServer() throws IOException {
    // Port 0 lets the system pick a free port, so parallel runs cannot collide.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String root() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Queues one answer; the answers given answer the requests made, one to one, in order. */
  public synchronized RecordedMailServer answer(int status, String body) {
    answers.add(new String[] {String.valueOf(status), body});
    return this;
  }

  /** Answers every logout with an empty 200, apart from the queue. */
  synchronized RecordedMailServer answerLogoutsAside() {
    logoutsAside = true;
    return this;
  }

  synchronized List<Recorded> requests() {
    // A copy, so a later request cannot change a list an assertion is walking.
    return new ArrayList<>(requests);
  }

  public List<String> paths() {
    return requests().stream().map(Recorded::rawPath).collect(Collectors.toList());
  }

  @Override
  public void close() {
    server.stop(0);
  }

  /** A recorded answer, its comment lines stripped. */
  static String transcript(String name) {
    try (InputStream stream = RecordedMailServer.class.getResourceAsStream("/bluemind/mail/transcripts/" + name)) {
      if (stream == null) {
        throw new IllegalArgumentException("No transcript " + name);
      }
      // Only lines that begin with "//" are dropped, which lets transcripts carry notes while
      // their JSON stays intact.
      return new String(stream.readAllBytes(), UTF_8).lines()
                                                     .filter(line -> !line.startsWith("//"))
                                                     .collect(Collectors.joining("\n"));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    // The body is read before the lock, so a slow upload does not hold up the test thread queuing
    // answers.
    String body;
    try (InputStream stream = exchange.getRequestBody()) {
      body = new String(stream.readAllBytes(), UTF_8);
    }
    String[] next;
    // Handlers run on server threads while the test thread queues answers and reads requests.
    synchronized (this) {
      requests.add(new Recorded(exchange.getRequestMethod(),
                                exchange.getRequestURI().getRawPath(),
                                exchange.getRequestURI().getRawQuery(),
                                exchange.getRequestHeaders().getFirst("X-BM-ApiKey"),
                                body));
      boolean aside = logoutsAside && exchange.getRequestURI().getRawPath().endsWith("/auth/logout");
      next = aside ? new String[] {"200", ""} : answers.poll();
    }
    // An unqueued request gets 599 instead of hanging, so the mismatch shows up in the test.
    int status = next == null ? UNSCRIPTED : Integer.parseInt(next[0]);
    byte[] bytes = (next == null ? "" : next[1]).getBytes(UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    // For sendResponseHeaders, -1 means no body, while 0 would mean a chunked body.
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
