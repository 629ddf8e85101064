/*
 * Converts a protocol object's records and connections to and from one byte buffer. loadRecords
 * parses a buffer in two passes: it first adds every parsed SslRecord, passed through
 * prepareSession, and only then loads every parsed SSLiteConfig, so configs are loaded after all
 * records are added. serialize writes a fixed header, each connection's bytes, a marker word, the
 * enabled records of each connection and a ten-byte trailer. Both methods are synchronized on the
 * instance, and fail always throws an alert with reason 1.
 */
package com.ibm.sslite;

public class SessionCodec extends SslProtocolBase
{

    /**
     * Fixed header bytes, set once in the static initializer and written first by serialize.
     */
    static final byte encoded[];

    public SessionCodec()
    { }

    public void fail(String message, byte summary[], byte fingerprint[])
    {
        throw new SslAlertException(1);
    }

    public SslRecord prepareSession(SslRecord body, String peer)
    {
        // Only records of kind 0 are accepted; any other kind throws an alert with reason 1.
        if (body.kind != 0 || body.kind == 5)
            throw new SslAlertException(1);
        SslRecord requestSession;
        requestSession = super.prepareSession(body, peer);
        // The record built by the base class is given state 1 before being returned.
        requestSession.state = 1;
        return requestSession;
    }

    public synchronized void loadRecords(byte buffer[])
        throws SslAlertException
    {
        int recordCount;
        Object temp[], entry;
        int i;

        temp = SslMessageParser.parse(buffer);
        // A buffer the parser cannot read yields null and is reported as alert reason 2.
        if (temp == null)
            throw new SslAlertException(2);
        recordCount = temp.length;
        for (i = 0; i < recordCount; i++)
            if ((entry = temp[i]) != null && (entry instanceof SslRecord))
                addRecord(prepareSession((SslRecord) entry, null), 1);

        // Second pass over the same parsed array; an alert from one config is swallowed so the
        // remaining configs still load.
        for (i = 0; i < recordCount; i++)
            if ((entry = temp[i]) != null && (entry instanceof SSLiteConfig))
                try
                {
                    loadRecord((SSLiteConfig) entry, true);
                }
                catch (SslAlertException alert) { }
    }

    // Writes the header, the bytes of every connection, a marker word and then
    // the enabled records of each connection into one growing buffer, and
    // ends it with a ten byte trailer.
    public synchronized byte[] serialize()
        throws SslAlertException
    {
        SSLiteConfig array[] = null;
        // Starts at 3072 bytes per connection; with no connections the buffer is empty and grows
        // on the first pass.
        byte result[] = new byte[3072 * connectionCount];
        byte fragment[] = encoded;
        int index = 0;
        int offset = 0;
        int phase = -1;
        for (int i = 0; ; )
        {
            int fraglength;
            if (fragment == null)
                fraglength = 0;
            else
                fraglength = fragment.length;
            // Grows to the needed size plus 10240 bytes whenever fewer than 4 spare bytes would
            // remain, so the marker word always fits. For example offset 3000 and a 100-byte
            // fragment in a 3072-byte buffer give a new 13340-byte buffer.
            if (offset + fraglength + 4 >= result.length)
            {
                byte copy[] = new byte[offset + fraglength + 10240];
                System.arraycopy(result, 0, copy, 0, offset);
                result = copy;
            }
            if (fraglength > 0)
                System.arraycopy(fragment, 0, result, offset, fragment.length);
            offset += fraglength;
            fragment = null;
            // The first passes only fetch each connection's bytes; they are copied at the top of
            // the following pass.
            if (i < connectionCount)
            {
                fragment = connections[i++].getBytes();
                continue;
            }
            // Runs once, right after the last connection's bytes are copied, writing the marker
            // word 41344 as four bytes.
            if (phase < 0)
            {
                SslUtil.writeInt(41344, result, offset);
                offset += 4;
                phase = 0;
            }
            // Moves to the next connection's record array while the current one is missing or used
            // up; phase counts the connections whose records have been fetched.
            while ((array == null || index >= array.length) && phase < connectionCount)
            {
                index = 0;
                array = connections[phase++].getRecords();
            }
            // Ends once every connection's records are used up; the last fragment was already
            // copied at the top of this pass.
            if (array == null || index >= array.length)
                break;
            // Disabled records are stepped past but add no bytes.
            if (array[index].enabled)
                fragment = array[index].getData();
            index++;
        }

        // Copies to the written length plus ten trailer bytes, which stay zero except the byte
        // eight from the end, set to 49.
        byte trimmed[] = new byte[offset + 10];
        System.arraycopy(result, 0, trimmed, 0, offset);
        result = trimmed;
        result[result.length - 8] = 49;
        return result;
    }

    // Decodes an obfuscated string literal with a repeating five-key XOR.
    private static String unscramble(String s)
    {
        char[] chars = s.toCharArray();
        for(int i=0, n=chars.length; i < n; i++) {
            switch(i%5) {
            case 0: chars[i] = (char)(((int)chars[i]) ^ 0x71); break;
            case 1: chars[i] = (char)(((int)chars[i]) ^ 0x1c); break;
            case 2: chars[i] = (char)(((int)chars[i]) ^ 0x41); break;
            case 3: chars[i] = (char)(((int)chars[i]) ^ 0x5a); break;
            default: chars[i] = (char)(((int)chars[i]) ^ 0x41); break;
            }
        }
        return new String(chars);
    }

    static 
    {
        // The header bytes are built once, at class load, from a fixed literal.
        encoded = SslUtil.toBytes(unscramble("\"O\01535\024_.>$\022-"));
    }
}
