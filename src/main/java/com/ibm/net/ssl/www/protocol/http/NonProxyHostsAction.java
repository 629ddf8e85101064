package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * The hosts reached without proxy for the connection's protocol
 * (http.nonProxyHosts, ...), separated by '|'.
 */
class NonProxyHostsAction implements PrivilegedAction<String> {
    private final HttpConnection connection;

    NonProxyHostsAction(HttpConnection connection) {
        this.connection = connection;
    }

    public String run() {
        return System.getProperty(connection.url.getProtocol() + ".nonProxyHosts");
    }
}
