package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * The proxy port for the connection's protocol (http.proxyPort, ...; else
 * proxyPort; else the protocol's default port), put into port[0].
 */
class ProxyPortAction implements PrivilegedAction<Object> {
    private final HttpConnection connection;
    private final int[] port;

    ProxyPortAction(HttpConnection connection, int[] port) {
        this.connection = connection;
        this.port = port;
    }

    public Object run() {
        port[0] = Integer.getInteger(connection.url.getProtocol() + ".proxyPort",
                Integer.getInteger("proxyPort", connection.getDefaultPort()));
        return null;
    }
}
