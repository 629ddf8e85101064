package com.ibm.jsse;

import java.security.PrivilegedAction;

/**
 * Reads the debug property for the certificate trust manager.
 */
class TrustManagerDebugAction implements PrivilegedAction {
  public Object run() {
    return System.getProperty("wren.debug");
  }
}
