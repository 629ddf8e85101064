package com.ibm.net.ssl.www.protocol.http;

/**
 * A response stream over a connection that may be kept alive.
 */
interface KeepAliveStream {
    /**
     * Reads the rest of the response into memory, if it is at hand, so
     * that the connection is free.
     */
    boolean buffer();
}
