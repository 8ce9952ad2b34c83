/*
 * Accumulates the resolved artifacts of each Maven project seen during a build so a report can
 * read them at the end. Adds lock the map, reads return a read-only view or null, and reset
 * empties the whole store.
 */
package com.jetbrains.maven.watcher;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.project.MavenProject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DependencyCollector {
  /**
   * Keyed by MavenProject.getId(); each value is a LinkedHashSet, so adding the same artifact
   * twice keeps one copy in first-seen order.
   */
  final Map<String, Collection<Artifact>> myDependencyStorage = new HashMap<String, Collection<Artifact>>();

  public void addArtifactDependencies(@NotNull MavenProject project) {
    final String projectId = project.getId();
    synchronized (myDependencyStorage) {
      Collection<Artifact> deps = myDependencyStorage.get(projectId);
      if (deps == null) {
        deps = new LinkedHashSet<Artifact>();
        myDependencyStorage.put(projectId, deps);
      }

      @SuppressWarnings({"unchecked"})
      final Set<Artifact> artifacts = project.getArtifacts();
      // Merges rather than replaces, so artifacts recorded by several mojo runs of one project add
      // up.
      deps.addAll(artifacts);
    }
  }

  @Nullable
  public Collection<Artifact> getArtifactDependencies(@NotNull MavenProject project) {
    final Collection<Artifact> deps = myDependencyStorage.get(project.getId());
    return deps != null? Collections.unmodifiableCollection(deps) : null;
  }

  public void reset() {
    myDependencyStorage.clear();
  }
}
