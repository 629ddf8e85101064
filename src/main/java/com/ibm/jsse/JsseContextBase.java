package com.ibm.jsse;

import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;

/**
 * The SSLContextSpi base of the provider's contexts, which offer sockets
 * and server sockets but no SSLEngine.
 */
public abstract class JsseContextBase extends SSLContextSpi {

    protected SSLEngine engineCreateSSLEngine() {
        throw new UnsupportedOperationException("SSLEngine is not supported by this provider");
    }

    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        return engineCreateSSLEngine();
    }
}
