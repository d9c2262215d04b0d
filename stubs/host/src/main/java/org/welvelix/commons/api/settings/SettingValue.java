/*
 * Stand-in for the host platform's settings API
 * (org.welvelix.commons.api.settings), so the add-on compiles and runs here.
 */
package org.welvelix.commons.api.settings;

/** A stored setting's value. */
public class SettingValue<T> {

  private final T value;

  private SettingValue(T value) {
    this.value = value;
  }

  public static SettingValue<String> create(String value) {
    return new SettingValue<>(value);
  }

  public T getValue() {
    return value;
  }
}
