/*
 * Reads an HTTP response body into memory but stops at a byte cap. onSubscribe asks for unbounded
 * demand, and each onNext copies buffers into one growing byte stream. The body future completes
 * when the cap is reached, when the publisher completes, or exceptionally on error. getBody hands
 * out that same future, so callers see one result whichever path ended the read. Once the future
 * is done, later onNext, onComplete or onError calls change nothing.
 */
package org.welvelix.bluemind.client;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;

/**
 * A body reader that keeps at most {@code limit} bytes. Once that many are in,
 * it stops reading and completes with them, so the caller sees a body over its
 * cap rather than a transport failure.
 */
final class BoundedBodySubscriber implements HttpResponse.BodySubscriber<byte[]> {

  private final int limit;

  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

  private final CompletableFuture<byte[]> body = new CompletableFuture<>();

  private Flow.Subscription subscription;

  BoundedBodySubscriber(int limit) {
    this.limit = limit;
  }

  @Override
  public CompletionStage<byte[]> getBody() {
    return body;
  }

  @Override
  public void onSubscribe(Flow.Subscription subscription) {
    this.subscription = subscription;
    // All data is asked for at once; the cap is enforced in onNext by cancelling, not by limiting
    // demand.
    subscription.request(Long.MAX_VALUE);
  }

  @Override
  public void onNext(List<ByteBuffer> items) {
    // After the cap was reached, buffers still in flight are dropped rather than appended.
    if (body.isDone()) {
      return;
    }
    for (ByteBuffer item : items) {
      // Takes only what still fits: with a limit of 10 and buffers of 6 and 8 bytes, the first
      // adds 6 and the second adds min(8, 4) = 4, ending the read at exactly 10 bytes. With a
      // limit of 0, the first buffer completes the body with an empty array.
      int take = Math.min(item.remaining(), limit - bytes.size());
      byte[] chunk = new byte[take];
      item.get(chunk);
      bytes.write(chunk, 0, take);
      if (bytes.size() >= limit) {
        // Full: the rest is not read, and the body completes with what came in.
        subscription.cancel();
        body.complete(bytes.toByteArray());
        return;
      }
    }
  }

  @Override
  public void onError(Throwable throwable) {
    body.completeExceptionally(throwable);
  }

  @Override
  public void onComplete() {
    body.complete(bytes.toByteArray());
  }
}
