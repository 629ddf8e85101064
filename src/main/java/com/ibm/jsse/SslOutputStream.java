/*
 * Output side of a JsseSocket: every write or flush first calls socket.initConnection() and then
 * forwards to socket.connection's output stream, looked up again on each call.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The output stream of a JsseSocket; its first use runs the handshake.
 */
final class SslOutputStream extends OutputStream {

    private final JsseSocket socket;

    SslOutputStream(JsseSocket socket) {
        this.socket = socket;
    }

    private OutputStream stream() throws IOException {
        socket.initConnection();
        return socket.connection.getOutputStream();
    }

    public void write(int b) throws IOException {
        stream().write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        stream().write(b, off, len);
    }

    public void flush() throws IOException {
        stream().flush();
    }

    /**
     * Closes the whole socket, so the input stream and the connection close too.
     */
    public void close() throws IOException {
        socket.close();
    }
}
