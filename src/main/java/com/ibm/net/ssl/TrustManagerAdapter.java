/*
 * Turns the wrapped manager's true or false into the javax.net.ssl contract: false becomes a
 * CertificateException, and authType is not passed on.
 */
package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Presents a trust manager of this package as a javax.net.ssl trust manager.
 */
public class TrustManagerAdapter implements javax.net.ssl.X509TrustManager {
    private final X509TrustManager wrapped;

    public TrustManagerAdapter(X509TrustManager wrapped) {
        this.wrapped = wrapped;
    }

    public Object getWrapped() {
        return wrapped;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!wrapped.isClientTrusted(chain))
            throw new CertificateException("client chain is not trusted");
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!wrapped.isServerTrusted(chain))
            throw new CertificateException("server chain is not trusted");
    }

    public X509Certificate[] getAcceptedIssuers() {
        return wrapped.getAcceptedIssuers();
    }
}
