package com.ibm.jsse;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Creates the class loader of the directories and jars of the class path
 * property, over the given parent.
 */
class LoaderCreationAction implements PrivilegedAction<CheckedClassLoader> {
  private final File[] files;
  private final ClassLoader parent;

  LoaderCreationAction(String path, File[] files, ClassLoader parent) {
    this.files = files;
    this.parent = parent;
  }

  public CheckedClassLoader run() {
    return new CheckedClassLoader(JsseBootstrap.toURLs(files), parent);
  }
}
