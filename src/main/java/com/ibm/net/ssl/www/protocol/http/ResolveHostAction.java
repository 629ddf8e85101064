/*
 * Resolves a host name to an InetAddress as a privileged action; the connection argument is not
 * kept, and an UnknownHostException passes out of run.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.InetAddress;
import java.security.PrivilegedExceptionAction;

/**
 * Resolves a host name.
 */
class ResolveHostAction implements PrivilegedExceptionAction<InetAddress> {
    private final String host;

    ResolveHostAction(SecureHttpURLConnection connection, String host) {
        this.host = host;
    }

    public InetAddress run() throws Exception {
        return InetAddress.getByName(host);
    }
}
