/*
 * Runs real TLS connections over loopback between contexts of the provider. Each test opens a
 * server socket on a free port and lets Tls.serve accept one connection on a daemon thread. It
 * connects a client to "localhost", which the server certificate names, and then awaits the
 * server's future so a failure on the server side fails the test. The tests cover echoing until
 * close, a TLS layer over a plain socket, session reporting and caching, client authentication,
 * how enabled suites and protocols pick the handshake, the alert text of an untrusted chain, and
 * managers of the com.ibm.net.ssl API adapted into a context.
 */
package com.ibm.jsse;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

import com.ibm.net.ssl.KeyManagerAdapter;
import com.ibm.net.ssl.KeyManagerBridge;
import com.ibm.net.ssl.TrustManagerAdapter;
import com.ibm.net.ssl.TrustManagerBridge;

class TlsSocketTest {

    private static SSLServerSocket serverSocket(SSLContext context) throws Exception {
        // Port 0 gives a free port; backlog 5 and the loopback address keep the server local.
        return (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    private static SSLSocket client(SSLContext context, SSLServerSocket server) throws Exception {
        // The host must be "localhost" for the server certificate's name to match.
        return (SSLSocket) context.getSocketFactory().createSocket("localhost", server.getLocalPort());
    }

    /** Echoes each line with a prefix until end of stream, then gives the number of lines. */
    private static CompletableFuture<Object> echo(SSLServerSocket server) {
        return Tls.serve(server, s -> {
            // The server reads until the client closes, so the count it returns is known only
            // after the client socket is closed.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            int lines = 0;
            for (String line; (line = in.readLine()) != null; lines++)
                out.println("echo " + line);
            return lines;
        });
    }

    /**
     * Writes each line and waits for its reply before the next, so the exchange runs in lockstep.
     * For example "one","two" gives "echo one|echo two|".
     */
    private static String talk(Socket socket, String... lines) throws Exception {
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        StringBuilder answers = new StringBuilder();
        for (String line : lines) {
            out.println(line);
            answers.append(in.readLine()).append('|');
        }
        return answers.toString();
    }

    @Test
    void clientAndServerTalkUntilClose() throws Exception {
        // The server context has keys but no trust, the client trust but no keys, so only the
        // server authenticates.
        SSLServerSocket server = serverSocket(Tls.context("server", null));
        assertTrue(server instanceof ConfiguredSSLServerSocket);
        CompletableFuture<Object> lines = echo(server);
        try (SSLSocket client = client(Tls.context(null, "trust"), server)) {
            assertEquals("echo one|echo two|echo three|", talk(client, "one", "two", "three"));
        }
        // The client's close ended the server's stream, which then reports three lines read.
        assertEquals(3, Tls.await(lines));
    }

    @Test
    void layeredSocketStaysOpenWhenNotAutoClosed() throws Exception {
        SSLContext context = Tls.context(null, "trust");
        SSLServerSocket server = serverSocket(Tls.context("server", null));
        CompletableFuture<Object> lines = echo(server);
        Socket plain = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        // autoClose false means closing the TLS layer must leave the underlying plain socket open.
        SSLSocket layered = (SSLSocket) context.getSocketFactory().createSocket(plain, "localhost", server.getLocalPort(), false);
        layered.startHandshake();
        assertEquals("echo layered|", talk(layered, "layered"));
        layered.close();
        assertFalse(plain.isClosed());
        // Only closing the plain socket ends the server's stream, after which it reports one line.
        plain.close();
        assertEquals(1, Tls.await(lines));
    }

    @Test
    void sessionsAreReportedHeardAndCached() throws Exception {
        SSLContext clientContext = Tls.context(null, "trust");
        SSLContext serverContext = Tls.context("server", null);
        SSLServerSocket server = serverSocket(serverContext);
        // A fresh client session context reports a timeout of 0.
        assertEquals(0, clientContext.getClientSessionContext().getSessionTimeout());
        CompletableFuture<Object> lines = echo(server);
        List<HandshakeCompletedEvent> heard = Collections.synchronizedList(new java.util.ArrayList<>());
        HandshakeCompletedListener listener = heard::add;
        SSLSession session;
        int clientPort;
        try (SSLSocket client = client(clientContext, server)) {
            clientPort = client.getLocalPort();
            // Removing a listener that was never added is an IllegalArgumentException, both before
            // any add and for a different lambda.
            assertThrows(IllegalArgumentException.class, () -> client.removeHandshakeCompletedListener(listener));
            client.addHandshakeCompletedListener(listener);
            assertThrows(IllegalArgumentException.class, () -> client.removeHandshakeCompletedListener(e -> { }));
            assertEquals("echo hi|", talk(client, "hi"));
            session = client.getSession();
            // Reading the first reply completed the handshake, which notified the listener once
            // with the same session object the socket returns.
            assertEquals(1, heard.size());
            assertSame(session, heard.get(0).getSession());
            // With nothing restricted, the defaults negotiate TLSv1.3 with TLS_AES_256_GCM_SHA384.
            assertEquals("TLS_AES_256_GCM_SHA384", session.getCipherSuite());
            assertEquals("TLSv1.3", session.getProtocol());
            assertEquals("CN=localhost", ((X509Certificate) session.getPeerCertificates()[0]).getSubjectX500Principal().getName());
            // The server sent its chain of three certificates, while the client had no keys and so
            // sends none of its own.
            assertEquals(3, session.getPeerCertificates().length);
            assertNull(session.getLocalCertificates());
            assertEquals("localhost", session.getPeerHost());
            assertEquals(server.getLocalPort(), session.getPeerPort());
        }
        Tls.await(lines);
        SSLSessionContext clients = clientContext.getClientSessionContext();
        // After the socket closed, the client cache still holds the session under its id.
        byte[] id = Collections.list(clients.getIds()).get(0);
        assertSame(session, clients.getSession(id));
        clients.setSessionTimeout(1234);
        assertEquals(1234, clients.getSessionTimeout());
        clients.setSessionCacheSize(7);
        assertEquals(7, clients.getSessionCacheSize());
        clients.setSessionCacheSize(0);
        SSLSessionContext servers = serverContext.getServerSessionContext();
        assertEquals(1, Collections.list(servers.getIds()).size());
        SSLSession serverSession = servers.getSession(Collections.list(servers.getIds()).get(0));
        assertEquals(3, serverSession.getLocalCertificates().length);
        // The server records the client's address as the numeric loopback address and its local
        // port.
        assertEquals("127.0.0.1", serverSession.getPeerHost());
        assertEquals(clientPort, serverSession.getPeerPort());
        // Invalidating the session also drops it from the client cache, so no ids remain and
        // lookup by the old id gives null.
        session.invalidate();
        assertFalse(session.isValid());
        assertFalse(clients.getIds().hasMoreElements());
        assertNull(clients.getSession(id));
    }

    /**
     * need sets needClientAuth and otherwise wantClientAuth. The server returns the subject of the
     * client's first certificate, or "none" when the peer is unverified.
     */
    private static Object clientAuth(String clientKeys, String serverTrust, boolean need) throws Exception {
        SSLServerSocket server = serverSocket(Tls.context("server", serverTrust));
        if (need)
            server.setNeedClientAuth(true);
        else
            server.setWantClientAuth(true);
        CompletableFuture<Object> peer = Tls.serve(server, s -> {
            s.startHandshake();
            try {
                return ((X509Certificate) s.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
            } catch (SSLPeerUnverifiedException e) {
                return "none";
            }
        });
        try (SSLSocket client = client(Tls.context(clientKeys, "trust"), server)) {
            client.startHandshake();
        }
        // A server-side failure comes back as an ExecutionException from await.
        return Tls.await(peer);
    }

    @Test
    void neededClientAuthenticationRefusesAClientWithoutKey() throws Exception {
        // With client authentication needed and no client key, the client's handshake fails.
        assertThrows(SSLHandshakeException.class, () -> clientAuth(null, "trust", true));
        // The client's failure is swallowed so that the server's own failure can be checked
        // through its future.
        ExecutionException server = assertThrows(ExecutionException.class, () -> {
            SSLServerSocket s = serverSocket(Tls.context("server", "trust"));
            s.setNeedClientAuth(true);
            CompletableFuture<Object> f = Tls.serve(s, socket -> { socket.startHandshake(); return null; });
            try (SSLSocket client = client(Tls.context(null, "trust"), s)) {
                client.startHandshake();
            } catch (SSLHandshakeException expected) {
            }
            Tls.await(f);
        });
        assertTrue(server.getCause() instanceof SSLHandshakeException);
        assertEquals("CN=Test Client", clientAuth("client", "trust", true));
        // Wanted authentication lets a client without keys through as "none", but accepts a
        // presented trusted certificate.
        assertEquals("none", clientAuth(null, "trust", false));
        assertEquals("CN=Test Client", clientAuth("client", "trust", false));
        // Under wanted authentication, a client certificate the server does not trust still fails
        // the handshake and is not treated as "none".
        assertThrows(SSLHandshakeException.class, () -> clientAuth("client", "othertrust", false));
    }

    @Test
    void enabledSuitesAndProtocolsDecideTheHandshake() throws Exception {
        SSLContext clientContext = Tls.context(null, "trust");
        SSLServerSocketFactory serverFactory = Tls.context("server", null).getServerSocketFactory();
        SSLServerSocket server = (SSLServerSocket) serverFactory.createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        SSLServerSocket other = (SSLServerSocket) serverFactory.createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // needClientAuth set on one server socket must not change another made by the same
        // factory.
        other.setNeedClientAuth(true);
        assertFalse(server.getNeedClientAuth());
        SSLSocketFactory clientFactory = clientContext.getSocketFactory();
        // The provider supports 22 suites, and every one is enabled on a new server socket and is
        // a client default.
        assertEquals(22, server.getSupportedCipherSuites().length);
        assertArrayEquals(server.getSupportedCipherSuites(), server.getEnabledCipherSuites());
        assertArrayEquals(server.getSupportedCipherSuites(), clientContext.getSocketFactory().getDefaultCipherSuites());
        assertArrayEquals(server.getSupportedCipherSuites(), clientContext.getSocketFactory().getSupportedCipherSuites());
        // Supported protocols include the names SSL, TLS and Default, but a new server socket
        // enables only TLSv1.2, TLSv1.3 and Default.
        assertArrayEquals(new String[] {"TLSv1.2", "TLSv1.3", "SSL", "TLS", "Default"}, server.getSupportedProtocols());
        assertArrayEquals(new String[] {"TLSv1.2", "TLSv1.3", "Default"}, server.getEnabledProtocols());
        // A null array is rejected for both setters, as are an unknown suite and SSLv3 on the
        // client.
        assertThrows(IllegalArgumentException.class, () -> server.setEnabledCipherSuites(null));
        assertThrows(IllegalArgumentException.class, () -> server.setEnabledProtocols(null));
        CompletableFuture<Object> lines = echo(server);
        try (SSLSocket client = (SSLSocket) clientFactory.createSocket("localhost", server.getLocalPort());
             SSLSocket second = (SSLSocket) clientFactory.createSocket("localhost", other.getLocalPort())) {
            assertThrows(IllegalArgumentException.class, () -> client.setEnabledCipherSuites(new String[] {"TLS_NO_SUCH_SUITE"}));
            assertThrows(IllegalArgumentException.class, () -> client.setEnabledProtocols(new String[] {"SSLv3"}));
            client.setEnabledCipherSuites(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA"});
            assertArrayEquals(new String[] {"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA"}, client.getEnabledCipherSuites());
            // Enabled suites are per socket: the second socket and the factory defaults keep the
            // full list after client was restricted.
            assertArrayEquals(server.getSupportedCipherSuites(), second.getEnabledCipherSuites());
            assertArrayEquals(server.getSupportedCipherSuites(), clientFactory.getDefaultCipherSuites());
            client.setEnabledProtocols(new String[] {"TLSv1.2"});
            assertArrayEquals(new String[] {"TLSv1.2"}, client.getEnabledProtocols());
            second.setEnabledProtocols(new String[] {"TLSv1.2", "SSL"});
            // Enabling "SSL" also enables "TLS", listed right after it.
            assertArrayEquals(new String[] {"TLSv1.2", "SSL", "TLS"}, second.getEnabledProtocols());
            assertEquals("echo x|", talk(client, "x"));
            // The restricted client forces TLSv1.2 with its one enabled suite.
            assertEquals("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", client.getSession().getCipherSuite());
            assertEquals("TLSv1.2", client.getSession().getProtocol());
        }
        Tls.await(lines);
        // other never accepts a connection, so it is closed here rather than by Tls.serve.
        other.close();
    }

    @Test
    void untrustedServerChainFailsWithTheAlertMessage() throws Exception {
        SSLServerSocket server = serverSocket(Tls.context("server", null));
        CompletableFuture<Object> serverSide = Tls.serve(server, s -> { s.startHandshake(); return null; });
        try (SSLSocket client = client(Tls.context(null, "othertrust"), server)) {
            SSLHandshakeException e = assertThrows(SSLHandshakeException.class, client::startHandshake);
            // The client's exception carries the alert description "certificate unknown", and the
            // server's handshake fails too.
            assertEquals("certificate unknown", e.getMessage());
        }
        ExecutionException e = assertThrows(ExecutionException.class, () -> Tls.await(serverSide));
        assertTrue(e.getCause() instanceof SSLHandshakeException);
    }

    @Test
    void managersOfTheOwnApiInitialiseAContext() throws Exception {
        // A JDK key manager from SunX509 is wrapped as well, so both the provider's and the JDK's
        // key managers go through the com.ibm.net.ssl bridge and adapter.
        javax.net.ssl.KeyManagerFactory jdk = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        jdk.init(Pki.store("server"), Pki.PASSWORD.toCharArray());
        KeyManager[] bridgedStore = {new KeyManagerAdapter(new KeyManagerBridge((X509KeyManager) Tls.keys("server")[0]))};
        KeyManager[] bridgedJdk = {new KeyManagerAdapter(new KeyManagerBridge((X509KeyManager) jdk.getKeyManagers()[0]))};
        TrustManager[] bridgedTrust = {new TrustManagerAdapter(new TrustManagerBridge((X509TrustManager) Tls.trust("trust")[0]))};
        for (KeyManager[] keys : List.of(bridgedStore, bridgedJdk)) {
            SSLContext serverContext = SSLContext.getInstance("TLS", "WrenTLS");
            serverContext.init(keys, null, null);
            SSLContext clientContext = SSLContext.getInstance("TLS", "WrenTLS");
            clientContext.init(null, bridgedTrust, null);
            SSLServerSocket server = serverSocket(serverContext);
            CompletableFuture<Object> lines = echo(server);
            try (SSLSocket client = client(clientContext, server)) {
                assertEquals("echo a|", talk(client, "a"));
            }
            Tls.await(lines);
        }
        // A trust manager of the com.ibm.net.ssl API that refuses every chain; adapted into a
        // context, it must make the client's handshake fail.
        com.ibm.net.ssl.X509TrustManager nothing = new com.ibm.net.ssl.X509TrustManager() {
            public boolean isClientTrusted(X509Certificate[] chain) { return false; }
            public boolean isServerTrusted(X509Certificate[] chain) { return false; }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext refusing = SSLContext.getInstance("TLS", "WrenTLS");
        refusing.init(null, new TrustManager[] {new TrustManagerAdapter(nothing)}, null);
        SSLServerSocket server = serverSocket(Tls.context("server", null));
        // This server's future is not awaited, since only the client's failure is checked.
        Tls.serve(server, s -> { s.startHandshake(); return null; });
        try (SSLSocket client = client(refusing, server)) {
            assertThrows(SSLHandshakeException.class, client::startHandshake);
        }
        SSLContext unknown = SSLContext.getInstance("TLS", "WrenTLS");
        // A KeyManager of no known kind makes init fail with KeyManagementException.
        assertThrows(KeyManagementException.class, () -> unknown.init(new KeyManager[] {new KeyManager() { }}, null, null));
    }
}
