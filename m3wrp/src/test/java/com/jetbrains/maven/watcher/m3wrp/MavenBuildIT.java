/*
 * Runs real Maven installs in child processes against fresh copies of the sample project, then
 * checks the printed service messages and the XML report. Each test first calls copySample to get
 * its own folder under target. It then calls runMaven, passing the agent through MAVEN_OPTS or the
 * extension through maven.ext.class.path, and gets back the merged console output as one string.
 * assertProjectMessages checks the start and finish messages for the three project ids. readReport
 * parses target/maven-build-info.xml and checks its goals and its module tree.
 */
package com.jetbrains.maven.watcher.m3wrp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Builds the sample project with real Maven 3 and Maven 2, with the agent or the extension, and reads
 * what a user would read: the printed messages and the report.
 */
public class MavenBuildIT {
  /**
   * new File(null) throws, so watcher.dist.dir must be set, or the class fails to load;
   * maven.dists.dir must hold the two unpacked Maven folders named below.
   */
  private static final File DIST_DIR = new File(System.getProperty("watcher.dist.dir"));
  private static final File MAVEN_3 = new File(System.getProperty("maven.dists.dir"), "apache-maven-3.9.9");
  private static final File MAVEN_2 = new File(System.getProperty("maven.dists.dir"), "apache-maven-2.2.1");
  private static final String AGENT = "-javaagent:" + new File(DIST_DIR, "maven-watcher-agent.jar");
  /**
   * The order matters: readReport takes index 0 as the root project and indexes 1 and 2 as its
   * modules, in that order.
   */
  private static final List<String> PROJECT_IDS = Arrays.asList("sample:sample-parent:pom:1.0", "sample:sample-core:jar:1.0", "sample:sample-app:jar:1.0");

  private final XPath myXPath = XPathFactory.newInstance().newXPath();

  @Test
  public void agentWatchesMaven3Build() throws Exception {
    final File project = copySample("maven3-agent");
    // test-compile resolves test-scoped dependencies, which is why junit shows up in the report
    // checked below.
    final String output = runMaven(MAVEN_3, project, AGENT, "test-compile");
    assertProjectMessages(output);
    final Document report = readReport(project, "test-compile");
    // sample-app's artifacts are read from the nested module entry, so this also relies on the
    // report's module nesting.
    assertEquals("compile", myXPath.evaluate("//project[@artifactId='sample-app']/dependencies/artifact[@artifactId='sample-core']/@scope", report));
    assertEquals("test", myXPath.evaluate("//project[@artifactId='sample-app']/dependencies/artifact[@artifactId='junit']/@scope", report));
  }

  @Test
  public void agentWatchesMaven2Build() throws Exception {
    final File project = copySample("maven2-agent");
    // Maven 2 runs only validate, yet a report with the validate goal is still expected.
    assertProjectMessages(runMaven(MAVEN_2, project, AGENT, "validate"));
    readReport(project, "validate");
  }

  @Test
  public void agentReportsCompilationFailureAsCompilerBlock() throws Exception {
    final File project = copySample("maven3-broken");
    final FileWriter writer = new FileWriter(new File(project, "core/src/main/java/sample/core/Broken.java"));
    writer.write("class Broken { int x = ; }");
    writer.close();
    final String output = runMaven(MAVEN_3, project, AGENT, "test-compile");
    final int started = output.indexOf("##teamcity[compilationStarted compiler='Compiler' ]");
    // In service messages, [ and ] are escaped as |[ and |], and a newline as |n, so the message
    // text ends with the line break the compiler printed.
    final int message = output.indexOf("Broken.java:|[1,24|] illegal start of expression|n' status='ERROR' ]");
    final int finished = output.indexOf("##teamcity[compilationFinished compiler='Compiler' ]");
    // started must be found (>= 0), and the compiler error must fall strictly between the two
    // block markers; an error missing from the output gives -1 and fails the first comparison. The
    // full output is the failure text.
    assertTrue(output, 0 <= started && started < message && message < finished);
    readReport(project, "test-compile");
  }

  @Test
  public void extensionWatchesMaven3Build() throws Exception {
    final File project = copySample("maven3-extension");
    // The two jars are joined with the platform path separator; MAVEN_OPTS is passed as empty, so
    // no agent is loaded in this run.
    final String extension = new File(DIST_DIR, "maven-watcher.jar") + File.pathSeparator + new File(DIST_DIR, "maven-watcher-m3wrp.jar");
    assertProjectMessages(runMaven(MAVEN_3, project, "", "-Dmaven.ext.class.path=" + extension, "test-compile"));
    readReport(project, "test-compile");
  }

  private static void assertProjectMessages(String output) {
    // Every projectStarted line must carry testReportsDir0 and both the surefire and failsafe
    // report folders under target.
    for (String line : output.split("\n")) {
      if (line.contains("##teamcity[projectStarted")) {
        assertTrue(line, line.contains("testReportsDir0='") && line.contains("/target/surefire-reports'") && line.contains("/target/failsafe-reports'"));
      }
    }
    for (String projectId : PROJECT_IDS) {
      // Each message line carries the "[Maven Watcher] " prefix and the internal tag before
      // projectId; the finished message has no other attributes after the id.
      assertTrue(output, output.contains("[Maven Watcher] ##teamcity[projectStarted tc:tags='tc:internal' projectId='" + projectId + "'"));
      assertTrue(output, output.contains("[Maven Watcher] ##teamcity[projectFinished tc:tags='tc:internal' projectId='" + projectId + "' ]"));
    }
  }

  /** Checks the goal and that both modules are nested in the parent, and returns the report. */
  private Document readReport(File project, String goal) throws Exception {
    final Document report = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(project, "target/maven-build-info.xml"));
    assertEquals(goal, myXPath.evaluate("/maven-build-info/goals/goal", report));
    assertEquals(PROJECT_IDS.get(0), myXPath.evaluate("/maven-build-info/projects/project/@id", report));
    // The concatenated ids must equal core's id followed by app's id, so this checks both that the
    // two modules exist and their order.
    assertEquals(PROJECT_IDS.get(1) + PROJECT_IDS.get(2), myXPath.evaluate("concat(/maven-build-info/projects/project/modules/project[1]/@id, " +
                                                                           "/maven-build-info/projects/project/modules/project[2]/@id)", report));
    return report;
  }

  private static File copySample(String name) throws IOException {
    // Relative to the working directory, so the tests must run from the module folder that holds
    // src/test/sample and target.
    final Path sample = new File("src/test/sample").toPath();
    // A new, uniquely named folder per call keeps builds from seeing each other's output.
    final Path target = Files.createTempDirectory(new File("target").toPath(), name);
    try (Stream<Path> files = Files.walk(sample)) {
      // Files.walk yields each folder before its contents, so a folder is created before its files
      // are copied. The root relativizes to an empty path and resolves to target, which already
      // exists.
      for (Path file : (Iterable<Path>)files::iterator) {
        final Path copy = target.resolve(sample.relativize(file));
        if (Files.isDirectory(file)) {
          Files.createDirectories(copy);
        } else {
          Files.copy(file, copy);
        }
      }
    }
    return target.toFile();
  }

  private static String runMaven(File mavenHome, File project, String mavenOpts, String... args) throws Exception {
    // -B runs Maven in batch mode, without interactive prompts.
    final List<String> command = new ArrayList<String>(Arrays.asList("sh", new File(mavenHome, "bin/mvn").getPath(), "-B"));
    command.addAll(Arrays.asList(args));
    // Merging stderr into stdout lets one stream carry all output, including the compiler's
    // errors.
    final ProcessBuilder builder = new ProcessBuilder(command).directory(project).redirectErrorStream(true);
    // MAVEN_SKIP_RC stops the mvn script from reading rc files that could change its options.
    // JAVA_HOME points Maven at the JVM running the test.
    builder.environment().put("MAVEN_SKIP_RC", "true");
    builder.environment().put("MAVEN_OPTS", mavenOpts);
    builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
    final Process process = builder.start();
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    try (InputStream in = process.getInputStream()) {
      final byte[] buffer = new byte[8192];
      // The whole stream is read before waitFor, so the child cannot block on a full pipe. read
      // returns -1 at the end, which stops the loop.
      for (int read; (read = in.read(buffer)) > 0; ) {
        output.write(buffer, 0, read);
      }
    }
    process.waitFor();
    return output.toString("UTF-8");
  }
}
