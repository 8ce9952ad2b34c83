/*
 * Bridges Maven's own session execution events to a MavenExecutionListener. The typed subscribe
 * wraps that listener in an AbstractExecutionListener adapter. The adapter skips events that have
 * no project, or that lack a mojo execution for mojo events. It forwards the rest, and it logs
 * exceptions thrown by the project start and finish handlers. setListener then installs a dynamic
 * proxy on the session request that calls whatever listener was already there first and the new
 * one second, so repeated subscribe calls nest proxies around each other.
 */
package com.jetbrains.maven.watcher.m3wrp;

import com.jetbrains.maven.watcher.Logger;
import com.jetbrains.maven.watcher.MavenExecutionListener;
import com.jetbrains.maven.watcher.MavenExecutionMulticast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.maven.execution.AbstractExecutionListener;
import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.ExecutionListener;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.project.MavenProject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class M3ExecutionMulticast implements MavenExecutionMulticast {
  public void subscribe(@NotNull MavenSession session, @NotNull final MavenExecutionListener listener) {
    ExecutionListener adapter = new AbstractExecutionListener() {
      @Override
      public void projectStarted(ExecutionEvent event) {
        // Listener exceptions are logged with the event type and project instead of being thrown
        // back into Maven's event dispatch.
        try {
          MavenProject project = event.getProject();
          if (project != null) {
            listener.projectStarted(project);
          }
        } catch (Exception e) {
          Logger.print("Exception when handling event: " +
                       event.getType() +
                       " for project: " + event.getProject());
          e.printStackTrace();
        }
      }

      @Override
      public void projectSucceeded(ExecutionEvent event) {
        // Success and failure share one path; a failed project is told apart only by a non-null
        // exception on the event.
        fireProjectFinished(event, listener);
      }

      @Override
      public void projectFailed(ExecutionEvent event) {
        fireProjectFinished(event, listener);
      }

      @Override
      public void mojoSucceeded(ExecutionEvent event) {
        MavenProject project = event.getProject();
        MojoExecution mojoExecution = event.getMojoExecution();
        if (project != null && mojoExecution != null) {
          listener.mojoSucceeded(project, mojoExecution);
        }
      }

      @Override
      public void mojoFailed(ExecutionEvent event) {
        MavenProject project = event.getProject();
        MojoExecution mojoExecution = event.getMojoExecution();
        if (project != null && mojoExecution != null) {
          // The exception passed here may be null, both when the event has none and when the
          // running Maven lacks getException.
          listener.mojoFailed(event.getProject(), event.getMojoExecution(), getEventException(event));
        }
      }

      @Override
      public void sessionEnded(ExecutionEvent event) {
        listener.sessionEnded();
      }
    };

    setListener(session, adapter);
  }

  @Nullable
  private static Throwable getEventException(@NotNull ExecutionEvent event) {
    try {
      // A null from here is treated the same as the method being absent: no error is reported.
      return event.getException();
    } catch (NoSuchMethodError e) {
      // getException may be absent in the Maven version at runtime
      return null;
    }
  }

  private static void setListener(@NotNull MavenSession session, @NotNull final ExecutionListener listener) {
    // The old listener is captured once; replacing the request's listener later does not change
    // what this proxy calls.
    final ExecutionListener oldListener = session.getRequest().getExecutionListener();
    InvocationHandler handler = new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
          // The old listener runs first, so if it throws, the new listener is not called for that
          // event.
          if (oldListener != null) {
            method.invoke(oldListener, args);
          }

          // Only the new listener's return value goes back to the caller.
          return method.invoke(listener, args);
        } catch (InvocationTargetException e) {
          // A listener's own exception reaches the caller as it was thrown.
          throw e.getCause();
        }
      }
    };

    // The proxy implements only ExecutionListener and is defined in that interface's class loader.
    ExecutionListener proxy = (ExecutionListener)Proxy.newProxyInstance(ExecutionListener.class.getClassLoader(),
                                                         new Class[]{ExecutionListener.class},
                                                         handler);

    session.getRequest().setExecutionListener(proxy);
  }

  /**
   * A raw ExecutionListener is chained directly, without the adapter's null checks or exception
   * logging.
   */
  public void subscribe(@NotNull MavenSession session, @NotNull ExecutionListener listener) {
    setListener(session, listener);
  }

  private static void fireProjectFinished(ExecutionEvent event, MavenExecutionListener listener) {
    try {
      MavenProject project = event.getProject();
      if (project != null) {
        Throwable exception = getEventException(event);
        // projectError is sent before projectFinished, so the listener learns the cause before the
        // finish.
        if (exception != null) {
          listener.projectError(project, exception);
        }
        listener.projectFinished(project);
      }
    } catch (Exception e) {
      Logger.print("Exception when handling event: " +
                   event.getType() +
                   " for project: " + event.getProject());
      e.printStackTrace();
    }
  }
}
