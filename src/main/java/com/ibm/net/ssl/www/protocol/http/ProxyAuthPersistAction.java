package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Whether proxy authentication details are checked on the responses that
 * follow (wren.http.proxyAuthPersist, true by default).
 */
class ProxyAuthPersistAction implements PrivilegedAction<Boolean> {
    public Boolean run() {
        return Boolean.valueOf(System.getProperty("wren.http.proxyAuthPersist", "true"));
    }
}
