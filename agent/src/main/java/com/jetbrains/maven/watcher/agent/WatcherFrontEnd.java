/*
 * Connects Maven build events to a watcher that runs in its own class loader. onBuildStarted must
 * come first. It builds a NeighborJarsClassLoader over the jar holding this class, with the Maven
 * session's loader as parent. It then picks a multicast implementation from Maven's major version
 * and constructs the watcher with it. The loader and watcher are static, so once creation succeeds
 * every later session reuses them. Failures are printed rather than thrown, which leaves the
 * watcher null so later calls do nothing.
 */
package com.jetbrains.maven.watcher.agent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WatcherFrontEnd {
  private static final String WATCHER_CLASS_NAME = "com.jetbrains.maven.watcher.Watcher";
  private static final String MULTICAST_CLASS_NAME = "com.jetbrains.maven.watcher.MavenExecutionMulticast";
  private static final String M2_MULTICAST_CLASS_NAME = "com.jetbrains.maven.watcher.m2wrp.M2ExecutionMulticast";
  private static final String M3_MULTICAST_CLASS_NAME = "com.jetbrains.maven.watcher.m3wrp.M3ExecutionMulticast";
  private static final String MAVEN_PROPERTIES_PATH = "META-INF/maven/org.apache.maven/maven-core/pom.properties";

  private static NeighborJarsClassLoader ourClassLoader;
  private static Object ourWatcher;

  public void onBuildStarted(Object mavenSession) {
    // The session's loader is used as the parent so that classes loaded through ourClassLoader can
    // resolve the running build's Maven classes.
    final ClassLoader parentClassLoader = mavenSession.getClass().getClassLoader();
    ensureWatcherCreated(parentClassLoader);
    callWatcherMethod("start", mavenSession);
  }

  public void onBuildFinished() {
    if (ourWatcher == null) {
      log("Maven watcher wasn't initialized, so there are no results to handle");
      return;
    }
    log("starting handling projects");
    callWatcherMethod("onBuildFinished");
  }

  private static void ensureWatcherCreated(ClassLoader parentClassLoader) {
    // If an earlier attempt failed, ourWatcher is still null, so creation is retried on the next
    // build start.
    if (ourWatcher != null) return;

    // getCurrentJarPath throws a RuntimeException when there is no code source, and nothing here
    // catches it, so it reaches onBuildStarted's caller.
    ourClassLoader = new NeighborJarsClassLoader(getCurrentJarPath(), parentClassLoader);
    final Class multicastClass = getMulticastClass(ourClassLoader);
    if (multicastClass == null) {
      log("Couldn't load multicast class. Please contact TeamCity developers");
      return;
    }

    final Object multicastImpl;
    try {
      multicastImpl = multicastClass.newInstance();
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }

    try {
      final Class watcherClass = ourClassLoader.loadClass(WATCHER_CLASS_NAME);
      // The constructor is looked up by the base multicast type loaded through the same loader, so
      // its parameter type matches the class of multicastImpl's hierarchy in that loader.
      final Constructor<?> watcherConstructor = watcherClass.getConstructor(ourClassLoader.loadClass(MULTICAST_CLASS_NAME));
      ourWatcher = watcherConstructor.newInstance(multicastImpl);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static File getCurrentJarPath() {
    try {
      final CodeSource codeSource = WatcherFrontEnd.class.getProtectionDomain().getCodeSource();
      if (codeSource == null) {
        throw new RuntimeException("Unknown code source of the watcher classes");
      }
      // The code source location is a URL; converting it through a URI turns escaped characters
      // such as %20 into a usable file path.
      return new File(codeSource.getLocation().toURI());
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }

  @Nullable
  private static Class getMulticastClass(@NotNull final ClassLoader classLoader) {
    try {
      String mavenVersion = getMavenVersion(classLoader);
      if (mavenVersion == null) {
        log("Unable to determine Maven version");
        return null;
      }

      // Only the leading character is checked: "2.2.1" selects the M2 wrapper, "3.0.5" the M3
      // wrapper, and a version such as "4.0.0" is logged and yields null.
      if (mavenVersion.startsWith("2")) {
        return classLoader.loadClass(M2_MULTICAST_CLASS_NAME);
      } else if (mavenVersion.startsWith("3")) {
        return classLoader.loadClass(M3_MULTICAST_CLASS_NAME);
      } else {
        log("Unrecognized Maven version: " + mavenVersion);
      }
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    return null;
  }

  @Nullable
  private static String getMavenVersion(@NotNull final ClassLoader classLoader) {
    final InputStream propStream = classLoader.getResourceAsStream(MAVEN_PROPERTIES_PATH);
    if (propStream == null) {
      log("Couldn't find Maven's build.properties");
      return null;
    }
    try {
      final Properties props = new Properties();
      props.load(propStream);
      // Returns null if the file has no "version" key, which getMulticastClass treats as an
      // unknown version.
      return props.getProperty("version");
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    } finally {
      try { propStream.close(); } catch (IOException ignore) { }
    }
  }

  // The watcher is loaded by a separate class loader, so its methods are invoked reflectively by name.
  private static void callWatcherMethod(final String methodName, final Object... args) {
    if (ourWatcher == null) return;

    try {
      // The first public method with a matching name is invoked, and its parameter types are not
      // checked against args.
      for (Method method : ourWatcher.getClass().getMethods()) {
        if (method.getName().equals(methodName)) {
          method.invoke(ourWatcher, args);
          return;
        }
      }
    } catch (InvocationTargetException e) {
      // The cause is printed so that the watcher's own exception appears, not the reflection
      // wrapper.
      if (e.getCause() != null) {
        e.getCause().printStackTrace();
      } else {
        e.printStackTrace();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void log(final String msg) {
    System.out.println("[Maven Watcher Agent] " + msg);
  }

}
