package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * The most requests one URL connection makes for redirects and
 * authentication: http.maxRedirects, 20 by default.
 */
class RetryCountAction implements PrivilegedAction<Integer> {
    public Integer run() {
        return Integer.getInteger("http.maxRedirects", SecureHttpURLConnection.DEFAULT_MAX_HOPS);
    }
}
