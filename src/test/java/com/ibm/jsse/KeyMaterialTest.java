/*
 * Checks IbmSSLContextSpi.loadKeyMaterial, which reads keys or trust from a file of a named type.
 * Loading calls it from its constructor, context wraps that SPI in an SSLContext bound to the
 * WrenTLS provider, and handshake runs one echoed line over loopback between two such contexts.
 * The success test serves with PASSWORD, PASSWORD_FILE and BYTES material while trusting a FILE of
 * the CA's PEM. The failure test pins the exact KeyManagementException messages for bad types,
 * paths, passwords and contents.
 */
package com.ibm.jsse;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyManagementException;
import java.security.Security;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

import com.ibm.sslite.PasswordStore;
import com.ibm.sslite.SessionCodec;
import com.ibm.sslite.SessionCodecTest;

class KeyMaterialTest {

    /** A context whose key material comes from a file. */
    static class Loading extends IbmSSLContextSpi {
        /**
         * The constructor is the only way key material reaches this SPI, so a loading failure
         * surfaces from new Loading(...).
         */
        Loading(String type, String file, String password) throws KeyManagementException {
            loadKeyMaterial(type, file, password);
        }
    }

    private static SSLContext context(String type, String file, String password) throws Exception {
        IBMJSSEProvider.install();
        // SSLContext's constructor is protected, hence the empty anonymous subclass that binds the
        // SPI to the installed provider.
        return new SSLContext(new Loading(type, file, password), Security.getProvider("WrenTLS"), "TLS") { };
    }

    private static String handshake(SSLContext serverContext, SSLContext clientContext) throws Exception {
        // Port 0 lets the system pick a free port; backlog 1 is enough since the server takes one
        // connection on the loopback address.
        SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        CompletableFuture<Object> done = Tls.serve(server, s -> {
            // The server reads one line and writes it back, so the returned echo proves data
            // crossed the encrypted connection both ways.
            new PrintWriter(s.getOutputStream(), true).println(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
            return null;
        });
        // The client connects to "localhost" because that is the DNS name in the server
        // certificate's alternative names.
        try (SSLSocket client = (SSLSocket) clientContext.getSocketFactory().createSocket("localhost", server.getLocalPort())) {
            new PrintWriter(client.getOutputStream(), true).println("material");
            String echo = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
            // Waiting on the server future before returning turns a server-side failure into an
            // exception here, not a silent pass.
            Tls.await(done);
            return echo;
        }
    }

    private static String message(String type, String file, String password) {
        // Each failing case must throw from the constructor itself, and only its message is
        // compared.
        return assertThrows(KeyManagementException.class, () -> new Loading(type, file, password)).getMessage();
    }

    @Test
    void eachKindOfFileGivesKeysAndTrust() throws Exception {
        String p12 = Pki.file("server.p12").getPath();
        // FILE material given just the CA's PEM and no password acts as trust only, so the same
        // client context serves all three servers.
        SSLContext trustingFile = context("FILE", Pki.file("ca.pem").getPath(), null);
        // PASSWORD and PASSWORD_FILE both take the PKCS12 path plus the password argument here.
        assertEquals("material", handshake(context("PASSWORD", p12, Pki.PASSWORD), trustingFile));
        assertEquals("material", handshake(context("PASSWORD_FILE", p12, Pki.PASSWORD), trustingFile));

        // BYTES material is produced by opening the PKCS12 into a PasswordStore, turning its keys
        // into codec records and writing the serialized records to a temporary file under target.
        PasswordStore keys = new PasswordStore();
        keys.load(Files.readAllBytes(Pki.file("server.p12").toPath()), Pki.PASSWORD);
        SessionCodec codec = new SessionCodec();
        codec.loadRecords(SessionCodecTest.serializedKeys(keys));
        File bytes = File.createTempFile("codec", ".bin", new File("target"));
        bytes.deleteOnExit();
        Files.write(bytes.toPath(), codec.serialize());
        assertEquals("material", handshake(context("BYTES", bytes.getPath(), null), trustingFile));
    }

    @Test
    void failuresAreKeyManagementExceptions() throws Exception {
        // The type is checked before the file, so the nonexistent path "x" never matters for the
        // empty or unknown type.
        assertEquals("Key material not loaded: No key material type given", message("", "x", null));
        assertEquals("Key material not loaded: Unknown key material type: JKS", message("JKS", "x", null));
        assertTrue(message("PASSWORD_FILE", "no/such/file", "x").startsWith("Key material file not found: "));
        // A wrong PKCS12 password is reported as an SslAlertException with reason 3, embedded in
        // the message.
        assertEquals("Key material could not be opened: com.ibm.sslite.SslAlertException: SSL alert, reason 3",
                message("PASSWORD", Pki.file("server.p12").getPath(), "wrong"));
        File junk = File.createTempFile("junk", ".bin", new File("target"));
        junk.deleteOnExit();
        Files.writeString(junk.toPath(), "not key material");
        // The same junk file fails differently by type. BYTES and FILE report an alert with reason
        // 2, while PASSWORD reports a read failure naming the path.
        assertEquals("Key material could not be opened: com.ibm.sslite.SslAlertException: SSL alert, reason 2",
                message("BYTES", junk.getPath(), null));
        assertEquals("Key material could not be read from " + junk.getPath(), message("PASSWORD", junk.getPath(), "x"));
        assertEquals("Key material could not be opened: com.ibm.sslite.SslAlertException: SSL alert, reason 2",
                message("FILE", junk.getPath(), null));
    }
}
