/*
 * Makes client sockets for a JsseSslContext: each createSocket call builds a JsseSocket with the
 * result of config.copy(), and the suite lists come from the shared context. The public
 * no-argument constructor lets the class be created by name and then uses
 * JsseSslContext.getDefault().
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Creates client-mode JsseSockets with the context's configuration; made
 * with no argument, with this provider's default context.
 */
public final class JSSESocketFactory extends SSLSocketFactory {

    private final JsseSslContext config;

    public JSSESocketFactory() {
        this(JsseSslContext.getDefault());
    }

    JSSESocketFactory(JsseSslContext config) {
        this.config = config;
    }

    public String[] getDefaultCipherSuites() {
        return config.getEnabledCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return config.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over an already connected socket; autoClose tells the new socket whether closing
     * it also closes the underlying one.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return new JsseSocket(socket, host, port, config.copy(), autoClose);
    }

    /**
     * The four plain overloads differ only in how the remote and local endpoints are given; all
     * pass config.copy().
     */
    public Socket createSocket(String host, int port) throws IOException {
        return new JsseSocket(host, port, config.copy());
    }

    public Socket createSocket(InetAddress address, int port) throws IOException {
        return new JsseSocket(address, port, config.copy());
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return new JsseSocket(host, port, localAddress, localPort, config.copy());
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return new JsseSocket(address, port, localAddress, localPort, config.copy());
    }
}
