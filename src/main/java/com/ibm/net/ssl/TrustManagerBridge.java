/*
 * Turns the wrapped manager's javax.net.ssl exceptions into true or false; getWrapped returns the
 * inner manager.
 */
package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Presents a javax.net.ssl trust manager as a trust manager of this package;
 * chains are checked with the RSA auth type.
 */
public class TrustManagerBridge implements X509TrustManager {
    private final javax.net.ssl.X509TrustManager wrapped;

    public TrustManagerBridge(javax.net.ssl.X509TrustManager wrapped) {
        this.wrapped = wrapped;
    }

    public Object getWrapped() {
        return wrapped;
    }

    public boolean isClientTrusted(X509Certificate[] chain) {
        try {
            wrapped.checkClientTrusted(chain, "RSA");
            return true;
        } catch (CertificateException e) {
            // Only CertificateException becomes false; unchecked exceptions from the wrapped
            // manager propagate to the caller.
            return false;
        }
    }

    public boolean isServerTrusted(X509Certificate[] chain) {
        try {
            wrapped.checkServerTrusted(chain, "RSA");
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return wrapped.getAcceptedIssuers();
    }
}
