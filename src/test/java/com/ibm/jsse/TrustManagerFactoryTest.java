/*
 * Checks the provider's X509 trust manager, which IBMJSSEProvider.install registers once before
 * any test runs. It covers which chains are accepted, the exact exception and message for each
 * fault in a chain, and how a null key store falls back to the javax.net.ssl.trustStore properties
 * and then to a large default store. It also checks the debug output, which a separate JVM prints.
 * The refusal helper turns each expected failure into its message, so one assert covers both the
 * throw and its text.
 */
package com.ibm.jsse;

import static org.junit.jupiter.api.Assertions.*;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TrustManagerFactoryTest {

    @BeforeAll
    static void install() {
        IBMJSSEProvider.install();
    }

    /**
     * Runs the server or client check on the chain built from the named certificates and requires
     * a CertificateException or any subclass of it. It returns the exception's message, which may
     * be null, as the untrusted-root case expects.
     */
    private static String refusal(X509TrustManager tm, boolean server, String authType, String... chain) throws Exception {
        X509Certificate[] certs = Pki.chain(chain);
        CertificateException e = assertThrows(CertificateException.class, () -> {
            if (server)
                tm.checkServerTrusted(certs, authType);
            else
                tm.checkClientTrusted(certs, authType);
        });
        return e.getMessage();
    }

    /**
     * A chain is accepted with or without its root, and an auth type the manager does not name
     * ("UNKNOWN") still passes, while "PSK" is refused below. getAcceptedIssuers returns only the
     * store's root.
     */
    @Test
    void chainsUnderTheTrustedRootAreAccepted() throws Exception {
        X509TrustManager tm = Tls.trustManager(Pki.store("trust"));
        tm.checkServerTrusted(Pki.chain("server", "inter"), "ECDHE_RSA");
        tm.checkServerTrusted(Pki.chain("server", "inter", "ca"), "RSA");
        tm.checkServerTrusted(Pki.chain("server", "inter"), "UNKNOWN");
        tm.checkClientTrusted(Pki.chain("client", "inter"), "DHE_RSA");
        tm.checkClientTrusted(Pki.chain("ekuclient", "inter"), "ECDHE_RSA");
        assertArrayEquals(new X509Certificate[] {Pki.cert("ca")}, tm.getAcceptedIssuers());
    }

    @Test
    void eachFaultOfAChainIsRefused() throws Exception {
        X509TrustManager tm = Tls.trustManager(Pki.store("trust"));
        // A chain whose root the store does not hold is refused with a null message.
        assertNull(refusal(Tls.trustManager(Pki.store("othertrust")), true, "RSA", "server", "inter"));
        assertThrows(CertificateExpiredException.class,
                () -> tm.checkServerTrusted(Pki.chain("expired", "inter"), "RSA"));
        assertEquals("Intermediate certificate has no basic constraints extension",
                refusal(tm, true, "RSA", "server", "nobc", "ca"));
        // The same certificate fails a server check with ECDHE_RSA and a client check with RSA, so
        // the digital-signature rule applies to both sides, while the key-encipherment rule is hit
        // only by an RSA server check.
        assertEquals("Key usage does not permit digital signatures", refusal(tm, true, "ECDHE_RSA", "kuenc", "inter"));
        assertEquals("Key usage does not permit digital signatures", refusal(tm, false, "RSA", "kuenc", "inter"));
        assertEquals("Key usage does not permit key encipherment", refusal(tm, true, "RSA", "client", "inter"));
        assertEquals("Unsupported auth type: PSK", refusal(tm, true, "PSK", "server", "inter"));
        assertEquals("Extended key usage does not permit use for TLS server authentication",
                refusal(tm, true, "ECDHE_RSA", "ekuclient", "inter"));
        assertEquals("Unsupported critical extensions: [1.2.3.4]", refusal(tm, true, "RSA", "unknownext", "inter"));
        // An empty chain and an empty auth type are argument errors, not certificate errors.
        assertThrows(IllegalArgumentException.class, () -> tm.checkServerTrusted(new X509Certificate[0], "RSA"));
        assertThrows(IllegalArgumentException.class, () -> tm.checkClientTrusted(Pki.chain("client"), ""));
    }

    @Test
    void nullKeyStoreReadsThePropertiesAndElseTheJdkCacerts() throws Exception {
        // The properties are cleared in finally, so later calls in the same JVM see no store
        // settings.
        try {
            System.setProperty("javax.net.ssl.trustStore", Pki.file("othertrust.p12").getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", Pki.PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            assertArrayEquals(new X509Certificate[] {Pki.cert("other")}, Tls.trustManager(null).getAcceptedIssuers());
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
        // With no properties left, a null key store still yields a store with more than 50
        // issuers.
        assertTrue(Tls.trustManager(null).getAcceptedIssuers().length > 50);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("WrenX509", "WrenTLS");
        // A ManagerFactoryParameters type the factory does not know is rejected at init.
        assertThrows(InvalidAlgorithmParameterException.class, () -> tmf.init(new ManagerFactoryParameters() {}));
    }

    @Test
    void debugPropertyPrintsTheCheckedChain() throws Exception {
        Pki.dir();
        // The check runs in a new JVM started with wren.debug=true, and the asserts match lines in
        // that JVM's output.
        String out = Jvm.run(DebugMain.class, "-Dwren.debug=true");
        assertTrue(out.contains("Checking server certificate chain:"), out);
        assertTrue(out.contains("  certificate: "), out);
        assertTrue(out.contains("trustStore is: "), out);
    }

    public static class DebugMain {
        public static void main(String[] args) throws Exception {
            IBMJSSEProvider.install();
            System.setProperty("javax.net.ssl.trustStore", Pki.file("trust.p12").getPath());
            Tls.trustManager(null).checkServerTrusted(Pki.chain("server", "inter"), "RSA");
        }
    }
}
