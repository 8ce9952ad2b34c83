/*
 * Callback contract for build events: a project starting, finishing or failing, each mojo
 * succeeding or failing, and the session ending. Watcher implements it to gather dependencies and
 * send messages.
 */
package com.jetbrains.maven.watcher;

import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.project.MavenProject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MavenExecutionListener {

  void projectStarted(@NotNull final MavenProject mavenProject);

  void projectFinished(@NotNull final MavenProject mavenProject);

  void sessionEnded();

  void projectError(@NotNull final MavenProject mavenProject,@NotNull final Throwable error);

  void mojoSucceeded(@NotNull final MavenProject mavenProject, @NotNull final MojoExecution mojoExecution);

  /**
   * The error may be null, so implementations cannot count on a cause being present.
   */
  void mojoFailed(@NotNull final MavenProject mavenProject, @NotNull final MojoExecution mojoExecution, @Nullable final Throwable error);
}
