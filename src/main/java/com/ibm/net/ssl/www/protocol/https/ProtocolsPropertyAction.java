/*
 * Reads the enabled-protocols system property inside a privileged block; readProtocols of
 * HttpsConnection splits the returned string into the list that onConnect passes to
 * setEnabledProtocols, or keeps socket defaults when it is empty.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class ProtocolsPropertyAction implements PrivilegedAction {

    private final HttpsConnection connection;

    ProtocolsPropertyAction(HttpsConnection connection) {
	this.connection = connection;
    }

    public Object run() {
	return System.getProperty(decodeLiteral("'g(P\021ac.O\026 p3L\021"));
    }

 /**
 * Decodes a literal stored XOR-encoded with a five-value key.
 */
    private static java.lang.String decodeLiteral(String name) {
      char[] toDecode = name.toCharArray();
      int i = 0, l = toDecode.length;

      do {
          // The key value used for each character depends only on its index modulo five.
          toDecode[i] ^= (i % 5 == 0 ? 79 : (i % 5 == 1) ? 19 : (i % 5 == 2) ? 92 : (i % 5 == 3) ? 32 : 98);
          i += 1;
      } while (i < l);
      return new String(toDecode);
    }
}
