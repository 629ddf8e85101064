/*
 * Input side of a JsseSocket: every operation first calls socket.initConnection() and then
 * forwards to socket.connection's input stream, looked up again on each call.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.io.InputStream;

/**
 * The input stream of a JsseSocket; its first use runs the handshake.
 */
final class SslInputStream extends InputStream {

    private final JsseSocket socket;

    SslInputStream(JsseSocket socket) {
        this.socket = socket;
    }

    private InputStream stream() throws IOException {
        socket.initConnection();
        return socket.connection.getInputStream();
    }

    public int read() throws IOException {
        return stream().read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return stream().read(b, off, len);
    }

    public int available() throws IOException {
        return stream().available();
    }

    /**
     * Closes the whole socket, so the output stream and the connection close too.
     */
    public void close() throws IOException {
        socket.close();
    }
}
