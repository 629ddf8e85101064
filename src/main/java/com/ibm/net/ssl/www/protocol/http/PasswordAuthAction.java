/*
 * Holds the six values of one credentials request and, when run as a privileged action, passes
 * them in the same order to Authenticator.requestPasswordAuthentication and returns its answer,
 * which is null when no default authenticator is set or it gives none.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.security.PrivilegedAction;

/**
 * Asks the default java.net.Authenticator for credentials.
 */
class PasswordAuthAction implements PrivilegedAction<PasswordAuthentication> {
    private final String host;
    private final InetAddress address;
    private final int port;
    private final String protocol;
    private final String prompt;
    private final String scheme;

    PasswordAuthAction(String host, InetAddress address, int port, String protocol, String prompt, String scheme) {
        this.host = host;
        this.address = address;
        this.port = port;
        this.protocol = protocol;
        this.prompt = prompt;
        this.scheme = scheme;
    }

    public PasswordAuthentication run() {
        return Authenticator.requestPasswordAuthentication(host, address, port, protocol, prompt, scheme);
    }
}
