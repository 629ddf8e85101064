/*
 * Carries a connection, host and port so that HttpConnection.callConnectDirect can run as a
 * privileged action; run returns null and lets any exception from that call pass out.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedExceptionAction;

/**
 * Opens the connection's plain socket to the host (a proxy).
 */
class ConnectPrivilegedAction implements PrivilegedExceptionAction<Object> {
    private final HttpConnection connection;
    private final String host;
    private final int port;

    ConnectPrivilegedAction(HttpConnection connection, String host, int port) {
        this.connection = connection;
        this.host = host;
        this.port = port;
    }

    public Object run() throws Exception {
        HttpConnection.callConnectDirect(connection, host, port);
        return null;
    }
}
