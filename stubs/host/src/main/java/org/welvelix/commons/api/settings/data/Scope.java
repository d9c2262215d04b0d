/*
 * Stand-in for the host platform's settings API
 * (org.welvelix.commons.api.settings.data), so the add-on compiles and runs
 * here.
 */
package org.welvelix.commons.api.settings.data;

/** Where settings apply: here only everywhere. */
public class Scope {

  public static final Scope GLOBAL = new Scope();
}
