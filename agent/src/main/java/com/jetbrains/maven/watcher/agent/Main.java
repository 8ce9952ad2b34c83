package com.jetbrains.maven.watcher.agent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;

public class Main {
  private static final String RULE_FILE_NAME = "/rule.txt";

  /**
   * Copies the bundled rule resource to a temp file and hands its path to the Byteman agent as a
   * "script:" argument. The temp file is deleted and the resource stream closed once premain
   * returns, on success or failure, so the agent must read it during its own premain.
   */
  public static void premain(String argsString, Instrumentation instrumentation) throws Exception {
    final InputStream ruleStream = Main.class.getResourceAsStream(RULE_FILE_NAME);
    final File tempRuleFile = File.createTempFile("_maven_watcher_", "_rule_file.txt");
    tempRuleFile.deleteOnExit();
    try {
      copyToTempFile(tempRuleFile, ruleStream);
      org.jboss.byteman.agent.Main.premain("script:" + tempRuleFile.getAbsolutePath(), instrumentation);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      tempRuleFile.delete();
      ruleStream.close();
    }
  }

  private static void copyToTempFile(File tempFile, InputStream inputStream) throws IOException {
    final FileOutputStream tempFileStream = new FileOutputStream(tempFile);
    try {
      byte[] buf = new byte[8192];
      while (true) {
        int read = inputStream.read(buf);
        // A read of -1 marks end of stream, so the copy stops there.
        if (read <= 0) break;
        tempFileStream.write(buf, 0, read);
      }
    } finally {
      tempFileStream.close();
    }
  }

}
