/*
 * Forwards Maven 2 session events to a MavenExecutionListener by registering an anonymous event
 * monitor on the session's event dispatcher. Project-execution start events report projectStarted.
 * End and error events both go through processEndEvent, which reports a project's error before its
 * finish, and reports sessionEnded when reactor execution ends. Projects are resolved from the
 * first whitespace-free token of the event target. Exceptions from handling are logged and
 * printed, not rethrown.
 */
package com.jetbrains.maven.watcher.m2wrp;

import com.jetbrains.maven.watcher.Logger;
import com.jetbrains.maven.watcher.MavenExecutionListener;
import com.jetbrains.maven.watcher.MavenExecutionMulticast;
import com.jetbrains.maven.watcher.util.MavenUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.monitor.event.AbstractSelectiveEventMonitor;
import org.apache.maven.monitor.event.MavenEvents;
import org.apache.maven.project.MavenProject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class M2ExecutionMulticast implements MavenExecutionMulticast {
  /**
   * Must match the whole target: group 1 is the leading run of non-whitespace, and any text after
   * it must start with whitespace. For example, "g:a:1.0 (x)" yields "g:a:1.0"; a target starting
   * with whitespace does not match.
   */
  private static final Pattern PROJECT_ID_PATTERN = Pattern.compile("^([^\\s]+)(\\s.*)?$");

  public void subscribe(@NotNull final MavenSession session, @NotNull final MavenExecutionListener listener) {
    // Passing ALL_EVENTS for all three masks sends every event to the callbacks, which then filter
    // by event name.
    session.getEventDispatcher().addEventMonitor(new AbstractSelectiveEventMonitor(MavenEvents.ALL_EVENTS, MavenEvents.ALL_EVENTS, MavenEvents.ALL_EVENTS) {
      protected void doStartEvent(final String eventName, final String target, final long timestamp) {
        // Exceptions are caught here so they do not propagate into the session's event dispatcher.
        try {
          if (MavenEvents.PROJECT_EXECUTION.equals(eventName)) {
            final MavenProject project = findProject(target, session);
            if (project != null) {
              listener.projectStarted(project);
            }
          }
        }
        catch (Exception e) {
          Logger.print("Exception when handling event: " + eventName + " for target: " + target);
          e.printStackTrace();
        }
      }

      protected void doEndEvent(String eventName, String target, long timestamp) {
        processEndEvent(eventName, target, session, null, listener);
      }

      protected void doErrorEvent(String eventName, String target, long timestamp, Throwable cause) {
        // The error cause is passed through, so the listener gets projectError before
        // projectFinished.
        processEndEvent(eventName, target, session, cause, listener);
      }

    });
  }

  private static void processEndEvent(final String eventName,
                                      final String target,
                                      final MavenSession session,
                                      final Throwable error,
                                      final MavenExecutionListener listener) {
    try {
      if (MavenEvents.PROJECT_EXECUTION.equals(eventName)) {
        MavenProject project = findProject(target, session);
        if (project != null) {
          if (error != null) {
            listener.projectError(project, error);
          }
          // Runs with or without an error, so a finish is reported in both cases.
          listener.projectFinished(project);
        }
      }
      else if (MavenEvents.REACTOR_EXECUTION.equals(eventName)) {
        listener.sessionEnded();
      }
    }
    catch (Exception e) {
      Logger.print("Exception when handling event: " + eventName + " for target: " + target);
      e.printStackTrace();
    }
  }

  @Nullable
  private static MavenProject findProject(@NotNull final String target, @NotNull final MavenSession session) {
    MavenProject project = null;
    final String projectId = extractProjectId(target);
    // The id is null when the target does not match the pattern, so no lookup is made and null is
    // returned, which callers treat as nothing to report.
    if (projectId != null && projectId.length() != 0) {
      project = MavenUtil.findProjectById(projectId, session);
    }
    return project;
  }

  private static String extractProjectId(final String target) {
    String result = null;
    final Matcher matcher = PROJECT_ID_PATTERN.matcher(target);
    if (matcher.matches()) {
      result = matcher.group(1);
    }
    return result;
  }
}
