package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Whether connections are kept alive: http.keepAlive, or null.
 */
class KeepAliveEnabledAction implements PrivilegedAction<String> {
    public String run() {
        return System.getProperty("http.keepAlive");
    }
}
