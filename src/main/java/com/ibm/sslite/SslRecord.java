package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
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

    /**
     * The chain of records for the certificates, the key on its first link;
     * null for no certificates.
     */
    static SslRecord chain(Certificate[] certificates, byte[] key)
    {
        if (certificates == null || certificates.length == 0)
            return null;
        try
        {
            SslRecord head = new SslRecord(certificates[0].getEncoded(), key);
            for (int i = 1; i < certificates.length; i++)
                new SslRecord(certificates[i].getEncoded(), null).appendTo(head, false);
            return head;
        }
        catch (CertificateEncodingException e)
        {
            throw new SslAlertException(2);
        }
    }

    /**
     * This chain for SessionCodec: the record tag, the number of links, each
     * certificate after its length, and the key after its length (0 for none).
     */
    byte[] getBytes()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            int links = 1;
            for (SslRecord r = this; r.next != null && r.next != r && links < 16; r = r.next)
                links++;
            out.writeInt(SslMessageParser.RECORD_TAG);
            out.writeInt(links);
            SslRecord r = this;
            for (int i = 0; i < links; i++, r = r.next)
            {
                out.writeInt(r.encoded.length);
                out.write(r.encoded);
            }
            out.writeInt(key == null ? 0 : key.length);
            if (key != null)
                out.write(key);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * The settings of this record.
     */
    SSLiteConfig[] getRecords()
    {
        return new SSLiteConfig[] { new SSLiteConfig(fingerprint(), flags) };
    }

    byte[] fingerprint()
    {
        try
        {
            return MessageDigest.getInstance("SHA-256").digest(encoded);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new SslAlertException(23);
        }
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
