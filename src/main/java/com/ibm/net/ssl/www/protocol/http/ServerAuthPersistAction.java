package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Whether server authentication details are checked on the responses that
 * follow (wren.http.serverAuthPersist, true by default).
 */
class ServerAuthPersistAction implements PrivilegedAction<Boolean> {
    public Boolean run() {
        return Boolean.valueOf(System.getProperty("wren.http.serverAuthPersist", "true"));
    }
}
