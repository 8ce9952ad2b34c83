/*
 * After Maven has read the projects, builds a multicast, wraps it in a Watcher kept in a field,
 * and starts that watcher with the current session.
 */
package com.jetbrains.maven.watcher.m3wrp;

import com.jetbrains.maven.watcher.Watcher;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.MavenExecutionException;
import org.apache.maven.execution.MavenSession;

public class MavenLifecycleParticipant extends AbstractMavenLifecycleParticipant {
  private Watcher myWatcher;

  @Override
  public void afterProjectsRead(MavenSession session) throws MavenExecutionException {
    M3ExecutionMulticast multicast = new M3ExecutionMulticast();
    myWatcher = new Watcher(multicast);
    myWatcher.start(session);
  }
}
