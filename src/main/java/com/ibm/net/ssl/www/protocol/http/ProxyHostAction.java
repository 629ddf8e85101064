package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * The proxy host for the connection's protocol: http.proxyHost, https.proxyHost, ...
 */
class ProxyHostAction implements PrivilegedAction<String> {
    private final HttpConnection connection;

    ProxyHostAction(HttpConnection connection) {
        this.connection = connection;
    }

    public String run() {
        return System.getProperty(connection.url.getProtocol() + ".proxyHost");
    }
}
