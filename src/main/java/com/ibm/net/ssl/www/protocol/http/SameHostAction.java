/*
 * Compares the resolved addresses of two host names as a privileged action, writing the answer
 * into the caller's one-element array, since run returns only null.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedAction;

/**
 * Tells whether two host names resolve to the same address.
 */
class SameHostAction implements PrivilegedAction<Object> {
    private final String host1;
    private final String host2;
    private final boolean[] result;

    SameHostAction(String host1, String host2, boolean[] result) {
        this.host1 = host1;
        this.host2 = host2;
        this.result = result;
    }

    public Object run() {
        try {
            // If either name fails to resolve, the hosts count as different, so an unknown name
            // never matches even itself.
            result[0] = InetAddress.getByName(host1).equals(InetAddress.getByName(host2));
        } catch (UnknownHostException e) {
            result[0] = false;
        }
        return null;
    }
}
