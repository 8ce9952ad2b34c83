package org.apache.maven.plugin.compiler;

/**
 * Test data: named like the compiler plugin's failure, which ErrorReporter recognizes by its name.
 */
public class CompilationFailureException extends Exception {
  /**
   * Only a message. The tests wrap it in other exceptions to build a cause chain.
   */
  public CompilationFailureException(String message) {
    super(message);
  }
}
