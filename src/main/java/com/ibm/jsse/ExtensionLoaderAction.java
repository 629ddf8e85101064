package com.ibm.jsse;

import java.io.File;
import java.security.PrivilegedExceptionAction;

/**
 * Creates the class loader of the jars in the extension directories.
 */
class ExtensionLoaderAction implements PrivilegedExceptionAction<ExtensionClassLoader> {
  private final File[] dirs;

  ExtensionLoaderAction(File[] dirs) {
    this.dirs = dirs;
  }

  public ExtensionClassLoader run() throws Exception {
    return new ExtensionClassLoader(dirs);
  }
}
