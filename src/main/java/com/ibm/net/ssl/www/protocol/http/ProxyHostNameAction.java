package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * The proxy host of the older proxyHost property.
 */
class ProxyHostNameAction implements PrivilegedAction<String> {
    ProxyHostNameAction(HttpConnection connection) {
    }

    public String run() {
        return System.getProperty("proxyHost");
    }
}
