/*
 * Reads one system property, named by a masked constant, as a PrivilegedAction so it can run under
 * AccessController.doPrivileged. BaseHttpConnection's static initializer takes the result as its
 * encoding and falls back when the result is null or invalid.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction {
	public Object run() {	
		return System.getProperty(decodeString("P24/_O4%1_B.2.\025N.6"));
	}
	
    // Reverses the XOR masking of string constants; the first character is always processed.
    private static String decodeString(String str) {
        char[] data=str.toCharArray();
        int length=data.length;
        int i = 0;
        do {
            switch (i%5) {
            case 0: data[i]^=39; break;
            case 1: data[i]^=64; break;
            case 2: data[i]^=81; break;
            case 3: data[i]^=65; break;
            default: data[i]^=113;
            }
            i++;
        } while (i < length);
        return new String(data);
    }

}
