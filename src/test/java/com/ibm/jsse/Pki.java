/*
 * Builds a small PKI once with the JDK's keytool, run in-process, and hands out its files, loaded
 * PKCS12 stores and parsed certificates. dir() checks for a "done" marker and otherwise calls
 * make. make builds everything in a fresh temporary directory beside target/pki and then moves it
 * into place atomically, writing the marker last, so a half-built directory is never taken as
 * complete. Every store and key uses PASSWORD, and the keytool wrapper adds the password and
 * store-type options to every call. genkey, sign and reply chain keys, signed certificates and
 * imported replies together.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Test key stores made with keytool, once, under target/pki: a root CA, an
 * intermediate CA, server and client keys under the intermediate, a trust
 * store of the root, one of an unrelated root, leaf variants (expired,
 * key usage, extended key usage, unknown critical extension, intermediate
 * without basic constraints) as PEM files, and key stores of the server key
 * with a certificate without alternative names (cnonly) and one for
 * *.proxied.invalid (wildcard).
 */
public final class Pki {
    /**
     * The same password protects every store and every key entry, and tests pass it to factories
     * to open them.
     */
    public static final String PASSWORD = "changeit";
    private static final File DIR = new File("target/pki");

    private Pki() {}

    /**
     * synchronized so two threads of one JVM cannot both start building; the marker file decides
     * whether make runs.
     */
    public static synchronized File dir() throws Exception {
        if (!new File(DIR, "done").exists())
            make();
        return DIR;
    }

    public static File file(String name) throws Exception {
        return new File(dir(), name);
    }

    /**
     * name is given without extension, so store("server") loads server.p12 with PASSWORD.
     */
    public static KeyStore store(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file(name + ".p12"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    /**
     * Each PEM file read here holds one certificate, parsed as X.509.
     */
    public static X509Certificate cert(String name) throws Exception {
        try (InputStream in = new FileInputStream(file(name + ".pem"))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * The array keeps the order of the names, so callers list a chain leaf first.
     */
    public static X509Certificate[] chain(String... names) throws Exception {
        X509Certificate[] chain = new X509Certificate[names.length];
        for (int i = 0; i < names.length; i++)
            chain[i] = cert(names[i]);
        return chain;
    }

    private static void keytool(File dir, String... args) throws Exception {
        // Six extra slots hold the three option pairs appended after the caller's arguments.
        String[] all = new String[args.length + 6];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(new String[] {"-storepass", PASSWORD, "-keypass", PASSWORD, "-storetype", "PKCS12"},
                0, all, args.length, 6);
        // Any argument ending in .p12, .pem or .csr is taken as a file in dir, so "server.p12"
        // becomes dir/server.p12, while values such as a dname pass unchanged.
        for (int i = 0; i < all.length; i++)
            if (all[i].endsWith(".p12") || all[i].endsWith(".pem") || all[i].endsWith(".csr"))
                all[i] = new File(dir, all[i]).getPath();
        // keytool's main class is looked up by name and its main invoked by reflection, inside
        // this JVM rather than as a child process.
        Class.forName("sun.security.tools.keytool.Main").getMethod("main", String[].class).invoke(null, (Object) all);
    }

    /**
     * Creates a self-signed RSA 2048-bit pair valid 3650 days in name.p12 under alias name; ext
     * carries extra options, such as "-ext", "bc:c" for a CA.
     */
    private static void genkey(File dir, String name, String dname, String... ext) throws Exception {
        String[] args = {"-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", dname, "-keystore", name + ".p12"};
        String[] all = new String[args.length + ext.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(ext, 0, all, args.length, ext.length);
        keytool(dir, all);
    }

    /**
     * The issuer's key, from issuer.p12 under alias issuer, signs the request in csr, and the
     * certificate is written as PEM (-rfc) to out.pem.
     */
    private static void sign(File dir, String issuer, String csr, String out, String... ext) throws Exception {
        String[] args = {"-gencert", "-alias", issuer, "-keystore", issuer + ".p12", "-infile", csr,
                "-outfile", out + ".pem", "-rfc"};
        String[] all = new String[args.length + ext.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(ext, 0, all, args.length, ext.length);
        keytool(dir, all);
    }

    /** A copy of the server key store whose certificate is signed with other extensions. */
    private static void variant(File dir, String name, String... ext) throws Exception {
        // Copying server.p12 keeps the server's key pair, so the new certificate signed from
        // server.csr matches the key already in the copy.
        Files.copy(new File(dir, "server.p12").toPath(), new File(dir, name + ".p12").toPath());
        String[] args = new String[ext.length + 2];
        args[0] = "-validity";
        args[1] = "3650";
        System.arraycopy(ext, 0, args, 2, ext.length);
        sign(dir, "inter", "server.csr", name, args);
        // Imports name, inter and ca as the copy's chain under alias "server".
        reply(dir, name, "server", name, "inter", "ca");
    }

    /**
     * Concatenates the chain's PEM files leaf first into name-reply.pem and imports it under
     * alias. This replaces the self-signed certificate, so "server" gets the three-certificate
     * chain server, inter, ca.
     */
    private static void reply(File dir, String name, String alias, String... chain) throws Exception {
        StringBuilder pem = new StringBuilder();
        for (String c : chain)
            pem.append(Files.readString(new File(dir, c + ".pem").toPath()));
        Files.writeString(new File(dir, name + "-reply.pem").toPath(), pem);
        keytool(dir, "-importcert", "-noprompt", "-alias", alias, "-keystore", name + ".p12",
                "-file", name + "-reply.pem");
    }

    private static void make() throws Exception {
        // The temporary directory shares DIR's parent, so the final move stays within one
        // directory and can be atomic.
        File tmp = Files.createTempDirectory(DIR.getAbsoluteFile().getParentFile().toPath(), "pki").toFile();
        genkey(tmp, "ca", "CN=Test Root CA", "-ext", "bc:c");
        keytool(tmp, "-exportcert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-file", "ca.pem");
        genkey(tmp, "other", "CN=Other Root CA", "-ext", "bc:c");
        keytool(tmp, "-exportcert", "-rfc", "-alias", "other", "-keystore", "other.p12", "-file", "other.pem");
        // trust.p12 trusts only the test root, and othertrust.p12 only the unrelated root, so
        // trusting the wrong one fails a handshake.
        keytool(tmp, "-importcert", "-noprompt", "-alias", "ca", "-keystore", "trust.p12", "-file", "ca.pem");
        keytool(tmp, "-importcert", "-noprompt", "-alias", "other", "-keystore", "othertrust.p12",
                "-file", "other.pem");

        genkey(tmp, "inter", "CN=Test Intermediate CA");
        keytool(tmp, "-certreq", "-alias", "inter", "-keystore", "inter.p12", "-file", "inter.csr");
        // The intermediate request is signed twice: with basic constraints as the real CA
        // certificate, and without them as nobc.pem.
        sign(tmp, "ca", "inter.csr", "inter", "-validity", "3650", "-ext", "bc:c");
        sign(tmp, "ca", "inter.csr", "nobc", "-validity", "3650");
        reply(tmp, "inter", "inter", "inter", "ca");

        genkey(tmp, "server", "CN=localhost");
        keytool(tmp, "-certreq", "-alias", "server", "-keystore", "server.p12", "-file", "server.csr");
        sign(tmp, "inter", "server.csr", "server", "-validity", "3650", "-ext", "san=dns:localhost,ip:127.0.0.1",
                "-ext", "ku=digitalSignature,keyEncipherment", "-ext", "eku=serverAuth");
        reply(tmp, "server", "server", "server", "inter", "ca");
        // These leaf variants reuse server.csr but exist only as PEM files: one expired long ago,
        // one with only keyEncipherment, one critical for clientAuth, and one with an unknown
        // critical extension.
        sign(tmp, "inter", "server.csr", "expired", "-startdate", "2000/01/01", "-validity", "30");
        sign(tmp, "inter", "server.csr", "kuenc", "-validity", "3650", "-ext", "ku=keyEncipherment");
        sign(tmp, "inter", "server.csr", "ekuclient", "-validity", "3650", "-ext", "eku:critical=clientAuth");
        sign(tmp, "inter", "server.csr", "unknownext", "-validity", "3650", "-ext", "1.2.3.4:critical=0500");
        // cnonly signs with key usage but no alternative names, and wildcard carries only a
        // *.proxied.invalid name.
        variant(tmp, "cnonly", "-ext", "ku=digitalSignature,keyEncipherment");
        variant(tmp, "wildcard", "-ext", "san=dns:*.proxied.invalid");

        genkey(tmp, "client", "CN=Test Client");
        keytool(tmp, "-certreq", "-alias", "client", "-keystore", "client.p12", "-file", "client.csr");
        sign(tmp, "inter", "client.csr", "client", "-validity", "3650", "-ext", "ku=digitalSignature", "-ext", "eku=clientAuth");
        reply(tmp, "client", "client", "client", "inter", "ca");

        // The marker is written inside the temporary directory before the move, so target/pki
        // appears complete in a single step.
        Files.writeString(new File(tmp, "done").toPath(), "");
        Files.move(tmp.toPath(), DIR.getAbsoluteFile().toPath(), StandardCopyOption.ATOMIC_MOVE);
    }
}
