/*
 * Reads one fixed system property inside a privileged action; handed to
 * AccessController.doPrivileged, run reads it under this code's own permissions and returns the
 * value, or null when unset.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction {
  public Object run() {
    return System.getProperty(decryptString("0u\007pR#b\000k\033"));
  }
  // XORs each character with a repeating five-value key
  private static String decryptString(String s) {
    char[] chars = s.toCharArray();
    int len = chars.length;
    int i = 0;
    do {
      chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 71 : i % 5 == 1 ? 7 : i % 5 == 2 ? 98 : i % 5 == 3 ? 30 : 124));
      i++;
    } while (i < len);
    return new String(chars);
  }
}
