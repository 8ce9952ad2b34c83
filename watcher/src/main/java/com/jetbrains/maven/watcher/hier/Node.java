/*
 * Tree node that wraps one Maven project together with its child modules. Children and the root
 * flag change only through package-private methods, which HierBuilder uses; outside callers get a
 * read-only child list.
 */
package com.jetbrains.maven.watcher.hier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.maven.project.MavenProject;

public class Node {
  private final MavenProject myProject;
  private final List<Node> myChildren = new ArrayList<Node>(16);
  /**
   * Starts true and is set false once another project lists this one as a module.
   */
  private boolean myIsRoot = true;

  Node(MavenProject project) {
    myProject = project;
  }

  public MavenProject getProject() {
    return myProject;
  }

  public List<Node> getChildren() {
    return Collections.unmodifiableList(myChildren);
  }

  public boolean hasChildren() {
    return !myChildren.isEmpty();
  }

  public boolean isRoot() {
    return myIsRoot;
  }

  void addChild(Node child) {
    myChildren.add(child);
  }

  void setRoot(boolean isTopLevelNode) {
    myIsRoot = isTopLevelNode;
  }
}
