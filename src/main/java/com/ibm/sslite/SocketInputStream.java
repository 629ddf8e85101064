/*
 * Input stream for a connection. It is built on the descriptor of the connection's raw socket
 * input, but every read and available call goes through the owning SslConnection. Closing clears
 * the owner and closes the connection once, and any later read or available throws IOException.
 * The single-byte read and skip both go through the array read, and the empty finalize keeps the
 * inherited one from closing the shared descriptor on collection.
 */
package com.ibm.sslite;

import java.io.FileInputStream;
import java.io.IOException;

final class SocketInputStream extends FileInputStream
{

    private byte oneByte[];
    private SslConnection owner;

    SocketInputStream(SslConnection conn)
        throws IOException
    {
        // conn.socketInput must be a FileInputStream for this cast; the descriptor only satisfies
        // the superclass, and reads never use it.
        super(((FileInputStream) conn.socketInput).getFD());
        owner = conn;
        oneByte = new byte[1];
    }

    public void close()
        throws IOException
    {
        SslConnection c;
        // Clearing owner before closing makes a second close find null and do nothing.
        if ((c = owner) != null)
        {
            owner = null;
            c.close();
        }
    }

    public int read(byte b[])
        throws IOException
    {
        return read(b, 0, b.length);
    }

    public synchronized int read()
        throws IOException
    {
        // Uses one shared buffer, hence synchronized; the mask returns 0 to 255 instead of a
        // negative byte.
        if (read(oneByte, 0, 1) == -1)
            return -1;
        else
            return oneByte[0] & 0xff;
    }

    public int read(byte b[], int offset, int len)
        throws IOException
    {
        SslConnection c;
        if ((c = owner) == null)
            throw new IOException(unscramble(""));
        else
            return c.read(b, offset, len);
    }

    public int available()
        throws IOException
    {
        SslConnection c;
        if ((c = owner) == null)
            throw new IOException(unscramble(""));
        else
            return c.available();
    }

    public synchronized long skip(long n)
        throws IOException
    {
        long skipped;
        // Reads one byte at a time until n bytes are skipped or the stream ends; n of zero or less
        // skips nothing.
        for (skipped = 0L; skipped < n && read() >= 0;)
            skipped++;

        return skipped;
    }

    protected void finalize()
    {
    }

    // Decodes an obfuscated string literal with a repeating five-key XOR.
    private static String unscramble(String s)
    {
        char[] chars = s.toCharArray();
        for(int i=0, n=chars.length; i < n; i++) {
            switch(i%5) {
            case 0: chars[i] = (char)(((int)chars[i]) ^ 0x66); break;
            case 1: chars[i] = (char)(((int)chars[i]) ^ 0x33); break;
            case 2: chars[i] = (char)(((int)chars[i]) ^ 0x44); break;
            case 3: chars[i] = (char)(((int)chars[i]) ^ 0x70); break;
            default: chars[i] = (char)(((int)chars[i]) ^ 0x4e); break;
            }
        }
        return new String(chars);
    }
}
