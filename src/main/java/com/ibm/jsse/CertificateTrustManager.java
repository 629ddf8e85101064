/*
 * Decides whether a peer's X.509 certificate chain is trusted, for either side of a handshake,
 * against the certificates of a given KeyStore. The constructor loads that KeyStore into an
 * SslStore. Both check methods pass the chain to verifyChain, which checks dates, links the
 * certificates into one record, asks the store to verify it, and then runs checkCertificatePurpose
 * on the first certificate. getAcceptedIssuers reads the KeyStore directly instead of the store. A
 * static flag, set once when the class loads, turns on printing of chains and load errors.
 */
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
    /**
     * Used only by getAcceptedIssuers; verification goes through verifier instead.
     */
    KeyStore keyStore;
    /**
     * Holds the KeyStore contents in the form verifyChain passes to verify; it is filled once, in
     * the constructor.
     */
    SslStore verifier;
    private static boolean debugEnabled = false;

    static {
        // Runs TrustManagerDebugAction through AccessController so its check is made with this
        // code's privileges. A null result leaves debugging off, and any other result must equal
        // one fixed string, with case ignored.
        String s = (String) AccessController
                .doPrivileged(new TrustManagerDebugAction());
        if (s != null) {
            if (s.equalsIgnoreCase(decodeString("`8(j")))
                debugEnabled = true;
        }
    }

    CertificateTrustManager(KeyStore ks) throws KeyStoreException {
        keyStore = ks;
        verifier = new SslStore();
        try {
            // The store is loaded with a null password. Any failure, checked or not, is reported
            // only as a bare KeyStoreException, and the cause is printed only when debugging.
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
            System.out.println(decodeString("W\"8l\001}$:/\011x#8a\0364)8}\036},4l\013`/}l\002u#35"));
            for (int i = 0; i < chain.length; i++)
                System.out.println(decodeString("4j>j\030`#;f\011u>85J")
                        + chain[i].toString());
        }
        // false marks the peer as a client, which changes both the store's verify call and the key
        // usage rules in checkCertificatePurpose.
        verifyChain(chain, false, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        if (debugEnabled) {
            System.out.println(decodeString("W\"8l\001}$:/\031q8+j\0304)8}\036},4l\013`/}l\002u#35"));
            for (int i = 0; i < chain.length; i++)
                System.out.println(decodeString("4j>j\030`#;f\011u>85J")
                        + chain[i].toString());
        }
        verifyChain(chain, true, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        HashMap issuers;
        // The map is keyed by the certificate itself, so equal certificates stored under several
        // aliases appear once; the order of the returned array follows the HashMap and is not
        // fixed.
        issuers = new HashMap();
        X509Certificate[] result
                    = null;
        try {
            for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
                String alias = (String) e.nextElement();
                // Only trusted-certificate entries count; key entries and non-X.509 certificates
                // are skipped.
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
        // Any exception is swallowed; if it happens before the array is allocated, null is
        // returned instead of an empty array.
        return result;
    }

    /**
     * chain[0] must be the peer's own certificate, and each later element is treated as the issuer
     * of the one before it and appended to the first element's record. For a three-certificate
     * chain, index 0 becomes cert, index 1 is appended and has its extension checked, and index 2
     * is appended but, being last, skips that check.
     */
    private void verifyChain(X509Certificate[] chain, boolean isServer,
            String authType)
            throws CertificateException {
        Date validity;
        SslRecord cert = null;
        SslRecord issuer;
        boolean selfSigned = false;
        // Empty or missing input is a caller error, so it raises IllegalArgumentException rather
        // than CertificateException.
        if ((chain == null) || (chain.length == 0))
            throw new IllegalArgumentException(decodeString("W//{\003r#>n\036qj>g\013}$}f\0314$(c\0064%//\017y:)v"));
        if ((authType == null) || (authType.length() == 0))
            throw new IllegalArgumentException(decodeString("U?)gJ`3-jJ}9}a\037x&}`\0304/0\177\036m"));
        // One instant is taken before the loop, so every certificate's dates are judged against
        // the same time.
        validity = new Date();
        try {
            for (int i = 0; i < chain.length; i++) {
                // Once matches reports true, the remaining elements are skipped, including their
                // date checks.
                if (selfSigned)
                    break;
                // Throws CertificateExpiredException or CertificateNotYetValidException, both
                // CertificateExceptions, which leave the method unchanged.
                chain[i].checkValidity(validity);
                issuer = new SslRecord(chain[i].getEncoded(), null);
                if (i == 0)
                    cert = issuer;
                else {
                    // Each record after the first is appended to the first one, so verify receives
                    // the whole chain through cert.
                    issuer.appendTo(cert, false);
                    if (issuer.matches(cert, true))
                        selfSigned = true;
                    // The last element is exempt; every element between the first and the last
                    // must carry the extension.
                    if (i != (chain.length - 1))
                        checkExtensionPresent(chain[i], i);
                }
            }
            // A false result gives a CertificateException with no message, and the purpose check
            // runs only after the chain itself is accepted.
            if (!verifier.verify(cert, isServer))
                throw new CertificateException();
            checkCertificatePurpose(chain[0], authType, isServer);
        } catch (SslAlertException ae) {
            // Four store reason codes get their own messages; any other reason becomes a
            // CertificateException without a message.
            if (ae.reason == 2)
                throw new CertificateException(decodeString("W//{\003r#>n\036qj>`\037x.}a\005`j?jJd+/|\017p"));
            if (ae.reason == 14)
                throw new CertificateException(decodeString("W//{\003r#>n\036qj4|Jq2-f\030q.}`\0304$2{Jm/)/\034u&4k"));
            if (ae.reason == 10)
                throw new CertificateException(decodeString("W//{\003r#>n\036qj.f\015z+)z\030qj9`\017gj3`\0364<8}\003r3"));
            if (ae.reason == 23)
                throw new CertificateException(decodeString("W//{\003r#>n\036qj<c\015{84{\002yj4|Jz%)/\031a:-`\030`/9"));
            throw new CertificateException();
        } catch (CertificateException ce) {
            throw ce;
        }
    }

    private void checkExtensionPresent(X509Certificate cert, int depth)
            throws CertificateException {
        byte[] ext;
        // getExtensionValue returns null when the certificate lacks the extension with this OID.
        ext = cert.getExtensionValue(decodeString("&dh!X-dl6"));
        if (ext == null) {
            // The depth and the full certificate are printed whether or not debugging is on, just
            // before the rejection.
            System.out.println(decodeString("V+.f\0114)2a\031`8<f\004`9}j\022`/3|\003{$}b\003g94a\0154+)/\011|+4aJp/-{\0024") + depth);
            System.out.println(cert);
            throw new CertificateException(decodeString("]$)j\030y/9f\013`/}l\017f>4i\003w+)jJ|+./\004{j?n\031})}l\005z9)}\013}$)|Jq2)j\004g#2a"));
        }
    }

    private void checkCertificatePurpose(X509Certificate cert,
            String authType, boolean isServer)
            throws CertificateException {
        String s, nonCrit;
        Set critSet;
        // Collects the critical extensions; each one this method handles is removed, and whatever
        // is left at the end causes rejection.
        critSet = cert.getCriticalExtensionOIDs();
        // A certificate without critical extensions yields null, so the empty set is used and the
        // removals below find nothing.
        if (critSet == null)
            critSet = Collections.EMPTY_SET;
        critSet.remove(decodeString("&dh!X-dl:"));
        critSet.remove(decodeString("&dh!X-dl6"));
        critSet.remove(decodeString("&dh!X-dl8"));
        boolean ku[];
        // Key usage is checked only when the certificate has that extension; a null array skips
        // the whole block.
        ku = cert.getKeyUsage();
        if (ku != null) {
            if (ku.length == 0) {
                throw new CertificateException(decodeString("_/$/\037g+:jJq2)j\004g#2aJ}9}j\007d>$"));
            }
            // In X.509 key usage order, bit 0 is digitalSignature and bit 2 is keyEncipherment; an
            // array of one or two entries counts keyEncipherment as off.
            boolean digitalSignatureBit = ku[0];
            boolean keyEnciphermentBit = ku.length >= 3 ? ku[2] : false;
            s = decodeString("_/$/\037g+:jJp%8|Jz%)/\032q80f\0364.4h\003`+1/\031}-3n\036a88|");
            nonCrit = decodeString("_/$/\037g+:jJp%8|Jz%)/\032q80f\0364!8vJq$>f\032|//b\017z>");
            // A client certificate needs digitalSignature alone. For a server, authType is matched
            // by substring against fixed patterns in this order, and the first hit decides. One
            // pattern needs keyEncipherment, the others need digitalSignature, and an authType
            // matching none of them is rejected with its value in the message.
            if (!isServer) {
                if (!digitalSignatureBit)
                    throw new CertificateException(s);
            } else
                        if (authType.indexOf(decodeString("P\002\030P8G\013")) != -1) {
                if (!digitalSignatureBit)
                    throw new CertificateException(s);
            } else
                        if (authType.indexOf(decodeString("Q\011\031\\+")) != -1) {
                if (!digitalSignatureBit)
                    throw new CertificateException(s);
            } else
                        if (authType.indexOf(decodeString("P\002\030P.G\031")) != -1) {
                if (!digitalSignatureBit)
                    throw new CertificateException(s);
            } else
                        if (authType.indexOf(decodeString("F\031\034")) != -1) {
                if (!keyEnciphermentBit)
                    throw new CertificateException(nonCrit);
            } else
                        if (authType.indexOf(decodeString("A\004\026A%C\004")) != -1) {
                if (!digitalSignatureBit)
                    throw new CertificateException(s);
            } else {
                throw new CertificateException(decodeString("A$.z\032d%/{\017pj<z\036|j)v\032qp}")
                        + authType);
            }
        }
        // Extended key usage is checked only when this property compares at or above a fixed
        // string; compareTo is lexicographic, character by character.
        String spec = System.getProperty(decodeString("~++nDg:8l\003r#>n\036}%3!\034q8.f\005z"));
        if (spec.compareTo(decodeString("%di")) >= 0) {
            List l;
            l = cert.getExtendedKeyUsage();
            // The check applies only when the extension exists and is marked critical; it is then
            // removed from critSet as handled.
            if (l != null)
                if (critSet.contains(decodeString("&dh!X-dn8"))) {
                    critSet.remove(decodeString("&dh!X-dn8"));
                    s = decodeString("Q2)j\004p/9/\001q3}z\031u-8/\016{/./\004{>}\177\017f'4{Ja98/\014{8}");
                    // One listed value satisfies either side. Otherwise a client needs one purpose
                    // value and a server another, and the message names the side.
                    if (!l.contains(decodeString("&dh!X-dn8D$"))) {
                        if (!isServer) {
                            if (!l.contains(decodeString("%dn!\\:{s:D!dj!Y:x")))
                                throw new CertificateException(s
                                        + decodeString("@\006\016/\011x#8a\0364+({\002q$)f\011u>4`\004"));
                        } else if (!l.contains(decodeString("%dn!\\:{s:D!dj!Y:{")))
                            throw new CertificateException(s
                                    + decodeString("@\006\016/\031q8+j\0304+({\002q$)f\011u>4`\004"));
                    }
                }
        }
        // Any critical extension not handled above rejects the certificate, with the remaining
        // OIDs appended to the message.
        if (!critSet.isEmpty())
            throw new CertificateException(
                    decodeString("A$.z\032d%/{\017pj>}\003`#>n\0064/%{\017z94`\004gp}")
                    + critSet);
    }

    // XORs each character with a five-value repeating key
    private static String decodeString(String key) {
        // Each character is changed once, in place, and the key value is picked by its index
        // modulo 5: index 7 uses the third value, since 7 % 5 = 2. The shift flag makes the outer
        // loop enter the inner loop once per index, and the inner loop leaves after one character
        // because limit is nonzero there.
        char[] lookup = key.toCharArray();
        int shift;
        int limit = lookup.length;
        int sp = 0;
        // A one-character string starts with shift 0, so its only character is handled on the
        // first pass.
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
            // The loop ends once every index has been changed.
            if (sp >= limit)
                break;
            shift = 0;
        }
        return new String(lookup);
    }
}
