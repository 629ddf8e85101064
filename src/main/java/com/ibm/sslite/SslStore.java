package com.ibm.sslite;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * A certificate source filled from a KeyStore: its trusted certificate
 * entries become trusted records, its key entries (when a password is given)
 * own chains with their keys.
 */
public class SslStore extends SslProtocolBase
{
    public SslStore()
    { }

    /**
     * Loads the entries of the key store; key entries only with a password.
     *
     * @throws SslAlertException reason 3: wrong password, 23: unsupported
     *         algorithm, 1: the store can't be read
     */
    public void load(KeyStore ks, String password) throws SslAlertException
    {
        try
        {
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();)
            {
                String alias = e.nextElement();
                if (ks.isCertificateEntry(alias))
                {
                    addRecord(new SslRecord(ks.getCertificate(alias).getEncoded(), null), TRUSTED);
                }
                else if (password != null && ks.isKeyEntry(alias))
                {
                    Key key = ks.getKey(alias, password.toCharArray());
                    Certificate[] chain = ks.getCertificateChain(alias);
                    if (!(key instanceof PrivateKey) || chain == null || chain.length == 0)
                        continue;
                    addRecord(SslRecord.chain(chain, key.getEncoded()), KEY_CHAIN);
                }
            }
        }
        catch (UnrecoverableKeyException e)
        {
            throw new SslAlertException(3);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new SslAlertException(23);
        }
        catch (GeneralSecurityException e)
        {
            throw new SslAlertException(1);
        }
    }

    /**
     * Loads the key store and opens its keys through the named JCE provider.
     */
    public void open(KeyStore ks, String password, String provider) throws SslAlertException
    {
        this.provider = provider;
        load(ks, password);
        try
        {
            for (int i = 0; i < connectionCount; i++)
                if ((connections[i].flags & KEY_CHAIN) != 0)
                    privateKey(connections[i]);
        }
        catch (NoSuchAlgorithmException | NoSuchProviderException e)
        {
            throw new SslAlertException(23);
        }
        catch (GeneralSecurityException e)
        {
            throw new SslAlertException(1);
        }
    }

    /**
     * The records having one of the flags of the mask; all of them for -1.
     */
    public SslRecord[] listRecords(int mask)
    {
        int n = 0;
        SslRecord[] found = new SslRecord[connectionCount];
        for (int i = 0; i < connectionCount; i++)
            if (mask == -1 || (connections[i].flags & mask) != 0)
                found[n++] = connections[i];
        SslRecord[] records = new SslRecord[n];
        System.arraycopy(found, 0, records, 0, n);
        return records;
    }

    public int getFlags(SslRecord record)
    {
        return record.flags;
    }

    public void setFlags(SslRecord record, int flags)
    {
        record.flags = flags;
    }
}
