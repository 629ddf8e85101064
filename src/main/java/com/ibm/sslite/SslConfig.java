package com.ibm.sslite;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The configuration of SSL connections: cipher suites, protocols, client
 * authentication, options, the certificate sources that present keys, and
 * the callbacks through which the peer's chain is decided. Subclasses
 * override the callbacks.
 */
public class SslConfig implements Cloneable
{
    /** The cipher suites the engine knows; a suite's id is its index. */
    static final String[] CIPHER_SUITES = {
        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
        "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
        "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
        "TLS_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_RSA_WITH_AES_256_CBC_SHA256",
        "TLS_RSA_WITH_AES_128_CBC_SHA",
        "TLS_AES_256_GCM_SHA384",
        "TLS_AES_128_GCM_SHA256",
        "TLS_CHACHA20_POLY1305_SHA256"
    };

    /**
     * The protocol names: the first protocol (TLSv1.2), the second (TLSv1.3),
     * the third (the engine's own default set, named SSL or TLS), and Default
     * for the first and second together.
     */
    static final String[] PROTOCOLS = { "TLSv1.2", "TLSv1.3", "SSL", "TLS", "Default" };

    /** Option 1: the session timeout in seconds. */
    public static final int OPTION_SESSION_TIMEOUT = 1;

    protected boolean debug;
    public boolean blocking = true;
    protected boolean firstProtocolEnabled = true;
    protected boolean secondProtocolEnabled = true;
    protected boolean thirdProtocolEnabled;
    protected boolean clientAuthRequested;

    private int[] enabledSuites;
    private int sessionTimeout = 86400;
    List<SslProtocolBase> sources = new ArrayList<>();
    // key material loaded into this configuration: a SessionCodec, a
    // PasswordStore, a FileReference and a PathReference
    SslProtocolBase[] material = new SslProtocolBase[4];

    public SslConfig()
    {
        enabledSuites = new int[CIPHER_SUITES.length];
        for (int i = 0; i < enabledSuites.length; i++)
            enabledSuites[i] = i;
    }

    public static String cipherName(int id)
    {
        return id >= 0 && id < CIPHER_SUITES.length ? CIPHER_SUITES[id] : "SSL_NULL_WITH_NULL_NULL";
    }

    static int cipherId(String name)
    {
        for (int i = 0; i < CIPHER_SUITES.length; i++)
            if (CIPHER_SUITES[i].equals(name))
                return i;
        return -1;
    }

    /**
     * Enables the cipher suites of a list separated by white space.
     *
     * @throws SslAlertException reason 1 for a name the engine doesn't know
     */
    public void setCipherSuiteList(String list) throws SslAlertException
    {
        StringTokenizer tokens = new StringTokenizer(list);
        int[] ids = new int[tokens.countTokens()];
        for (int i = 0; i < ids.length; i++)
            if ((ids[i] = cipherId(tokens.nextToken())) < 0)
                throw new SslAlertException(1);
        enabledSuites = ids;
    }

    public String[] getCipherSuiteList()
    {
        String[] names = new String[enabledSuites.length];
        for (int i = 0; i < names.length; i++)
            names[i] = CIPHER_SUITES[enabledSuites[i]];
        return names;
    }

    public String[] getSupportedCipherSuites()
    {
        return CIPHER_SUITES.clone();
    }

    public String[] getSupportedProtocols()
    {
        return PROTOCOLS.clone();
    }

    /**
     * The protocols the JDK engine is to negotiate for the enabled ones.
     */
    String[] engineProtocols()
    {
        List<String> names = new ArrayList<>();
        if (firstProtocolEnabled || thirdProtocolEnabled)
            names.add("TLSv1.2");
        if (secondProtocolEnabled || thirdProtocolEnabled)
            names.add("TLSv1.3");
        return names.toArray(new String[0]);
    }

    /**
     * Adds a source of own chains and trusted certificates.
     */
    public void addCertificateSource(SslProtocolBase source)
    {
        sources.add(source);
    }

    public void setSessionCodec(SessionCodec codec)
    {
        material[0] = codec;
    }

    public void setPasswordStore(PasswordStore store)
    {
        material[1] = store;
    }

    public void setFileReference(FileReference reference)
    {
        material[2] = reference;
    }

    public void setPathReference(PathReference reference)
    {
        material[3] = reference;
    }

    /**
     * The certificate sources and the loaded key material, for the keys.
     */
    List<SslProtocolBase> keySources()
    {
        List<SslProtocolBase> all = new ArrayList<>(sources);
        for (SslProtocolBase m : material)
            if (m != null)
                all.add(m);
        return all;
    }

    /**
     * Whether the loaded key material verifies the chain: it is trusted by
     * this configuration whatever the callbacks decide.
     */
    boolean materialVerifies(SslRecord chain, boolean isServerChain)
    {
        for (SslProtocolBase m : material)
            if (m != null && m.verifyChain(chain, isServerChain))
                return true;
        return false;
    }

    public void setOption(int option, int value) throws SslAlertException
    {
        if (option != OPTION_SESSION_TIMEOUT || value < 0)
            throw new SslAlertException(1);
        sessionTimeout = value;
    }

    public int getOption(int option) throws SslAlertException
    {
        if (option != OPTION_SESSION_TIMEOUT)
            throw new SslAlertException(1);
        return sessionTimeout;
    }

    public Object clone() throws CloneNotSupportedException
    {
        SslConfig copy = (SslConfig) super.clone();
        copy.sources = new ArrayList<>(sources);
        copy.material = material.clone();
        return copy;
    }

    /**
     * Called when the peer's chain is about to be decided, with the session
     * being established; false refuses the session.
     */
    protected boolean beginHandshake(Object o, SSLiteSession session)
    {
        return true;
    }

    /**
     * Called once a handshake has completed.
     */
    protected boolean processHandshakeData(Object o, SSLiteSession session, byte[] data)
    {
        return true;
    }

    /**
     * Decides the server's chain in client mode: some certificate source must verify it.
     */
    protected boolean verifyServerCertificate(Object o, SslRecord chain)
    {
        return verifyWithSources(chain, true);
    }

    /**
     * Decides the client's chain in server mode: some certificate source must verify it.
     */
    protected boolean verifyCertificateChain(Object o, SslRecord chain)
    {
        return verifyWithSources(chain, false);
    }

    /**
     * Decides whether a peer without a certificate chain is accepted.
     */
    protected boolean verifyPeerChain(Object o)
    {
        return false;
    }

    private boolean verifyWithSources(SslRecord chain, boolean isServerChain)
    {
        for (SslProtocolBase source : sources)
            if (source.verifyChain(chain, isServerChain))
                return true;
        return false;
    }
}
