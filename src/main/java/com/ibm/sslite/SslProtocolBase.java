package com.ibm.sslite;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

/**
 * A source of certificates for the SSL engine: own chains with their keys
 * (flag 4) and trusted certificates (flag 1), kept as records.
 */
public class SslProtocolBase
{
    static final int TRUSTED = 1;
    static final int KEY_CHAIN = 4;

    /** The records of this source; the first connectionCount are in use. */
    SslRecord[] connections = new SslRecord[8];
    int connectionCount;
    /** The JCE provider through which keys are opened, null for the default. */
    String provider;

    public SslProtocolBase()
    { }

    void addRecord(SslRecord record, int flags)
    {
        if (connectionCount == connections.length)
        {
            SslRecord[] grown = new SslRecord[connectionCount * 2];
            System.arraycopy(connections, 0, grown, 0, connectionCount);
            connections = grown;
        }
        record.flags = flags;
        connections[connectionCount++] = record;
    }

    /**
     * Checks a record read for this source and gives the record to add.
     */
    public SslRecord prepareSession(SslRecord body, String peer)
    {
        body.certificate();
        return body;
    }

    /**
     * Applies a setting to the record it belongs to: its flags replace or
     * join the record's.
     */
    void loadRecord(SSLiteConfig setting, boolean replace)
    {
        for (int i = 0; i < connectionCount; i++)
        {
            SslRecord record = connections[i];
            if (Arrays.equals(record.fingerprint(), setting.fingerprint))
            {
                record.flags = replace ? setting.flags : record.flags | setting.flags;
                return;
            }
        }
        fail("no record for the setting", setting.getData(), setting.fingerprint);
    }

    /**
     * Called for a setting that belongs to no record; it is left out.
     */
    public void fail(String message, byte[] summary, byte[] fingerprint)
    { }

    /**
     * Adds a chain without flags; the issuer chain, when given, is appended to it.
     */
    public void addChain(SslRecord chain, SslRecord issuer)
    {
        if (issuer != null)
            issuer.appendTo(chain, false);
        addRecord(chain, 0);
    }

    /**
     * Marks the record as trusted (trust != 0) or not.
     */
    public void setTrust(SslRecord record, int trust)
    {
        record.flags = trust != 0 ? record.flags | TRUSTED : record.flags & ~TRUSTED;
    }

    /**
     * The own chains whose key fits the signature algorithm (1: RSA, 2: EC),
     * or null when there are none.
     */
    public SslRecord[] getChains(byte[] keyExch, int cipherSpec, int hashAlg,
                                 int sigAlg, boolean isServerChain)
    {
        String algorithm = sigAlg == 1 ? "RSA" : "EC";
        SslRecord[] found = new SslRecord[connectionCount];
        int n = 0;
        for (int i = 0; i < connectionCount; i++)
        {
            SslRecord record = connections[i];
            if ((record.flags & KEY_CHAIN) != 0 && record.getKey() != null
                && algorithm.equals(record.certificate().getPublicKey().getAlgorithm()))
                found[n++] = record;
        }
        if (n == 0)
            return null;
        SslRecord[] chains = new SslRecord[n];
        System.arraycopy(found, 0, chains, 0, n);
        return chains;
    }

    /**
     * The first own chain whose key fits the signature algorithm, or null.
     */
    public SslRecord chooseChain(int sigAlg, boolean certInList, boolean isServerChain)
    {
        SslRecord[] chains = getChains(null, 0, 0, sigAlg, isServerChain);
        return chains == null ? null : chains[0];
    }

    public boolean verifyChain(SslRecord chain, boolean isServerChain)
    {
        try
        {
            return verify(chain, isServerChain);
        }
        catch (SslAlertException e)
        {
            return false;
        }
    }

    /**
     * Random bytes for the handshake; this source has none.
     */
    public byte[] randomBytes(int length)
    {
        return null;
    }

    /**
     * The DER encoded subject names of the trusted certificates, each after
     * a two byte length.
     */
    public byte[] getIssuerBytes()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < connectionCount; i++)
        {
            if ((connections[i].flags & TRUSTED) == 0)
                continue;
            byte[] name = connections[i].certificate().getSubjectX500Principal().getEncoded();
            out.write(name.length >> 8);
            out.write(name.length);
            out.write(name, 0, name.length);
        }
        return out.toByteArray();
    }

    /**
     * The private key of an own chain.
     */
    PrivateKey privateKey(SslRecord chain) throws GeneralSecurityException
    {
        String algorithm = chain.certificate().getPublicKey().getAlgorithm();
        return (provider == null ? KeyFactory.getInstance(algorithm)
                : KeyFactory.getInstance(algorithm, provider)).generatePrivate(new PKCS8EncodedKeySpec(chain.getKey()));
    }

    private SslRecord trustedIssuer(X509Certificate cert)
    {
        for (int i = 0; i < connectionCount; i++)
        {
            SslRecord record = connections[i];
            if ((record.flags & TRUSTED) != 0 && record.certificate().getSubjectX500Principal()
                    .equals(cert.getIssuerX500Principal()))
                return record;
        }
        return null;
    }

    private boolean isTrusted(SslRecord link)
    {
        for (int i = 0; i < connectionCount; i++)
            if ((connections[i].flags & TRUSTED) != 0 && connections[i].matches(link, false))
                return true;
        return false;
    }

    /**
     * Verifies a chain: each certificate is valid now and signed by the next
     * link, or by a trusted certificate of this source, until a trusted
     * certificate is reached.
     *
     * @return false when the chain reaches no trusted certificate
     * @throws SslAlertException reason 2: a certificate can't be parsed,
     *         10: a signature doesn't verify, 14: a certificate is expired or
     *         not yet valid, 23: an algorithm is not supported
     */
    public boolean verify(SslRecord chain, boolean isServer)
    {
        Date now = new Date();
        SslRecord link = chain;
        for (int depth = 0; depth < 16; depth++)
        {
            X509Certificate cert = link.certificate();
            checkValidity(cert, now);
            if (isTrusted(link))
                return true;
            SslRecord next = link.getNext();
            if (next == null || next == link || !next.certificate().getSubjectX500Principal()
                    .equals(cert.getIssuerX500Principal()))
                next = trustedIssuer(cert);
            if (next == null)
                return false;
            try
            {
                cert.verify(next.certificate().getPublicKey());
            }
            catch (NoSuchAlgorithmException | NoSuchProviderException e)
            {
                throw new SslAlertException(23);
            }
            catch (GeneralSecurityException e)
            {
                throw new SslAlertException(10);
            }
            link = next;
        }
        return false;
    }

    private static void checkValidity(X509Certificate cert, Date now)
    {
        try
        {
            cert.checkValidity(now);
        }
        catch (CertificateExpiredException | CertificateNotYetValidException e)
        {
            throw new SslAlertException(14);
        }
    }
}
