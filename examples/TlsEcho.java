import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import com.ibm.jsse.IBMJSSEProvider;

/**
 * Installs the provider, makes a key store with keytool, starts a TLS server
 * socket on loopback, connects a client, sends a line and prints the echo
 * and the negotiated cipher suite.
 */
public class TlsEcho {
    public static void main(String[] args) throws Exception {
        IBMJSSEProvider.install();
        char[] password = "changeit".toCharArray();
        File store = new File(Files.createTempDirectory("tls-echo").toFile(), "server.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=localhost", "-ext", "san=dns:localhost",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit")
                .inheritIO().start();
        if (p.waitFor() != 0)
            throw new IllegalStateException("keytool failed");

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", keys.getCertificate("server"));

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("WrenX509", "WrenTLS");
        kmf.init(keys, password);
        SSLContext serverContext = SSLContext.getInstance("TLS", "WrenTLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("WrenX509", "WrenTLS");
        tmf.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS", "WrenTLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread echo = new Thread(() -> {
            try (SSLSocket socket = (SSLSocket) server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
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
    }
}
