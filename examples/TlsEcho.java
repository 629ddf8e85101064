/*
 * Runs two loopback round trips through the TLS provider registered as "WrenTLS". keytool writes a
 * fresh RSA key pair into a temporary PKCS12 store. That store feeds the provider's server context
 * and later a SunJSSE server context, while its certificate alone makes up the trust store of one
 * client context used by both trips. First a TLS socket pair echoes one line on a helper thread,
 * then a JDK HttpsServer answers a GET made through the provider's https URL handler. Every
 * getInstance call naming "WrenTLS" throws NoSuchProviderException unless that provider is
 * registered, so install runs first.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import com.ibm.jsse.IBMJSSEProvider;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Installs the provider, makes a key store with keytool, starts a TLS server
 * socket on loopback, connects a client, sends a line and prints the echo
 * and the negotiated cipher suite; then GETs an https URL from a loopback
 * HTTPS server through the provider's URL handler.
 */
public class TlsEcho {
    public static void main(String[] args) throws Exception {
        IBMJSSEProvider.install();
        // Must equal the -storepass given to keytool; for a PKCS12 store keytool protects the key
        // with that same password, which kmf.init needs again.
        char[] password = "changeit".toCharArray();
        File store = new File(Files.createTempDirectory("tls-echo").toFile(), "server.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        // The certificate names localhost in its CN and as a DNS subject alternative name, the
        // host both clients connect to; inheritIO shows keytool's own messages on this console.
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=localhost", "-ext", "san=dns:localhost",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit")
                .inheritIO().start();
        // A non-zero exit means the store file may be missing or partial, so the run stops before
        // loading it.
        if (p.waitFor() != 0)
            throw new IllegalStateException("keytool failed");

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // load(null, null) gives an empty store; a KeyStore must be loaded before
        // setCertificateEntry, which otherwise throws KeyStoreException.
        trusted.load(null, null);
        trusted.setCertificateEntry("server", keys.getCertificate("server"));

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("WrenX509", "WrenTLS");
        kmf.init(keys, password);
        SSLContext serverContext = SSLContext.getInstance("TLS", "WrenTLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("WrenX509", "WrenTLS");
        tmf.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS", "WrenTLS");
        // No key managers, so the client sends no certificate; its only trust anchor is the
        // server's self-signed certificate.
        clientContext.init(null, tmf.getTrustManagers(), null);

        // Port 0 takes a free ephemeral port, read back with getLocalPort; the socket listens
        // before the client connects, so the connection waits in the backlog even if accept has
        // not run yet.
        SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread echo = new Thread(() -> {
            try (SSLSocket socket = (SSLSocket) server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Auto-flush makes println push the reply out; without it the client's readLine
                // would wait on a buffered reply.
                new PrintWriter(socket.getOutputStream(), true).println(in.readLine());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        echo.start();

        try (SSLSocket client = (SSLSocket) clientContext.getSocketFactory()
                .createSocket("localhost", server.getLocalPort())) {
            new PrintWriter(client.getOutputStream(), true).println("hello over TLS");
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            System.out.println("echo: " + in.readLine());
            System.out.println("cipher suite: " + client.getSession().getCipherSuite());
        }
        echo.join();
        server.close();

        // The HTTPS server runs on the JDK's own TLS engine; the client on this provider.
        KeyManagerFactory jdkKeys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        jdkKeys.init(keys, password);
        SSLContext jdkContext = SSLContext.getInstance("TLS", "SunJSSE");
        jdkContext.init(jdkKeys.getKeyManagers(), null, null);
        // Backlog 0 makes HttpServer use the system default.
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(jdkContext));
        https.createContext("/", exchange -> {
            byte[] body = "hello over HTTPS".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        https.start();
        // The explicit handler replaces the JDK's default https handler, so the provider's handler
        // opens the connection.
        URL url = new URL(null, "https://localhost:" + https.getAddress().getPort() + "/",
                new com.ibm.net.ssl.www.protocol.https.Handler());
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // Gives the connection the client context, whose trust store holds the server's
        // certificate.
        connection.setSSLSocketFactory(clientContext.getSocketFactory());
        try (InputStream in = connection.getInputStream()) {
            System.out.println("GET " + url + ": " + connection.getResponseCode() + " "
                    + new String(in.readAllBytes()) + " (" + connection.getCipherSuite() + ")");
        }
        https.stop(0);
    }
}
