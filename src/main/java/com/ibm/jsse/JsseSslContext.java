package com.ibm.jsse;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import com.ibm.net.ssl.KeyManagerAdapter;
import com.ibm.net.ssl.KeyManagerBridge;
import com.ibm.net.ssl.TrustManagerAdapter;
import com.ibm.net.ssl.TrustManagerBridge;
import com.ibm.sslite.SSLiteSession;
import com.ibm.sslite.SslAlertException;
import com.ibm.sslite.SslConfig;
import com.ibm.sslite.SslRecord;

/*
 * Concrete implementation of <code>SslConfig</code> behind the JSSE
 * SSLContext: cipher suites, protocols, client authentication and the
 * certificate checks done through the key and trust managers.
 */

final class JsseSslContext extends SslConfig {

    // The session caches.
    SessionCache clientSessions;
    SessionCache serverSessions;

    // Certificate Source from the KeyManager(s)
    KeyManager[] keyManagers;

    // Certificate Verifier from the TrustManager(s)
    TrustManager[] trustManagers;

    // The SecureRandom of this SSLContext; it does not serve a purpose.
    SecureRandom random;

    // 0 = none, 1 = want, 2 = need
    private byte clientAuthMode = 0;

    // Cached default instance, see getDefault.
    private static JsseSslContext defaultInstance;

    /*
     * Initial debugger enablement state
     */
    private static boolean isDebugEnabled;
    static {
    	String prop = (String)AccessController.doPrivileged(new
    	    SystemPropertyAction());
                if(prop != null)
            isDebugEnabled = prop.equalsIgnoreCase(decodeString("r?#I"));
    }

    /**
     * Protocol modes
     */
    private final int modeDefault = 0;
    private final int modeFirstOnly = 20; // only the first protocol
    private final int modeSecondOnly = 30; // only the second protocol
    private final int modeThirdOnly = 31; // only the third protocols
    private final int modeAll = 10; // all protocols

    private final int[] suiteModes = {
        modeFirstOnly, modeSecondOnly, modeThirdOnly, modeThirdOnly, modeAll, modeDefault
    };

    /*
     * Supported Protocols
     */
    private final String[] protocolNames = {decodeString("R\001\005Zd(\177"),decodeString("R\001\005Zd(~"),decodeString("U\036\032"),decodeString("R\001\005"),decodeString("B(0M j9"),decodeString("B(0M j9")
    };

    /*
     * Cipher Suites
     */
           static final String[] cipherSuiteNames = {
            decodeString("R\001\005s\020E\011\036i\012T\036\027s\002O\031\036s\024C\036\011\036`0\022\021o\030Y\036\036mf>y"),
            decodeString("R\001\005s\020E\011\036i\012T\036\027s\002O\031\036s\024C\036\011\035g>\022\021o\030Y\036\036mg3{"),
            decodeString("R\001\005s\020E\011\036i\012T\036\027s\002O\031\036s\026N\014\025d\0244}\011|\032J\024g\037e3\022\005d\0244x`"),
            decodeString("R\001\005s\021N\010\011~\006G\022\001e\001N\022\027i\006Y\177c\032\012A\016\033s\006N\014e\024a"),

            decodeString("R\001\005s\021N\010\011~\006G\022\001e\001N\022\027i\006Y|d\024\012A\016\033s\006N\014d\031c"),
            decodeString("R\001\005s\021N\010\011~\006G\022\001e\001N\022\025d\024E\005\027\036eY\035\031`\0147~f\031\012U\005\027\036`0"),
            decodeString("R\001\005s\020E\011\036i\012T\036\027s\002O\031\036s\024C\036\011\036`0\022\025n\026Y\036\036mf>y"),
            decodeString("R\001\005s\020E\011\036i\012T\036\027s\002O\031\036s\024C\036\011\035g>\022\025n\026Y\036\036mg3{"),
            decodeString("R\001\005s\021N\010\011~\006G\022\001e\001N\022\027i\006Y\177c\032\012E\017\025s\006N\014d\031c"),
            decodeString("R\001\005s\021N\010\011~\006G\022\001e\001N\022\027i\006Y|d\024\012E\017\025s\006N\014d\031c"),
            decodeString("R\001\005s\020E\011\036i\012T\036\027s\002O\031\036s\024C\036\011\036`0\022\025n\026Y\036\036m"),
            decodeString("R\001\005s\020E\011\036i\012T\036\027s\002O\031\036s\024C\036\011\035g>\022\025n\026Y\036\036m"),
            decodeString("R\001\005s\021N\010\011~\006G\022\001e\001N\022\027i\006Y\177c\032\012E\017\025s\006N\014"),
            decodeString("R\001\005s\021N\010\011~\006G\022\001e\001N\022\027i\006Y|d\024\012E\017\025s\006N\014"),
            decodeString("R\001\005s\020E\011\036i\012C\016\022\177\024Y\032\037x\035Y\014\023\177\0127\177ns\022E\000\011\177\035G\177c\032"),
            decodeString("R\001\005s\007U\014\011{\034R\005\011m\020U\022d\031cY\012\025a\012U\005\027\037m2"),
            decodeString("R\001\005s\007U\014\011{\034R\005\011m\020U\022g\036mY\012\025a\012U\005\027\036`0"),
            decodeString("R\001\005s\007U\014\011{\034R\005\011m\020U\022d\031cY\016\024o\012U\005\027\036`0"),
            decodeString("R\001\005s\007U\014\011{\034R\005\011m\020U\022g\036mY\016\024o\012U\005\027"),
	    
            decodeString("R\001\005s\024C\036\011\036`0\022\021o\030Y\036\036mf>y"),
            decodeString("R\001\005s\024C\036\011\035g>\022\021o\030Y\036\036mg3{"),
            decodeString("R\001\005s\026N\014\025d\0244}\011|\032J\024g\037e3\022\005d\0244x`")
    };

    JsseSslContext() {

        // Create the session caches.
        clientSessions = new SessionCache();
        clientSessions.setCacheSize(0);

        serverSessions = new SessionCache();
        serverSessions.setCacheSize(1);

        // Set the debug state.
        debug = isDebugEnabled;

        // Set the suite flags to defaults
        setSuiteFlags(modeDefault);

        // Set the default cipher suites
        setEnabledCipherSuites(cipherSuiteNames);
    }

    /*
     * Instantiate an instance of the component
     */
    JsseSslContext(int suiteFlags) {
        // Create the session cache.
        clientSessions = new SessionCache();
        clientSessions.setCacheSize(0);

        serverSessions = new SessionCache();
        serverSessions.setCacheSize(1);
        // Set the debug state.
        debug = isDebugEnabled;

        // Set the suite flags
        setSuiteFlags(suiteFlags);

        // Set the default cipher suites
        setEnabledCipherSuites(cipherSuiteNames);
    }

    /**
     * Convert an SSLite cert chain                     
     * to a JSSE flavor of certs.                       
     *
     * @param   the SSLite cert chain to be converted    
     * @return  the converted JSSE certificate chain     
     */ 
    static final X509Certificate[] toJsseX509Chain(SslRecord link)
    { 
                X509Certificate[] certs = null;

                if (link == null) {
                        return null;
                } else {
                        int count = 1;
                        SslRecord tmp = link;
                        SslRecord next;

                        // Get the cert chain depth
                        for (tmp = link; ((next = tmp.getNext()) != null) &&
                                 (tmp != next); tmp = next)
                                count++;

                        certs = new X509Certificate[count];

                        // Build X509 certificates from chain link records
                        try {
                                for (int i=0; i<count; i++) {
                                        certs[i] =
                                                X509Certificate.getInstance(link.getEncoded());
                                        link = link.getNext();
                                }
                        } catch (CertificateException exc) {
                                if(isDebugEnabled)
                                        exc.printStackTrace();
                                return null;
                        }
                }

                return certs;
    }  
                            
        
    /**
     * Convert an SSLite cert chain     
     * to a JSSE flavor of certs.       
     *
     * @param   the SSLite cert chain to be converted    
     * @return  the converted JSSE certificate chain     
     */
    static final Certificate[] toJavaCertificateChain(SslRecord link)
    {
                Certificate[] certs = null;
                if (link == null)
                        return null;
                else {
                        int count = 1;
                        SslRecord tmp = link;
                        SslRecord next;

                        // Get the cert chain depth
                        for (tmp = link; ((next = tmp.getNext()) != null) &&
							(tmp != next); tmp = next)
                                count++;                
        
                        certs = new java.security.cert.X509Certificate[count];
        
                        // Build X509 certificates from chain link records  
                        try {
                            for (int i=0; i<count; i++) {
                                certs[i] = (java.security.cert.X509Certificate)CertificateFactory.getInstance(decodeString("^cc\034l")).generateCertificate(new ByteArrayInputStream(link.getEncoded()));
                                link = link.getNext();         
                            }
                        } catch (java.security.cert.CertificateException exc) {
                                if(isDebugEnabled)
                                        exc.printStackTrace();               
                                return null;
                        }
                }

                return certs;
    }


    /**
     * Obtains the default instance of the JsseSslContext,
     * built from the default key and trust manager factories.
     */
    static synchronized JsseSslContext getDefault(){

    	// If defaultInstance is non-null we are done.
    	if (defaultInstance != null) {
    	    return defaultInstance;
    	}
    	
        try { 
            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
            trustFactory.init((KeyStore)null);
            
            KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
            keyFactory.init(null, null);
            
            JsseSslContext tmpDefaultInstance = new JsseSslContext();
            tmpDefaultInstance.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(),null);
            defaultInstance = tmpDefaultInstance;
            
        } catch (Exception exc) {
        	throw new RuntimeException(decodeString("B(0M j9v\177\006Jm5C;r(.Xue\"#@1&#9Xud(vE;o9?M9o73Ho&")+exc.getMessage());
        }
            
    	return defaultInstance;
    }
    
    /**
     * Set the enabled cipher suites. Null entries are skipped.
     *
     * Note: it would be more efficient if SslConfig  
     *       just took the array as input.
     *
     * Throws IllegalArgumentException if any cipher suite is not defined.
     */
    final void setEnabledCipherSuites(String[] enabledSuites) {

        int prefixItems = 0;

        StringBuffer buffer = new StringBuffer();
        for(int c = 0; c < enabledSuites.length; c++) {
            boolean found = false;

            if(enabledSuites[c] != null)
            {
                for(int i = 0; i < cipherSuiteNames.length; i++)
                {
                    if(enabledSuites[c].compareTo(cipherSuiteNames[i]) == 0)
                    {
                        buffer.append(enabledSuites[c]).append(" ");
                        found = true;
                        break;
                    }
                }

                if(!found)
                {
                    throw new IllegalArgumentException(enabledSuites[c]);
                }
            }
        }

        try {
            setCipherSuiteList(buffer.toString());
        } catch (SslAlertException exc) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * A copy of this configuration for one socket, made with clone(); the
     * session caches stay shared.
     */
    JsseSslContext copy() {
        try {
            return (JsseSslContext) clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    /**
     * Return a list of the currently enabled cipher suites.
     */
    final String[] getEnabledCipherSuites() {
        return getCipherSuiteList();
    }

    /**
     * Return the names of the currently enabled protocols.
     */
    final synchronized String[] getEnabledProtocols() {

        String[] suites = null;
        try {
            Vector suiteVector = new Vector();
            if (firstProtocolEnabled) {
                suiteVector.add(decodeString("R\001\005Zd(\177"));
            }
            if (secondProtocolEnabled) suiteVector.add(decodeString("R\001\005Zd(~"));
            if (thirdProtocolEnabled) {
                suiteVector.add(decodeString("U\036\032"));
                suiteVector.add(decodeString("R\001\005"));
                if (firstProtocolEnabled && secondProtocolEnabled) suiteVector.add(decodeString("B(0M j9"));
            } else {
                if (firstProtocolEnabled && secondProtocolEnabled) suiteVector.add(decodeString("B(0M j9"));
            }

            if(isDebugEnabled)
                System.out.println(decodeString("C#7N9c)v\\'i99O:j>l\014")+suiteVector.toString());   
            suites = (String[])(suiteVector.toArray(new String[0]));
        } catch (Exception exc) {
            System.out.println(decodeString("C#7N9c)v\\'i99O:j>vO:s!2\014;i9vN0&!?_!c)"));
        }
        return suites;
    }

    /**
     * Sets the enabled protocols.
     */
    final void setEnabledProtocols(String[] enabledProtocols) throws IllegalArgumentException {

        int suiteMode = 0;

        if (enabledProtocols == null)
            throw new IllegalArgumentException(decodeString("V?9X:e\":\0149o>\"\014<um8Y9j"));

        StringBuffer buffer = new StringBuffer();
        boolean found = false;
        for(int i = 0; i < enabledProtocols.length; i++)
        {
            for(int p = 0; p < protocolNames.length; p++)
            {
                if(enabledProtocols[i].equals(protocolNames[p]))
                {
                    buffer.append(enabledProtocols[i]).append(" ");
                    found = true;
                    break;
                }
            }

            if(!found)
                throw new IllegalArgumentException(enabledProtocols[i]);
            else
                found = false;
        }

        StringTokenizer tokens = new StringTokenizer(buffer.toString());

        //set the Protocol Flags, all those of the names given
        boolean[] enabled = new boolean[3];
        synchronized (this) {
        while(tokens.hasMoreTokens()) {
            String token = tokens.nextToken();

            for(int i = 0; i < protocolNames.length; i++)
                if(token.equals(protocolNames[i]))
                    suiteMode = suiteModes[i];

            setSuiteFlags(suiteMode);
            firstProtocolEnabled = enabled[0] |= firstProtocolEnabled;
            secondProtocolEnabled = enabled[1] |= secondProtocolEnabled;
            thirdProtocolEnabled = enabled[2] |= thirdProtocolEnabled;
        }
        } // end synchronized (this)
    }

    /**
     * Select "Client Auth Mode: Need"                           
     *                                                            
     * @param  desired state (true = need/false = don't care)    
     */
    public void setNeedClientAuth(boolean mode) {
        clientAuthMode = mode ?
            (byte) 2 : (byte) 0;
        if (clientAuthMode != 0)
            clientAuthRequested = true;
        else
            clientAuthRequested = false;
    }

    /**
     * Determine if 'Need Auth' option is selected
     * @return  result as boolean
     */
    public boolean getNeedClientAuth() {
        return clientAuthMode == 2;
    }

    /**
     * Select "Desired Client Auth Mode: Want"
     * @param  desired state (true = want/false = don't care)
     */
    public void setWantClientAuth(boolean mode) {
        clientAuthMode = mode ?
            (byte) 1 : (byte) 0;
        if(clientAuthMode == 0)
            clientAuthRequested = false;
        else
            clientAuthRequested = true;
    }

    /**
     * Determine if 'Want Auth' option is selected
     * @return  result as boolean
     */
    public boolean getWantClientAuth() {
        return clientAuthMode == 1;
    }

    /**
     * Initializes the <code>SSLContext</code> managers
     * for the server certificates and verifiers.
     * @see javax.net.ssl.SSLContext#init
     */
    final void init(KeyManager[] km, TrustManager[] tm, SecureRandom sr)
        throws KeyManagementException {

        keyManagers = km;
        trustManagers = tm;

        // Configure the key source
        for (int i = 0; km != null && i < km.length; i++) {
            if (km[i] != null) {
                if (km[i] instanceof KeyStoreKeyManager) {
                    addCertificateSource(((KeyStoreKeyManager)km[i]).sslStore);
                }else if(km[i] instanceof KeyManagerAdapter) {
                    Object kmo = ((KeyManagerAdapter)km[i]).getWrapped();
                    if(kmo instanceof KeyManagerBridge)
                    {
                        Object mgr = ((KeyManagerBridge)kmo).getWrapped();
                        if(mgr instanceof KeyStoreKeyManager)
                            addCertificateSource(((KeyStoreKeyManager)mgr).sslStore);
                        else
                            addCertificateSource(new KeyManagerCertificateSource((X509KeyManager)km[i], null, sr));
                    }else if(kmo instanceof com.ibm.net.ssl.X509KeyManager) {
                        addCertificateSource(new KeyManagerCertificateSource((X509KeyManager)km[i], null, sr));
                    }else {
                        throw new KeyManagementException();
                    }                    
                }else if(km[i] instanceof X509KeyManager){
                    addCertificateSource(new KeyManagerCertificateSource((X509KeyManager)km[i], null, sr));
                }else{ 
                    throw new KeyManagementException();
                }
            }
        }

        // Configure the certificate verifier
        for (int i = 0; tm != null && i < tm.length; i++) {
            if (tm[i] != null) {
                if (tm[i] instanceof CertificateTrustManager) {
                    addCertificateSource(((CertificateTrustManager)tm[i]).verifier);
                }else if(tm[i] instanceof TrustManagerAdapter) {
                    Object tmo = ((TrustManagerAdapter)tm[i]).getWrapped();

		    if(tmo instanceof TrustManagerBridge)
                    {
                        Object mgr = ((TrustManagerBridge)tmo).getWrapped();
                        if(mgr instanceof CertificateTrustManager)
                            addCertificateSource(((CertificateTrustManager)mgr).verifier);
                        else
                            addCertificateSource(new KeyManagerCertificateSource(null, (X509TrustManager)tm[i], sr));
                    }else if(tmo instanceof com.ibm.net.ssl.X509TrustManager) {
                        addCertificateSource(new KeyManagerCertificateSource(null, (X509TrustManager)tm[i], sr));
                    }else {
                        throw new KeyManagementException();
                    }
                }else if(tm[i] instanceof X509TrustManager){
                    addCertificateSource(new KeyManagerCertificateSource(null, (X509TrustManager)tm[i], sr));
                }else {
                    throw new KeyManagementException();
                }

            }
        }
        return;
    }


    // *** CALLBACKS from SslConfig ***

    /**
     * Notifies the callback to start the handshake encoding                      
     *                                                                            
     * @param   the instance (socket) which is being handshaken                   
     * @param   the current session about to be established                      
     * @return  boolean result (true, if socket can use session, false otherwise) 
     */
    protected boolean beginHandshake(Object o, SSLiteSession currentSession) {

        if (debug)
            System.out.println(decodeString("d(1E;N,8H&n,=Io&")+o+"");
        /*
         * Every beginHandshake needs to determine if the socket can use
         * the session.
         */
        authType = toAuthType(currentSession.getCipherSuite());

        return ((JsseSocket)o).enableSessionCreation;
    }

    /**
     * Notifies the callback to handshaking data localized in the session.
     *
     * @param  the instance (socket) which is being handshaken
     * @param  the current session
     * @param  misc. handshaking data
     * @return result as boolean
     */
    protected boolean processHandshakeData(Object o,
        SSLiteSession currentSession, byte[] data) {
        if (debug)
            System.out.println(decodeString("v?9O0u>\036M;b>>M>c\0117X4<m")+o+"");
        return (((JsseSocket)o).notifyHandshakeCompleted(currentSession));
    }

    // The authentication type
    private String authType;

    /**
     * Returns the trust managers of the platform's default trust manager
     * factory, or null if they cannot be obtained.
     */
    private TrustManager[] defaultTrustManagers() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore)null);
            return factory.getTrustManagers();
        } catch (Exception exc) {
            if (debug)
                exc.printStackTrace();
            return null;
        }
    }

    /**
     * Verify a certificate chain with the trust managers: the server chain
     * in client mode, the client chain in server mode. Without any key and
     * trust managers the chain is verified with the platform's default
     * trust managers.
     */
    protected boolean verifyServerCertificate(Object o, SslRecord trustChain) {

        if (debug)
            System.out.println(decodeString("p($E3\177\0363^#c?\025I'r$0E6g93\026u")+o+"");

        TrustManager[] trustManagers = this.trustManagers;
        if (keyManagers == null && trustManagers == null) {
            trustManagers = defaultTrustManagers();
        }
        java.security.cert.X509Certificate[] chain = toCertChain(trustChain);

        if (((JsseSocket)o).useClientMode) {
            //client-mode, verify server chain

            for (int i=0; trustManagers != null && i<trustManagers.length; i++) {
                if (trustManagers[i] instanceof CertificateTrustManager) {
                    try {
                        ((CertificateTrustManager)trustManagers[i]).checkServerTrusted(chain,authType);
                        return true;
                    } catch (java.security.cert.CertificateException exc) {
                        continue;
                    }
	        } else if (trustManagers[i] instanceof X509TrustManager) {
		    try {

                		((X509TrustManager)trustManagers[i]).checkServerTrusted(chain,authType);
                        return true;
                    } catch (java.security.cert.CertificateException exc) {
                        continue;
                    }
		}
            }
            // No TrustManager recognized us
            return false;

        }else {
                //server-mode, verify client cert chain

                for (int i=0; trustManagers != null && i<trustManagers.length; i++) { 
                    if (trustManagers[i] instanceof CertificateTrustManager) {
                        try {  
                           ((CertificateTrustManager)trustManagers[i]).checkClientTrusted(chain,authType);
                           return true;
                        } catch (java.security.cert.CertificateException exc) {
                           continue;
                        }
		    } else if (trustManagers[i] instanceof X509TrustManager) {
			try {
                    		((X509TrustManager)trustManagers[i]).checkClientTrusted(chain,authType);
                        	return true;

                    	} catch (java.security.cert.CertificateException exc) {
                        	continue;
                    	}
		    }
                }
        }
        // No TrustManager recognized us
        return false;
    }

    /**
     * Verify the peer without a certificate chain: in client mode the
     * trust managers are asked with an empty chain, in server mode it
     * passes only if client authentication is merely wanted.
     */
    protected boolean verifyPeerChain(Object o) {

        if (debug)
            System.out.println(decodeString("p($E3\177\0353I'E%7E;<m")+o+"");

        if (((JsseSocket)o).useClientMode) {

            //client-mode, verify servers peer list

            if (debug)
                System.out.println(decodeString("p($E3\177$8Kugm%I'p($\014\"o9>C rm7\0146c?\"E3o.7X0&.>M<h"));

            for (int i=0; trustManagers != null && i<trustManagers.length; i++) {

                if (trustManagers[i] instanceof X509TrustManager) {
                    try {     
                        ((X509TrustManager)trustManagers[i]).checkServerTrusted(null,authType);
                        return true;
                    } catch (java.security.cert.CertificateException exc) {
                        continue;
                    }
                }
            }
            // No TrustManager recognized us
            return false;

        }else {

                if (clientAuthMode == 1) return true;
        }
        // No TrustManager recognized us
        return false;
    }


    /**
     * Verify a certificate chain with the trust managers: the server chain
     * in client mode, the client chain in server mode unless client
     * authentication is merely wanted.
     */
    protected boolean verifyCertificateChain(Object o, SslRecord trustChain) {

        if (debug)
            System.out.println(decodeString("p($E3\177\0163^!o+?O4r(\025D4o#l\014")+o+"");
            
                
        java.security.cert.X509Certificate[] chain = toCertChain(trustChain);

        if (((JsseSocket)o).useClientMode) {

            //client-mode, verify server chain

            for (int i=0; trustManagers != null && i<trustManagers.length; i++) {
                if (trustManagers[i] instanceof CertificateTrustManager) {       
                    try {
                        ((CertificateTrustManager)trustManagers[i]).checkServerTrusted(chain,authType);
                        return true;
                    } catch (java.security.cert.CertificateException exc) {
                        continue;
                    }
	        } else if (trustManagers[i] instanceof X509TrustManager) {
		    try {
                        ((X509TrustManager)trustManagers[i]).checkServerTrusted(chain,authType);
                        	return true;
                    } catch (java.security.cert.CertificateException exc) {
                        continue;
                    }
		}
            }
            // No TrustManager recognized us
            return false;

        } else {

            // server-mode, verify client chain, not required if client auth is only wanted and none came
            if (clientAuthMode == 1 && chain == null) return true;

                for (int i=0; trustManagers != null && i<trustManagers.length; i++) {

                    if (trustManagers[i] instanceof CertificateTrustManager) {
                        try {
                           ((CertificateTrustManager)trustManagers[i]).checkClientTrusted(chain,authType);
                           return true;
                        } catch (java.security.cert.CertificateException exc) {
                           continue;
                        }
		    } else if (trustManagers[i] instanceof X509TrustManager) {
			try {
                        ((X509TrustManager)trustManagers[i]).checkClientTrusted(chain,authType);
                        return true;
                    	} catch (java.security.cert.CertificateException exc) {
                        	continue;
                    	}
		    }
                }
        }
        // No TrustManager recognized us
        return false;
    }



    /** Verify a cert chain in the current 
     *  session.
     *
     * @param  the instance (socket) to be notified
     * @param  the cert chain to be checked
     *          upon notification.
     * @param  an SSLite alert exception,
     *         containing alert information
     * @return boolean result
     */
    protected boolean verifyChainWithContext(Object o, SslRecord trustChain,
        SslRecord peerChain, SslAlertException alertException) {

        if (debug)
            System.out.println(decodeString("p($E3\177\016>M<h\032?X=E\"8X0~9l\014")+o+"");
        
        java.security.cert.X509Certificate[] chain = toCertChain(trustChain);

        if (((JsseSocket)o).useClientMode) {

            //client-mode, verify server chain

            for (int i=0; trustManagers != null && i<trustManagers.length; i++) {
                if (trustManagers[i] instanceof CertificateTrustManager) {       
                    try {
                        ((CertificateTrustManager)trustManagers[i]).checkServerTrusted(chain,authType);
                        return true;
                    } catch (java.security.cert.CertificateException exc) {
                        continue;
                    }
	        } else if (trustManagers[i] instanceof X509TrustManager) {
		    try {
                        ((X509TrustManager)trustManagers[i]).checkServerTrusted(chain,authType);
                        return true;
                    } catch (java.security.cert.CertificateException exc) {
                        continue;
                    }
		}
            }
            // No TrustManager recognized us
            return false;

        } else {

                for (int i=0; trustManagers != null && i<trustManagers.length; i++) {
                    if (trustManagers[i] instanceof CertificateTrustManager) {       
                                try {
                                  ((CertificateTrustManager)trustManagers[i]).checkClientTrusted(chain,authType);
                                  return true;
                                } catch (java.security.cert.CertificateException exc) {
                                  continue;
                                }
		    } else if (trustManagers[i] instanceof X509TrustManager) {
			try {
                            ((X509TrustManager)trustManagers[i]).checkClientTrusted(chain,authType);
                        	return true;
                    	    } catch (java.security.cert.CertificateException exc) {
                                continue;
                            }
                    }
                }
        }
        // No TrustManager recognized us
        return false;

    }

    /**
     * Convert an SSLite cert chain
     * to a JDK flavor of certs.
     *
     * @param the certificate chain to be converted
     * @return the converted JDK certificate chain
     */
    private java.security.cert.X509Certificate[] toCertChain(SslRecord link) {
                                
        java.security.cert.X509Certificate[] certs = null;
        if (link == null)
            return null;
        else {
            int count = 1;
            SslRecord tmp = link;
            SslRecord next;

            // Get the cert chain depth
            for (tmp = link; ((next = tmp.getNext()) != null) && 
                                  (tmp != next); tmp = next)
                count++;                      
        
            certs = new java.security.cert.X509Certificate[count];

            // Build X509 certificates from chain link records  
            try {   
                CertificateFactory cf = CertificateFactory.getInstance(decodeString("^cc\034l"));
                for (int i=0; i<count; i++) {
                    certs[i] = (java.security.cert.X509Certificate)cf.generateCertificate(new ByteArrayInputStream(link.getEncoded()));
                    link = link.getNext();
                }
            }catch (Exception e) {
                if (debug) {
                    e.printStackTrace();
                }
            }
        }
        return certs;
    }

    /**
     * Convert the SSLite cipher string to authentication
     */
    private String toAuthType(String cipher){

        String authType = null;

        if(cipher.indexOf(decodeString("C\016\022d\020Y\037\005m"))!=-1)
            authType = decodeString("C\016\022d\020Y\037\005m");
        else if(cipher.indexOf(decodeString("B\005\023s\007U\014"))!=-1)
            authType = decodeString("B\005\023s\007U\014");
        else if(cipher.indexOf(decodeString("C\016\022d\020Y\010\025h\006G"))!=-1)
            authType = decodeString("C\016\022d\020Y\010\025h\006G");
        else if(cipher.indexOf(decodeString("R\001\005s\007U\014\011"))!=-1)
            authType = decodeString("T\036\027");
        else {
            if(debug)
                System.out.println(decodeString("g8\"Dur4&Ius#=B:q#vJ:tm5E%n($\014&s$\"Iu")+cipher);
            authType = decodeString("S\003\035b\032Q\003");
        }             

        return authType;
    }

    private void setSuiteFlags(int suiteMode){

        switch (suiteMode) {
            case modeDefault:
                firstProtocolEnabled = true;
                secondProtocolEnabled = true;
                thirdProtocolEnabled = false;
                break;    
            case modeAll:
                firstProtocolEnabled = true;
                secondProtocolEnabled = true;
                thirdProtocolEnabled = true;
                break;
            case modeFirstOnly:
                firstProtocolEnabled = true;
                secondProtocolEnabled = false;
                thirdProtocolEnabled = false;
                break;
            case modeSecondOnly:
                firstProtocolEnabled = false;
                secondProtocolEnabled = true;
                thirdProtocolEnabled = false;
                break;
            case modeThirdOnly:
                firstProtocolEnabled = false;
                secondProtocolEnabled = false;
                thirdProtocolEnabled = true;
                break;
        }
    } 
private static String decodeString(String myString) {
    char[] cse = myString.toCharArray();
    int len = cse.length;
    int i = 0;
    // Each character is XORed with a key picked by its position
    do {
        char c = cse[i];
        int key = 0;
        switch (i % 5) {
            case 1 :
                key = 0x4d;
                break;
            case 0 :
                key = 6;
                break;
            case 2 :
                key = 0x56;
                break;
            case 3 :
                key = 0x2c;
                break;
            default :
                key = 0x55;
        }
        cse[i] = (char) (c ^ key);
        i++;
    } while (i < len);
    return new String(cse);
}


}
