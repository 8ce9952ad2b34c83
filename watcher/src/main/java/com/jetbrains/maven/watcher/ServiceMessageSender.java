/*
 * Sends a named message with key/value parameters; sendInternal is the variant for messages the
 * implementation tags as internal.
 */
package com.jetbrains.maven.watcher;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

interface ServiceMessageSender {
  void send(@NotNull final String messageName, @NotNull final Map<String, ?> messageParams);
  void sendInternal(@NotNull final String messageName, @NotNull final Map<String, ?> messageParams);
}
