/*
 * Offers the HttpsURLConnection API by forwarding request setup, connecting and response access to
 * an inner SecureHttpURLConnection subclass, while the cipher suite and certificate getters read
 * from the HttpsConnection that inner object opens. The inner class replaces each of its parent's
 * ways of opening a connection with HttpsConnection.openConnection, so every socket, direct or
 * through a proxy, comes from the chosen SSLSocketFactory. The cipher and certificate getters
 * connect first when not yet connected.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

import com.ibm.jsse.JSSESocketFactory;
import com.ibm.net.ssl.www.protocol.http.SecureHttpURLConnection;

/**
 * An HTTPS URL connection: the request logic of SecureHttpURLConnection
 * over an HttpsConnection, with the SSLSocketFactory set on it or else one
 * of this provider's default context.
 */
public class SecureHttpsURLConnection extends HttpsURLConnection {

    /**
     * Built on first need and then shared by every instance that has no factory of its own.
     */
    private static SSLSocketFactory defaultFactory;

    private final Delegate delegate;
    /**
     * Read each time a connection is opened, so a factory set after connecting applies only to
     * connections opened later.
     */
    private SSLSocketFactory factory;

    protected SecureHttpsURLConnection(URL url) throws IOException {
        super(url);
        delegate = new Delegate(url);
    }

    /**
     * Synchronized so that concurrent first calls create a single factory.
     */
    private static synchronized SSLSocketFactory defaultFactory() {
        if (defaultFactory == null)
            defaultFactory = new JSSESocketFactory();
        return defaultFactory;
    }

    /** SecureHttpURLConnection with an HttpsConnection under it. */
    private final class Delegate extends SecureHttpURLConnection {
        Delegate(URL url) throws IOException {
            super(url, null, -1);
        }

        private void open(URL url, String proxyHost, int proxyPort, boolean useCache) throws IOException {
            httpConnection = HttpsConnection.openConnection(factory != null ? factory : defaultFactory(), url,
                    getHostnameVerifier(), proxyHost, proxyPort, useCache);
        }

        protected void establishConnection() throws IOException {
            if (connected)
                return;
            open(url, null, -1, true);
            connected = true;
            // Only a newly opened connection that uses a tunnel runs tunnel(); one taken from the
            // cache skips it.
            if (!httpConnection.isCached() && httpConnection.usesTunnel())
                tunnel();
            httpConnection.onConnect();
            // Requires getOutputStream to return a PrintStream; the cast throws ClassCastException
            // otherwise.
            requestStream = (PrintStream) httpConnection.getOutputStream();
        }

        /**
         * Opens with no proxy and without the cache; suppressSSL is not used, so the socket still
         * comes from the SSL factory.
         */
        protected void connectTo(URL url, boolean suppressSSL) throws IOException {
            open(url, null, -1, false);
        }

        /**
         * Like connectTo but through the given proxy; suppressSSL is again not used.
         */
        protected void connectSocket(URL url, String proxyName, int proxyPort, boolean suppressSSL)
                throws IOException {
            open(url, proxyName, proxyPort, false);
        }

        /**
         * Connects through the delegate first, so the HTTPS getters also work on an object not yet
         * connected.
         */
        HttpsConnection https() throws IOException {
            connect();
            return (HttpsConnection) httpConnection;
        }
    }

    public void setSSLSocketFactory(SSLSocketFactory sf) {
        // The superclass keeps the value that getSSLSocketFactory returns; the field here is what
        // open uses, and it stays null until this is called.
        super.setSSLSocketFactory(sf);
        factory = sf;
    }

    public String getCipherSuite() {
        try {
            return delegate.https().getCipherSuite();
        } catch (IOException e) {
            // These getters declare no IOException, so a failure to connect is wrapped in an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    public Certificate[] getLocalCertificates() {
        try {
            return delegate.https().getLocalCertificates();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        try {
            return delegate.https().getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            throw e;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void connect() throws IOException {
        // The outer connected flag is set only after the delegate connects without throwing.
        delegate.connect();
        connected = true;
    }

    public void disconnect() {
        delegate.disconnect();
        connected = false;
    }

    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    public InputStream getInputStream() throws IOException {
        return delegate.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return delegate.getOutputStream();
    }

    public InputStream getErrorStream() {
        return delegate.getErrorStream();
    }

    public int getResponseCode() throws IOException {
        return delegate.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return delegate.getResponseMessage();
    }

    public String getHeaderField(String name) {
        return delegate.getHeaderField(name);
    }

    public String getHeaderField(int n) {
        return delegate.getHeaderField(n);
    }

    public String getHeaderFieldKey(int n) {
        return delegate.getHeaderFieldKey(n);
    }

    /**
     * Request settings are kept only by the delegate; the inherited fields are never touched,
     * which is why the matching getters forward too.
     */
    public void setRequestMethod(String method) throws java.net.ProtocolException {
        delegate.setRequestMethod(method);
    }

    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    public void setRequestProperty(String key, String value) {
        delegate.setRequestProperty(key, value);
    }

    public void addRequestProperty(String key, String value) {
        delegate.appendRequestProperty(key, value);
    }

    public String getRequestProperty(String key) {
        return delegate.getRequestProperty(key);
    }

    public void setDoOutput(boolean doOutput) {
        delegate.setDoOutput(doOutput);
    }

    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    public void setIfModifiedSince(long since) {
        delegate.setIfModifiedSince(since);
    }
}
