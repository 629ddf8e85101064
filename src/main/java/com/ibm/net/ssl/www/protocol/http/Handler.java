/*
 * Maps http URLs to a new SecureHttpURLConnection on each open, and gives HttpConnection's default
 * port for URLs that name none.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The http URL handler: opens SecureHttpURLConnections.
 */
public class Handler extends URLStreamHandler {
    protected URLConnection openConnection(URL url) throws IOException {
        return new SecureHttpURLConnection(url, null, -1);
    }

    protected int getDefaultPort() {
        return HttpConnection.HTTP_DEFAULT_PORT;
    }
}
