package org.welvelix.bluemind.mail.service;

/**
 * Wraps a refusal from BlueMind so that it can cross code that declares no
 * checked exceptions, to be unwrapped by {@link #rethrow}.
 */
public class BlueMindRuleRefusal extends RuntimeException {

  private static final long serialVersionUID = 2687195436170883414L;

  public BlueMindRuleRefusal(Exception refusal) {
    super(refusal);
  }

  /**
   * Throws the wrapped refusal as one of the given exception types, or returns an
   * {@link IllegalStateException} for the caller to throw when it matches none.
   */
  public <A extends Exception, B extends Exception, C extends Exception> //
      IllegalStateException rethrow(Class<A> first, Class<B> second, Class<C> third) throws A, B, C {
    Throwable cause = getCause();
    // Types are tried in order, so a cause matching several is thrown as the first.
    if (first.isInstance(cause)) {
      throw first.cast(cause);
    } else if (second.isInstance(cause)) {
      throw second.cast(cause);
    } else if (third.isInstance(cause)) {
      throw third.cast(cause);
    } else {
      // Returned rather than thrown, so callers write "throw e.rethrow(...)" and the compiler sees
      // that branch never completes.
      return new IllegalStateException("A refusal the verb does not declare", cause);
    }
  }

}
