/*
 * Test double for java.net.http.HttpClient whose sendAsync hands out futures that nothing here
 * ever completes, recording each one in send order. A test drives the code under test, then
 * inspects exchanges() to count the sends and check isCancelled on each. The blocking send is
 * refused. The configuration getters return fixed empty or default values, so code that reads them
 * sees no proxy, authenticator, timeout or executor.
 */
package org.welvelix.bluemind.client;

import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.ProxySelector;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * A transport that never follows redirects and whose exchanges never complete. It keeps every
 * future it hands out, so a test can see how many exchanges were sent and whether each was
 * cancelled.
 */
final class PendingHttpClient extends HttpClient {

  /** Synchronized, since an asynchronous logout may send from another thread. */
  private final List<CompletableFuture<?>> exchanges = Collections.synchronizedList(new ArrayList<>());

  /** The futures handed out, in the order they were sent. */
  List<CompletableFuture<?>> exchanges() {
    // A synchronized list must be locked while it is copied.
    synchronized (exchanges) {
      return new ArrayList<>(exchanges);
    }
  }

  @Override
  public Redirect followRedirects() {
    return Redirect.NEVER;
  }

  @Override
  public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest request,
                                                          HttpResponse.BodyHandler<T> handler) {
    // The very future returned is kept, since that is the one the caller cancels.
    CompletableFuture<HttpResponse<T>> exchange = new CompletableFuture<>();
    exchanges.add(exchange);
    // Nothing here completes it, so it stays pending until the caller cancels or completes it
    // itself; a cancel marks it cancelled, which the test can then read.
    return exchange;
  }

  @Override
  public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest request,
                                                          HttpResponse.BodyHandler<T> handler,
                                                          HttpResponse.PushPromiseHandler<T> pushPromiseHandler) {
    // The push-promise handler is ignored; the exchange is recorded the same way.
    return sendAsync(request, handler);
  }

  @Override
  public <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler) {
    // Code under test that blocks on send fails at once here instead of hanging.
    throw new UnsupportedOperationException("Only asynchronous exchanges are pending");
  }

  @Override
  public Optional<CookieHandler> cookieHandler() {
    return Optional.empty();
  }

  @Override
  public Optional<Duration> connectTimeout() {
    return Optional.empty();
  }

  @Override
  public Optional<ProxySelector> proxy() {
    return Optional.empty();
  }

  @Override
  public SSLContext sslContext() {
    return null;
  }

  @Override
  public SSLParameters sslParameters() {
    return null;
  }

  @Override
  public Optional<Authenticator> authenticator() {
    return Optional.empty();
  }

  @Override
  public Version version() {
    return Version.HTTP_1_1;
  }

  @Override
  public Optional<Executor> executor() {
    return Optional.empty();
  }
}
