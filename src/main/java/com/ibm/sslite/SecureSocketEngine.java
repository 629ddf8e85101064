package com.ibm.sslite;

import java.io.IOException;

/**
 * The server side of the handshake, over an accepted socket.
 */
final class SecureSocketEngine extends SslEngine
{
    SecureSocketEngine(SslSocket socket, boolean keepOpen, SslConfig config, boolean nonBlocking)
        throws IOException
    {
        super(socket, keepOpen, config, false, socket.getPort());
    }
}
