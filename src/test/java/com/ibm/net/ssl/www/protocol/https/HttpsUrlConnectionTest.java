/*
 * Tests the HTTPS URL connection that Handler produces against local HTTPS servers running on the
 * SunJSSE provider. port() starts one loopback server per key store on first use and keeps it in
 * servers for the whole class, so tests share servers and stop() shuts them all down at the end.
 * open() builds each URL with HANDLER and a port from port(), then sets the caller's socket
 * factory, and body() reads the reply as UTF-8. Each test may set https.* system properties, and
 * they are cleared after it.
 */
package com.ibm.net.ssl.www.protocol.https;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.jsse.Jvm;
import com.ibm.jsse.Pki;
import com.ibm.jsse.Tls;
import com.ibm.net.ssl.www.protocol.http.ForwardingProxy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class HttpsUrlConnectionTest {
    /**
     * Passed to every URL that open() builds, so connections come from this handler rather than
     * the JDK's own https handler.
     */
    static final Handler HANDLER = new Handler();
    /**
     * Keyed by key store name and written only in port(), which is synchronized.
     */
    static final Map<String, HttpsServer> servers = new HashMap<>();

    /** An HTTPS server (on the JDK's own TLS) with the key store's certificate. */
    static synchronized int port(String keyStore) throws Exception {
        // A server is built once per key store, and later calls only return its port.
        HttpsServer server = servers.get(keyStore);
        if (server == null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(Pki.store(keyStore), Pki.PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            // Only key managers are given, so the server presents the certificate from the named
            // key store.
            context.init(kmf.getKeyManagers(), null, null);
            // Port 0 lets the system pick a free loopback port, which is why callers must ask
            // port() for it.
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
            server.createContext("/text", x -> reply(x, "hello"));
            // Replies with the client's source port, so a test can tell whether two requests used
            // the same socket.
            server.createContext("/port", x -> reply(x, "" + x.getRemoteAddress().getPort()));
            server.start();
            servers.put(keyStore, server);
        }
        return server.getAddress().getPort();
    }

    static void reply(HttpExchange x, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The exact body length is sent up front, so the client reads a fixed-length body rather
        // than a chunked one.
        x.sendResponseHeaders(200, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    @AfterAll
    static void stop() {
        servers.values().forEach(s -> s.stop(0));
    }

    @AfterEach
    void clearProperties() {
        // These are JVM-wide properties, and clearing them keeps one test's proxy or cipher
        // settings out of the next.
        for (String p : new String[] {"https.proxyHost", "https.proxyPort", "https.nonProxyHosts", "https.cipherSuites", "https.protocols"})
            System.clearProperty(p);
    }

    static SSLSocketFactory trusting() throws Exception {
        return Tls.context(null, "trust").getSocketFactory();
    }

    static HttpsURLConnection open(String keyStore, String host, String path, SSLSocketFactory factory) throws Exception {
        // Passing the handler explicitly skips protocol lookup, and port() starts the server on
        // first use.
        HttpsURLConnection c = (HttpsURLConnection) new URL(null, "https://" + host + ":" + port(keyStore) + path, HANDLER)
                .openConnection();
        // Every connection gets the caller's factory, so certificate trust comes from that factory
        // rather than from any trust store properties.
        c.setSSLSocketFactory(factory);
        return c;
    }

    static String body(HttpsURLConnection c) throws IOException {
        try (var in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void getAnswersFromTheSessionAndReusesTheConnection() throws Exception {
        SSLSocketFactory factory = trusting();
        HttpsURLConnection c = open("server", "localhost", "/text", factory);
        assertEquals("hello", body(c));
        assertEquals(200, c.getResponseCode());
        assertEquals("TLS_AES_256_GCM_SHA384", c.getCipherSuite());
        assertEquals("CN=localhost", ((X509Certificate) c.getServerCertificates()[0]).getSubjectX500Principal().getName());
        assertNull(c.getLocalCertificates());
        // Both /port requests report the same client port, which holds only if the second request
        // reused the first one's connection.
        assertEquals(body(open("server", "localhost", "/port", factory)), body(open("server", "localhost", "/port", factory)));
    }

    @Test
    void hostNamesAreCheckedAgainstTheCertificate() throws Exception {
        SSLSocketFactory factory = trusting();
        assertEquals("hello", body(open("server", "127.0.0.1", "/text", factory)));
        assertEquals("hello", body(open("cnonly", "localhost", "/text", factory)));
        // 127.0.1 reaches the same loopback server but is not a name the certificate holds, so
        // reading fails with this message.
        IOException e = assertThrows(IOException.class, () -> body(open("server", "127.0.1", "/text", factory)));
        assertEquals("HTTPS host name does not match the server certificate: 127.0.1", e.getMessage());
        HttpsURLConnection accepted = open("server", "127.0.1", "/text", factory);
        // A verifier that accepts this name lets the same request succeed despite the mismatch.
        accepted.setHostnameVerifier((host, session) -> host.equals("127.0.1"));
        assertEquals("hello", body(accepted));
    }

    @Test
    void proxySettingsTunnelThroughTheProxyButNotForExcludedHosts() throws Exception {
        SSLSocketFactory factory = trusting();
        try (ForwardingProxy proxy = new ForwardingProxy()) {
            System.setProperty("https.proxyHost", "localhost");
            System.setProperty("https.proxyPort", "" + proxy.port());
            assertEquals("hello", body(open("wildcard", "www.proxied.invalid", "/text", factory)));
            assertEquals("CONNECT www.proxied.invalid:" + port("wildcard") + " HTTP/1.1", proxy.requestLines.get(0));
            // The same wildcard certificate does not accept a.b.proxied.invalid, so this request
            // fails.
            assertThrows(IOException.class, () -> body(open("wildcard", "a.b.proxied.invalid", "/text", factory)));
            // The list is separated by |, and 127.0.1 matches it, so the next connection skips the
            // proxy.
            System.setProperty("https.nonProxyHosts", "other.invalid|127.0.1");
            HttpsURLConnection direct = open("server", "127.0.1", "/text", factory);
            direct.setHostnameVerifier((host, session) -> true);
            assertEquals("hello", body(direct));
            // Only the two proxied attempts reached the proxy, and the direct request added no
            // line.
            assertEquals(2, proxy.requestLines.size());
        }
    }

    @Test
    void cipherSuiteAndProtocolPropertiesRestrictTheSocket() throws Exception {
        // Only two suites and TLS 1.2 are allowed, so the TLS 1.3 suite seen in the first test
        // cannot be chosen.
        System.setProperty("https.cipherSuites", "TLS_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        System.setProperty("https.protocols", "TLSv1.2");
        HttpsURLConnection c = open("server", "localhost", "/text", trusting());
        assertEquals("hello", body(c));
        assertTrue(c.getCipherSuite().equals("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256")
                || c.getCipherSuite().equals("TLS_RSA_WITH_AES_128_CBC_SHA"), c.getCipherSuite());
    }

    @Test
    void withoutAFactoryTheProviderDefaultContextIsUsed() throws Exception {
        // Runs DefaultMain in a new JVM with no socket factory set: the handler package property
        // makes a plain new URL use this package's handler, and trust comes from the javax.net.ssl
        // store properties.
        String out = Jvm.run(DefaultMain.class, "-Djava.protocol.handler.pkgs=com.ibm.net.ssl.www.protocol",
                "-Djavax.net.ssl.trustStore=" + Pki.file("trust.p12"), "-Djavax.net.ssl.trustStorePassword=" + Pki.PASSWORD,
                "https://localhost:" + port("server") + "/text");
        // The printed class name shows which connection class the handler returned when no factory
        // was set.
        assertEquals("SecureHttpsURLConnection hello", out.trim());
    }

    /**
     * Entry point for the child JVM, which prints the connection class name and the response body
     * on one line.
     */
    public static class DefaultMain {
        public static void main(String[] args) throws Exception {
            HttpsURLConnection c = (HttpsURLConnection) new URL(args[0]).openConnection();
            System.out.println(c.getClass().getSimpleName() + " " + body(c));
        }
    }
}
