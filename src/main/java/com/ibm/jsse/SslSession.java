/*
 * Identity, creation time, validity, suite, protocol and peer come straight from the wrapped
 * SSLiteSession. Certificate chains are converted by JsseSslContext on each call, application
 * values live in a private map, and invalidate and getSessionContext both go to the owning
 * SessionCache.
 */
package com.ibm.jsse;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

import com.ibm.sslite.SSLiteSession;

/**
 * The javax.net.ssl view of an engine session, kept in a SessionCache.
 */
final class SslSession implements SSLSession {

    final SSLiteSession sslSession;
    final SessionCache cache;
    final JsseSslContext context;
    SslSession next;
    byte[] id;
    long lastAccessed;
    /**
     * A plain HashMap with no locking here; putValue replaces an earlier value of the same name.
     */
    private final Map<String, Object> values = new HashMap<>();

    SslSession(SSLiteSession session, SessionCache cache, JsseSslContext context) {
        this.sslSession = session;
        this.cache = cache;
        this.context = context;
        // Starts at the creation time; getLastAccessedTime returns this field, so it changes only
        // when other code writes it.
        lastAccessed = session.getCreationTime();
    }

    public byte[] getId() {
        return sslSession.getId();
    }

    public SSLSessionContext getSessionContext() {
        return cache;
    }

    public long getCreationTime() {
        return sslSession.getCreationTime();
    }

    public long getLastAccessedTime() {
        return lastAccessed;
    }

    /**
     * Removal is done by the cache; isValid still asks the engine session.
     */
    public void invalidate() {
        cache.removeSession(this);
    }

    public boolean isValid() {
        return sslSession.isValid();
    }

    public void putValue(String name, Object value) {
        values.put(name, value);
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    public void removeValue(String name) {
        values.remove(name);
    }

    public String[] getValueNames() {
        return values.keySet().toArray(new String[0]);
    }

    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        Certificate[] chain = JsseSslContext.toJavaCertificateChain(sslSession.inbound);
        // A null chain means the peer sent none, reported as the checked exception the SSLSession
        // contract uses.
        if (chain == null)
            throw new SSLPeerUnverifiedException("peer not authenticated");
        return chain;
    }

    public Certificate[] getLocalCertificates() {
        return JsseSslContext.toJavaCertificateChain(sslSession.outbound);
    }

    public javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
        javax.security.cert.X509Certificate[] chain = JsseSslContext.toJsseX509Chain(sslSession.inbound);
        if (chain == null)
            throw new SSLPeerUnverifiedException("peer not authenticated");
        return chain;
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        // Element 0 is the peer's own certificate; an unauthenticated peer throws
        // SSLPeerUnverifiedException from getPeerCertificates.
        return ((X509Certificate) getPeerCertificates()[0]).getSubjectX500Principal();
    }

    public Principal getLocalPrincipal() {
        Certificate[] chain = getLocalCertificates();
        // Null when this side sent no chain.
        return chain == null ? null : ((X509Certificate) chain[0]).getSubjectX500Principal();
    }

    public String getCipherSuite() {
        return sslSession.getCipherSuite();
    }

    public String getProtocol() {
        return sslSession.getProtocol();
    }

    public String getPeerHost() {
        return sslSession.getPeerHost();
    }

    public int getPeerPort() {
        return sslSession.getPeerPort();
    }

    public int getPacketBufferSize() {
        // Both sizes are constants, the same whatever suite or protocol was negotiated; 16709
        // exceeds the 16384 application size by 325 bytes.
        return 16709;
    }

    public int getApplicationBufferSize() {
        return 16384;
    }
}
