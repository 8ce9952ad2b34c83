/*
 * Static console logging with a fixed prefix; debug lines print only when the debug system
 * property holds something other than false.
 */
package com.jetbrains.maven.watcher;

public class Logger {
  private static final String DEBUG_PROP = "com.jetbrains.maven.watcher.debug";
  /**
   * Read once at class load; any value but "false", in any case, turns debug on, e.g. "true" or
   * "yes".
   */
  private static boolean IS_DEBUG_LOGGING_ENABLED = !Boolean.FALSE.toString().equalsIgnoreCase(System.getProperty(DEBUG_PROP, "false"));

  private Logger() {
  }

  public static void print(String message) {
    System.out.println("[Maven Watcher] " + message);
  }

  public static boolean isDebugEnabled() {
    return IS_DEBUG_LOGGING_ENABLED;
  }

  public static void debug(String message) {
    if (isDebugEnabled()) {
      System.out.println("[Maven Watcher debug] " + message);
    }
  }
}
