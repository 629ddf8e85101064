/*
 * Checks the provider's "WrenX509" key manager factory against the PKCS12 stores that Pki builds.
 * A key manager made from a store finds aliases by key type and by issuer, gives chains and
 * private keys, and turns a wrong password into UnrecoverableKeyException. A
 * KeyManagerFactoryParametersSpec names the provider used to open the keys, and any other
 * parameters are rejected. A null key store falls back first to the javax.net.ssl.keyStore
 * properties and then to a keystore file under user.home.
 */
package com.ibm.jsse;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.Principal;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyManagerFactoryTest {

    @BeforeAll
    static void install() {
        // The provider must be registered before any getInstance call that names "WrenTLS" runs.
        IBMJSSEProvider.install();
    }

    @Test
    void keyStoreAndPasswordGiveAliasesChainsAndKeysByTypeAndIssuer() throws Exception {
        X509KeyManager km = Tls.keyManager(Pki.store("server"));
        // The server store holds one RSA key under alias "server", so asking for EC gives an empty
        // array and a null chosen alias instead of an exception.
        assertArrayEquals(new String[] {"server"}, km.getServerAliases("RSA", null));
        assertEquals(0, km.getServerAliases("EC", null).length);
        assertEquals("server", km.chooseServerAlias("RSA", null, null));
        assertNull(km.chooseServerAlias("EC", null, null));
        Principal inter = Pki.cert("inter").getSubjectX500Principal();
        Principal other = Pki.cert("other").getSubjectX500Principal();
        // The issuer filter keeps "server" when any listed principal matches a certificate in its
        // chain. Listing "inter" with "other" keeps it, while "other" alone leaves nothing.
        assertArrayEquals(new String[] {"server"}, km.getServerAliases("RSA", new Principal[] {other, inter}));
        assertEquals(0, km.getServerAliases("RSA", new Principal[] {other}).length);
        // The chain has three certificates, server then inter then ca, because Pki.reply imported
        // them in that order.
        assertEquals(3, km.getCertificateChain("server").length);
        assertEquals("RSA", km.getPrivateKey("server").getAlgorithm());
        assertNull(km.getPrivateKey("nobody"));
        // The client store has only an RSA key, so of the types EC and RSA only RSA matches and
        // "client" is chosen.
        assertEquals("client", Tls.keyManager(Pki.store("client")).chooseClientAlias(new String[] {"EC", "RSA"}, null, null));
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("WrenX509", "WrenTLS");
        // The store itself was loaded with PASSWORD, so the failure comes from init trying to
        // recover the key with "wrong".
        assertThrows(UnrecoverableKeyException.class, () -> kmf.init(Pki.store("server"), "wrong".toCharArray()));
    }

    @Test
    void parametersSpecOpensTheKeysThroughTheProvider() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("WrenX509", "WrenTLS");
        // The third argument names the JDK provider used to open the keys; SunRsaSign is one of
        // the standard JDK providers.
        kmf.init(new KeyManagerFactoryParametersSpec(Pki.store("server"), Pki.PASSWORD.toCharArray(), "SunRsaSign"));
        assertEquals("server", ((X509KeyManager) kmf.getKeyManagers()[0]).chooseServerAlias("RSA", null, null));
        // An unknown provider name, a parameters type the factory does not know, and null all give
        // InvalidAlgorithmParameterException.
        assertThrows(InvalidAlgorithmParameterException.class, () -> kmf.init(
                new KeyManagerFactoryParametersSpec(Pki.store("server"), Pki.PASSWORD.toCharArray(), "NoSuchProvider")));
        assertThrows(InvalidAlgorithmParameterException.class, () -> kmf.init(new ManagerFactoryParameters() {}));
        assertThrows(InvalidAlgorithmParameterException.class, () -> kmf.init((ManagerFactoryParameters) null));
    }

    @Test
    void nullKeyStoreReadsThePropertiesAndElseTheDefaultFile() throws Exception {
        String home = System.getProperty("user.home");
        // A fresh directory under target acts as an empty home, so the default-file case does not
        // depend on the real user's files.
        File dir = Files.createTempDirectory(Path.of("target"), "home").toFile();
        try {
            System.setProperty("javax.net.ssl.keyStore", Pki.file("client.p12").getPath());
            System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.keyStorePassword", Pki.PASSWORD);
            assertEquals("client", Tls.keyManager(null).chooseClientAlias(new String[] {"RSA"}, null, null));
            System.clearProperty("javax.net.ssl.keyStore");
            System.clearProperty("javax.net.ssl.keyStoreType");
            System.clearProperty("javax.net.ssl.keyStorePassword");
            System.setProperty("user.home", dir.getPath());
            // With no properties and no file, the factory still builds a key manager that simply
            // has no aliases.
            assertNull(Tls.keyManager(null).chooseServerAlias("RSA", null, null));
            // The default path is .java/security/keystore under user.home; copying server.p12
            // there makes "server" appear.
            File keystore = new File(dir, ".java/security/keystore");
            keystore.getParentFile().mkdirs();
            Files.copy(Pki.file("server.p12").toPath(), keystore.toPath());
            assertEquals("server", Tls.keyManager(null).chooseServerAlias("RSA", null, null));
        } finally {
            // These are JVM-wide properties, so they are restored even on failure to keep the
            // other tests in this JVM unaffected.
            System.setProperty("user.home", home);
            System.clearProperty("javax.net.ssl.keyStore");
            System.clearProperty("javax.net.ssl.keyStoreType");
            System.clearProperty("javax.net.ssl.keyStorePassword");
        }
    }
}
