/*
 * Stand-in for the host platform's codec (org.welvelix.web.security.codec), so
 * the add-on compiles and runs here.
 */
package org.welvelix.web.security.codec;

/** Reads back values the platform stored encoded. */
public abstract class AbstractCodec {

  public abstract String decode(String encoded);
}
