/*
 * The reverse of KeyManagerAdapter: each call forwards to the wrapped javax.net.ssl manager. The
 * choose methods add the arguments that API needs, and getWrapped returns the inner manager.
 */
package com.ibm.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Presents a javax.net.ssl key manager as a key manager of this package.
 */
public class KeyManagerBridge implements X509KeyManager {
    private final javax.net.ssl.X509KeyManager wrapped;

    public KeyManagerBridge(javax.net.ssl.X509KeyManager wrapped) {
        this.wrapped = wrapped;
    }

    public Object getWrapped() {
        return wrapped;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return wrapped.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String keyType, Principal[] issuers) {
        // The single key type becomes a one-element array, and the socket is passed as null, so a
        // wrapped manager that chooses by socket gets none.
        return wrapped.chooseClientAlias(new String[] {keyType}, issuers, null);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return wrapped.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers) {
        // Also null for the socket, for the same reason.
        return wrapped.chooseServerAlias(keyType, issuers, null);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return wrapped.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return wrapped.getPrivateKey(alias);
    }
}
