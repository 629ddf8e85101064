package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * The user agent set by http.agent, or null.
 */
class UserAgentAction implements PrivilegedAction<String> {
    public String run() {
        return System.getProperty("http.agent");
    }
}
