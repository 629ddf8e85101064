/*
 * Alias lists, chains and keys pass through unchanged; the javax.net.ssl socket arguments are
 * dropped, and the several key types of a client choice are tried one at a time. getWrapped
 * returns the inner manager so callers can unwrap it.
 */
package com.ibm.net.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Presents a key manager of this package as a javax.net.ssl key manager.
 */
public class KeyManagerAdapter implements javax.net.ssl.X509KeyManager {
    private final X509KeyManager wrapped;

    public KeyManagerAdapter(X509KeyManager wrapped) {
        this.wrapped = wrapped;
    }

    public Object getWrapped() {
        return wrapped;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return wrapped.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        // Tries key types in the caller's order and returns the first non-null alias. For {"EC",
        // "RSA"} with only an RSA key, EC gives null and the RSA alias is returned; null or empty
        // keyTypes give null.
        for (int i = 0; keyTypes != null && i < keyTypes.length; i++) {
            String alias = wrapped.chooseClientAlias(keyTypes[i], issuers);
            if (alias != null)
                return alias;
        }
        return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return wrapped.getServerAliases(keyType, issuers);
    }

    /**
     * The socket is ignored because the wrapped API has no socket parameter.
     */
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return wrapped.chooseServerAlias(keyType, issuers);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return wrapped.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return wrapped.getPrivateKey(alias);
    }
}
