package com.ibm.sslite;

import java.io.IOException;

/**
 * The client side of the handshake, over a socket that is not yet secured.
 */
final class PlainSocketEngine extends SslEngine
{
    PlainSocketEngine(SslSocket socket, boolean keepOpen, SslConfig config, int port, boolean nonBlocking)
        throws IOException
    {
        super(socket, keepOpen, config, true, port);
    }
}
