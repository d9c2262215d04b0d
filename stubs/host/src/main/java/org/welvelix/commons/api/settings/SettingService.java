/*
 * Stand-in for the host platform's settings service
 * (org.welvelix.commons.api.settings), so the add-on compiles and runs here:
 * an in-memory settings store.
 */
package org.welvelix.commons.api.settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;

/** Settings by context, scope and key. */
public class SettingService {

  private final Map<Entry, SettingValue<?>> values = new ConcurrentHashMap<>();

  /** The value stored under {@code key}, or {@code null} when unset. */
  public SettingValue<?> get(Context context, Scope scope, String key) {
    return values.get(new Entry(context, scope, key));
  }

  public void set(Context context, Scope scope, String key, SettingValue<?> value) {
    values.put(new Entry(context, scope, key), value);
  }

  private record Entry(Context context, Scope scope, String key) {
  }
}
