/*
 * Turns a Maven session and the artifacts gathered by a DependencyCollector into the build-info
 * XML file. generateReport builds the whole document in a StringBuilder: it writes the goals
 * first, then each root of the project tree that HierBuilder makes from the session's sorted
 * projects. appendProject recurses down that tree, four spaces deeper per level. appendAttribute
 * drops attributes whose value is null, and escape makes text fit inside elements and
 * double-quoted attributes.
 */
package com.jetbrains.maven.watcher.reporter;

import com.jetbrains.maven.watcher.DependencyCollector;
import com.jetbrains.maven.watcher.Logger;
import com.jetbrains.maven.watcher.hier.HierBuilder;
import com.jetbrains.maven.watcher.hier.Node;
import com.jetbrains.maven.watcher.util.MavenUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Plugin;
import org.apache.maven.project.MavenProject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes the build-info report: the session's goals, then the project tree with each project's
 * plugins and collected artifacts. The XML is written as plain escaped text, since Maven 2 hides
 * the XML writers of plexus-utils from the code it loads.
 */
public class MavenBuildInfoReporter {
  /**
   * Supplies the goals and the sorted projects, read only inside generateReport.
   */
  @NotNull
  private final MavenSession mySession;
  /**
   * Queried once per project while the report is written, so artifacts must be collected before
   * generateReport is called.
   */
  @NotNull
  private final DependencyCollector myCollector;

  public MavenBuildInfoReporter(@NotNull MavenSession session, @NotNull DependencyCollector collector) {
    mySession = session;
    myCollector = collector;
  }

  /**
   * Writes the report to the file, creating missing folders. An I/O failure is printed and the
   * build goes on.
   */
  public void generateReport(@NotNull File reportFile) {
    // The text is complete before the file is opened, so the file is only created once there is
    // something to write.
    final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<maven-build-info>\n  <goals>\n");
    for (String goal : MavenUtil.getGoals(mySession)) {
      xml.append("    <goal>").append(escape(goal)).append("</goal>\n");
    }
    xml.append("  </goals>\n  <projects>\n");
    for (Node node : HierBuilder.buildProjectHierarchy(mySession.getSortedProjects())) {
      appendProject(xml, node, "    ");
    }
    xml.append("  </projects>\n</maven-build-info>\n");

    try {
      // getAbsoluteFile gives a bare name such as "report.xml" a parent folder. If mkdirs fails,
      // the FileOutputStream below throws FileNotFoundException, an IOException that ends in the
      // catch.
      final File folder = reportFile.getAbsoluteFile().getParentFile();
      if (folder != null) {
        folder.mkdirs();
      }
      // UTF-8 here matches the encoding named in the XML declaration.
      final Writer writer = new OutputStreamWriter(new FileOutputStream(reportFile), "UTF-8");
      try {
        writer.write(xml.toString());
      } finally {
        // Closing in finally releases the file even when write throws; that exception still
        // reaches the catch below.
        writer.close();
      }
      Logger.print("build info report written to " + reportFile.getAbsolutePath());
    } catch (IOException e) {
      Logger.print("Couldn't write the build info report to " + reportFile.getAbsolutePath() + ": " + e);
    }
  }

  /**
   * For every node, it writes a project element with its attributes and a plugins element that is
   * always present, possibly empty. A dependencies element follows only when artifacts were
   * collected, then a modules element only when the node has children. For example, a root at four
   * spaces has its plugins at six spaces and its module projects at eight.
   */
  private void appendProject(@NotNull StringBuilder xml, @NotNull Node node, @NotNull String indent) {
    final MavenProject project = node.getProject();
    xml.append(indent).append("<project");
    appendAttribute(xml, "id", project.getId());
    appendAttribute(xml, "groupId", project.getGroupId());
    appendAttribute(xml, "artifactId", project.getArtifactId());
    appendAttribute(xml, "version", project.getVersion());
    appendAttribute(xml, "packaging", project.getPackaging());
    xml.append(">\n").append(indent).append("  <plugins>\n");
    for (Plugin plugin : MavenUtil.getEffectivePlugins(project)) {
      xml.append(indent).append("    <plugin");
      appendAttribute(xml, "groupId", plugin.getGroupId());
      appendAttribute(xml, "artifactId", plugin.getArtifactId());
      appendAttribute(xml, "version", plugin.getVersion());
      xml.append("/>\n");
    }
    xml.append(indent).append("  </plugins>\n");

    // Null means nothing was collected for the project: then it has no dependencies element.
    final Collection<Artifact> artifacts = myCollector.getArtifactDependencies(project);
    if (artifacts != null) {
      xml.append(indent).append("  <dependencies>\n");
      for (Artifact artifact : artifacts) {
        xml.append(indent).append("    <artifact");
        appendAttribute(xml, "groupId", artifact.getGroupId());
        appendAttribute(xml, "artifactId", artifact.getArtifactId());
        appendAttribute(xml, "version", artifact.getVersion());
        appendAttribute(xml, "type", artifact.getType());
        appendAttribute(xml, "scope", artifact.getScope());
        // The file attribute holds the absolute path and is left out for an artifact with no file.
        appendAttribute(xml, "file", artifact.getFile() != null ? artifact.getFile().getAbsolutePath() : null);
        xml.append("/>\n");
      }
      xml.append(indent).append("  </dependencies>\n");
    }

    if (node.hasChildren()) {
      xml.append(indent).append("  <modules>\n");
      for (Node child : node.getChildren()) {
        // Recursion depth equals the depth of the module tree, with four more spaces of indent at
        // each level.
        appendProject(xml, child, indent + "    ");
      }
      xml.append(indent).append("  </modules>\n");
    }
    xml.append(indent).append("</project>\n");
  }

  private static void appendAttribute(@NotNull StringBuilder xml, @NotNull String name, @Nullable String value) {
    // A null value omits the attribute entirely, rather than writing it as an empty string.
    if (value != null) {
      xml.append(' ').append(name).append("=\"").append(escape(value)).append('"');
    }
  }

  @NotNull
  private static String escape(@NotNull String text) {
    // & must be replaced first, or the & of the entities added later would be escaped again: "<"
    // would become "&amp;lt;". Apostrophes are left as they are, since every attribute value is
    // written in double quotes.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
