/*
 * Reads the proxy host system property inside a privileged block; readProxyHost of HttpsConnection
 * turns an empty result into null, and createSocket calls it only when no proxy host was set
 * explicitly.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class ProxyHostPropertyAction implements PrivilegedAction {

    private final HttpsConnection connection;

    ProxyHostPropertyAction(HttpsConnection connection) {
	this.connection = connection;
    }

    public Object run() {
	return System.getProperty(decodeLiteral("(A-lInE+sB9}6oN"));
    }

 /**
 * Decodes a literal stored XOR-encoded with a five-value key.
 */
    private static java.lang.String decodeLiteral(String name) {
      char[] toDecode = name.toCharArray();
      int i = 0, l = toDecode.length;

      do {
          // The five key values are applied in turn by index modulo five.
          toDecode[i] ^= (i % 5 == 0 ? 64 : (i % 5 == 1) ? 53 : (i % 5 == 2) ? 89 : (i % 5 == 3) ? 28 : 58);
          i += 1;
      } while (i < l);
      return new String(toDecode);
    }
}
