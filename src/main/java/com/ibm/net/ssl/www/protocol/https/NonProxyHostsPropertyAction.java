/*
 * Reads the non-proxy-hosts system property, whose name is decoded at run time, inside a
 * privileged block; readNonProxyHosts of HttpsConnection splits the result into a lower-cased host
 * table that is read again on every isNonProxyHost call.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class NonProxyHostsPropertyAction implements PrivilegedAction {

    private final HttpsConnection connection;

    NonProxyHostsPropertyAction(HttpsConnection connection) {
         this.connection = connection;
    }

    public Object run() {
	return System.getProperty(decodeLiteral("eV=\001\\#L&\037\177\177M1\010gbQ=\002"));
    }

 /**
 * Decodes a literal stored XOR-encoded with a five-value key.
 */
    private static java.lang.String decodeLiteral(String name) {
      char[] toDecode = name.toCharArray();
      int i = 0, l = toDecode.length;

      do {
          // The key repeats with period five, so characters at indexes 0, 5, 10 and so on use the
          // same key value.
          toDecode[i] ^= (i % 5 == 0 ? 13 : (i % 5 == 1) ? 34 : (i % 5 == 2) ? 73 : (i % 5 == 3) ? 113 : 47);
          i += 1;
      } while (i < l);
      return new String(toDecode);
    }
}
