package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;

/**
 * A certificate source read from the bytes of a password protected key
 * store (PKCS12 or JKS).
 */
public class PasswordStore extends SslStore
{
    public PasswordStore()
    { }

    public void load(byte[] contents, String password) throws IOException, SslAlertException
    {
        load(new ByteArrayInputStream(contents), password);
    }

    /**
     * Loads the key store from the stream and its entries with the password.
     *
     * @throws SslAlertException reason 3 for a wrong password
     */
    void load(InputStream in, String password) throws IOException, SslAlertException
    {
        char[] secret = password.toCharArray();
        KeyStore ks;
        try
        {
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(in, secret);
        }
        catch (IOException e)
        {
            if (e.getCause() instanceof UnrecoverableKeyException)
                throw new SslAlertException(3);
            throw e;
        }
        catch (GeneralSecurityException e)
        {
            throw new SslAlertException(1);
        }
        load(ks, password);
    }
}
