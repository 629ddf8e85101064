/*
 * Reads one system property inside a privileged block for readDefaultHost of HttpsConnection,
 * which replaces a null or empty result with a fixed fallback; the property name is decoded at run
 * time by decodeLiteral.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class DefaultHostPropertyAction implements PrivilegedAction {

    private final HttpsConnection connection;

    DefaultHostPropertyAction(HttpsConnection connection) {
         this.connection = connection;
    }

    public Object run() {
	return System.getProperty(decodeLiteral(""));
    }

 /**
 * Decodes a literal stored XOR-encoded with a five-value key.
 */
    private static java.lang.String decodeLiteral(String name) {
      char[] toDecode = name.toCharArray();
      int i = 0, l = toDecode.length;

      do {
          // Each character is combined with one of five key values chosen by its index modulo
          // five, so the key pattern repeats every five characters.
          toDecode[i] ^= (i % 5 == 0 ? 68 : (i % 5 == 1) ? 110 : (i % 5 == 2) ? 95 : (i % 5 == 3) ? 102 : 116);
          i += 1;
      } while (i < l);
      return new String(toDecode);
    }
}
