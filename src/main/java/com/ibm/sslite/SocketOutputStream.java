/*
 * Output stream for a connection, built on the raw socket output's descriptor but writing through
 * the owning SslConnection. In plain mode bytes go straight to the raw output; otherwise each
 * write becomes one record of type 23. Close detaches and closes the connection once, after which
 * flush and write throw IOException. Single-byte and whole-array writes go through the slice
 * write.
 */
package com.ibm.sslite;

import java.io.FileOutputStream;
import java.io.IOException;

final class SocketOutputStream extends FileOutputStream
{

    private SslConnection owner;
    private byte oneByte[] = new byte[1];

    SocketOutputStream(SslConnection conn)
        throws IOException
    {
        // conn.socketOutput must be a FileOutputStream for this cast to succeed.
        super(((FileOutputStream)conn.socketOutput).getFD());
        owner = conn;
    }

    public void close()
        throws IOException
    {
        SslConnection c;
        if ((c = owner) != null)
        {
            // Clearing owner before closing turns repeat closes into no-ops.
            owner = null;
            c.close();
        }
    }

    public void flush()
        throws IOException
    {
        SslConnection c;
        if ((c = owner) == null)
            throw new IOException(unscramble(""));
        // Flushes the raw output directly; no record is written.
        c.socketOutput.flush();
    }

    public synchronized void write(int b)
        throws IOException
    {
        // Keeps only the low eight bits of b; synchronized because oneByte is shared.
        oneByte[0] = (byte)b;
        write(oneByte, 0, 1);
    }

    public void write(byte b[])
        throws IOException
    {
        write(b, 0, b.length);
    }

    public void write(byte b[], int offset, int len)
        throws IOException
    {
        SslConnection c;
        if ((c = owner) == null)
            throw new IOException(unscramble(""));
        // Plain connections pass the slice on unchanged; otherwise the whole slice goes to
        // writeRecord with type 23 and a final argument of 1.
        if (c.plain)
            c.socketOutput.write(b, offset, len);
        else
            c.writeRecord(23, b, offset, len, 1);
    }

    /**
     * The empty body keeps the inherited finalize from closing the shared descriptor on
     * collection.
     */
    protected void finalize()
    {
    }

    // Decodes an obfuscated string literal with a repeating five-key XOR.
    private static String unscramble(String s)
    {
        char[] chars = s.toCharArray();
        for(int i=0, n=chars.length; i < n; i++) {
            switch(i%5) {
            case 0: chars[i] = (char)(((int)chars[i]) ^ 0x1e); break;
            case 1: chars[i] = (char)(((int)chars[i]) ^ 0x2b); break;
            case 2: chars[i] = (char)(((int)chars[i]) ^ 0x25); break;
            case 3: chars[i] = (char)(((int)chars[i]) ^ 0x08); break;
            default: chars[i] = (char)(((int)chars[i]) ^ 0x1e); break;
            }
        }
        return new String(chars);
    }
}
