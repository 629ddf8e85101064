package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The SSL side of an SslSocket: its connection (protocol), which has run
 * the handshake once the engine is built, and the streams over it.
 */
abstract class SslEngine
{
    static final int STATE_OPEN = 2;
    static final int STATE_CLOSED = 4;

    int state;
    final SslConnection protocol;
    int mode = SslSocket.MODE_DEFAULT;
    boolean restricted;
    private InputStream in;
    private OutputStream out;

    SslEngine(SslSocket socket, boolean keepOpen, SslConfig config, boolean client, int port)
        throws IOException
    {
        protocol = new SslConnection(socket, keepOpen, config, client, port);
        state = STATE_OPEN;
    }

    void shutdown() throws IOException
    {
        state = STATE_CLOSED;
        protocol.close();
    }

    synchronized InputStream inputStream() throws IOException
    {
        if (in == null)
            in = new SslInputStream(protocol);
        return in;
    }

    synchronized OutputStream outputStream() throws IOException
    {
        if (out == null)
            out = new SslOutputStream(protocol);
        return out;
    }

    SSLiteSession session()
    {
        return protocol.session;
    }
}
