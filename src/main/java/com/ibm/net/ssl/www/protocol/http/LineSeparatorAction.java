package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * The suffix of the default user agent: the Java version.
 */
class LineSeparatorAction implements PrivilegedAction<String> {
    public String run() {
        return System.getProperty("java.version");
    }
}
