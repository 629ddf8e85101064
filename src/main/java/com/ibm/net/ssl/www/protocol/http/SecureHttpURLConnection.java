package com.ibm.net.ssl.www.protocol.http;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import com.ibm.net.ssl.www.protocol.https.CredentialHandler;
import com.ibm.net.ssl.www.protocol.https.ResponseHeaders;

/**
 * Provides an internal implementation of an HTTP URL connection. This
 * class derives from the base <tt>HttpURLConnection</tt> class.
 */
public class SecureHttpURLConnection extends HttpURLConnection {

    // Suffix appended to the default user agent prefix
    static final String agentLineSeparator;
    // User agent header value sent with requests.
    public static final String userAgent;

    // Default maximum number of redirect hops
    static final int     DEFAULT_MAX_HOPS = 20;
    // Maximum number of outstanding authentication requests
    static final int     maxAuthRetries   =
        ((Integer) AccessController.doPrivileged(new RetryCountAction())).intValue();
    // True if proxy auth settings should last for multiple connections
    static final boolean proxyAuthPersistent;
    // True if server auth settings should last for multiple connections
    static final boolean serverAuthPersistent;
    // headers to filter out in the filtered request header set
    private static final String[] filteredHeaders;
    // Active connection to an http server
    protected HttpConnection httpConnection;
    // Proxy host and port given at construction
    protected ProxyAddress                                     proxyConfig;
    // Stream used to write the request
    protected PrintStream requestStream = null;
    // Handler supplying credentials for authentication schemes
    private static CredentialHandler proxyAuthHandler;
    // Headers of the next request
    private ResponseHeaders requestHeaders     =
        new ResponseHeaders();
    String challengeTokens;
    AuthChallenge challengeInfo;
    // Best choice for response authorization (null if none chosen)
    HttpCacheKey             proxyAuth  = null;
    HttpCacheKey             serverAuth = null;
    boolean                  responseOk     = true;
    protected KeepAliveInfo requestKey;
    // Headers of the last response
    private ResponseHeaders responseHeaders    =
        new ResponseHeaders();
    // Stream to read response data
    private InputStream responseStream = null;
    // Stream containing the body of the next http request
    private RequestBodyStream requestBody = null;
    // flag which controls sending of headers to server
    private boolean headersSent = false;
    // True once the request has been resent after a failed send
    private boolean           retried          = false;
    private boolean           followRedirectsInstance =
        true;
    // Exception thrown by getInputStream that should be rethrown by subsequent
    // calls
    private Exception pendingException =
        null;

    static {
        agentLineSeparator = (String) AccessController.doPrivileged(new LineSeparatorAction());
        String agent = (String) AccessController.doPrivileged(new UserAgentAction());
        userAgent = agent == null ? getMessage("vbcn#") + agentLineSeparator : agent;
        proxyAuthPersistent =
            ((Boolean) AccessController.doPrivileged(
                new ProxyAuthPersistAction())).booleanValue();
        serverAuthPersistent =
            ((Boolean) AccessController.doPrivileged(
                new ServerAuthPersistAction())).booleanValue();
        filteredHeaders = new String[] { getMessage("lqzwu\021B`{dSq|umHjza")
                                      , getMessage("}vagcNjonxUl{")
                                      };
    }

    public static void setProxyAuthHandler(CredentialHandler handler) {
        SecureHttpURLConnection.proxyAuthHandler = handler;
    }

    public static InputStream followRedirects(URLConnection ucon) throws IOException {
        int     hops = 0;
        boolean needToTry;
        do {
            if (ucon instanceof SecureHttpURLConnection) {

                // no followRedirect processing in lower layers
                ((SecureHttpURLConnection) ucon)
                    .setInstanceFollowRedirects(false);
            }
            InputStream is = ucon.getInputStream();
            needToTry = false;
            if (ucon instanceof SecureHttpURLConnection) {
                SecureHttpURLConnection connection = (SecureHttpURLConnection) ucon;
                int    rcode = connection.getResponseCode();
                if (rcode >= 300 && rcode <= 307 && rcode != 306
                    && rcode != 304) {
                    URL orig = connection.getURL();
                    URL base = null;
                    String location = connection.getHeaderField(getMessage("plvnxUl{"));
                    if (location != null) {
                        base = new URL(orig, location);
                    }
                    connection.disconnect();
                    if (base == null
                        || !orig.getProtocol().equals(base.getProtocol())
                        || orig.getPort() != base.getPort()
                        || !sameHost(orig, base)
                        || hops++ >= 5) {
                        throw new SecurityException(getMessage("uoyjk]o5}iXjgjoH"));
                    }
                    needToTry = true;
                    ucon = base.openConnection();
                }
            }
            if (!needToTry) {
                return is;
            }
        }
        while (true);
    }

    private static boolean sameHost(URL u1, URL u2) {
        
        String host1 = u1.getHost();
        String host2 = u2.getHost();
        if (host1 == null) {
            return host2 == null;
        } else if (host2 == null) {
            return false;
        } else if (host1.equalsIgnoreCase(host2)) {
            return true;
        }
        final boolean result[] = new boolean[]{false};
        // special processing is required to get the InetAddress objects
        AccessController.doPrivileged(new SameHostAction(host1, host2, result)); 
        return result[0];
    }
    
    private static PasswordAuthentication requestPasswordAuthentication(
        final String     host
        , final InetAddress addr
        , final int         port
        , final String      protocol
        , final String      prompt
        , final String      scheme) {
        return (PasswordAuthentication) AccessController.doPrivileged(
            new PasswordAuthAction(host, addr, port, protocol, prompt, scheme));
    }

    /**
     * Reject header keys containing a newline and header values whose
     * newlines are not followed by a space or tab.
     *
     * @param key The header name
     * @param value The header value
     */
    private void checkHeaderValue(String key, String value) {
		  // disallow carriage control in the key
		  final char newline = 0x0a;
        if (key.indexOf(newline) != -1) {
            throw new IllegalArgumentException(
                getMessage("uoyjk]o5aiKo|ai\034j{/~Yr`j\177H#e}cLfg{u\034hpv6\034") + key);
        }

        // allow only continued multiple-line values
        int nl = -1;

        while ((nl = value.indexOf(newline, nl + 1)) != -1) {
            int i = nl + 1;
            if (i >= value.length()
                || (value.charAt(i) != ' ' && value.charAt(i) != '\t')) {
                throw new IllegalArgumentException(
                    getMessage("uoyjk]o5aiKo|ai\034j{/~Yr`j\177H#e}cLfg{u\034utcyY95")
                    + value);
            }
        }
    }

    /**
     * Send a request to an http server. If writing fails, the connection is
     * reopened once and the request is sent again.
     *
     * @throws IOException throw on I/O error
     */
    private void sendRequest() throws IOException {
        if (headersSent == false) {
            if (!retried) {
			       requestHeaders.prepend(method + " " + httpConnection.getRequestFile()+ " " + getMessage("tWA_#\015-$"),
                             null);
                }
            requestHeaders.setIfNotSet(getMessage("ipp}!}dpax"), userAgent);
            
		  	  int    port = url.getPort();
		  	  String host = url.getHost();
            if (port != -1 && port != HttpConnection.HTTP_DEFAULT_PORT) {
                host += getMessage("\006") + String.valueOf(port);
            }
            requestHeaders.setIfNotSet(getMessage("tlf{"), host);

            requestHeaders.setIfNotSet(getMessage("}`vj|H")
                                , getMessage("Hfm{#Twxc \034jxnkY,rfj\020#|bm[f:e|Yd9/&\007#d2\"\016/5%#\02685~1\0221"));

            
			   if (retried) {
                requestHeaders.set(getMessage("\177l{ai_w|`b"), getMessage("_oz|i"));
			   } else if (httpConnection.isKeepAliveEnabled()) {
                if (httpConnection.usingProxy) {
                    requestHeaders.setIfNotSet(getMessage("lqzwu\021@zabY`afcR"),
                                      getMessage("Wfp\177!]o|yi"));
                } else {
                    requestHeaders.setIfNotSet(getMessage("\177l{ai_w|`b"), getMessage("Wfp\177!]o|yi"));
                }
            } else {
                requestHeaders.set(getMessage("\177l{ai_w|`b"), getMessage("_oz|i"));
            }

            // Cached proxy authentication
            if (httpConnection.usingProxy) {
                applyAuthHeader(requestHeaders);
            }

            // Apply if-modified-since
            long modtime = getIfModifiedSince();
            if (modtime != 0) {
                Date date = new Date(modtime);

                SimpleDateFormat fo =

                    new SimpleDateFormat(
                                    getMessage("yFP#,Xg5BAq#lvuE#]G6Qn/|\177\034$RBX\033")

                ,Locale.US);

                fo.setTimeZone(TimeZone.getTimeZone(getMessage("{NA")));
                requestHeaders.setIfNotSet(getMessage("ue8BcXjsfiX.Ffb_f")
                                    , fo.format(date));
            }

            // Cached server authentication
            HttpCacheKey auth = HttpCacheKey.keyFor(url);
            if (auth != null && auth.hasSecondaryKey()) {
                requestHeaders.setIfNotSet(auth.getAuthScheme(), auth.getAuthHeader(url,
                        method));
                serverAuth = auth;
            }

            // Describe the request body
            if (requestBody != null) {
                synchronized (requestBody) {
                    requestBody.close();
                    if (!method.equals(getMessage("lVA"))) {
                        String type = getMessage("]sece_bafcR,m\"{Kt8icNn8z~Pf{lcXfq");
                        requestHeaders.setIfNotSet(getMessage("\177l{{iRw8[uLf"), type);
                    }
                    requestHeaders.set(getMessage("\177l{{iRw8CiRdag")
                                            , String.valueOf(requestBody.size()));
                }
            }
            headersSent = true;
        }

        httpConnection.writeRequest(requestHeaders, requestBody);
        if (requestStream.checkError()) {

            // Failed to send the request, retry connection
            String proxy = httpConnection.getProxyHostName();
            int    port  = httpConnection.getProxyPort();
            disconnect();
            if (retried) {
				   // Already retried, give up
				   throw new IOException(getMessage("yqg`~\034tgfxUmr/xTf5}iMvp|x\034wz/xTf5|iNup}"));
            } else {
                retried = true;
                if (proxy != null) {
                    connectThroughProxy(url, proxy, port);
                } else {
                    connectTo(url);
                }
                requestStream   = (PrintStream) httpConnection.getOutputStream();
                connected       = true;
                responseHeaders = new ResponseHeaders();
                headersSent     = false;
                sendRequest();    // resend request
            }
        }
    }

    /**
     * Connect to a server directly.
     *
     * @param url The URL to connect to
     * @throws IOException upon error
     */
    protected void connectTo(URL url) throws IOException
    {
        connectTo(url, false);
    }
    protected void connectTo(URL url, boolean suppressSSL) throws IOException
    {
        httpConnection = HttpConnection.open(url,
                                    suppressSSL);
    }

    /**
     * Connect to a server through the given proxy.
     *
     * @param url The URL to connect to
     * @param proxyName The proxy to use
     * @param proxyPort The port to use on the proxy server
     * @throws IOException upon error
     */
    protected void connectThroughProxy(URL url, String proxyName, int proxyPort)
        throws IOException
    {
        connectThroughProxy(url, proxyName, proxyPort, false);
    }

    protected void connectThroughProxy(URL url, String proxyName, int proxyPort, boolean suppressSSL)
        throws IOException
    {
        connectSocket(url, proxyName, proxyPort, suppressSSL);

    }
    /**
     * Connect to a server through the given proxy after a security check.
     *
     * @param url The URL to connect to
     * @param proxyName The proxy to use
     * @param proxyPort The port to use on the proxy server
     * @throws IOException upon error
     */
    protected void connectSocket(
                    URL    url
                    , String proxyName
                    , int    proxyPort
                    , boolean suppressSSL)
        throws IOException
    {
        // standard security check
        SecurityManager x = System.getSecurityManager();
        if (x != null) {
            x.checkConnect(proxyName, proxyPort);
        }

        httpConnection =
            HttpConnection.open(url, proxyName, proxyPort, suppressSSL);
    }

    /**
     * Create a connection to an http server.
     *
     * @param url the URL
     * @throws IOException throw on I/O error
     */
    protected SecureHttpURLConnection(URL url, ProxyAddress proxyConfig) throws IOException {
        super(url);
        this.proxyConfig   = proxyConfig;
    }

    /**
     * Create a connection to an http server.
     *
     * @param url the URL
     * @throws IOException throw on I/O error
     */
    public SecureHttpURLConnection(URL url, String proxyName, int proxyPort) throws IOException {
        this(url, new ProxyAddress(proxyName, proxyPort));
    }

    /**
     * Open the connection if not already connected.
     *
     * @throws IOException throw on I/O error
     */
    public void connect() throws IOException {
        if (!connected) {
            establishConnection();
        }
    }

    /**
     * Connect and bind streams
     *
     * @throws IOException throws on I/O error
     */
    protected void establishConnection() throws IOException {

        if (connected) {
            return;
        }

        try {
            /* Open socket connection */
            if (getMessage("Twa\177").equals(url.getProtocol()) && !retried) {
                httpConnection =
                    HttpConnection.open(url);
            } else {
                httpConnection = new HttpConnection(url,
                            proxyConfig.host,
                            proxyConfig.port);
            }

            // Stream to write request to
            requestStream = (PrintStream) httpConnection.getOutputStream();
        } catch (IOException e) {
            throw e;
        }

        connected = true;
    }

    /**
     * Request an output stream to use to transmit data to the server.
     *
     * @return the output stream
     * @throws IOException throw on I/O error
     */
    public synchronized OutputStream getOutputStream() throws IOException {

        try {
            // Sanity checks on connection
            if (!doOutput) {
                throw new ProtocolException(
                    getMessage("\177b{acH#b}eHf5{c\034b5Z^p@zabY`afcR#|i,XlZzxLva2j]ofj7\034`tc`\034pp{HSL`{|Iw={~If<"));
            }
            if (method.equals(getMessage("{FA"))) {
                method = getMessage("lLF[");
            }
            if (!getMessage("lLF[").equals(method) && !getMessage("lVA").equals(method)
                && getMessage("Twa\177").equals(url.getProtocol())) {
                throw new ProtocolException(
                    getMessage("tWA_,QfagcX#")
                    + method + getMessage("\034gzj\177R$a/\177Ise`~H#zzxLva"));
            }
            if (responseStream != null) {
                throw new ProtocolException(
                    getMessage("\177b{acH#b}eHf5`yHs`{,]eaj~\034qpnhUmr/eRs`{"));
            }

            connect();

            requestStream = (PrintStream) httpConnection.getOutputStream();

            if (requestBody == null) {
                requestBody = new RequestBodyStream();
            }

            return requestBody;
        } catch (RuntimeException e) {
            disconnect();
            throw e;
        } catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    /**
     * Request an input stream to use to read data from the server.
     *
     * @return the input stream
     * @throws IOException throws on I/O error
     */
    public synchronized InputStream getInputStream() throws IOException {

        if (!doInput) {
            throw new ProtocolException(
                getMessage("\177b{acH#gjmX#s}cQ#t/YnOV`bRfv{eSm5fj\034gzFbLva2j]ofj7\034`tc`\034pp{HSJ{\177yH+a}yY*"));
        }

        if (pendingException != null) {
            if (pendingException instanceof RuntimeException) {
                throw (RuntimeException) pendingException;
            } else {
                throw (IOException) pendingException;
            }
        }

        if (responseStream != null) {
            return responseStream;
        }

        int  retries  = 0
                     , responseCode = 0;
        HttpCacheKey sauth         = null
                     , pauth         = null
                     ;

        try {

            do {
                requestKey = new KeepAliveInfo(url.getFile(), null);
                ConnectionPool.instance.add(requestKey);

                // Open connection and send request headers
                connect();
                requestStream = (PrintStream) httpConnection.getOutputStream();
                sendRequest();

                // Read response headers
                httpConnection.readResponse(responseHeaders, requestKey);
                responseStream =
                    new ResponseInputStream(this, httpConnection
                                    .getInputStream());
                responseCode = getResponseCode();
                if (responseCode == 407) {
                    pauth = selectProxyAuth(pauth);
                    if (pauth != null) {
                        retries += 1;
                        disconnect();
                        continue;
                    }
                }
                if (pauth != null) {
                    pauth.addToCache();
                }
                if (responseCode == 401) {
                    if (sauth != null) {
                        if (sauth.supportsPath(responseHeaders.findValue(
                                                getMessage("kTB\"MIw}jbHjvnxY")))) {
                            disconnect();
                            retries += 1;
                            requestHeaders.set(sauth.getAuthScheme(),
                                                  sauth.getAuthHeader(url, method));
                            serverAuth = sauth;
                            continue;
                        } else {
                            sauth.removeFromCache();
                        }
                    }
                    sauth = createServerAuth();
                    serverAuth = sauth;
                    if (sauth != null) {
                        disconnect();
                        retries += 1;
                        continue;
                    }
                }
                if (sauth != null) {
                    if (sauth instanceof ChallengeAuthentication
                        && challengeTokens != null) {
                        ChallengeAuthentication core = (ChallengeAuthentication) sauth;
                        StringTokenizer strtok = new StringTokenizer(
                            challengeTokens, " ");
                        String user = core.prompt;
                        PasswordAuthentication passwd = core.credentials;
                        challengeInfo = core.challenge;
                        while (strtok.hasMoreTokens()) {
                            String token = strtok.nextToken();
                            try {
                                URL ourl = new URL(url, token);
                                ChallengeAuthentication derived =

                                    new ChallengeAuthentication(
                                                    false
                                    , ourl
                                    , user
                                    , getMessage("xjrj\177H")
                                    , passwd
                                    , challengeInfo);

                                derived.addToCache();
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        if (sauth instanceof BasicCacheKey) {
                            String spec = null;
                            if (System.getProperty(getMessage("Vbcn\"OspleZjvnxUl{!zYqffcR")).compareTo(
                                    getMessage("\015-!")) >= 0) {
                                spec = url.getPath();
                            } else {
                                spec = stripFragment(url.getFile());
                            }
                            String outer =
                                HttpCacheKey.truncateToDirectory(spec);
                            String inner =
                                sauth.path;
                            if (inner.startsWith(outer)
                                && outer.length() < inner.length()) {
                                BasicCacheKey copy =
                                    (BasicCacheKey) sauth.clone();
                                sauth.removeFromCache();
                                copy.path = outer;
                                sauth = copy;
                            }
                        }
                        sauth.addToCache();
                    }
                }

                // Handle auth replies and decide if we want to go again
                if (responseCode == 200) {
                    handleAuthResponse(false);
                } else {
                    responseOk = false;
                }
                if (followRedirect()) {
                    retries += 1;
                    continue;
                }

                int contentLength = -1;
                try {
                    contentLength = Integer.parseInt(responseHeaders
                            .findValue(getMessage("\177l{{iRw8CiRdag")));
                } catch (Exception ign) {
                }

                // No incoming data, prevent future reads
                if (method.equals(getMessage("tFTK")) || method.equals(getMessage("\177L[AI\177W")) || contentLength == 0
                    || responseCode == 304 || responseCode == 204) {
                    if (requestKey != null) {
                        ConnectionPool.instance.remove(requestKey);
                    }
                    httpConnection.release();
                    httpConnection = null;

                    responseStream = new EmptyInputStream();
                    if (responseCode < 400) {
                        connected = false;
                        return responseStream;
                    }
                }
                if (responseCode >= 400) {
                    if (responseCode == 404 || responseCode == 410) {
                        throw new FileNotFoundException(url.toString());
                    } else {
                        if (System.getProperty(getMessage("Vbcn\"OspleZjvnxUl{!zYqffcR")).compareTo(
                                getMessage("\015-!")) >= 0) {
                            throw new IOException(getMessage("ofgyiN#gjxIq{jh\034KA[\\\034qp||Smfj,_lqj6\034")
                                                         + responseCode + getMessage("\034ez},iQY5,")
                                                         + url.toString());
                        } else {
                            throw new FileNotFoundException(url.toString());
                        }
                    }
                }
                return responseStream;
            }
            while (retries < maxAuthRetries);
            throw new ProtocolException(
                getMessage("ofgyiN#gjhUqplxYg5{cS#xnbE#afaYp5'")
                + retries + "");
        } catch (RuntimeException e) {
            disconnect();
            pendingException = e;
            throw e;
        } catch (IOException e) {
            pendingException = e;
            throw e;
        }
    }

    /**
     * Return a stream supplying the error page given in the last response.
     *
     * @return the error stream
     */
    public InputStream getErrorStream() {
        if (connected && responseCode >= 400 && responseStream != null) {
            return responseStream;
        } else {
            return null;
        }
    }

    /**
     * Return the best proxy authorization for this request.
     *
     * @return The previous or a new authorization key
     */
    private HttpCacheKey selectProxyAuth(HttpCacheKey pauth) {
        if (pauth != null) {
            if (pauth.supportsPath(
                    responseHeaders.findValue(getMessage("lqzwu\021B`{dYmafo]wp")))) {
                requestHeaders.set(pauth.getAuthScheme(),
                                      pauth.getAuthHeader(url, method));
                proxyAuth = pauth;
                return pauth;
            } else {
                pauth.removeFromCache();
            }
        }
        pauth = createProxyAuth();
        proxyAuth = pauth;
        return pauth;
    }

    /**
     * Open a tunnel through the proxy with a connect request, retrying on
     * proxy authentication challenges.
     */
    protected synchronized void tunnel() throws IOException {
        int    retries   = 0
               , responseCode  = 0;
        HttpCacheKey pauth         = null;
        String proxyName = null;
        int    proxyPort = -1;
        String proxyMsg;
        while (true) {

            if (!connected) {
                connectSocket(url,
                                  proxyName,
                                  proxyPort, false);
            }
            sendConnectRequest();
            responseHeaders.reset();
            httpConnection.readResponse(responseHeaders,
                                               new KeepAliveInfo(url.getFile(), null));
            proxyMsg = responseHeaders.getValue(0);
            StringTokenizer errorsplitter = new StringTokenizer(proxyMsg);
            errorsplitter.nextToken();    // ignore HTTP version
            responseCode =
                Integer.parseInt(errorsplitter.nextToken().trim());
            if (responseCode == 407) {
                pauth = selectProxyAuth(pauth);
                if (pauth != null) {
                    proxyName = httpConnection.getProxyHostName();
                    proxyPort = httpConnection.getProxyPort();
                    disconnect();
                    if (++retries >= maxAuthRetries) {
                        break;
                    }
                    continue;
                }
            }
            if (pauth != null) {
                pauth.addToCache();
            }
            if (responseCode != 200) {
                disconnect();
            }
            break;
        }
        int i;
        if (retries >= maxAuthRetries || responseCode != 200) {
            throw new IOException(getMessage("imtm`Y#a`,Hv{aiP#ag~Svrg,Lqzwu\022#E}cDz5}iHvga\177\034!")
                                         + proxyMsg + "");
        }

        if ((i = requestHeaders.indexOfKey(
                    getMessage("lqzwu\021B`{dSq|umHjza"))) >= 0) {
            requestHeaders.setAt(i, null, null);
        }
        responseHeaders.reset();
    }


    /**
     * Send the connect request for the tunnel.
     */
    private void sendConnectRequest() throws IOException {
        int port = url.getPort();
		   String host = url.getHost();
        if (port == -1) {
            if (System.getProperty(getMessage("Vbcn\"OspleZjvnxUl{!zYqffcR")).compareTo(
                    getMessage("\015-!")) >= 0) {
                port = url.getDefaultPort();
            } else {
                port = proxyConfig.getDefaultPort();
            }
        }
        requestHeaders.prepend(getMessage("\177L[AI\177W5") + host + getMessage("\006") + port + " " + getMessage("tWA_#\015-$")
                             , null);
        requestHeaders.setIfNotSet(getMessage("ipp}!}dpax"), userAgent);
        host = url.getHost();
        if (port != -1 && port != HttpConnection.HTTP_DEFAULT_PORT) {
            host += getMessage("\006") + String.valueOf(port);
        }
		  requestHeaders.setIfNotSet(getMessage("tlf{"), host);
        requestHeaders.setIfNotSet(getMessage("lqzwu\021@zabY`afcR"),
                              getMessage("Wfp\177!]o|yi"));

        applyAuthHeader(requestHeaders);
        httpConnection.writeRequest(requestHeaders, (RequestBodyStream) null);
		  requestHeaders.setAt(0, null, null);
    }

    /**
     * Apply cached proxy authorization details.
     *
     * @param headers The list of headers to receive the authorization details if one exists
     */
    private void applyAuthHeader(ResponseHeaders headers) {
        HttpCacheKey auth =
            HttpCacheKey.keyForHostPort(
                        httpConnection.getProxyHostName()
                        , httpConnection.getProxyPort());

        if (auth != null && auth.hasSecondaryKey()) {
            headers
                .setIfNotSet(auth.getAuthScheme(), auth.getAuthHeader(url, method));
            proxyAuth = auth;
        }
    }

    /**
     * Create a proxy authentication object from the response details.
     *
     * @return The authentication instance or null if one cannot be found
     */
    private HttpCacheKey createProxyAuth() {
        HttpCacheKey  result = null;
        String ph = this.responseHeaders
                             .findValue(getMessage("lqzwu\021B`{dYmafo]wp"));
        String proxy = httpConnection.getProxyHostName()
                     , scheme
                     ;
        int    schemeType, port = httpConnection.getProxyPort();
        if (proxy != null && ph != null) {
            AuthHeaderParser parser = new AuthHeaderParser(ph);
            String           prompt = parser.findValue(getMessage("Nftca"));
            scheme = parser.findKey(0);

            // scheme type: 'B' (66) or 'D' (68), else 0
            if (getMessage("~bffo").equalsIgnoreCase(scheme)) {
                schemeType = 66;
            } else if (getMessage("xjrj\177H").equalsIgnoreCase(scheme)) {
                schemeType = 68;
            } else {
                schemeType = 0;
            }

            result = HttpCacheKey.keyForFull(proxy
                                        , port
                                        , prompt
                                        , (char) schemeType);

            // Ask for authentication
            if (result == null && schemeType == 66) {
                InetAddress addr = null;
                try {
                    addr = (InetAddress) AccessController
                        .doPrivileged(new ResolveHostAction(this, proxy));
                } catch (PrivilegedActionException ign) {
                }
                PasswordAuthentication passwd =
                    requestPasswordAuthentication(proxy, addr, port,
                                                  getMessage("Twa\177"), prompt, scheme);
                if (passwd != null) {
                    result =
                        new BasicCacheKey(true, proxy, port
                                                 , prompt, passwd);
                }
            } else if (result == null && schemeType == 68) {
                PasswordAuthentication passwd =
                    requestPasswordAuthentication(proxy, null, port,
                                                  url.getProtocol(), prompt
                                                  , scheme);
                if (passwd != null) {
                    AuthChallenge login = new AuthChallenge();
                    result =
                        new ChallengeAuthentication(true, proxy, port
                                                , prompt
                                                , scheme, passwd, login);
                }
            }

            // fall back to the registered credential handler
            if (result == null
                                    && proxyAuthHandler != null
                                    && proxyAuthHandler
                                            .supportsScheme(scheme)) {
                try {
                    URL    fakeurl     = new URL(getMessage("Twa\177"), proxy,
                                                     port, "");
                    String proxypasswd =

                        proxyAuthHandler
                            .getCredentials(fakeurl, scheme, prompt);

                    if (proxypasswd != null) {
                        result =
                            new BasicCacheKey(true, proxy, port, prompt, proxypasswd);
                    }
                } catch (MalformedURLException eat) {
                }
            }

            if (result != null && !result.addAuthHeader(this, parser)) {
                result = null;
            }
        }
        return (result);
	 }

    /**
     * Create a server authentication object from the response details.
     *
     * @return The authentication instance or null if one cannot be found.
     */
    private HttpCacheKey createServerAuth() {
        HttpCacheKey  result = null;
        String wwh = this.responseHeaders
                             .findValue(getMessage("kTB\"MIw}jbHjvnxY"));
		  if (wwh != null) {
            AuthHeaderParser parser = new AuthHeaderParser(wwh);
            String           prompt = parser.findValue(getMessage("Nftca"));
            String           scheme = parser.findKey(0);
            int    schemeType;

            // scheme type: 'B' (66) or 'D' (68), else 0
            if (getMessage("~bffo").equalsIgnoreCase(scheme)) {
                schemeType = 66;
            } else if (getMessage("xjrj\177H")

                        .equalsIgnoreCase(scheme)) {
                schemeType = 68;
            } else {
                schemeType = 0;
            }
            challengeTokens =

                parser.findValue(getMessage("XlxneR"));

            result =
                HttpCacheKey.keyForWithType(url, prompt
                                               , (char) schemeType);

            InetAddress addr = null;
				if (result == null) {
				   try {
				      addr = InetAddress.getByName(url.getHost());
					} catch (UnknownHostException ign) {}
            }
            int port = url.getPort();
            if (port == -1) {
                if (System.getProperty(getMessage("Vbcn\"OspleZjvnxUl{!zYqffcR")).compareTo(
                        getMessage("\015-!")) >= 0) {
                    port = url.getDefaultPort();
                } else {
                    port = proxyConfig.getDefaultPort();
                }
            }

            // Ask for authentication
            if (result == null && schemeType == 66) {
                PasswordAuthentication passwd =
                    requestPasswordAuthentication(url.getHost(),
                                                  addr
                                                  , port
                                                  , url.getProtocol()
                                                  , prompt
                                                  , scheme);

			       if (passwd != null) {
                    result = new BasicCacheKey(false, url,
                                                         prompt, passwd);
				   }
            } else if (result == null && schemeType == 68) {
                PasswordAuthentication passwd =
                    requestPasswordAuthentication(url.getHost(),
                                                  addr
                                                  , port
                                                  , url.getProtocol()
                                                  , prompt
                                                  , scheme);

                if (passwd != null) {
                    challengeInfo = new AuthChallenge();
                    result =
                        new ChallengeAuthentication(false, url, prompt
                                                                , scheme, passwd, challengeInfo);
                }
            }

            // fall back to the registered credential handler
            if (result == null
                    && proxyAuthHandler != null && proxyAuthHandler.supportsScheme(scheme)) {
                String serverPasswd =
                    proxyAuthHandler.getCredentials(url, scheme, prompt);
                if (serverPasswd != null) {
                    result =
                        new BasicCacheKey(false, url, prompt, serverPasswd);
                }
            }

            if (result != null && !result.addAuthHeader(this, parser)) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Pass the response authentication details to the pending proxy and
     * server authorizations.
     *
     * @param resetproxy True to check the authorizations even without a response header
     */
    private void handleAuthResponse(boolean resetproxy) throws IOException {
        try {
            if (!responseOk) {
                return;
            }

            // Check the proxy authentication parameters
            String proxyStatus;
            if (proxyAuthPersistent && proxyAuth != null) {
                proxyStatus = responseHeaders.findValue(getMessage("lqzwu\021B`{dYmafo]w|`b\021J{ic"));
                if (resetproxy || proxyStatus != null) {
                    proxyAuth.checkResponse(proxyStatus, method, url);
                    proxyAuth = null;
                }
            }

            // Check the server authentication parameters
            if (serverAuthPersistent && serverAuth != null) {
                String serverStatus =
                    responseHeaders.findValue(getMessage("}vagiRw|lmHjza!ums`"));
                if (resetproxy || serverStatus != null) {
                    serverAuth.checkResponse(serverStatus, method, url);
                    serverAuth = null;
                }
            }

            if (serverAuth == null && proxyAuth == null) {
                responseOk = false;
            }
        } catch (IOException e) {
            disconnect();
            connected = false;
            throw e;
        }
    }

    /**
     * Strip the fragment and the query from a URL file part.
     *
     * @param file The string detailing the file path
     * @return The stripped string
     */
    private String stripFragment(String file) {
        String fn;
        int    i = file.indexOf('#');
        if (i < 0) {
            fn = file;
        } else {
            fn = file.substring(0, i);
        }

        i = fn.lastIndexOf('?');
        if (i != -1) {
            fn = fn.substring(0, i);
        }
        return fn;
    }

    /**
     * Sets if the protocol handler automatically follows HTTP redirects or not.
     *
     * @param followRedirects True if the connection is to follow redirects.
     * @see java.net.HttpURLConnection#setInstanceFollowRedirects
     */
    public void setInstanceFollowRedirects(boolean followRedirects) {
        if (System.getProperty(getMessage("Vbcn\"OspleZjvnxUl{!zYqffcR")).compareTo(
                getMessage("\015-!")) >= 0) {
            super.setInstanceFollowRedirects(followRedirects);
        } else {
            followRedirectsInstance = followRedirects;
        }
    }

    /**
     * Returns whether this connection follows redirects.
     *
     * @return the redirect setting
     */
    public boolean getInstanceFollowRedirects() {
        if (System.getProperty(getMessage("Vbcn\"OspleZjvnxUl{!zYqffcR")).compareTo(
                getMessage("\015-!")) >= 0) {
            return super.getInstanceFollowRedirects();
        } else {
            return followRedirectsInstance;
        }
    }

    private boolean followRedirect() throws IOException {

        if (!getInstanceFollowRedirects()) {
            return false;
        }
        int responseCode = getResponseCode();

        if (responseCode >= 300 && responseCode <= 307 && responseCode != 306
            && responseCode != 304) {
            String location = getHeaderField(getMessage("plvnxUl{"));
            if (location == null) {
                return false;
            }
            URL target = new URL(url, location);
            if (!url.getProtocol().equalsIgnoreCase(target.getProtocol())) {
                return false;
            }
            disconnect();

            // reset header values
            responseHeaders = new ResponseHeaders();

				// 305: use the given proxy
				if (responseCode == 305) {
				   connectThroughProxy(url, target.getHost(), target.getPort());
					
				  requestHeaders.setAt(0, method + " "
									 + httpConnection.getRequestFile()
									 + " " + getMessage("tWA_#\015-$")
								, null);
					connected = true;
				} else {
               // the server's credentials go to no other host
               int auth = target.getHost().equalsIgnoreCase(url.getHost()) ? -1
                       : requestHeaders.indexOfKey(getMessage("}vagcNjonxUl{"));
               if (auth >= 0)
                   requestHeaders.setAt(auth, null, null);
               url = target;

               if (method.equals(getMessage("lLF[")) && !Boolean.getBoolean(

						 getMessage("Twa\177\"OwgfoHSz|xnfqf~Y`a"))
						  && responseCode != 307 ) {
                    // reset request params
                    requestHeaders = new ResponseHeaders();
                    headersSent    = false;
						  setRequestMethod(getMessage("{FA"));
						  requestBody = null;
						  connect();

					} else {
						  connect();
					   requestHeaders.setAt(0, method + " "
										   + httpConnection.getRequestFile()
										   + " " + getMessage("tWA_#\015-$")
								   , null);
				      requestHeaders.set(getMessage("tlf{")
							  , url.getHost()
							  + ((url.getPort() != -1 && url.getPort() != HttpConnection.HTTP_DEFAULT_PORT)
							  ? getMessage("\006") + String.valueOf(url.getPort()) : ""));
				  }
				}
            return true;
        }
        return false;
    }

    /**
     * Close the current connection.
     */
    public void disconnect() {
        responseCode = -1;

        if (requestKey != null) {
            ConnectionPool.instance.remove(requestKey);
        }
        if (httpConnection != null) {
            httpConnection.close();
            httpConnection = null;
            connected = false;
        }
    }

    // Report whether the current connection goes through a proxy
    public boolean usingProxy() {
        if (httpConnection != null) {
            return httpConnection.getProxyHostName() != null;
        }
        return false;
    }

    /**
     * Retrieve a response header, reading the response first if needed.
     *
     * @param name The name of the field
     * @return null if the name is not known otherwise the value
     * @see java.net.HttpURLConnection#getHeaderField(java.lang.String)
     */
    public String getHeaderField(String name) {
        try {
            getInputStream();
        } catch (IOException ign) {
        }
        return responseHeaders.findValue(name);
    }

    /**
     * Retrieve the current response headers
     *
     * @return the response headers
     */
    public Map getResponseHeaders() {
        try {
            getInputStream();
        } catch (IOException ign) {
        }
        return responseHeaders.getHeaders();
    }

    /**
     * Retrieve the nth header present in the current response
     *
     * @param n index of the field (see java.net spec)
     * @return null if the index is out of range otherwise the entry
     * @see java.net.HttpURLConnection#getHeaderField(int)
     */
    public String getHeaderField(int n) {
        try {
            getInputStream();
        } catch (IOException ign) {
        }
        return responseHeaders.getValue(n);
    }

    /**
     * Retrieve the response code, parsed from the status line.
     *
     * @return The response code
     * @throws IOException throw on I/O error
     * @see java.net.HttpURLConnection#getResponseCode
     */
    public int getResponseCode() throws IOException {
        if (responseCode != -1) {
            return responseCode;
        }
        int i;
        String response = getHeaderField(0);
        try {
            i = response.indexOf(' ');
            while (response.charAt(i) == ' ') {
                i += 1;
            }
            responseCode = Integer.parseInt(response.substring(i, i + 3));
            responseMessage = response.substring(i + 4).trim();
        } catch (Exception ign) {

            try {
                getInputStream();
            } catch (IOException e) {
                throw e;
            }
        }
        return responseCode;
    }

    /**
     * Retrieve key at nth position, reading the response first if needed.
     *
     * @param key index of the entry (see java.net spec)
     * @return null if the index is out of range or the name is not known
     * @see java.net.HttpURLConnection#getHeaderFieldKey
     */
    public String getHeaderFieldKey(int key) {
        try {
            getInputStream();
        } catch (IOException ign) {
        }
        return responseHeaders.getKey(key);
    }

    public void setRequestProperty(String key, String value) {
        if (connected) {
            throw new IllegalStateException(
                getMessage("}ogjmXz5lcRmplxYg"));
        }
        checkHeaderValue(key, value);
        requestHeaders.set(key, value);
    }

    public void appendRequestProperty(String key, String value) {
        if (connected) {
            throw new IllegalStateException(
                getMessage("}ogjmXz5lcRmplxYg"));
        }
        checkHeaderValue(key, value);
        requestHeaders.add(key, value);
    }

    void addHeader(String key, String value) {
        checkHeaderValue(key, value);
        requestHeaders.set(key, value);
    }

    /**
     * Retrieve the specified request header field; filtered headers give null.
     *
     * @return the header value
     * @see java.net.HttpURLConnection#getRequestProperty
     */
    public String getRequestProperty(String k) {

        if (k != null) {
            for (int i = 0; i < filteredHeaders.length; i++) {
                if (k.equalsIgnoreCase(filteredHeaders[i])) {
                    return null;
                }
            }
        }
        return requestHeaders.findValue(k);
    }

    /**
     * Returns the set of request headers without the filtered headers.
     *
     * @return The requested set of headers
     */
    public Map getFilteredRequestHeaders() {
        if (connected) {
            throw new IllegalStateException(
                getMessage("}ogjmXz5lcRmplxYg"));
        }

        return requestHeaders.getHeadersExcluding(filteredHeaders);
    }

    public void finalize() {
    }

    String currentMethod() {
        return method;
    }

    static void handleAuth(SecureHttpURLConnection uc,
                           boolean                     resetProxy) throws IOException {
        uc.handleAuthResponse(resetProxy);
    }

    /**
     * Decodes an obfuscated string constant. Expects a non-empty input.
     *
     * @param in The encoded text
     * @return The decoded text
     */
   private static String getMessage(String in){
      char[] text = in.toCharArray();
      int len = text.length;
      int i = 0;
      do {
         text[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 12 : 15 : 21 : 3 : 60;
         i++;
      } while (i < len);

      return new String(text);
   }


}
