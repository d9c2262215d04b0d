/*
 * Stand-in for the host platform's codec holder
 * (org.welvelix.web.security.codec), so the add-on compiles and runs here.
 */
package org.welvelix.web.security.codec;

/** Hands out the platform's codec. */
public class CodecInitializer {

  private final AbstractCodec codec;

  public CodecInitializer(AbstractCodec codec) {
    this.codec = codec;
  }

  public AbstractCodec getCodec() {
    return codec;
  }
}
