/*
 * Tests the watcher's model code on in-memory Maven projects, with no Maven run. The project
 * helper gives each project a pom path under a relative folder, and HierBuilder and MavenUtil
 * derive module links and report folders from that path. The three tests cover module linking,
 * finding test report folders from defaults and plugin configuration, and a full report written by
 * MavenBuildInfoReporter and read back with XPath.
 */
package com.jetbrains.maven.watcher;

import com.jetbrains.maven.watcher.hier.HierBuilder;
import com.jetbrains.maven.watcher.hier.Node;
import com.jetbrains.maven.watcher.reporter.MavenBuildInfoReporter;
import com.jetbrains.maven.watcher.util.MavenUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.artifact.versioning.VersionRange;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.execution.ReactorManager;
import org.apache.maven.model.Model;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.PluginExecution;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MavenProjectsTest {
  /**
   * JUnit makes a fresh folder for each test and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder myTemp = new TemporaryFolder();

  @Test
  public void linksModulesByFolderAndLeavesTheRestAsRoots() {
    // The module entries "./core" and "app/" must still match ws/core and ws/app, and "missing"
    // names no given project and is left out.
    final MavenProject parent = project("parent", "ws", "./core", "app/", "missing");
    final MavenProject core = project("core", "ws/core");
    final MavenProject app = project("app", "ws/app");
    final MavenProject other = project("other", "elsewhere");

    // Input order is core, parent, other, app. The roots come out as parent then other, the input
    // order once the children are removed. The children come out as core then app, which is both
    // the module-list order and the input order.
    final List<Node> roots = new ArrayList<Node>(HierBuilder.buildProjectHierarchy(Arrays.asList(core, parent, other, app)));
    assertEquals(2, roots.size());
    assertEquals(parent, roots.get(0).getProject());
    assertEquals(other, roots.get(1).getProject());
    assertEquals(2, roots.get(0).getChildren().size());
    assertEquals(core, roots.get(0).getChildren().get(0).getProject());
    assertEquals(app, roots.get(0).getChildren().get(1).getProject());
  }

  @Test
  public void findsTestReportDirs() {
    // project("app", "ws/app") puts the pom in ws/app, so the default folders are under that
    // absolute base and target. Sets are compared, so order is not checked.
    final String base = new File("ws/app").getAbsolutePath();
    assertEquals(new HashSet<String>(Arrays.asList(base + "/target/surefire-reports", base + "/target/failsafe-reports")),
                 new HashSet<String>(MavenUtil.getTestReportDirs(project("app", "ws/app"))));

    final MavenProject project = project("app", "ws/app");
    // Per the assertion below, ${project.basedir} is replaced with the base folder, so the default
    // report folders move to base/out.
    project.getBuild().setDirectory("${project.basedir}/out");
    // Surefire is configured at plugin level and failsafe at execution level; both values must be
    // found. They are returned as given, not made absolute, and the two defaults under out are
    // still listed, four entries in all.
    project.getBuild().addPlugin(plugin("maven-surefire-plugin", reportsDirectory("unit-reports")));
    final Plugin failsafe = plugin("maven-failsafe-plugin", null);
    final PluginExecution execution = new PluginExecution();
    execution.setConfiguration(reportsDirectory("it-reports"));
    failsafe.addExecution(execution);
    project.getBuild().addPlugin(failsafe);
    assertEquals(new HashSet<String>(Arrays.asList("unit-reports", "it-reports", base + "/out/surefire-reports", base + "/out/failsafe-reports")),
                 new HashSet<String>(MavenUtil.getTestReportDirs(project)));

    // A project with an empty model and no pom file yields an empty list.
    assertEquals(Collections.emptyList(), MavenUtil.getTestReportDirs(new MavenProject(new Model())));
  }

  @Test
  public void writesBuildInfoReport() throws Exception {
    final MavenProject parent = project("parent", "ws", "app");
    parent.setPackaging("pom");
    // The plugin has no version set, so its version attribute is left out of the report.
    parent.getBuild().addPlugin(plugin("maven-clean-plugin", null));
    final MavenProject app = project("app", "ws/app");
    final Artifact junit = new DefaultArtifact("junit", "junit", VersionRange.createFromVersion("4.13.2"), "test", "jar", null, new DefaultArtifactHandler("jar"));
    // The & in the file name is only parseable below if the reporter escapes it.
    junit.setFile(new File("libs/a&b.jar"));
    app.setArtifacts(Collections.singleton(junit));
    final DependencyCollector collector = new DependencyCollector();
    // Only app's artifacts are collected, so parent gets no dependencies element, and the count
    // checked below is 0.
    collector.addArtifactDependencies(app);

    // ReactorManager sorts the given projects; the rest of the session is null, since the reporter
    // reads only goals and sorted projects here.
    final MavenSession session = new MavenSession(null, null, null, null, new ReactorManager(Arrays.asList(app, parent)),
                                                  Arrays.asList("clean", "install"), null, null, null);
    // Neither folder exists yet, so the reporter has to create them.
    final File reportFile = new File(myTemp.getRoot(), "missing/folder/report.xml");
    new MavenBuildInfoReporter(session, collector).generateReport(reportFile);

    final Document report = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(reportFile);
    final XPath xpath = XPathFactory.newInstance().newXPath();
    assertEquals("clean install", xpath.evaluate("concat(/maven-build-info/goals/goal[1], ' ', /maven-build-info/goals/goal[2])", report));
    // The id joins group, artifact, packaging and version: g, parent, pom, 1.0 gives
    // "g:parent:pom:1.0". count() gives the number 0, shown as "0".
    assertEquals("g:parent:pom:1.0 pom maven-clean-plugin 0",
                 xpath.evaluate("concat(/maven-build-info/projects/project/@id, ' ', /maven-build-info/projects/project/@packaging, ' '," +
                                " /maven-build-info/projects/project/plugins/plugin/@artifactId, ' ', count(/maven-build-info/projects/project/dependencies))", report));
    final String artifact = "/maven-build-info/projects/project/modules/project[@artifactId='app']/dependencies/artifact";
    assertEquals("junit:junit:4.13.2:jar:test",
                 xpath.evaluate("concat(" + artifact + "/@groupId, ':', " + artifact + "/@artifactId, ':', " + artifact + "/@version, ':', " +
                                artifact + "/@type, ':', " + artifact + "/@scope)", report));
    // The path is absolute and depends on the working directory, so only its end is checked. The
    // parser turns &amp; back into &.
    assertTrue(xpath.evaluate(artifact + "/@file", report).endsWith("a&b.jar"));
  }

  /**
   * The pom file is never created; only its path matters, giving the project's base folder
   * relative to the working directory.
   */
  private static MavenProject project(String artifactId, String folder, String... modules) {
    final Model model = new Model();
    model.setGroupId("g");
    model.setArtifactId(artifactId);
    model.setVersion("1.0");
    for (String module : modules) {
      model.addModule(module);
    }
    final MavenProject project = new MavenProject(model);
    project.setFile(new File(folder, "pom.xml"));
    return project;
  }

  /**
   * Only the artifactId is set; a null configuration means the plugin has none.
   */
  private static Plugin plugin(String artifactId, Xpp3Dom configuration) {
    final Plugin plugin = new Plugin();
    plugin.setArtifactId(artifactId);
    plugin.setConfiguration(configuration);
    return plugin;
  }

  /**
   * Gives <configuration><reportsDirectory>value</reportsDirectory></configuration>, the shape
   * read from both plugin and execution configuration.
   */
  private static Xpp3Dom reportsDirectory(String value) {
    final Xpp3Dom configuration = new Xpp3Dom("configuration");
    final Xpp3Dom reportsDirectory = new Xpp3Dom("reportsDirectory");
    reportsDirectory.setValue(value);
    configuration.addChild(reportsDirectory);
    return configuration;
  }
}
