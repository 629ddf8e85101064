package com.ibm.sslite;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * An SSL session of the engine: its id, cipher suite, protocol, the local
 * chain (outbound) and the peer's chain (inbound). Completed sessions are
 * kept in one of two caches, client (0) and server (1); a cache with a size
 * (0: no limit) drops its oldest sessions beyond it, which are then no
 * longer valid.
 */
public class SSLiteSession
{
    private static final List<List<SSLiteSession>> caches = List.of(new ArrayList<>(), new ArrayList<>());
    private static final int[] cacheSizes = new int[2];

    public int cipherId;
    public SslRecord outbound;
    public SslRecord inbound;

    private final SslConfig config;
    private final int cache;
    private final byte[] id;
    private final String protocol;
    private final String peerHost;
    private final int peerPort;
    private final long created = System.currentTimeMillis();
    private boolean valid = true;

    SSLiteSession(SslConfig config, SSLSession session, boolean client)
    {
        this.config = config;
        this.cache = client ? 0 : 1;
        cipherId = SslConfig.cipherId(session.getCipherSuite());
        id = session.getId();
        protocol = session.getProtocol();
        peerHost = session.getPeerHost();
        peerPort = session.getPeerPort();
        outbound = SslRecord.chain(session.getLocalCertificates(), null);
        try
        {
            inbound = SslRecord.chain(session.getPeerCertificates(), null);
        }
        catch (SSLPeerUnverifiedException e)
        {
            inbound = null;
        }
    }

    public static void setCacheSize(int cache, int size) throws SslAlertException
    {
        if (cache < 0 || cache > 1 || size < 0)
            throw new SslAlertException(1);
        synchronized (caches)
        {
            cacheSizes[cache] = size;
            trim(caches.get(cache), size);
        }
    }

    public static int getCacheSize(int cache) throws SslAlertException
    {
        if (cache < 0 || cache > 1)
            throw new SslAlertException(1);
        synchronized (caches)
        {
            return cacheSizes[cache];
        }
    }

    private static void trim(List<SSLiteSession> sessions, int size)
    {
        while (size > 0 && sessions.size() > size)
            sessions.remove(0).valid = false;
    }

    /**
     * Puts this completed session into its cache, from which the sessions
     * that are no longer valid leave.
     */
    void cache()
    {
        synchronized (caches)
        {
            List<SSLiteSession> sessions = caches.get(cache);
            sessions.removeIf(s -> !s.isValid());
            sessions.add(this);
            trim(sessions, cacheSizes[cache]);
        }
    }

    public String getCipherSuite()
    {
        return SslConfig.cipherName(cipherId);
    }

    public byte[] getId()
    {
        return id.clone();
    }

    public String getProtocol()
    {
        return protocol;
    }

    public String getPeerHost()
    {
        return peerHost;
    }

    public int getPeerPort()
    {
        return peerPort;
    }

    public long getCreationTime()
    {
        return created;
    }

    /**
     * Valid until invalidated, dropped from its cache, or older than the
     * session timeout of its configuration.
     */
    public boolean isValid()
    {
        int timeout = config.getOption(SslConfig.OPTION_SESSION_TIMEOUT);
        return valid && (timeout == 0 || System.currentTimeMillis() - created < timeout * 1000L);
    }

    public void invalidate()
    {
        synchronized (caches)
        {
            valid = false;
            caches.get(cache).remove(this);
        }
    }
}
