package com.ibm.sslite;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;

/**
 * A certificate source of the trusted certificates in a certificate file
 * (PEM or DER, one or more certificates).
 */
public class PathReference extends SslProtocolBase
{
    private final String fileName;

    public PathReference(String fileName)
    {
        this.fileName = fileName;
    }

    /**
     * @throws SslAlertException reason 2 when the file holds no certificate
     */
    public void open() throws IOException, SslAlertException
    {
        Collection<? extends Certificate> certificates;
        try (InputStream in = new FileInputStream(fileName))
        {
            certificates = CertificateFactory.getInstance("X.509").generateCertificates(in);
        }
        catch (CertificateException e)
        {
            throw new SslAlertException(2);
        }
        if (certificates.isEmpty())
            throw new SslAlertException(2);
        for (Certificate certificate : certificates)
            addRecord(SslRecord.chain(new Certificate[] { certificate }, null), TRUSTED);
    }
}
