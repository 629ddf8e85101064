package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * A link of a certificate chain: a DER encoded certificate, the PKCS#8
 * encoded private key that belongs to it (only on the first link of an own
 * chain) and the next link, which holds the issuer's certificate.
 */
public class SslRecord
{
    /** The kind of record; 0 is a certificate chain link. */
    public int kind;
    /** The state of the record within its certificate source. */
    public int state;
    /** The flags its certificate source keeps for it (1: trusted, 4: own key chain). */
    int flags;

    private final byte[] encoded;
    private final byte[] key;
    private SslRecord next;
    private X509Certificate certificate;

    public SslRecord(byte[] encoded, byte[] key)
    {
        this(encoded, key, null);
    }

    public SslRecord(byte[] encoded, byte[] key, SslRecord next)
    {
        this.encoded = encoded;
        this.key = key;
        this.next = next;
    }

    public byte[] getEncoded()
    {
        return encoded;
    }

    public SslRecord getNext()
    {
        return next;
    }

    byte[] getKey()
    {
        return key;
    }

    /**
     * The certificate of this link.
     *
     * @throws SslAlertException reason 2 when the bytes are no certificate
     */
    X509Certificate certificate()
    {
        if (certificate == null)
        {
            try
            {
                certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
            }
            catch (CertificateException e)
            {
                throw new SslAlertException(2);
            }
        }
        return certificate;
    }

    /**
     * Tells whether this certificate and the other one are the same: with
     * bySubject, the same subject and public key, else the same encoding.
     */
    public boolean matches(SslRecord other, boolean bySubject)
    {
        if (!bySubject)
            return Arrays.equals(encoded, other.encoded);
        X509Certificate mine = certificate();
        X509Certificate theirs = other.certificate();
        return mine.getSubjectX500Principal().equals(theirs.getSubjectX500Principal())
            && mine.getPublicKey().equals(theirs.getPublicKey());
    }

    /**
     * Appends this link at the end of the chain. With checkIssuer the last
     * link of the chain must name this certificate's subject as its issuer.
     *
     * @return false when the link is refused or already in the chain
     */
    public boolean appendTo(SslRecord chain, boolean checkIssuer)
    {
        SslRecord last = chain;
        for (;;)
        {
            if (last == this || last.matches(this, false))
                return false;
            if (last.next == null || last.next == last)
                break;
            last = last.next;
        }
        if (checkIssuer && !last.certificate().getIssuerX500Principal()
                .equals(certificate().getSubjectX500Principal()))
            return false;
        last.next = this;
        return true;
    }
}
