/*
 * Stand-in for the host platform's settings API
 * (org.welvelix.commons.api.settings.data), so the add-on compiles and runs
 * here.
 */
package org.welvelix.commons.api.settings.data;

/** Whose settings: here only the platform's own. */
public class Context {

  public static final Context GLOBAL = new Context();
}
