package com.ibm.net.ssl.www.protocol.https;

import java.net.Socket;
import java.security.PrivilegedExceptionAction;

/**
 * Opens the plain socket to the connection's proxy, through which the
 * tunnel to the server is made.
 */
class HttpsConnectionAction implements PrivilegedExceptionAction<Socket> {
    private final HttpsConnection connection;

    HttpsConnectionAction(HttpsConnection connection) {
        this.connection = connection;
    }

    public Socket run() throws Exception {
        return new Socket(HttpsConnection.getProxyHost(connection), HttpsConnection.getProxyPortOf(connection));
    }
}
