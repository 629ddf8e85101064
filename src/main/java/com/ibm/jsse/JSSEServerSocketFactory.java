/*
 * Makes server sockets for a JsseSslContext: each create call builds a ConfiguredSSLServerSocket
 * with the result of config.copy() rather than the shared context, while the cipher suite lists
 * are read from the shared context itself.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Creates ConfiguredSSLServerSockets with the context's configuration.
 */
final class JSSEServerSocketFactory extends SSLServerSocketFactory {

    /**
     * Backlog used when the caller gives none; 50 is also the java.net.ServerSocket default.
     */
    private static final int DEFAULT_BACKLOG = 50;

    private final JsseSslContext config;

    JSSEServerSocketFactory(JsseSslContext config) {
        this.config = config;
    }

    /**
     * The default suites are whatever the context has enabled at the time of the call.
     */
    public String[] getDefaultCipherSuites() {
        return config.getEnabledCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return config.getSupportedCipherSuites();
    }

    public ServerSocket createServerSocket(int port) throws IOException {
        return new ConfiguredSSLServerSocket(port, DEFAULT_BACKLOG, config.copy());
    }

    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return new ConfiguredSSLServerSocket(port, backlog, config.copy());
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
        return new ConfiguredSSLServerSocket(port, backlog, address, config.copy());
    }
}
