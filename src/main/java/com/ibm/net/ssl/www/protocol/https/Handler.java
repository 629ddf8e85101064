/*
 * Maps https URLs to a new SecureHttpsURLConnection on each open, and reports 443 as the port for
 * URLs that name none.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The https URL handler: opens HttpsURLConnections over HttpsConnection.
 */
public class Handler extends URLStreamHandler {
    protected URLConnection openConnection(URL url) throws IOException {
        return new SecureHttpsURLConnection(url);
    }

    protected int getDefaultPort() {
        return 443;
    }
}
