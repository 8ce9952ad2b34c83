/*
 * Builds a URL class loader over the files ending in .jar in the folder that holds the given jar,
 * which includes that jar itself if its name ends with .jar. The list is taken once in the
 * constructor, so jars added to the folder later are not seen.
 */
package com.jetbrains.maven.watcher.agent;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.jetbrains.annotations.NotNull;

/**
 * Loads classes from the jars that lie in the same folder as the given jar, after asking its parent.
 */
public class NeighborJarsClassLoader extends URLClassLoader {
  public NeighborJarsClassLoader(@NotNull File currentJar, ClassLoader parent) {
    super(getNeighborJars(currentJar), parent);
  }

  @NotNull
  private static URL[] getNeighborJars(@NotNull File currentJar) {
    final File[] jars = currentJar.getAbsoluteFile().getParentFile().listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name.endsWith(".jar");
      }
    });
    // listFiles returns null when the folder can't be listed; the loader then gets no URLs and
    // only the parent can supply classes.
    final URL[] urls = new URL[jars != null ? jars.length : 0];
    try {
      for (int i = 0; i < urls.length; i++) {
        // The order comes from listFiles, which promises none, so if two jars hold the same class,
        // which one wins is not fixed.
        urls[i] = jars[i].toURI().toURL();
      }
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
    return urls;
  }
}
