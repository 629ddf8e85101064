package com.ibm.net.ssl.www.protocol.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The response body handed to the user; closing it lets the connection
 * check the authentication details of the response.
 */
class ResponseInputStream extends FilterInputStream {
    private SecureHttpURLConnection connection;

    ResponseInputStream(SecureHttpURLConnection connection, InputStream in) {
        super(in);
        this.connection = connection;
    }

    public void close() throws IOException {
        SecureHttpURLConnection c = connection;
        connection = null;
        if (c != null)
            SecureHttpURLConnection.handleAuth(c, true);
        if (in != null)
            in.close();
    }
}
