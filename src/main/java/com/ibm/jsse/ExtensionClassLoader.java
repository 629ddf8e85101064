/*
 * Creates a class loader whose classpath is each entry found inside a list of directories named by
 * a system property. parseClassPath splits the property into directories, createClassLoader builds
 * the loader under doPrivileged via ExtensionLoaderAction, and the constructor expands each
 * directory into one URL per entry through JsseBootstrap.toURL. With no parent loader, lookups
 * delegate only to the bootstrap loader.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;
import java.util.Vector;

class ExtensionClassLoader extends URLClassLoader {
  private File[] jars;

  
  public static ExtensionClassLoader createClassLoader() throws IOException {
    File[] files = parseClassPath();

    try {		
      return (ExtensionClassLoader)AccessController.doPrivileged( new ExtensionLoaderAction( files ) );
    } catch( PrivilegedActionException pae ) {
      // Unwraps the exception thrown inside the action and rethrows it as an IOException.
      throw ( IOException )pae.getException();
    }
  }
  
  public ExtensionClassLoader(File[] dirs) throws IOException {
    // A null parent leaves the bootstrap loader as the only delegate.
    super(toURLs(dirs), null, JsseBootstrap.getHandlerFactory());
    jars = dirs;
  }

  private static File[] parseClassPath() {
    String paths = System.getProperty(decryptString("\006\007?\001'\024\015.Am\030\007)"));
    File[] jars;
    if (paths != null) {
      // StringTokenizer drops empty segments, so "a::b" gives two directories, and countTokens
      // sizes the array exactly.
      StringTokenizer st = new StringTokenizer(paths, File.pathSeparator);
      jars = new File[st.countTokens()];
      for (int i = 0; i < jars.length; i++)
        jars[i] = new File(st.nextToken());
    } else {
      jars = new File[0];
    }
    return jars;
  }

  private static URL[] toURLs(File[] dirs) throws IOException {
    Vector urls = new Vector();
    for (int i = 0; i < dirs.length; i++) {
      // list() returns null for a missing or unreadable directory, which is then skipped; every
      // entry, not only jar files, becomes a URL.
      String[] sub = dirs[i].list();
      if (sub != null) {
        for (int j = 0; j < sub.length; j++) {
          urls.add(JsseBootstrap.toURL(new File(dirs[i], sub[j])));
        }
      }
    }
    URL[] result = new URL[urls.size()];
    urls.copyInto(result);
    return result;
  }
  // XORs each character with a repeating five-value key
  private static String decryptString(String s) {
    char[] chars = s.toCharArray();
    int len = chars.length;
    int i = 0;
    do {
      chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 113 : i % 5 == 1 ? 117 : i % 5 == 2 ? 90 : i % 5 == 3 ? 111 : 9));
      i++;
    } while (i < len);
    return new String(chars);
  }
}
