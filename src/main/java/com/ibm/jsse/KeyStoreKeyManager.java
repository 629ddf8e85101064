/*
 * Supplies key aliases, certificate chains and private keys for a handshake from a KeyStore and a
 * single key password. Both constructors load the KeyStore into an SslStore, one of them through a
 * named provider, and reset the flags of its records. Later lookups read the KeyStore directly.
 * findAliases does the alias filtering that the get and choose alias methods rely on.
 */
package com.ibm.jsse;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;

import javax.net.ssl.X509KeyManager;

import com.ibm.sslite.SslAlertException;
import com.ibm.sslite.SslRecord;
import com.ibm.sslite.SslStore;

final class KeyStoreKeyManager implements X509KeyManager {
    private KeyStore keyStore;
    /**
     * Stored as passed in and reused for every getPrivateKey call.
     */
    private char[] keyPassword;
    SslStore sslStore;

    KeyStoreKeyManager(KeyStore ks, char[] passwd)
            throws KeyStoreException, NoSuchAlgorithmException,
                    UnrecoverableKeyException {
        String password;
        keyStore = ks;
        keyPassword = passwd;
        sslStore = new SslStore();
        try {
            // A null password becomes the empty string for the store only; the KeyStore lookup in
            // getPrivateKey still gets null.
            if (passwd == null)
                password = "";
            else
                password = new String(passwd);
            sslStore.load(ks, password);
            SslRecord[] records;
            // All records are listed, and each whose flags lack bit 4 gets its flags set to 0; the
            // others keep their flags.
            records = sslStore.listRecords(-1);
            // clear the flags of every record without flag 4 set
            for (int i = 0; i < records.length; i++) {
                int f = sslStore.getFlags(records[i]);
                if ((f & 4) == 0)
                    sslStore.setFlags(records[i], 0);
            }
        } catch (SslAlertException ae) {
            // Store reason 3 becomes UnrecoverableKeyException and reason 23 becomes
            // NoSuchAlgorithmException; every other reason is reported as a KeyStoreException
            // without a cause.
            if (ae.reason == 3)
                throw new UnrecoverableKeyException();
            if (ae.reason == 23)
                throw new NoSuchAlgorithmException();
            throw new KeyStoreException();
        }
    }

    KeyStoreKeyManager(KeyStore ks, char[] passwd, String provider)
            throws KeyStoreException, NoSuchAlgorithmException,
                    UnrecoverableKeyException {
        String password;
        keyStore = ks;
        keyPassword = passwd;
        sslStore = new SslStore();
        try {
            if (passwd == null)
                password = "";
            else
                password = new String(passwd);
            // Same steps as the other constructor, except that the store is opened through the
            // named provider instead of loaded.
            sslStore.open(ks, password, provider);
            SslRecord[] records;
            records = sslStore.listRecords(-1);
            // clear the flags of every record without flag 4 set
            for (int i = 0; i < records.length; i++) {
                int f = sslStore.getFlags(records[i]);
                if ((f & 4) == 0)
                    sslStore.setFlags(records[i], 0);
            }
        } catch (SslAlertException ae) {
            if (ae.reason == 3)
                throw new UnrecoverableKeyException();
            if (ae.reason == 23)
                throw new NoSuchAlgorithmException();
            throw new KeyStoreException();
        }
    }

    /**
     * Accepts a key entry when its first certificate is X.509 and its public key algorithm equals
     * keyType exactly, with case counting. With no issuers, every such alias is kept. Otherwise
     * the alias is kept if any certificate in its chain has an issuer equal to any given
     * principal, and the scan of a chain stops at its first non-X.509 certificate.
     */
    private String[] findAliases(String keyType, Principal[] issuers,
            boolean isServer) {
        int ilen = (issuers != null) ? issuers.length : 0;
        // Values come back in HashMap order, so which alias comes first is not fixed.
        HashMap keysMap = new HashMap();
        try {
            for (Enumeration e = keyStore.aliases();
                    e.hasMoreElements();) {
                String alias = (String) e.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    java.security.cert.Certificate[] chain;
                    chain = keyStore.getCertificateChain(alias);
                    if ((chain != null) && (chain.length != 0)
                            && chain[0] instanceof X509Certificate
                            && keyType.equals(((X509Certificate) chain[0])
                                    .getPublicKey().getAlgorithm())) {
                        if (ilen == 0) {
                            keysMap.put(alias, alias);
                        } else {
                            blk: for (int j = 0; j < chain.length; j++) {
                                if (!(chain[j] instanceof X509Certificate))
                                    break;
                                Principal issuer;
                                issuer = ((X509Certificate) chain[j])
                                        .getIssuerX500Principal();
                                // ilen is at least 1 here, so issuers[0] exists, and the loop ends
                                // after comparing issuers[ilen - 1].
                                for (int i = 0;; i++) {
                                    if (issuer.equals(issuers[i])) {
                                        keysMap.put(alias, alias);
                                        // One match is enough; the labeled break leaves both
                                        // loops.
                                        break blk;
                                    }
                                    if (i + 1 >= ilen)
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Any exception, such as one from a null keyType, ends the scan, but the aliases collected
        // so far are still returned as an array, never null.
        return (String[]) keysMap.values().toArray(
                new String[keysMap.size()]);
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return findAliases(keyType, issuers, false);
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers,
            Socket socket) {
        if (keyTypes == null)
            return null;
        String[] aliases;
        // keyTypes are tried in the given order, and the first type with any matching alias wins.
        for (int i = 0; i < keyTypes.length; i++) {
            if ((aliases = getClientAliases(keyTypes[i], issuers)) != null)
                if (aliases.length > 0)
                    return aliases[0];
        }
        return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        if (keyType == null)
            return null;
        return findAliases(keyType, issuers, true);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        if (keyType == null)
            return null;
        String[] aliases;
        if ((aliases = getServerAliases(keyType, issuers)) != null)
            if (aliases.length > 0)
                return aliases[0];
        return null;
    }

    public X509Certificate[] getCertificateChain(String alias) {
        if (alias == null)
            return null;
        try {
            if (keyStore.isKeyEntry(alias)) {
                java.security.cert.Certificate[] chain;
                chain = keyStore.getCertificateChain(alias);
                if (chain != null) {
                    if (chain.length > 0
                            && chain[0] instanceof X509Certificate) {
                        X509Certificate[] result;
                        // An array already typed as X509Certificate[] is returned as is; otherwise
                        // its elements are copied into a new array of that type.
                        if (chain instanceof X509Certificate[])
                            return (X509Certificate[]) chain;
                        result = new X509Certificate[chain.length];
                        System.arraycopy(chain, 0,
                                result, 0, result.length);
                        return result;
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public java.security.PrivateKey getPrivateKey(String alias) {
        if (alias == null)
            return null;
        try {
            // Uses the stored password; a wrong password, a missing alias or a key that is not
            // private all give null.
            return (java.security.PrivateKey) keyStore.getKey(alias,
                    keyPassword);
        } catch (Exception e) {
            return null;
        }
    }
}
