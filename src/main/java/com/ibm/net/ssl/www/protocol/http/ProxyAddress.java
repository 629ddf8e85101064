package com.ibm.net.ssl.www.protocol.http;

/**
 * The proxy host and port given to a connection (host null for none).
 */
class ProxyAddress {
    final String host;
    final int port;

    ProxyAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    int getDefaultPort() {
        return HttpConnection.HTTP_DEFAULT_PORT;
    }
}
