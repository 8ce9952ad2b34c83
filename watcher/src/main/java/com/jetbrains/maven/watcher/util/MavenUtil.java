/*
 * Resolves Maven project details for a build watcher: it merges managed and declared plugins into
 * one effective plugin map, looks up projects in a session by id, and works out where surefire and
 * failsafe write test reports. getTestReportDirs drives the report lookup. For each known test
 * plugin found in the effective map, it reads the reportsDirectory parameter from the plugin-level
 * configuration and from each execution's configuration, falling back to a directory under the
 * resolved build directory. Paths are normalised to forward slashes so that equal locations
 * compare equal as strings.
 */
package com.jetbrains.maven.watcher.util;

import com.jetbrains.maven.watcher.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Build;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.PluginExecution;
import org.apache.maven.model.PluginManagement;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MavenUtil {
  /**
   * Keyed by groupId:artifactId, the same key format returned by getPluginsAsMap; the
   * LinkedHashMap keeps surefire before failsafe when iterating.
   */
  private static final Map<String, TestPluginDescriptor> TEST_PLUGIN_INFO;

  private final static String DEFAULT_SUREFIRE_REPORTS_DIR = "surefire-reports";
  private final static String DEFAULT_FAILSAFE_REPORTS_DIR = "failsafe-reports";

  static {
    Map<String, TestPluginDescriptor> tmp = new LinkedHashMap<String, TestPluginDescriptor>();
    tmp.put("org.apache.maven.plugins:maven-surefire-plugin", new TestPluginDescriptor(DEFAULT_SUREFIRE_REPORTS_DIR, "reportsDirectory"));
    tmp.put("org.apache.maven.plugins:maven-failsafe-plugin", new TestPluginDescriptor(DEFAULT_FAILSAFE_REPORTS_DIR, "reportsDirectory"));

    TEST_PLUGIN_INFO = Collections.unmodifiableMap(tmp);
  }

  @NotNull
  public static Collection<Plugin> getEffectivePlugins(@NotNull MavenProject project) {
    return new ArrayList<Plugin>(getEffectivePluginsAsMap(project).values());
  }

  @NotNull
  public static Map<String, Plugin> getEffectivePluginsAsMap(@NotNull MavenProject project) {
    PluginManagement pluginManagement = project.getPluginManagement();
    // Copying into a new HashMap leaves the model's own map untouched; build plugins are put
    // afterwards so they replace managed entries with the same key.
    Map<String, Plugin> plugins = pluginManagement != null ? new HashMap<String, Plugin>(pluginManagement.getPluginsAsMap()) : new HashMap<String, Plugin>();
    plugins.putAll(project.getBuild().getPluginsAsMap());
    return plugins;
  }

  @NotNull
  public static List<String> getGoals(@NotNull MavenSession session) {
    return session.getGoals();
  }

  /**
   * Linear scan over the session's sorted projects; returns the first project whose id matches
   * exactly, or null when none does.
   */
  @Nullable
  public static MavenProject findProjectById(@NotNull String mavenProjectId, @NotNull MavenSession session) {
    MavenProject project = null;

    List<MavenProject> mavenProjects = session.getSortedProjects();
    for (MavenProject mavenProject : mavenProjects) {
      if (mavenProject.getId().equals(mavenProjectId)) {
        project = mavenProject;
        break;
      }
    }

    return project;
  }

  /**
   * Same lookup as findProjectById but throws a RuntimeException instead of returning null; note
   * the reversed parameter order.
   */
  @NotNull
  public static MavenProject getProjectById(@NotNull MavenSession session, @NotNull String mavenProjectId) {
    final MavenProject project = findProjectById(mavenProjectId, session);
    if (project == null) {
      throw new RuntimeException("Couldn't find project with id: " + mavenProjectId);
    }
    return project;
  }

  @NotNull
  public static Collection<String> getTestReportDirs(@NotNull MavenProject project) {
    Logger.debug("Determining test reports directories for project " + project.getId());

    Logger.debug("project build directory: " + project.getBuild().getDirectory());
    Logger.debug("project base directory: " + project.getBasedir());

    // Without a base directory the build directory cannot be resolved (getResolvedBuildDirectory
    // asserts it is non-null), so an empty list is returned early.
    if (project.getBasedir() == null) {
      Logger.debug("project base directory is unknown. Cannot determine test report directories");
      return Collections.emptyList();
    }

    // A set, so the same path coming from the plugin, an execution and the defaults is kept once.
    Collection<String> result = new HashSet<String>();
    Map<String, Plugin> effectivePlugins = MavenUtil.getEffectivePluginsAsMap(project);

    for (Map.Entry<String, TestPluginDescriptor> entry : TEST_PLUGIN_INFO.entrySet()) {
      final Plugin testPlugin = effectivePlugins.get(entry.getKey());

      if (testPlugin != null) {
        // The plugin-level configuration always contributes one path, even when it is absent,
        // because a missing configuration maps to the default directory.
        result.add(calculateReportsDirPath(entry.getValue(), project, (Xpp3Dom) testPlugin.getConfiguration()));

        final List<PluginExecution> executions = testPlugin.getExecutions();
        for (final PluginExecution execution : executions) {
          result.add(calculateReportsDirPath(entry.getValue(), project, (Xpp3Dom) execution.getConfiguration()));
        }
      }
    }

    // The count is logged before the two defaults below are added.
    Logger.debug("report directories found in plugin configuration: " + result.size());
    // Both defaults are added even when no test plugin is declared, so such a project still yields
    // two paths, e.g. <build dir>/surefire-reports and <build dir>/failsafe-reports.
    result.add(getSubTargetDir(project, DEFAULT_SUREFIRE_REPORTS_DIR));
    result.add(getSubTargetDir(project, DEFAULT_FAILSAFE_REPORTS_DIR));

    return result;
  }


  @NotNull
  private static String calculateReportsDirPath(@NotNull TestPluginDescriptor desc,
                                             @NotNull MavenProject project,
                                             @Nullable Xpp3Dom conf) {

    final String result;
    if (conf == null) {
      Logger.debug("plugin configuration not present, using default path");
      result = getSubTargetDir(project, desc.myDefaultReportsDir);
    } else {
      final Xpp3Dom reportDirElem = conf.getChild(desc.myReportsDirParamName);
      if (reportDirElem == null) {
        Logger.debug("reports dir path not present, using default path");
        result = getSubTargetDir(project, desc.myDefaultReportsDir);
      } else {
        // The configured value is taken as written and only has its separators unified.
        result = unifyPath(new File(reportDirElem.getValue()));
      }
    }

    Logger.debug("calculated reports directory: " + result);

    return result;
  }

  @NotNull
  private static String getSubTargetDir(@NotNull MavenProject project, @NotNull String child) {
    return unifyPath(new File(getResolvedBuildDirectory(project), child).getAbsoluteFile());
  }

  @NotNull
  public static String getResolvedBuildDirectory(@NotNull MavenProject project) {
    final File baseDir = project.getBasedir();
    assert baseDir != null;

    final Build build = project.getBuild();
    String buildDir = build != null ? build.getDirectory() : null;

    // With no build directory, this defaults to <base>/target.
    if (buildDir == null) {
      return unifyPath(new File(baseDir.getAbsoluteFile(), "target"));
    } else {
      // Only the literal ${project.basedir} placeholder is substituted; e.g.
      // "${project.basedir}/out" with base C:\p becomes "C:/p/out".
      return buildDir.replace("${project.basedir}", unifyPath(baseDir.getAbsoluteFile()));
    }
  }

  /**
   * Only swaps backslashes for forward slashes, e.g. C:\p\target becomes C:/p/target; the path is
   * not made absolute here.
   */
  public static String unifyPath(File file) {
    return file.getPath().replace('\\', '/');
  }

  /**
   * Describes one test plugin: the default report subdirectory under the build directory and the
   * configuration element that overrides it.
   */
  private static class TestPluginDescriptor {
    @NotNull
    private final String myDefaultReportsDir;

    @NotNull
    private final String myReportsDirParamName;

    private TestPluginDescriptor(@NotNull String defaultReportsDir, @NotNull String reportsDirParamName) {
      myDefaultReportsDir = defaultReportsDir;
      myReportsDirParamName = reportsDirParamName;
    }
  }
}
