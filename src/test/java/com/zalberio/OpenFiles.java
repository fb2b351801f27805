package com.zalberio;

import java.io.File;
import java.io.IOException;

/** This process's open files (Linux /proc), for tests that check that a reader closes its files. */
public final class OpenFiles {

  private OpenFiles() {
  }

  /** How many open files lie in dir and have a name that starts with prefix. */
  public static int count(File dir, String prefix) throws IOException {
    File folder = dir.getCanonicalFile();
    int n = 0;
    for (File fd : new File("/proc/self/fd").listFiles()) {
      File file = fd.getCanonicalFile();
      if (folder.equals(file.getParentFile()) && file.getName().startsWith(prefix)) {
        n++;
      }
    }
    return n;
  }
}
