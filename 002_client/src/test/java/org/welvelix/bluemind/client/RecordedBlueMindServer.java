/*
 * Loopback HTTP test server. Each request is handled on a cached pool thread, which reads the body
 * and records the method, raw path, raw query, headers and body. Under the server's lock, the same
 * thread then takes the next queued answer. The test thread queues answers with answer,
 * answerAfter or stallAfterHeaders before making requests, and reads what was recorded through
 * copies. Answers are consumed strictly in arrival order, with status 599 once the queue is empty.
 * Close releases a latch that delayed and stalled handlers wait on, then stops the server and
 * interrupts its threads.
 */
package org.welvelix.bluemind.client;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A loopback HTTP server that records every request, body and headers included, and answers them
 * from a queue of scripted answers, in order.
 */
final class RecordedBlueMindServer implements AutoCloseable {

  /** The status answered to a request no answer was queued for. */
  static final int UNSCRIPTED = 599;

  /** The recorded request, for assertions; its headers are looked up whatever their case. */
  record Recorded(String method, String rawPath, String rawQuery, Map<String, List<String>> headers, String body) {

    /** The first value of the header, or {@code null}. */
    String header(String name) {
      List<String> values = headers.get(name);
      // The lookup ignores case because handle stores the headers in a case-insensitive TreeMap; a
      // header present with no values also gives null.
      return values == null || values.isEmpty() ? null : values.get(0);
    }

    String apiKey() {
      return header("X-BM-ApiKey");
    }
  }

  /** One queued answer: sent after {@code delayMillis}, or, when {@code stall}, headers only until the close. */
  private record Answer(int status, String body, long delayMillis, boolean stall) {}

  private final List<Recorded> requests = new ArrayList<>();
  private final Deque<Answer> answers = new ArrayDeque<>();
  private final HttpServer server;

  /**
   * Handlers run here rather than on the dispatcher thread, so a stalled or delayed answer does not
   * hold up the next request, and the close does not wait for it.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool();

  /** Released by the close: stalled and delayed answers stop waiting on it. */
  private final CountDownLatch closing = new CountDownLatch(1);

  RecordedBlueMindServer() throws IOException {
    // Port 0 lets the system pick a free port, so parallel runs cannot collide.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    // A cached pool adds a thread per concurrent request, so one stalled answer cannot block the
    // others.
    server.setExecutor(executor);
    server.start();
  }

  String root() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  URI uri(String path) {
    return URI.create(root() + path);
  }

  /** Queues one answer; the answers given answer the requests made, one to one, in order. */
  synchronized RecordedBlueMindServer answer(int status, String body) {
    answers.add(new Answer(status, body, 0, false));
    return this;
  }

  /** Queues one answer sent only once {@code delayMillis} have passed. */
  synchronized RecordedBlueMindServer answerAfter(long delayMillis, int status, String body) {
    answers.add(new Answer(status, body, delayMillis, false));
    return this;
  }

  /** Queues an answer that sends its headers, announcing a body, and then nothing until the close. */
  synchronized RecordedBlueMindServer stallAfterHeaders() {
    answers.add(new Answer(200, "{}", 0, true));
    return this;
  }

  synchronized List<Recorded> requests() {
    // A copy, so a later request cannot change a list an assertion is walking.
    return new ArrayList<>(requests);
  }

  Recorded request(int index) {
    // Throws IndexOutOfBoundsException when fewer requests were recorded than the index asks for.
    return requests().get(index);
  }

  /** The number of requests made to that raw path. */
  long countOf(String rawPath) {
    // Compares the raw path only, without the query: requests to /a?x=1 and /a?x=2 both count for
    // /a, and percent-escapes must match as sent.
    return requests().stream().filter(request -> rawPath.equals(request.rawPath())).count();
  }

  /** Whether every queued answer was taken. */
  synchronized boolean exhausted() {
    return answers.isEmpty();
  }

  /** Forgets the requests recorded so far; the queued answers stay. */
  synchronized void clearRequests() {
    requests.clear();
  }

  @Override
  public void close() {
    // The latch is released first, so stalled and delayed answers end rather than hold a thread.
    closing.countDown();
    server.stop(0);
    // Interrupting the pool ends any handler still waiting, through the InterruptedException
    // branch of handle.
    executor.shutdownNow();
  }

  private void handle(HttpExchange exchange) throws IOException {
    // The body is read before the lock, so a slow upload does not hold up the test thread queuing
    // answers.
    String body;
    try (InputStream stream = exchange.getRequestBody()) {
      body = new String(stream.readAllBytes(), UTF_8);
    }
    // The JDK server changes the case of header names (Content-type), so they are kept in a map
    // that ignores it.
    Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    headers.putAll(exchange.getRequestHeaders());
    Answer next;
    // Handlers run on server threads while the test thread queues answers and reads requests.
    synchronized (this) {
      requests.add(new Recorded(exchange.getRequestMethod(),
                                exchange.getRequestURI().getRawPath(),
                                exchange.getRequestURI().getRawQuery(),
                                headers,
                                body));
      // Taken under the same lock as the record, so the n-th recorded request always gets the n-th
      // queued answer.
      next = answers.poll();
    }
    // An unqueued request gets 599 instead of hanging, so the mismatch shows up in the test.
    int status = next == null ? UNSCRIPTED : next.status();
    byte[] bytes = (next == null ? "" : next.body()).getBytes(UTF_8);
    try {
      if (next != null && next.delayMillis() > 0) {
        // Waits for the delay or until close, whichever comes first; a close cuts the delay short
        // and the answer is still attempted.
        closing.await(next.delayMillis(), TimeUnit.MILLISECONDS);
      }
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      // For sendResponseHeaders, -1 means no body, while 0 would mean a chunked body.
      exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      if (next != null && next.stall()) {
        // The headers announced bytes.length bytes of body (2 for the "{}" answer), so the client
        // keeps waiting for a body that does not come until close.
        closing.await();
        return;
      }
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag that await cleared, so the pool thread's shutdown still sees
      // it.
      Thread.currentThread().interrupt();
    } catch (IOException e) {
      // The client went away, e.g. once it had read as much of a large answer as it takes.
    } finally {
      exchange.close();
    }
  }
}
