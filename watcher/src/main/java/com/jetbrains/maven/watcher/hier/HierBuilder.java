/*
 * Arranges a flat list of Maven projects into module trees. Each project is keyed by the canonical
 * path of its directory. Each module entry of a project is resolved against that directory, and
 * when it names a listed project, that project becomes a child and stops being a root. The roots
 * are returned in input order.
 */
package com.jetbrains.maven.watcher.hier;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.project.MavenProject;
import org.jetbrains.annotations.NotNull;

public class HierBuilder {

  @NotNull
  public static Collection<Node> buildProjectHierarchy(@NotNull List<MavenProject> projects) {
    // Keyed by directory, so module references, which are paths, can be matched; two projects in
    // one directory leave only the later one.
    final Map<String, Node> dictionary = new LinkedHashMap<String, Node>(projects.size());
    for (MavenProject project : projects) {
      dictionary.put(getProjectKey(project), new Node(project));
    }

    for (Map.Entry<String, Node> entry : dictionary.entrySet()) {
      linkModules(entry.getValue(), dictionary);
    }

    final Collection<Node> result = new ArrayList<Node>(dictionary.size());
    for (Node node : dictionary.values()) {
      // Roots are the projects that no other listed project names as a module.
      if (node.isRoot()) {
        result.add(node);
      }
    }
    return result;
  }

  private static void linkModules(Node node, Map<String, Node> dictionary) {
    if (node.hasChildren()) {
      return; // already processed
    }
    final MavenProject project = node.getProject();
    final List<String> modules = project.getModules(); // raw List in the Maven API
    if (modules != null) {
      for (String module : modules) {
        // E.g. a pom in /work/app with module "core" looks up /work/app/core; modules not in the
        // list are skipped.
        final Node moduleNode = dictionary.get(getModuleKey(project, module));
        if (moduleNode != null) {
          moduleNode.setRoot(false);
          node.addChild(moduleNode);
        }
      }
    }
  }

  private static String getProjectKey(MavenProject project) {
    return getFullPath(project.getFile().getParentFile());
  }

  private static String getModuleKey(MavenProject project, String module) {
    return getFullPath(new File(project.getFile().getParentFile(), module));
  }

  private static String getFullPath(File file) {
    try {
      // The canonical form folds ".." and symlinks, so relative module paths match; the absolute
      // path is used when canonicalisation fails.
      return file.getCanonicalPath();
    }
    catch (IOException e) {
      return file.getAbsolutePath();
    }
  }


}
