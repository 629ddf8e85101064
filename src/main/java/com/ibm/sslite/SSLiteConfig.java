package com.ibm.sslite;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The setting of one record of a certificate source: its flags, and the
 * fingerprint of the record's certificate that it belongs to.
 */
final class SSLiteConfig
{
    static final int TAG = 2;

    final byte[] fingerprint;
    final int flags;
    /** Written out only when it differs from the trust that loading gives. */
    final boolean enabled;

    SSLiteConfig(byte[] fingerprint, int flags)
    {
        this.fingerprint = fingerprint;
        this.flags = flags;
        enabled = flags != SslProtocolBase.TRUSTED;
    }

    /**
     * The tag, the flags and the fingerprint after its length.
     */
    byte[] getData()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeInt(TAG);
            out.writeInt(flags);
            out.writeInt(fingerprint.length);
            out.write(fingerprint);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
