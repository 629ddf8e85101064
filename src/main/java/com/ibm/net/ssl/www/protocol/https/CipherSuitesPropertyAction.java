/*
 * Reads one system property, whose name is decoded at run time from a literal, inside a privileged
 * block; readCipherSuites of HttpsConnection runs it through AccessController.doPrivileged and
 * splits the returned string into the enabled cipher-suite list.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class CipherSuitesPropertyAction implements PrivilegedAction {

    private final HttpsConnection connection;

    CipherSuitesPropertyAction(HttpsConnection connection) {
	this.connection = connection;
    }

    public Object run() {
	return System.getProperty(decodeLiteral("N~->3\010i0>(Cx\012;)Ro*"));
    }

 /**
 * Decodes a literal stored XOR-encoded with a five-value key.
 */
    private static java.lang.String decodeLiteral(String name) {
      char[] toDecode = name.toCharArray();
      int i = 0, l = toDecode.length;

      do {
          // The key value is picked by index modulo five, so index 5 reuses the key of index 0;
          // the same code restores the text because applying the same value twice cancels out.
          toDecode[i] ^= (i % 5 == 0 ? 38 : (i % 5 == 1) ? 10 : (i % 5 == 2) ? 89 : (i % 5 == 3) ? 78 : 64);
          i += 1;
      } while (i < l);
      return new String(toDecode);
    }
}
