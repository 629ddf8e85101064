package com.ibm.net.ssl.www.protocol.https;

import java.net.URL;

/**
 * Supplies credentials for an authentication scheme when the
 * java.net.Authenticator gives none; registered with
 * SecureHttpURLConnection.setProxyAuthHandler.
 */
public interface CredentialHandler {
    /**
     * Whether this handler answers for the scheme (such as "Basic").
     */
    boolean supportsScheme(String scheme);

    /**
     * The Base64 encoded "user:password" for the URL (of the proxy, for
     * proxy authentication) and realm, or null.
     */
    String getCredentials(URL url, String scheme, String realm);
}
