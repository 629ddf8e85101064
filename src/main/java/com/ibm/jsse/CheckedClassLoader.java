/*
 * Builds a URLClassLoader over a path taken from a system property and, on each class load, has
 * the installed SecurityManager check access to the class's package before delegating.
 * createClassLoader splits the property value with JsseBootstrap.parsePath and builds the loader
 * inside AccessController.doPrivileged through LoaderCreationAction; URLs are handled by
 * JsseBootstrap's shared handler factory.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;

class CheckedClassLoader extends URLClassLoader {
  
  public static ClassLoader createClassLoader(ClassLoader parent) throws IOException {
    String path = System.getProperty(decryptString("Cg%A\010Wy!\\U\032e![N"));
    // An unset property yields an empty array rather than null, so the action always receives an
    // array.
    File[] files = ( path == null ) ? ( new File[ 0 ] ) : ( JsseBootstrap.parsePath( path ) );
    
    return (CheckedClassLoader)AccessController.doPrivileged( new LoaderCreationAction( path, files, parent ) );
  }


  CheckedClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent, JsseBootstrap.getHandlerFactory());
  }

  public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
    int last = name.lastIndexOf('.');
    if (last != -1) {
      SecurityManager sm = System.getSecurityManager();
      if (sm != null) {
        // Names without a dot are in the default package and skip the check; a denied package
        // makes checkPackageAccess throw SecurityException before any delegation.
        sm.checkPackageAccess(name.substring(0, last));
      }
    }
    return super.loadClass(name, resolve);
  }
  // XORs each character with a repeating five-value key
  private static String decryptString(String s) {
    char[] chars = s.toCharArray();
    int len = chars.length;
    int i = 0;
    // The input must be non-empty, because the do-while reads chars[0] before comparing with len.
    do {
      chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 52 : i % 5 == 1 ? 21 : i % 5 == 2 ? 64 : i % 5 == 3 ? 47 : 38));
      i++;
    } while (i < len);
    return new String(chars);
  }
}
