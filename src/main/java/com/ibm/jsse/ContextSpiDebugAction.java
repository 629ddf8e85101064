/*
 * Reads one system property whose name is kept masked in the source; decodeString unmasks it on
 * every run, and run returns the value, or null when the property is unset.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class ContextSpiDebugAction implements PrivilegedAction {
  public Object run() {
    return System.getProperty(decodeString("\007\001^=7\024\026Y&~"));
  }

  // XORs each character with a five-value repeating key
  private static String decodeString(String key) {
    char[] lookup = key.toCharArray();
    int shift;
    int limit = lookup.length;
    int sp = 0;
    // With more than one character the first pass only clears shift, so each index is still
    // transformed exactly once, in order.
    if (limit > 1) {
      shift = 1;
    } else {
      shift = 0;
    }
    for (;;) {
      if (shift == 0) {
        // The key value is chosen by index modulo 5: index 7 gives 2, so that character is XORed
        // with 0x3B.
        for (char value = lookup[sp], modulo = (char)(sp % 5);;) {
          switch (modulo)
            {
            case 0:
              value = (char)(value ^ 0x70);
              break;
            case 1:
              value = (char)(value ^ 0x73);
              break;
            case 2:
              value = (char)(value ^ 0x3B);
              break;
            case 3:
              value = (char)(value ^ 0x53);
              break;
            default:
              value = (char)(value ^ 0x19);
              break;
            }
          lookup[sp] = value;
          sp++;
          // limit is never zero once a character is processed, so the inner loop ends after one
          // character and the outer loop stops when sp reaches limit.
          if (limit != 0) {
            shift = 1;
            break;
          }
          if (shift == 0) {
            value = lookup[sp];
            modulo = (char)(sp % 5);
          }
        }
      }
      if (sp >= limit)
        break;
      shift = 0;
    }
    return new String(lookup);
  }
}
