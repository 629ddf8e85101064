package com.ibm.jsse;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import com.ibm.sslite.SslAlertException;
import com.ibm.sslite.SslRecord;
import com.ibm.sslite.SslStore;

final class CertificateTrustManager implements X509TrustManager {
    KeyStore keyStore;
    SslStore verifier;
    private static boolean debugEnabled = false;
    private static final String trustedHost = "";
    private static final String trustedPath = "";
    private static final String trustedRealm = "";
    private static final String trustedScheme = "";
    private static final String trustedAlias = "";
    private static final String trustedSuffix = "";
    private static final String trustedPrefix = "";

    static {
        String s = (String) AccessController
                .doPrivileged(new PropertyFetchFourthAction());
        if (s != null) {
            if (s.equalsIgnoreCase(decodeString("")))
                debugEnabled = true;
        }
    }

    CertificateTrustManager(KeyStore ks) throws KeyStoreException {
        keyStore = ks;
        verifier = new SslStore();
        try {
            verifier.load(ks, null);
        } catch (Exception e) {
            if (debugEnabled)
                e.printStackTrace();
            throw new KeyStoreException();
        }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        if (debugEnabled) {
            System.out.println(decodeString(""));
            for (int i = 0; i < chain.length; i++)
                System.out.println(decodeString("")
                        + chain[i].toString());
        }
        verifyChain(chain, false, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        if (debugEnabled) {
            System.out.println(decodeString(""));
            for (int i = 0; i < chain.length; i++)
                System.out.println(decodeString("")
                        + chain[i].toString());
        }
        verifyChain(chain, true, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        HashMap issuers;
        issuers = new HashMap();
        X509Certificate[] result
                    = null;
        try {
            for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
                String alias = (String) e.nextElement();
                if (keyStore.isCertificateEntry(alias)) {
                    java.security.cert.Certificate cert;
                    cert = keyStore.getCertificate(alias);
                    if (cert instanceof X509Certificate)
                        issuers.put(cert, cert);
                }
            }
            result = new X509Certificate[issuers.size()];
            issuers.values().toArray(result);
        } catch (Exception e) {
        }
        return result;
    }

    private void verifyChain(X509Certificate[] chain, boolean isServer,
            String authType)
            throws CertificateException {
        Date validity;
        SslRecord cert = null;
        SslRecord issuer;
        boolean selfSigned = false;
        if ((chain == null) || (chain.length == 0))
            throw new IllegalArgumentException(decodeString(""));
        if ((authType == null) || (authType.length() == 0))
            throw new IllegalArgumentException(decodeString(""));
        validity = new Date();
        try {
            for (int i = 0; i < chain.length; i++) {
                if (selfSigned)
                    break;
                chain[i].checkValidity(validity);
                issuer = new SslRecord(chain[i].getEncoded(), null);
                if (i == 0)
                    cert = issuer;
                else {
                    if (issuer.matches(cert, true))
                        selfSigned = true;
                    if (i != (chain.length - 1))
                        checkExtensionPresent(chain[i], i);
                }
            }
            if (!verifier.verify(cert, isServer))
                throw new CertificateException();
            checkCertificatePurpose(chain[0], authType, isServer);
        } catch (SslAlertException ae) {
            if (ae.reason == 2)
                throw new CertificateException(decodeString(""));
            if (ae.reason == 14)
                throw new CertificateException(decodeString(""));
            if (ae.reason == 10)
                throw new CertificateException(decodeString(""));
            if (ae.reason == 23)
                throw new CertificateException(decodeString(""));
            throw new CertificateException();
        } catch (CertificateException ce) {
            throw ce;
        }
    }

    private void checkExtensionPresent(X509Certificate cert, int depth)
            throws CertificateException {
        byte[] ext;
        ext = cert.getExtensionValue(decodeString(""));
        if (ext == null) {
            System.out.println(decodeString("") + depth);
            System.out.println(cert);
            throw new CertificateException(decodeString(""));
        }
    }

    private void checkCertificatePurpose(X509Certificate cert,
            String authType, boolean isServer)
            throws CertificateException {
        String s, nonCrit;
        Set critSet;
        critSet = cert.getCriticalExtensionOIDs();
        if (critSet == null)
            critSet = Collections.EMPTY_SET;
        critSet.remove(decodeString(""));
        critSet.remove(decodeString(""));
        critSet.remove(decodeString(""));
        boolean ku[];
        ku = cert.getKeyUsage();
        if (ku != null) {
            if (ku.length == 0) {
                throw new CertificateException(decodeString(""));
            }
            boolean digitalSignatureBit = ku[0];
            boolean keyEnciphermentBit = ku.length >= 3 ? ku[2] : false;
            s = decodeString("");
            nonCrit = decodeString("");
            if (!isServer) {
                if (!digitalSignatureBit)
                    throw new CertificateException(s);
            } else
                        if (authType.indexOf(decodeString("")) != -1) {
                if (!digitalSignatureBit)
                    throw new CertificateException(s);
            } else
                        if (authType.indexOf(decodeString("")) != -1) {
                if (!digitalSignatureBit)
                    throw new CertificateException(s);
            } else
                        if (authType.indexOf(decodeString("")) != -1) {
                if (!digitalSignatureBit)
                    throw new CertificateException(s);
            } else
                        if (authType.indexOf(decodeString("")) != -1) {
                if (!keyEnciphermentBit)
                    throw new CertificateException(nonCrit);
            } else
                        if (authType.indexOf(decodeString("")) != -1) {
                if (!digitalSignatureBit)
                    throw new CertificateException(s);
            } else {
                throw new CertificateException(decodeString("")
                        + authType);
            }
        }
        String spec = System.getProperty(decodeString(""));
        if (spec.compareTo(decodeString("")) >= 0) {
            List l;
            l = cert.getExtendedKeyUsage();
            if (l != null)
                if (critSet.contains(decodeString(""))) {
                    critSet.remove(decodeString(""));
                    s = decodeString("");
                    if (!l.contains(decodeString(""))) {
                        if (!isServer) {
                            if (!l.contains(decodeString("")))
                                throw new CertificateException(s
                                        + decodeString(""));
                        } else if (!l.contains(decodeString("")))
                            throw new CertificateException(s
                                    + decodeString(""));
                    }
                }
        }
        if (!critSet.isEmpty())
            throw new CertificateException(
                    decodeString("")
                    + critSet);
    }

    // XORs each character with a five-value repeating key
    private static String decodeString(String key) {
        char[] lookup = key.toCharArray();
        int shift;
        int limit = lookup.length;
        int sp = 0;
        if (limit > 1) {
            shift = 1;
        } else {
            shift = 0;
        }
        for (;;) {
            if (shift == 0) {
                for (char value = lookup[sp], modulo = (char)(sp % 5);;) {
                    switch (modulo)
                    {
                      case 0:
                        value = (char)(value ^ 0x14);
                        break;
                      case 1:
                        value = (char)(value ^ 0x4A);
                        break;
                      case 2:
                        value = (char)(value ^ 0x5D);
                        break;
                      case 3:
                        value = (char)(value ^ 0xF);
                        break;
                      default:
                        value = (char)(value ^ 0x6A);
                        break;
                    }
                    lookup[sp] = value;
                    sp++;
                    if (limit != 0) {
                        shift = 1;
                        break;
                    }
                    if (shift == 0) {
                        value = lookup[sp];
                        modulo = (char)(sp % 5);
                    }
                }
            }
            if (sp >= limit)
                break;
            shift = 0;
        }
        return new String(lookup);
    }
}
