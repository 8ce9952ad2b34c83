/*
 * Connects a Maven session to the reporting output. start subscribes a listener that sends project
 * started and finished messages, passes project errors to ErrorReporter, and gathers each
 * project's artifacts after every mojo and at project end. When the session ends, it writes a
 * build-info report from the session and the gathered dependencies, then clears the collector.
 * start must run before the session ends, because the report reads the stored session.
 */
package com.jetbrains.maven.watcher;

import com.jetbrains.maven.watcher.reporter.MavenBuildInfoReporter;
import com.jetbrains.maven.watcher.util.MavenUtil;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.project.MavenProject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Watcher {
  /**
   * File name used inside the first project's build directory when no report path property is set.
   */
  private static final String DEFAULT_MAVEN_BUILD_REPORT_NAME = "maven-build-info.xml";
  private static final String MAVEN_BUILD_INFO_REPORT_NAME_PROP ="com.jetbrains.maven.watcher.report.file";

  @NotNull private MavenExecutionMulticast myMulticast;

  private final ServiceMessageSender mySender;
  private final ErrorReporter myErrorReporter;

  /**
   * Shared by all events of a session and emptied after each report.
   */
  private final DependencyCollector myCollector = new DependencyCollector();

  @Nullable
  private MavenSession mySession;

  public Watcher(@NotNull MavenExecutionMulticast multicast) {
    this(multicast, new ServiceMessageSenderImpl());
  }

  public Watcher(@NotNull final MavenExecutionMulticast multicast, @NotNull ServiceMessageSender sender) {
    myMulticast = multicast;
    myErrorReporter = new ErrorReporter(sender);
    mySender = sender;
  }

  public void start(@NotNull MavenSession session) {
    mySession = session;

    myMulticast.subscribe(session, new MavenExecutionListener() {
      public void projectStarted(@NotNull MavenProject project) {
        Watcher.this.onProjectStarted(project);
      }

      public void projectFinished(@NotNull MavenProject project) {
        Watcher.this.onProjectFinished(project);
      }

      public void projectError(@NotNull MavenProject project, @NotNull Throwable error) {
        myErrorReporter.reportError(error);
      }

      public void sessionEnded() {
        onBuildFinished();
      }

      public void mojoSucceeded(@NotNull final MavenProject mavenProject, @NotNull MojoExecution me) {
        myCollector.addArtifactDependencies(mavenProject);
      }

      public void mojoFailed(@NotNull final MavenProject mavenProject, @NotNull MojoExecution me, @Nullable Throwable error) {
        // Artifacts are also gathered after failing mojos, so a failed build still reports what
        // was resolved.
        myCollector.addArtifactDependencies(mavenProject);
      }

    });
  }

  private void onProjectStarted(@NotNull MavenProject project) {
    final String mavenProjectId = project.getId();
    Logger.print("project started: " + mavenProjectId);

    final Map<String, Object> params = new LinkedHashMap<String, Object>();
    params.put("projectId", mavenProjectId);
    params.put("groupId", project.getGroupId());
    params.put("artifactId", project.getArtifactId());

    // Each report directory gets an indexed key, e.g. two directories become testReportsDir0 and
    // testReportsDir1, in order.
    final Collection<String> reportsDirs = MavenUtil.getTestReportDirs(project);
    int i = 0;
    for (String reportsDir : reportsDirs) {
      params.put("testReportsDir" + i++, reportsDir);
    }

    // Sent through sendInternal, so the sender tags it as internal.
    mySender.sendInternal("projectStarted", params);
  }

  private void onProjectFinished(@NotNull MavenProject project) {
    myCollector.addArtifactDependencies(project);

    final Map<String, Object> params = new LinkedHashMap<String, Object>();
    params.put("projectId", project.getId());

    mySender.sendInternal("projectFinished", params);
  }

  private void onBuildFinished() {
    try {
      // Holds only after start has stored the session.
      assert mySession != null;

      final String reportPath = System.getProperty(MAVEN_BUILD_INFO_REPORT_NAME_PROP);
      // A path given in the system property wins; otherwise the report goes into the resolved
      // build directory of the first project in the session's sorted order.
      final File reportFile = reportPath != null
                              ? new File(reportPath)
                              : new File(MavenUtil.getResolvedBuildDirectory(mySession.getSortedProjects().get(0)), DEFAULT_MAVEN_BUILD_REPORT_NAME);

      new MavenBuildInfoReporter(mySession, myCollector).generateReport(reportFile);
    } finally {
      // Cleared in finally, so this session's data does not carry into the next one even if report
      // generation throws.
      myCollector.reset();
    }
  }
}
