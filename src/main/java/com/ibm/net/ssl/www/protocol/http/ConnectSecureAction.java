package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedExceptionAction;

/**
 * Opens the connection through its own socket creation (for HTTPS, the
 * tunnel through the proxy).
 */
class ConnectSecureAction implements PrivilegedExceptionAction<Object> {
    private final HttpConnection connection;
    private final String host;
    private final int port;

    ConnectSecureAction(HttpConnection connection, String host, int port) {
        this.connection = connection;
        this.host = host;
        this.port = port;
    }

    public Object run() throws Exception {
        connection.connect(host, port);
        return null;
    }
}
