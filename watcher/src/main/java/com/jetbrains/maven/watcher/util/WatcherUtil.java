package com.jetbrains.maven.watcher.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class WatcherUtil {
  private WatcherUtil() {
  }

  /**
   * Makes a map of the given keys and values, taken in turn as key, value, key, value. The map
   * keeps them in the order given.
   */
  @NotNull
  public static Map<String, String> asMap(@NotNull String... keysAndValues) {
    final Map<String, String> result = new LinkedHashMap<String, String>();
    // A trailing key without a value is dropped. A repeated key keeps its first position but takes
    // the last value.
    for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
      result.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return result;
  }
}
