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
    SessionCache primarySessions;
    SessionCache secondarySessions;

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
            isDebugEnabled = prop.equalsIgnoreCase(decodeString(""));
    }

    /**
     * Protocol modes
     */
    private final int modeDefault = 0;
    private final int modeB = 20; // only the first protocol
    private final int modeC = 30; // only the second protocol
    private final int modeD = 31; // only the third protocols
    private final int modeAll = 10; // all protocols

    private final int[] suiteModes = {
    };

    /*
     * Supported Protocols
     */
    private final String[] protocolNames = {decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString(""),decodeString("")
    };

    /*
     * Cipher Suites
     */
           static final String[] cipherSuiteNames = {
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),

            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
            decodeString(""),
	    
            decodeString(""),
            decodeString(""),
            decodeString("")
    };

    JsseSslContext() {

        // Create the session caches.
        primarySessions = new SessionCache();
        primarySessions.setCacheSize(0);

        secondarySessions = new SessionCache();
        secondarySessions.setCacheSize(1);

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
        primarySessions = new SessionCache();
        primarySessions.setCacheSize(0);

        secondarySessions = new SessionCache();
        secondarySessions.setCacheSize(1);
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
    static final X509Certificate[] toJsseX509Chain(SslRecord logRecord)
    { 
                X509Certificate[] certs = null;

                if (logRecord == null) {
                        return null;
                } else {
                        int count = 1;
                        SslRecord tmp = logRecord;
                        SslRecord next;

                        // Get the cert chain depth
                        for (tmp = logRecord; ((next = tmp.getNext()) != null) &&
                                 (tmp != next); tmp = next)
                                count++;

                        certs = new X509Certificate[count];

                        // Build X509 certificates from chain link records
                        try {
                                for (int i=0; i<count; i++) {
                                        certs[i] =
                                                X509Certificate.getInstance(logRecord.getEncoded());
                                        logRecord = logRecord.getNext();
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
    static final Certificate[] toJavaCertificateChain(SslRecord logRecord)
    {
                Certificate[] certs = null;
                if (logRecord == null)
                        return null;
                else {
                        int count = 1;
                        SslRecord tmp = logRecord;
                        SslRecord next;

                        // Get the cert chain depth
                        for (tmp = logRecord; ((next = tmp.getNext()) != null) &&
							(tmp != next); tmp = next)
                                count++;                
        
                        certs = new java.security.cert.X509Certificate[count];
        
                        // Build X509 certificates from chain link records  
                        try {
                            for (int i=0; i<count; i++) {
                                certs[i] = (java.security.cert.X509Certificate)CertificateFactory.getInstance(decodeString("")).generateCertificate(new ByteArrayInputStream(logRecord.getEncoded()));
                                logRecord = logRecord.getNext();         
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
            String algorithm = null;
            TrustManagerFactory localTmPlus = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
            localTmPlus.init((KeyStore)null);
            
            KeyManagerFactory localKmPlus = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
            localKmPlus.init(null, null);
            
            JsseSslContext tmpDefaultInstance = new JsseSslContext();
            tmpDefaultInstance.init(localKmPlus.getKeyManagers(), localTmPlus.getTrustManagers(),null);
            defaultInstance = tmpDefaultInstance;
            
        } catch (Exception exc) {
        	throw new RuntimeException(decodeString("")+exc.getMessage());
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
                    String errStr = enabledSuites[c];

                    throw new IllegalArgumentException(errStr);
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
                suiteVector.add(decodeString(""));
            }
            if (secondProtocolEnabled) suiteVector.add(decodeString(""));
            if (thirdProtocolEnabled) {
                suiteVector.add(decodeString(""));
                suiteVector.add(decodeString(""));
                if (firstProtocolEnabled && secondProtocolEnabled) suiteVector.add(decodeString(""));
            } else {
                if (firstProtocolEnabled && secondProtocolEnabled) suiteVector.add(decodeString(""));
            }

            if(isDebugEnabled)
                System.out.println(decodeString("")+suiteVector.toString());   
            suites = (String[])(suiteVector.toArray(new String[0]));
        } catch (Exception exc) {
            System.out.println(decodeString(""));
        }
        return suites;
    }

    /**
     * Sets the enabled protocols.
     */
    final void setEnabledProtocols(String[] enabledProtocols) throws IllegalArgumentException {

        int suiteMode = 0;

        if (enabledProtocols == null)
            throw new IllegalArgumentException(decodeString(""));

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

        //set the Protocol Flags
        synchronized (this) {
        while(tokens.hasMoreTokens()) {
            String token = tokens.nextToken();

            for(int i = 0; i < protocolNames.length; i++)
                if(token.equals(protocolNames[i]))
                    suiteMode = suiteModes[i];

            setSuiteFlags(suiteMode);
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
            System.out.println(decodeString("")+o+"");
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
            System.out.println(decodeString("")+o+"");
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
            System.out.println(decodeString("")+o+"");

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
            System.out.println(decodeString("")+o+"");

        if (((JsseSocket)o).useClientMode) {

            //client-mode, verify servers peer list

            if (debug)
                System.out.println(decodeString(""));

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
            System.out.println(decodeString("")+o+"");
            
                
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

            // server-mode, verify client chain, not required if client auth is only wanted
            if (clientAuthMode == 1) return true;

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
            System.out.println(decodeString("")+o+"");
        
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
    private java.security.cert.X509Certificate[] toCertChain(SslRecord logRecord) {
                                
        java.security.cert.X509Certificate[] certs = null;
        if (logRecord == null)
            return null;
        else {
            int count = 1;
            SslRecord tmp = logRecord;
            SslRecord next;

            // Get the cert chain depth
            for (tmp = logRecord; ((next = tmp.getNext()) != null) && 
                                  (tmp != next); tmp = next)
                count++;                      
        
            certs = new java.security.cert.X509Certificate[count];

            // Build X509 certificates from chain link records  
            try {   
                CertificateFactory cf = CertificateFactory.getInstance(decodeString(""));
                for (int i=0; i<count; i++) {
                    certs[i] = (java.security.cert.X509Certificate)cf.generateCertificate(new ByteArrayInputStream(logRecord.getEncoded()));
                    logRecord = logRecord.getNext();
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

        if(cipher.indexOf(decodeString(""))!=-1)
            authType = decodeString("");
        else if(cipher.indexOf(decodeString(""))!=-1)
            authType = decodeString("");
        else if(cipher.indexOf(decodeString(""))!=-1)
            authType = decodeString("");
        else if(cipher.indexOf(decodeString(""))!=-1)
            authType = decodeString("");
        else {
            if(debug)
                System.out.println(decodeString("")+cipher);
            authType = decodeString("");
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
            case modeB:
                firstProtocolEnabled = true;
                secondProtocolEnabled = false;
                thirdProtocolEnabled = false;
                break;
            case modeC:
                firstProtocolEnabled = false;
                secondProtocolEnabled = true;
                thirdProtocolEnabled = false;
                break;
            case modeD:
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
