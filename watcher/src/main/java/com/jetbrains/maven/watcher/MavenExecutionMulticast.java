/*
 * Hook through which a listener is registered to receive the build events of one Maven session.
 */
package com.jetbrains.maven.watcher;

import org.apache.maven.execution.MavenSession;
import org.jetbrains.annotations.NotNull;

public interface MavenExecutionMulticast {
  void subscribe(@NotNull final MavenSession session, @NotNull final MavenExecutionListener listener);
}
