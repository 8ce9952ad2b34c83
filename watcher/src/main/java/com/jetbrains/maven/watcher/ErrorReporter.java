/*
 * Turns a build failure into service messages. It searches the exception and its cause chain for a
 * Maven compilation failure. If one is found, its message is sent wrapped as compilation output;
 * otherwise the top-level error message is sent as a plain error.
 */
package com.jetbrains.maven.watcher;

import com.jetbrains.maven.watcher.util.WatcherUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ErrorReporter {
  private static final String COMP_ERROR_CLASS_NAME_PREFIX = "org.apache.maven";
  private static final String COMP_ERROR_CLASS_NAME_SUFFIX = "CompilationFailureException";

  @NotNull
  private final ServiceMessageSender mySender;

  public ErrorReporter(@NotNull ServiceMessageSender sender) {
    mySender = sender;
  }

  public void reportError(@NotNull Throwable error) {
    final Throwable compilationError = findCompilationError(error);
    if (compilationError != null) {
      // The three sends form a start, message and finish bracket, so the compiler error shows up
      // as compilation output.
      mySender.send("compilationStarted", WatcherUtil.asMap("compiler", "Compiler"));
      mySender.send("message", WatcherUtil.asMap("text", compilationError.getMessage(), "status", "ERROR"));
      mySender.send("compilationFinished", WatcherUtil.asMap("compiler", "Compiler"));
    }
    else {
      mySender.send("message", WatcherUtil.asMap("text", error.getMessage(), "status", "ERROR"));
    }
  }

  @Nullable
  private Throwable findCompilationError(@NotNull Throwable error) {
    // The exception itself is checked before its cause, so the outermost match along the chain
    // wins.
    if (isCompilationError(error.getClass())) {
      return error;
    }
    final Throwable cause = error.getCause();
    if (cause != null) {
      return findCompilationError(cause);
    }
    return null;
  }

  private boolean isCompilationError(Class errorClass) {
    // Matching is by name, not type: a class whose name starts with org.apache.maven and ends with
    // CompilationFailureException matches, and so does any subclass, through the superclass walk.
    if (errorClass.getName().startsWith(COMP_ERROR_CLASS_NAME_PREFIX) && errorClass.getName().endsWith(COMP_ERROR_CLASS_NAME_SUFFIX)) {
      return true;
    }
    final Class<?> errorSuperclass = errorClass.getSuperclass();
    if (errorSuperclass != null) {
      return isCompilationError(errorSuperclass);
    }
    return false;
  }

}
