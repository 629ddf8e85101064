package com.ibm.net.ssl;

import java.security.cert.X509Certificate;

/**
 * A trust manager of this package's API: chains are trusted or not.
 */
public interface X509TrustManager {
    boolean isClientTrusted(X509Certificate[] chain);

    boolean isServerTrusted(X509Certificate[] chain);

    X509Certificate[] getAcceptedIssuers();
}
