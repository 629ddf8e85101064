/*
 * Opens, reuses and checks HTTPS connections on top of the HttpConnection base. openConnection
 * either takes a cached connection keyed by URL and socket factory or builds a new one, whose
 * constructor connects at once. createSocket picks a proxy tunnel or a direct SSL socket, and
 * onConnect layers SSL, applies protocol and cipher-suite settings, handshakes, and checks the
 * server name against the certificate. The session field is set by onConnect and the handshake
 * listener and read by the certificate and cipher getters, so those getters need a connection that
 * has passed onConnect. System properties are read through small privileged actions each time they
 * are needed.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.BaseHttpConnection;
import com.ibm.net.ssl.www.protocol.http.HttpConnection;
import com.ibm.security.x509.X500Name;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class HttpsConnection
	extends HttpConnection
	implements HandshakeCompletedListener {

    private static final int DEFAULT_PORT = 443;
    /**
     * A null proxyHost and a proxyPort of 0 mean "not set yet"; createSocket fills them in from
     * system properties on first use.
     */
    private String proxyHost; 
    private int proxyPort; 
    private HostnameVerifier hostnameVerifier;
    private SSLSocketFactory socketFactory;
    /**
     * Replaced on every completed handshake and refreshed from the socket when a cached connection
     * is reused.
     */
    private SSLSession session;

    protected int getDefaultPort() {
        return DEFAULT_PORT;
    }

    /**
     * An empty property is turned into null so that callers need only one test for "no proxy".
     */
    private String readProxyHost() {
	String s = 
	    (String)AccessController.doPrivileged(new ProxyHostPropertyAction(this));
        if (s != null && s.length() == 0)
	    s = null;
        return s;
    }

    private int readProxyPort() {
        // The privileged action returns nothing, so it writes the port into this one-element
        // array; the 0 stays when the property is unset.
        int[] port=new int[] {0};
	AccessController.doPrivileged(new PortPropertyAction(this, port));
        // A negative configured port falls back to the base class default port, not to 443.
        if (port[0] < 0)
	    return super.getDefaultPort();
        return port[0];
    }

    /**
     * Returns null, not an empty array, when the property is unset or empty, so onConnect keeps
     * the socket's own defaults.
     */
    private String[] readCipherSuites() {
        String[] cipherSuites = null;
	String cs = 
	    (String)AccessController.doPrivileged(new CipherSuitesPropertyAction(this));
        if (cs == null || "".equals(cs)) {
            return null;
        }

        Vector suites=new Vector();
	// StringTokenizer skips empty tokens, so repeated delimiters add no blank suite names.
	StringTokenizer st = new StringTokenizer(cs,decodeLiteral("K"));
        while( st.hasMoreElements() ){
            suites.addElement(st.nextElement());
        }

        cipherSuites = new String[suites.size()];
        for (int i=0; i<cipherSuites.length; i++) {
            cipherSuites[i]=(String) suites.elementAt(i);
        }

        return cipherSuites;
    }

    private String[] readProtocols() {
        String[] sslProtocols = null;
	String sp = 
	    (String)AccessController.doPrivileged(new ProtocolsPropertyAction(this));
        if (sp == null || "".equals(sp)) {
            return sslProtocols;
        }

        Vector protocols = new Vector();
	StringTokenizer st = new StringTokenizer(sp,decodeLiteral("K"));
	while (st.hasMoreElements()) {
            protocols.addElement(st.nextElement());
        }

        sslProtocols = new String[protocols.size()];
        for (int i=0; i<sslProtocols.length; i++) {
            sslProtocols[i] = (String) protocols.elementAt(i);
        }

	return sslProtocols;
    }

    /**
     * The property is re-read on every call, so changes take effect on the next check; keys are
     * lower-cased to match the lower-cased lookup in isNonProxyHost.
     */
    private HostTable readNonProxyHosts() {
	HostTable hosts = new HostTable();
	String str = 
	    (String)AccessController.doPrivileged(new NonProxyHostsPropertyAction(this));
	if (str != null) {
	StringTokenizer st = new StringTokenizer(str,decodeLiteral("\033"),false);
	try {
	    while(st.hasMoreTokens()) {
		hosts.put(st.nextToken().toLowerCase(), new Boolean(true));
	    }
	}
	catch (Exception e) {
	    // A failure while filling the table is printed and the hosts added so far are still
	    // returned.
	    e.printStackTrace();
	}
	}         
	return hosts;
    }

    private String readDefaultHost() {
	String dh = 
	  (String)AccessController.doPrivileged(new DefaultHostPropertyAction(this));
        if (dh == null || dh.length() == 0) {
	  dh = decodeLiteral("");
        }
	return dh;
    }

    private HttpsConnection(SSLSocketFactory socketFactory, URL url)
	throws IOException {
	this(socketFactory, url, (String) null, -1);
    }

    /**
     * The socket factory and proxy are stored before connectInternal runs, because createSocket
     * and onConnect read them. If the host cannot be resolved, the host name itself is kept as
     * hostAddress, and a URL without a port (-1) uses 443.
     */
    HttpsConnection(SSLSocketFactory socketFactory, URL url, String proxyHost, int proxyPort)
	throws IOException {
	setSocketFactory(socketFactory);
	if (proxyHost != null)
	    setProxy(proxyHost, proxyPort);
	cached = false;
	try {
	    hostAddress = InetAddress.getByName(url.getHost()).getHostAddress();
	} catch (UnknownHostException unknownhostexception) {
	    hostAddress = url.getHost();
	}
	if (url.getPort() == -1)
	    urlPort = getDefaultPort();
	else
	    urlPort = url.getPort();
	this.url = url;
	connectInternal();
    }

    static HttpConnection openConnection(SSLSocketFactory socketFactory, URL url, HostnameVerifier hostnameVerifier)
	throws IOException {
	return openConnection(socketFactory, url, hostnameVerifier, true);
    }

    static HttpConnection openConnection(SSLSocketFactory socketFactory, URL url, HostnameVerifier hostnameVerifier, boolean useCache)
	throws IOException {
	return openConnection(socketFactory, url, hostnameVerifier, (String) null, -1, useCache);
    }

    static HttpConnection openConnection(SSLSocketFactory socketFactory, URL url, HostnameVerifier hostnameVerifier, String proxyHost, int proxyPort)
	throws IOException {
	return openConnection(socketFactory, url, hostnameVerifier, proxyHost, proxyPort, true);
    }

    /**
     * A cache hit is marked cached so onConnect skips the handshake; a new connection is built
     * with the given proxy, which may be null.
     */
    static HttpConnection openConnection(SSLSocketFactory socketFactory, URL url, HostnameVerifier hostnameVerifier, String proxyHost, int proxyPort, boolean useCache)
	throws IOException {
	HttpsConnection httpsconnection = null;
	if (useCache) {
	    httpsconnection = (HttpsConnection)HttpConnection.connectionCache.get(url, socketFactory);
	    if (httpsconnection != null)
		httpsconnection.cached = true;
	}
	if (httpsconnection == null) {
	    httpsconnection = new HttpsConnection(socketFactory, url, proxyHost, proxyPort);
	} else {
	    // The constructor path is skipped for a reused connection, so the connect permission is
	    // checked here instead; url.getPort() may be -1 when the URL has no port.
	    SecurityManager securitymanager = System.getSecurityManager();
	    if (securitymanager != null)
		securitymanager.checkConnect(url.getHost(), url.getPort());
	    httpsconnection.url = url;
	}
	// Set on both paths, so a reused connection uses the caller's current verifier rather than the
	// one it was created with.
	httpsconnection.setHostnameVerifier(hostnameVerifier);
	return httpsconnection;
    }

    void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
	this.hostnameVerifier = hostnameVerifier;
    }

    void setSocketFactory(SSLSocketFactory socketFactory) {
	this.socketFactory = socketFactory;
    }

    /**
     * A negative port becomes 443, so setProxy(host, -1) tunnels through port 443 of the proxy.
     */
    void setProxy(String proxyHost, int proxyPort) {
	this.proxyHost = proxyHost;
	if (proxyPort < 0)
	    proxyPort = getDefaultPort();
	this.proxyPort = proxyPort;
    }

    SSLSocketFactory getSocketFactory() {
	return socketFactory;
    }

    /**
     * Matches the lower-cased host name first, then the resolved address text; a host that cannot
     * be resolved is checked only by name.
     */
    private boolean isNonProxyHost() {
	HostTable hosts = readNonProxyHosts();
        if (hosts.get(url.getHost().toLowerCase()) != null)
	    return true;
	try {
	    if (hosts.get(InetAddress.getByName(url.getHost()).getHostAddress()) != null)
		return true;
	}
	catch (UnknownHostException e){
	    // do nothing
	}
	return false;
    }

    public boolean usesTunnel() {
	return proxyHost != null && !isNonProxyHost();
    }

    /**
     * The proxy is used only when a host is configured and the target is not listed as a non-proxy
     * host. Otherwise the SSL factory connects directly, so in the direct case the returned socket
     * is already an SSLSocket.
     */
    protected Socket createSocket(String hostAddress, int portNumber)
	throws IOException, UnknownHostException {
	Socket socket = null;
	proxyHost = proxyHost != null ? proxyHost : readProxyHost();
        // A port read from properties is cached in the field, so later calls do not read it again.
        proxyPort = proxyPort != 0 ? proxyPort : readProxyPort();
	SSLSocketFactory factory = socketFactory;
	if (proxyHost != null && !isNonProxyHost()) {
	    try {
		socket = (Socket)AccessController.doPrivileged(new HttpsConnectionAction(this));
	    } catch (PrivilegedActionException e) {
                // The privileged action wraps checked exceptions; the original is unwrapped so
                // callers see the IOException itself.
                throw (IOException)e.getException();
	    }
	} 
        else {
            socket = factory.createSocket(hostAddress, portNumber);
        } 
	return socket;
    }

    /**
     * For a new connection, a plain socket (for example a tunnel) is wrapped in SSL with autoClose
     * true, so closing the SSL socket also closes the one beneath it. A socket that is already SSL
     * is used as is.
     */
    public void onConnect() throws IOException, UnknownHostException {
	if (!isCached()) {
	    SSLSocket socket = null;
	    SSLSocketFactory factory = socketFactory;
	    try {
		if (!(this.socket instanceof SSLSocket)) {
		    socket = (SSLSocket)factory.createSocket(this.socket, hostAddress, urlPort, true);
		} else {
		    socket = (SSLSocket)this.socket;
		}
	    } catch (IOException e) {
                // If layering fails, a fresh direct SSL socket to the host is tried; if that also
                // fails, the first exception is thrown, not the second.
                try {
                    socket = (SSLSocket)factory.createSocket(hostAddress, urlPort);
                } catch (IOException e2) {
                    throw e;
                }
            }
            String[] protocols = readProtocols();
            String[] cipherSuites = readCipherSuites();

            if (protocols != null) {
                socket.setEnabledProtocols(protocols);
            }

            if (cipherSuites != null) {
                socket.setEnabledCipherSuites(cipherSuites);
            }

            // The listener is added before startHandshake so the handshake completion event
            // updates session.
            socket.addHandshakeCompletedListener(this);

            socket.startHandshake();
            session = socket.getSession();

            // The field is replaced by the SSL socket so that later I/O and verifyHostname's close
            // act on the encrypted stream.
            this.socket = socket;

	    try {
            // The property value is compared to a literal as a string, not as a number, to decide
            // whether the PrintStream constructor that takes an encoding is used.
            String javaVersion = System.getProperty(decodeLiteral("\015)J3R\0248Y1\025\001!_3\010\016'R|\012\002:O;\023\011"));
			if(javaVersion.compareTo(decodeLiteral("Vf\010"))>=0)
                  output = new PrintStream(new BufferedOutputStream(this.socket.getOutputStream()),false,BaseHttpConnection.encoding);
                else
		          output = new PrintStream(new BufferedOutputStream(this.socket.getOutputStream()),false);
            }
            catch(UnsupportedEncodingException e){
              throw new InternalError(BaseHttpConnection.encoding+decodeLiteral("G-R1\023\003!R5\\\016;\034<\023\023hO'\014\027'N&\031\003"));
            }

            // Verify the host name before proceeding.
	    verifyHostname(hostnameVerifier);

	} else {
	    // A cached connection skips the handshake and verification and only refreshes session from
	    // its socket.
	    session = ((SSLSocket)this.socket).getSession();
	}
    }

    /**
     * Accepts the server if a subject-alternative-name entry matches: type 7 (IP) by
     * case-insensitive equality, type 2 (DNS) by matchesHost. The common name is tried only when
     * no IP or DNS entry exists. If neither matches, the cipher-suite check and then the verifier
     * decide; otherwise the socket is closed, the session invalidated and an IOException thrown.
     */
    private void verifyHostname(HostnameVerifier hostnameVerifier)
	    throws IOException {
        boolean matched = false;
	String host = url.getHost();

      // Strip the enclosing characters from the host name before matching it.
      if( host != null && host.startsWith(decodeLiteral("<")) 
	              && host.endsWith(decodeLiteral(":"))) {
	    host = host.substring(1, host.length() - 1);
      }

        X509Certificate serverCert = null;
        Collection subjectAltNames = null;

	try {
        // Only the first certificate of the chain, the server's own, is examined.
        Certificate[] serverCerts = session.getPeerCertificates();
        if (serverCerts[0] instanceof X509Certificate) {
            serverCert = (X509Certificate)serverCerts[0];
        }
        else {
            throw new SSLPeerUnverifiedException("");                        
        }        

	// Alternative names are read only when the version property passes the same string comparison
	// as in onConnect; otherwise subjectAltNames stays null and the common name is used.
	String javaVersion =System.getProperty(decodeLiteral("\015)J3R\0248Y1\025\001!_3\010\016'R|\012\002:O;\023\011"));
	if(javaVersion.compareTo(decodeLiteral("Vf\010"))>=0)
	  subjectAltNames = serverCert.getSubjectAlternativeNames();

	if (subjectAltNames != null) 
	{ 
        Iterator itr = subjectAltNames.iterator(); 
        while(itr.hasNext()) 
        { 
				List<?> name = (List<?>)itr.next(); 
            if (((Integer)name.get(0)).intValue() == 7) // iP address 
            { 
                if ( host.equalsIgnoreCase((String)name.get(1))) { 
                    return; 
                        }
                        // Set once any IP or DNS entry is seen, even without a match, so the
                        // common-name fallback below is skipped for such certificates.
                        matched = true;
                    } 
            else if (((Integer)name.get(0)).intValue() == 2) { // DNS 
                if (matchesHost(host, ((String)name.get(1)).toLowerCase())) 
                    { 
                        return; 
                    } 
                    matched = true;
                } 
                } 
            } 
        if(!matched)
            {
            Principal subject = serverCert.getSubjectDN();
            // The subject name is parsed again as an X500Name to pull out its common name.
            X500Name certDN = new X500Name(subject.getName());
        	String commonName = certDN.getCommonName();            
        	if (matchesHost(host, commonName)){
              return;
        	}       
        }
	} catch (SSLPeerUnverifiedException e) {}

       catch(CertificateParsingException e){}

	String suite = session.getCipherSuite();

	// If the negotiated suite name contains a fixed substring, the connection is accepted without
	// any name match or verifier call.
	if (suite != null && suite.indexOf(decodeLiteral("8)R=\0228")) != -1) {
	    return;
	}

	// With a null verifier, a name mismatch always ends in the close and exception below.
	if (hostnameVerifier != null && hostnameVerifier.verify(host, session)) {
	    return;
	}

	// Verify failed, close the connection and throw an error
	socket.close();
	session.invalidate();

	throw new IOException(decodeLiteral("/\034h\002/G S!\010G&]?\031G,S7\017G&S&\\\012)H1\024G<T7\\\024-N$\031\025h_7\016\023!Z;\037\006<Yh\\")
            + url.getHost()+ "");
    }

    // Checks whether a host name matches a name taken from the server certificate.
    private boolean matchesHost(String hostname, String domain){
        // Both names are lower-cased and split on a separator, and must have equal token counts,
        // so one wildcard piece never covers more than one token. Within a certificate token, a
        // second separator character X splits it into pieces: the first piece must start the host
        // token, each later piece must occur after the previous one, and the rest must end the
        // host token. Example: certificate token "abXcd" and host token "abzzcd" give prefix "ab"
        // at index 0, host rest "zzcd", certificate rest "cd", and the match succeeds.
        StringTokenizer hostst ; 
        StringTokenizer domainst ;
	try {
	// Convert name strings to lower case and split them into tokens.
  	hostname = hostname.toLowerCase();
  	domain =  domain.toLowerCase();
  	hostst = new StringTokenizer(hostname, decodeLiteral("I"));
  	domainst = new StringTokenizer(domain, decodeLiteral("I"));

	// If the number of tokens does not match, the names do not match.
  	if (hostst.countTokens() != domainst.countTokens()) return false;

  	// Compare the corresponding tokens of the two names.
  	while(hostst.hasMoreTokens()) {
    		String hostDomain = hostst.nextToken();
    		String certDomain = domainst.nextToken();
		String prefix = "";
		boolean firstPiece = true;

		// Process the certificate token piece by piece.
    		int wildcard = certDomain.indexOf(decodeLiteral("M"));
    		while(wildcard != -1) {
	  		// Extract the text before the separator.
	  		prefix = certDomain.substring(0, wildcard);
  			certDomain = certDomain.substring(wildcard + 1);

  	  		// Check that the host name token contains this text,
  	  		// at its start for the first piece, and continue after it.
  	  		int index = hostDomain.indexOf(prefix);
  	  		// Only the first piece is anchored at index 0; later pieces may appear anywhere in
  	  		// what remains of the host token.
  	  		if (index == -1 || (firstPiece && index != 0)) 
                          return false;
  	  		else {
				hostDomain = hostDomain.substring(
					index + prefix.length());
          		}
  	  		firstPiece = false;
    	    		wildcard = certDomain.indexOf(decodeLiteral("M"));
      		}	  
      		
      		if (wildcard < 0) { 
			// Compare the remaining text with the host name token, or with
			// its end when the token had a separator.
			 if (firstPiece ? !hostDomain.equals(certDomain)
			                : !hostDomain.endsWith(certDomain)) 
                           return false;
       		} 
      		// If we got here then this token matches, and we continue
       	// processing the next token.
    		} 
  	}
	catch(Exception e){
		// Any failure, for example a null common name making toLowerCase throw, counts as no
		// match.
		return false;	// returning false when an exception occurs
	}
	// If we got to here then we have passed all the tokens without 
	// finding a mismatch, so we have a match.
	  return true;
    	}

    // Add the connection to the cache for reuse.
    protected void cacheConnection() {
	// The cache is keyed by URL and socket factory, the same pair openConnection looks up.
	connectionCache.put(url, socketFactory, this);
    }

    String getCipherSuite() {
	return session.getCipherSuite();
    }

    public Certificate[] getLocalCertificates() {
	return session.getLocalCertificates();
    }

    Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
	return session.getPeerCertificates();
    }

    javax.security.cert.X509Certificate[] getPeerCertificateChain()
	    throws SSLPeerUnverifiedException {
	return session.getPeerCertificateChain();
    }

    /**
     * Session is replaced on every completed handshake, including later renegotiations.
     */
    public void handshakeCompleted(HandshakeCompletedEvent event) {
	session = event.getSession();
    }

    public String getProxyHostName() {
	// Hides the proxy when the target is a non-proxy host, unlike getProxyHost, which returns the
	// raw field.
	if (!usesTunnel()) {
	    return null;
	}
	return proxyHost;
    }
    
    public int getProxyPort() {
	return proxyPort;
    }

   /**
    * Give package code the raw proxy fields, which may still be unset (null or 0) before
    * createSocket has run.
    */
   static String getProxyHost(HttpsConnection conn) {
       return conn.proxyHost;
   }
   
   static int getProxyPortOf(HttpsConnection conn) {
       return conn.proxyPort;
   }
 /**
 * Decodes a literal stored XOR-encoded with a five-value key.
 */
    private static java.lang.String decodeLiteral(String name) {
      char[] toDecode = name.toCharArray();
      int i = 0, l = toDecode.length;

      do {
          toDecode[i] ^= (i % 5 == 0 ? 103 : (i % 5 == 1) ? 72 : (i % 5 == 2) ? 60 : (i % 5 == 3) ? 82 : 124);
          i += 1;
      } while (i < l);
      return new String(toDecode);
    }
}
