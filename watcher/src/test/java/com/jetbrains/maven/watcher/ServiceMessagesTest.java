/*
 * Checks the exact lines the watcher prints to standard output for service messages and build
 * errors. captureOutput swaps System.out for a buffer while the action runs, then returns the text
 * with line endings made "\n". The tests cover value escaping and tag order in sendInternal, and
 * how ErrorReporter turns a compilation failure found down the cause chain into a compiler block,
 * while any other error becomes a single ERROR message.
 */
package com.jetbrains.maven.watcher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.maven.plugin.compiler.CompilationFailureException;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ServiceMessagesTest {
  /**
   * Shared by the tests; it prints to whatever System.out is at the time of the call.
   */
  private final ServiceMessageSenderImpl mySender = new ServiceMessageSenderImpl();

  @Test
  public void escapesValuesAndPutsTheInternalTagFirst() {
    final Map<String, String> params = new LinkedHashMap<String, String>();
    params.put("projectId", "it's [a|b]\n\r\u0085\u2028\u2029");
    final String printed = captureOutput(new Runnable() {
      public void run() {
        mySender.sendInternal("projectStarted", params);
      }
    });
    // The tag attribute comes before projectId even though the map holds only projectId.
    assertEquals("[Maven Watcher] ##teamcity[projectStarted tc:tags='tc:internal' projectId='it|'s |[a||b|]|n|r|x|l|p' ]\n", printed);
  }

  @Test
  public void reportsCompilationFailureFoundDownTheCauseChainAsCompilerBlock() {
    // The failure is a subclass, so it is found by its superclass's name.
    final Throwable error = new RuntimeException("mojo failed", new Exception("wrapped", new JavacFailure("A.java:[1,2] ';' expected")));
    // Only the compilation failure's own message is printed, between the two compiler markers, not
    // the outer messages "mojo failed" or "wrapped".
    assertEquals("[Maven Watcher] ##teamcity[compilationStarted compiler='Compiler' ]\n" +
                 "[Maven Watcher] ##teamcity[message text='A.java:|[1,2|] |';|' expected' status='ERROR' ]\n" +
                 "[Maven Watcher] ##teamcity[compilationFinished compiler='Compiler' ]\n", report(error));
  }

  @Test
  public void reportsOtherErrorAsPlainMessage() {
    // With no compilation failure in the chain, only the outer message is printed; the cause's
    // text "cause" does not appear.
    assertEquals("[Maven Watcher] ##teamcity[message text='no such goal' status='ERROR' ]\n",
                 report(new RuntimeException("no such goal", new IllegalStateException("cause"))));
  }

  private String report(final Throwable error) {
    return captureOutput(new Runnable() {
      public void run() {
        new ErrorReporter(mySender).reportError(error);
      }
    });
  }

  private static String captureOutput(Runnable action) {
    final PrintStream out = System.out;
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // The stream flushes on every println, so the buffer is complete when the action returns; the
    // finally block restores System.out even if the action throws.
    System.setOut(new PrintStream(buffer, true));
    try {
      action.run();
    } finally {
      System.setOut(out);
    }
    // Replacing the platform line separator lets the expected strings use "\n" on every platform.
    return buffer.toString().replace(System.getProperty("line.separator"), "\n");
  }

  private static class JavacFailure extends CompilationFailureException {
    JavacFailure(String message) {
      super(message);
    }
  }
}
