/*
 * Builds on the plain socket connection to choose a proxy or direct route, write HTTP requests,
 * parse response headers and decide whether the socket can be reused. open either takes a
 * connection from the shared static ConnectionCache or constructs one, and the constructor
 * resolves the target and calls connectInternal. A caller writes with writeRequest or
 * writeHeaders, reads with readResponse (which hands off to parseResponse to wrap input in a body
 * stream), then calls release to cache or close. The stored request headers and body let a failed
 * read be replayed once on a fresh socket.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

/**
 * HTTP client connection with proxy selection and keep-alive caching.
 */
public class HttpConnection extends BaseHttpConnection {
	/**
	 * Set when open hands out a connection taken from the cache; reported by isCached.
	 */
	protected boolean cached = false;
	

	
	private boolean pooled;
	
	com.ibm.net.ssl.www.protocol.https.ResponseHeaders requestHeaders;
	RequestBodyStream requestBody = null;
	/**
	 * Bounds the replay in readResponse and parseResponse to one attempt; cleared again once a
	 * keep-alive body stream is set up.
	 */
	boolean retried = false;

    
	protected int getDefaultPort() { return HTTP_DEFAULT_PORT; }

	public synchronized static void resetCache() { 

	}
	
	int getKeepAliveCount() {
		return keepAliveCount;
	}

	/**
	 * Asks two privileged actions in turn for a proxy host; an empty string becomes null, so
	 * callers need only a null check.
	 */
	private String getProxyHost() {
		String proxyHost =
			(String) AccessController.doPrivileged(new ProxyHostAction(this));
		if (proxyHost == null) {
			proxyHost =
				(String) AccessController.doPrivileged(
					new ProxyHostNameAction(this));
		}
		if (proxyHost != null && proxyHost.length() == 0)
			proxyHost = null;
		return proxyHost;
	}
	private int getProxyPortSetting() {
		// The one-element array is an out parameter for the action, whose return value is ignored.
		int[] port = new int[1];
		AccessController.doPrivileged(new ProxyPortAction(this, port));
		return port[0];
	}
	
	private static boolean keepAliveEnabled = true;
	public boolean isKeepAliveEnabled()
	{
		return keepAliveEnabled;
	}
	
	static final int HTTP_DEFAULT_PORT = 80;
	public static String defaultProxyHost = null;
	public static int defaultProxyPort = 80;
	private String proxyHostName = null;
	private int proxyPort = -1;
		
	private static com.ibm.net.ssl.www.protocol.https.HostSet nonProxyHosts = null;
	private static String lastNonProxyHosts = null;
	private static final int CONTINUE_STATUS = 100;

	/**
	 * Tests a host against an excluded-host set built from a property read by a privileged action.
	 * The set and the last property text are static, so parsing runs under the class lock and
	 * happens again only when the text changes. A null property clears the set, and then no host
	 * is excluded.
	 */
	private boolean isNonProxyHost(String urlHost) {
		/*
		 * The property is re-parsed only when its value has changed.
		 */	 
		synchronized(this.getClass()) {
			String nonProxyHostProp =			
				(String) AccessController.doPrivileged(
					new NonProxyHostsAction(this));
			if (nonProxyHostProp == null) {
				nonProxyHosts = null;
			} else if (!nonProxyHostProp.equals(lastNonProxyHosts)) {
				com.ibm.net.ssl.www.protocol.https.HostSet hs = new com.ibm.net.ssl.www.protocol.https.HostSet();
				StringTokenizer st =
					new StringTokenizer(nonProxyHostProp, decodeString2("y"), false);
				try {
					while (st.hasMoreTokens()) {
						String t = st.nextToken();
						// Hosts are lower-cased on insert, and connectInternal lower-cases the URL
						// host before the lookup, so matching ignores case.
						hs.add(t.toLowerCase(), Boolean.TRUE);
					}
				} catch (com.ibm.net.ssl.www.protocol.https.HeaderException e) {
					// A rejected entry ends the loop; the hosts added before it still become the
					// active set.
					System.err.println(decodeString2("GoR!1kzDxtl`\026u<`.Xn:(~Dn,|.^n'q}\014!") + e);
				}
				nonProxyHosts = hs;
			}
			lastNonProxyHosts = nonProxyHostProp;
		}		
		if (nonProxyHosts == null) {
			return false;
		} else {
			if ((nonProxyHosts.lookup(urlHost)) != null){
				return true;
			} else {
				return false;
			}
		}	
	}
	
	protected HttpConnection() {
		
	}
	private HttpConnection(URL url) throws IOException {
	 	this(url,(String) null,-1,false);
	 	
	}
	protected HttpConnection(URL url, boolean direct) throws IOException {
	    this(url,null,-1,direct);
	}
	
	public HttpConnection(URL url,String host,int port) throws IOException {
		this(url,host,port,false);
	}
	/**
	 * In direct mode the given proxy host and port are ignored and proxyHostName stays null. A
	 * negative port selects getDefaultPort, which is 80 here.
	 */
	private HttpConnection(URL url,String host,int port,boolean direct) throws IOException {
		this.direct = direct;
		if (!direct) {
			proxyHostName = host;
			proxyPort = (port < 0) ? getDefaultPort() : port;
		}
		try {
			// The literal address feeds the security check and the direct connect; if resolution
			// fails, the host name itself is used.
			hostAddress =
				InetAddress.getByName(url.getHost()).getHostAddress();
		} catch (UnknownHostException e) {
			hostAddress = url.getHost();
		}

		this.url = url;
		urlPort = url.getPort();
		if (urlPort == -1)
			urlPort = getDefaultPort();
		// Connecting inside the constructor means a new instance is either connected or has
		// thrown.
		connectInternal();
	}

	public static HttpConnection open(URL url) throws IOException {
		return open(url, true);
	}
	public static HttpConnection open(URL url, boolean useCache) throws IOException {
		return open(url,(String) null, -1, useCache);
	}
	
	public static HttpConnection open(URL url, String host, int port, boolean useCache) throws IOException {
		HttpConnection conn = null;

		// On a cache hit the constructor is skipped, so the host and port arguments have no effect
		// on a reused connection.
		if (useCache) {
			conn = (HttpConnection) connectionCache.get(url, null);
			if (conn != null) {
				synchronized (conn) {
					conn.cached = true;
				}
			}
		}
		
		if (conn == null) {
		    conn = new HttpConnection(url, host, port);
		} else {
			// A reused connection did not pass through connectInternal's check, so it is checked
			// here against the new URL.
			SecurityManager security = System.getSecurityManager();
			if (security != null) {
				security.checkConnect(url.getHost(), url.getPort());
			}
			conn.url = url;
		}
		return conn;
	}
	
	/**
	 * keepAliveRemaining counts the uses left on this socket. For example, an allowance of 5 drops
	 * to 4 here and the connection is cached, while 1 drops to 0 and closes it. A write error on
	 * the print stream also forces a close.
	 */
	public void release() {
		/*
		 * If the connection can be kept alive,
		 * put it back into the cache 
		 */
		keepAliveRemaining--;
		if ((keepAliveRemaining > 0) && isKeepAlive() && !output.checkError()) {
			cacheConnection();
		} else {
			close();
		}
	}

	protected synchronized void cacheConnection() {
		connectionCache.put(url, null, this);
	}
	
	protected void finalize() throws Throwable {
	}

	/**
	 * Unlike the base version, this does not close an earlier socket and builds the print stream
	 * without auto-flush, so writers must flush. It also enables TCP_NODELAY so small header
	 * writes go out at once.
	 */
	public void connect(String host, int port) throws IOException {
		socket = createSocket(host, port);
		
		try {
			if (System.getProperty(decodeString2("oo@`zv~Sb=cgU` laX/\"`|Eh;k")).compareTo(decodeString2("4 \002")) >= 0)
				this.output = new PrintStream(
					new BufferedOutputStream(socket.getOutputStream()), false, 
					BaseHttpConnection.encoding);
			else
				this.output = new PrintStream(
					new BufferedOutputStream(socket.getOutputStream()));
		} catch (UnsupportedEncodingException e) {
			throw new InternalError(BaseHttpConnection.encoding + decodeString2("%kXb;agXftl}\026o;q.Et$uaDu1a"));
		}
		socket.setTcpNoDelay(true);
	}
	
	public boolean usesTunnel() {
		return false;
	}
	
	
	public boolean isCached() {
		return cached;
	}
	
	public void onConnect() throws IOException, UnknownHostException { }
	
	/**
	 * Runs the connect through ConnectPrivilegedAction; the checked exception arrives wrapped in
	 * PrivilegedActionException and is unwrapped back to IOException.
	 */
	private synchronized void connectPrivileged(String host, int port) throws IOException {
		try {
			AccessController.doPrivileged(new ConnectPrivilegedAction(this, host, port));
		} catch (PrivilegedActionException e) {
			throw (IOException) e.getException();
		}
	}
	private void connectDirect(String host, int port) throws IOException, UnknownHostException {
		super.connect(host,port);
	}
	
	private synchronized void connectSecure(String host, int port) throws IOException {
		try {
			AccessController.doPrivileged(new ConnectSecureAction(this, host, port));
		} catch (PrivilegedActionException e) {
			throw (IOException) e.getException();
		}
	}
	
	private boolean isLocalAddress(String address) {
		if (address == null || address.length() == 0)
			return false;
		else if (address.equalsIgnoreCase(decodeString2("iaU`8maEu")))
			return true;
        else if (!Character.isDigit(address.charAt(0)))
            return false;
        else {
            char[] octets = address.toCharArray();
            boolean firstElem = true;
            int octetCount = 0;
            for (int i = 0; i < octets.length; i++) {
                char aChar = octets[i];
                if (aChar >= '0' && aChar <= '9') {
                    int val = 0;
                    // Consumes one run of digits, and the outer loop's i++ then steps over the dot
                    // that stopped it. A dot where a digit should start, as in "127..1", reaches
                    // the else branch and returns false.
                    while (aChar != '.') {
                        if (aChar >= '0' && aChar <= '9') {
                            val = (val * 10) + (aChar - '0');
                        } else {
                            return false;
                        }
                        i++;
                        if (i >= octets.length)
                            break;
                        aChar = octets[i]; 
                    }
                    if (val > 255)
                        return false;
                    if (firstElem) {
                        firstElem = false;
                        if (val != 127)
                            return false;
                    }
                    octetCount++;
                } else {
                    return false;
                }
            }
            return (octetCount == 4 && !address.endsWith(decodeString2("+")));
        }
    }
	
	/**
	 * The security check runs before the keepAlive return, so reused connections are checked too.
	 * Two masked protocol names select connectPrivileged with this class's connect as the
	 * fallback; any other protocol uses connectSecure with the base connect. Routing order is the
	 * explicit proxy, then the system proxy, then a direct connection.
	 */
	protected synchronized void connectInternal() throws IOException {
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
			security.checkConnect(hostAddress, urlPort);
		}
		// A keepAlive flag still set means the socket from the previous response is open, so no
		// new connection is made.
		if (keepAlive)
			return;
		String urlHost = url.getHost().toLowerCase();
		boolean isLocalAddress = isLocalAddress(urlHost);
		if (url.getProtocol().equals(decodeString2("mzBq")) || url.getProtocol().equals(decodeString2("czF"))) {
			// An explicit proxy from the constructor wins unless the target is loopback; its
			// failures propagate with no direct fallback.
			if (proxyHostName != null && !isLocalAddress) {
				connectPrivileged(proxyHostName,proxyPort);
				usingProxy = true;
				return;
			}
			String host = getProxyHost();
			/*
			 * Use the proxy unless the host is local
			 * or excluded from proxying; fall back to
			 * a direct connection if it cannot be reached.
			 */
			if (host != null && !direct && !isLocalAddress && !isNonProxyHost(urlHost)
          		&& !isNonProxyHost(hostAddress)) {
				// A failure on the system proxy is swallowed and control falls through to a direct
				// connection. proxyHostName and proxyPort are recorded only after success, and
				// both the host name and its resolved address must be outside the excluded set.
				try {
					int port = getProxyPortSetting();
					connectPrivileged(host,port);
					proxyHostName = host;
					proxyPort = port;
					usingProxy = true;
					return;
				} catch (IOException e) {
				} 
			}
			// With usingProxy false, getRequestFile sends only the path and getProxyHostName
			// returns null.
			connect(hostAddress,urlPort);
			usingProxy = false;
		} else {
	        if (proxyHostName != null && !isLocalAddress) {
	            connectSecure(proxyHostName,proxyPort);
	            usingProxy = true;
	            return;
	        }
	        String host = getProxyHost();
	        if (host != null && !direct && !isLocalAddress && !isNonProxyHost(urlHost)
	        		&& !isNonProxyHost(hostAddress)) {
	            try {
	            	int port = getProxyPortSetting();
		            connectSecure(host,port);
		            proxyHostName = host;
		            proxyPort = port;
		            usingProxy = true;
		            return;
	            } catch (IOException e) {
	            }
	        }
		    super.connect(hostAddress,urlPort);
		    usingProxy = false;
		}
		
	}

	/**
	 * An empty file part becomes a masked default. Through a proxy, the target becomes the
	 * protocol, a masked separator and the host, plus the port when the URL names one, followed by
	 * the file.
	 */
	public String getRequestFile() throws IOException {
		String file = url.getFile();
		if (file == null || file.length() == 0) {
			file = decodeString2("*");
		}

		/*
		 * If using proxy, the URL is the full URL,
		 * otherwise it must be file only.
		 */
		if (usingProxy) {
			String proto = url.getProtocol();
			String fullpath =
				proto
					+ decodeString2("?!\031")
					+ url.getHost();
			if (url.getPort() != -1) {
				fullpath += decodeString2("?") + url.getPort();
			}
			file = fullpath + file;
		}

		// A newline would break the request line, so such URLs are rejected with
		// MalformedURLException.
		if (file.indexOf('\n') == -1) {
			return file;
		}

		throw new MalformedURLException(decodeString2("LbZd3db\026b<d|Wb `|\026h:%[dM"));
	}

    public void writeHeaders(com.ibm.net.ssl.www.protocol.https.ResponseHeaders headers) {
		// Stored so readResponse can resend the headers on a new socket.
		this.requestHeaders = headers;
		this.requestHeaders.writeTo(output);
		this.output.flush();
    }
    
	/**
	 * The headers and body are stored before writing so a failed read can replay the request; the
	 * explicit flush is needed because connect's print stream does not auto-flush.
	 */
	public void writeRequest(com.ibm.net.ssl.www.protocol.https.ResponseHeaders headers, RequestBodyStream body) throws IOException {
		this.requestHeaders = headers;
		this.requestHeaders.writeTo(output);
		this.requestBody = body;
		if (this.requestBody != null) {
			this.requestBody.writeTo(output);
		}
		this.output.flush();
	}

	/**
	 * Parses the response line and headers; returns whether a status line
	 * was found.
	 */
	public boolean readResponse(com.ibm.net.ssl.www.protocol.https.ResponseHeaders headers, KeepAliveInfo info) throws IOException {
		try {
			// Rewrapped from the socket each time because parseResponse replaces input with a body
			// stream for the previous response.
			input = socket.getInputStream();
			input = new BufferedInputStream(input);

			return parseResponse(headers, info);

		} catch (IOException e) {

			close();
			/*
			 * Retry once on a fresh connection, but never
			 * over an SSL socket.
			 */
			if (retried || requestHeaders == null
				|| this.socket instanceof SSLSocket) {
				throw e;			
			}
			// Set before reconnecting, so the recursive readResponse cannot retry again.
			retried = true;
			connectInternal();
			writeRequest(requestHeaders, requestBody);

			return readResponse(headers, info);
		}
	}

	int keepAliveRemaining = -1;
	int keepAliveCount = 0;
	/**
	 * Peeks at the first eight bytes to detect a status line, rewinds, and lets headers.parse
	 * consume the header block. It then derives the keep-alive allowance, swaps input for a stream
	 * suited to the body and returns whether a status line was seen.
	 */
	private boolean parseResponse(com.ibm.net.ssl.www.protocol.https.ResponseHeaders headers, KeepAliveInfo info) throws IOException {
		keepAliveRemaining = -1;
		/* Reset keep alive count for each request*/
		keepAliveCount = 0;
		int count = 0;
		byte[] magic = new byte[8];
		boolean hasStatusLine = true;
		try {
			int position = 0, numberOfBytesRead = 0;
			// mark(10) covers the eight peeked bytes, so reset hands them back to the header
			// parser.
			input.mark(10);
			// Stops at eight bytes or end of stream; position then shows whether the server closed
			// early.
			while (position < magic.length
				&& (numberOfBytesRead = input.read(magic, position, magic.length - position)) >= 0)
				position += numberOfBytesRead;
            String headerValue = null;
            
			// Only seven bytes are compared, so any 1.x version counts; magic[7], the minor
			// version digit, is used below.
			hasStatusLine =
				magic[0] == 'H'
					&& magic[1] == 'T'
					&& magic[2] == 'T'
					&& magic[3] == 'P'
					&& magic[4] == '/'
					&& magic[5] == '1'
					&& magic[6] == '.';
			/* Reset position so the parser sees the magic bytes */
			input.reset();
			if (hasStatusLine) {
				headers.parse(input);
				if (usingProxy) {
					headerValue = headers.findValue(decodeString2("U|Yy-(MYo:`mBh;k"));
				}

                if (headerValue == null)
                    headerValue = headers.findValue(decodeString2("FaXo1fz_n:"));
                
				// When the value found under either masked header name equals a masked token, the
				// allowance and count come from parameters of a companion header, each defaulting
				// to 5.
				if (headerValue != null
					&& headerValue.toLowerCase().equals(decodeString2("nkSqydb_w1"))) {
					AuthHeaderParser parser =
						new AuthHeaderParser(headers.findValue(decodeString2("NkSqyDb_w1")));
					if (parser != null) {
						keepAliveRemaining = parser.getIntParameter(decodeString2("hoN"), 5);
						
						keepAliveCount = parser.getIntParameter(decodeString2("qg[d;pz"), 5);
						
					}
				} else {
					// Otherwise, a minor version other than '0' grants 1 when a header value was
					// found and 2 when none was. A '0' leaves -1 unless the chunked branch raises
					// it, so release would close the socket.
					if (magic[7] != '0') {
						if (headerValue != null)
							keepAliveRemaining = 1;
						else
							keepAliveRemaining = 2;
					}
				}
			} else {
				/*
				 * Fewer than eight bytes read: the server closed
				 * the connection, so retry once
				 */
				if (position != magic.length) {
					// Fewer than eight bytes means the stream ended early. One replay is allowed
					// under the same conditions as in readResponse; otherwise a SocketException is
					// thrown.
					if (retried
						|| this.requestHeaders == null
						|| this.socket instanceof SSLSocket) {
						throw new SocketException(decodeString2("P`Sy$`mBd0%kXetjh\026g=ik\026g&jc\026r1wxSs"));
					} 
					retried = true;
					/* close this connection */
					close();
					connectInternal();
					writeRequest(requestHeaders, requestBody);

					return readResponse(headers, info);
				}
								
				// Eight bytes without a status line stay in the stream as body, and a header with
				// a masked name and value is added in place of real headers.
				headers.add(decodeString2("FaXu1kz\033U-uk"), decodeString2("p`]o;r`\031t:n`Yv:"));
			}

		} catch (IOException e) {
			throw e;
		}

		int statusCode = -1;
		try {
			// The first header value is taken as the status line. For example, "HTTP/1.1 200 OK"
			// has its first space at 8, index moves to 9, and characters 9–11 give 200. Any parse
			// failure leaves -1.
			String rc = headers.getValue(0);
			int index = rc.indexOf(' ');
			while (rc.charAt(index) == ' ')
				index++;
			rc = rc.substring(index, index + 3);
			statusCode = Integer.parseInt(rc);
		} catch (Exception e) {
		}

		// The real response follows the 100 on the same stream, so the headers are cleared and
		// parsing starts over.
		if (statusCode == CONTINUE_STATUS) {
			/*
			 * Skip the interim response and parse the real one
			 */
			headers.reset();
			return parseResponse(headers, info);
		}
		
		int contentLength = -1;
		String headerValue = null;

		try {
			headerValue = headers.findValue(decodeString2("Q|Wo'ckD,\021kmYe=ki"));
		} catch (Exception e) {
		}
		// When the masked header's value matches a masked token ignoring case, the body goes
		// through ChunkedInputStream and the connection is keep-alive with an allowance of at
		// least 1.
		if (headerValue != null
			&& headerValue.equalsIgnoreCase(decodeString2("ffCo?`j"))) {
			input = new ChunkedInputStream(input, this, headers);
			if (keepAliveRemaining < 0) {
				keepAliveRemaining = 1;
			}
			keepAlive = true;
			retried = false;
		} else {
			try {
				contentLength = Integer.parseInt(headers.findValue(decodeString2("FaXu1kz\033M1kiBi")));
			} catch (Exception e) {
			}
			// Without chunking, reuse needs an allowance above 1 and a known body end: a content
			// length (0 counts) or a 304 or 204 status. For example, allowance 2 with length 512
			// keeps the connection alive, while allowance 1 clears keepAlive.
			if (keepAliveRemaining > 1 && (contentLength >= 0 || statusCode == 304 || statusCode == 204))
				keepAlive = true;
			else if (keepAlive)
				keepAlive = false;
		}

		// Only a positive length records the range and picks ContentLengthInputStream when
		// reusable, or HttpInputStream otherwise. A zero or missing length passes info to
		// ConnectionPool.instance.discard, and input stays as set above.
		if (contentLength > 0) {
			info.classify(url.getFile(), headers.findValue(decodeString2("FaXu1kz\033U-uk")));
			info.setRange(0, contentLength);

			if (isKeepAlive()) {
				input = new ContentLengthInputStream(input, info, this);
				retried = false;
			} else
				input = new HttpInputStream(input, info);
		} else {
			ConnectionPool.instance.discard(info);
		}

		return hasStatusLine;
	}
	public synchronized InputStream getInputStream() {
		return input;
	}
	public OutputStream getOutputStream() {
		return output;
	}
	public String toString() {
		return getClass().getName() + "" + url + "";
	}
	/**
	 * Requires both the class-wide switch and the per-response flag.
	 */
	public final boolean isKeepAlive() {
		return isKeepAliveEnabled() && keepAlive;
	}
	boolean keepAlive = false;
	protected boolean direct;
	public boolean usingProxy = false;
	protected String hostAddress;
	protected int urlPort;

	protected static ConnectionCache connectionCache = new ConnectionCache();
	protected URL url;

	/**
	 * Unlike the base close, the socket and streams stay referenced, so isConnected remains true.
	 * Clearing keepAlive makes the next connectInternal open a new socket, and exceptions,
	 * including one from a null socket, are ignored.
	 */
	public void close() {
		try {
			keepAlive = false;
			socket.close();
		} catch (Exception e) {
		}
	}
	static {
		// Boolean.valueOf is true only for "true" ignoring case, so any other value disables
		// keep-alive; an unset property leaves it enabled.
		String str =
			(String) AccessController.doPrivileged(new KeepAliveEnabledAction());
		if (str != null)
			keepAliveEnabled = Boolean.valueOf(str).booleanValue();
		else
			keepAliveEnabled = true;
	}
	/**
	 * Returns null on a direct route even if a proxy host was passed to the constructor.
	 */
	public String getProxyHostName() {
		if (!usingProxy)
			return null;
		return proxyHostName;
	}
	public int getProxyPort() {
		return proxyPort;
	}

	/**
	 * Static route into the private connectDirect, which runs the base connect rather than this
	 * class's override.
	 */
	static void callConnectDirect(HttpConnection connection, String host, int port) throws IOException, UnknownHostException {
		connection.connectDirect(host, port);
	}

    // Reverses the XOR masking of string constants; the first character is always processed.
    private static String decodeString2(String str) {
        // Same scheme as the base routine with five other keys; for example, index 6 uses key 14
        // because 6 % 5 = 1.
        char[] data=str.toCharArray();
        int length=data.length;
        int i = 0;
        do {
            switch (i%5) {
            case 0: data[i]^=5; break;
            case 1: data[i]^=14; break;
            case 2: data[i]^=54; break;
            case 3: data[i]^=1; break;
            default: data[i]^=84;
            }
            i++;
        } while (i < length);
        return new String(data);
    }
    
}
