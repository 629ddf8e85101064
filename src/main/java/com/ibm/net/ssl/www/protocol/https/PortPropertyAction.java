/*
 * Reads the proxy port system property inside a privileged block and writes it into a one-element
 * array owned by the caller, because readProxyPort ignores the action's return value; the caller's
 * 0 stays when the property is unset.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class PortPropertyAction implements PrivilegedAction {

    private final HttpsConnection connection;
    private final int[] portResult;

    PortPropertyAction(HttpsConnection connection, int[] portResult) {
	this.connection = connection;
	this.portResult=portResult;
    }

    public Object run() {
	// The existence check runs first so an unset property leaves the caller's value alone, while a
	// set but non-numeric value makes Integer.getInteger return its default of 80.
	if (System.getProperty(decodeLiteral("BZ$[!\004^\"D*S~?Y&")) != null) {
	    portResult[0]=Integer.getInteger(decodeLiteral("BZ$[!\004^\"D*S~?Y&"), 80).intValue();
}
	return null;
    }

 /**
 * Decodes a literal stored XOR-encoded with a five-value key.
 */
    private static java.lang.String decodeLiteral(String name) {
      char[] toDecode = name.toCharArray();
      int i = 0, l = toDecode.length;

      do {
          toDecode[i] ^= (i % 5 == 0 ? 42 : (i % 5 == 1) ? 46 : (i % 5 == 2) ? 80 : (i % 5 == 3) ? 43 : 82);
          i += 1;
      } while (i < l);
      return new String(toDecode);
    }
}
