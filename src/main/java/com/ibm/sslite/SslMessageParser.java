/*
 * Checks that a buffer starts with SessionCodec.encoded, then walks it with one shared cursor,
 * turning big-endian tagged fields into SslRecord chains before MARKER and SSLiteConfig settings
 * after it. next reads an int and bytes reads a length-prefixed block; either one throws on
 * overrun, and parse turns that into null.
 */
package com.ibm.sslite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads what SessionCodec.serialize() writes: the header, the records of
 * the certificate source (tag 1), the marker 41344, their settings (tag 2),
 * and a ten byte trailer whose third byte is '1'.
 */
final class SslMessageParser
{
    static final int RECORD_TAG = 1;
    static final int MARKER = 41344;
    private static final int TRAILER = 10;

    private SslMessageParser()
    { }

    /**
     * The SslRecords and SSLiteConfigs of the buffer, or null when it is not
     * in that format.
     */
    static Object[] parse(byte[] buffer)
    {
        byte[] header = SessionCodec.encoded;
        // The minimum is the header, one int (at least the marker) and the trailer, so a shorter
        // buffer or a different header gives null.
        if (buffer.length < header.length + 4 + TRAILER
            || !Arrays.equals(header, Arrays.copyOf(buffer, header.length)))
            return null;
        List<Object> entries = new ArrayList<>();
        // This is a one-element array so that next and bytes can advance the same position.
        int[] pos = { header.length };
        boolean settings = false;
        try
        {
            // The loop stops once only the trailer, or less, remains; the check after the loop
            // tells these cases apart.
            while (buffer.length - pos[0] > TRAILER)
            {
                int tag = next(buffer, pos);
                if (!settings && tag == MARKER)
                    settings = true;
                else if (!settings && tag == RECORD_TAG)
                    entries.add(record(buffer, pos));
                else if (settings && tag == SSLiteConfig.TAG)
                {
                    int flags = next(buffer, pos);
                    entries.add(new SSLiteConfig(bytes(buffer, pos), flags));
                }
                else
                    return null;
            }
        }
        catch (RuntimeException e)
        {
            // Truncated fields, bad lengths and a record with zero or a negative number of links
            // all end up here.
            return null;
        }
        // For example, if the last entry leaves eight bytes instead of ten, parse fails here.
        return settings && buffer.length - pos[0] == TRAILER && buffer[pos[0] + 2] == '1'
            ? entries.toArray() : null;
    }

    private static SslRecord record(byte[] buffer, int[] pos)
    {
        int links = next(buffer, pos);
        byte[][] certificates = new byte[links][];
        for (int i = 0; i < links; i++)
            certificates[i] = bytes(buffer, pos);
        byte[] key = bytes(buffer, pos);
        // A zero key length stands for no key. The links after the first are appended without an
        // issuer check, and appendTo refuses a repeated certificate, so a repeat is dropped.
        SslRecord head = new SslRecord(certificates[0], key.length == 0 ? null : key);
        for (int i = 1; i < links; i++)
            new SslRecord(certificates[i], null).appendTo(head, false);
        return head;
    }

    private static int next(byte[] buffer, int[] pos)
    {
        if (pos[0] + 4 > buffer.length)
            throw new IllegalArgumentException("truncated");
        int value = SslUtil.readInt(buffer, pos[0]);
        pos[0] += 4;
        return value;
    }

    private static byte[] bytes(byte[] buffer, int[] pos)
    {
        int length = next(buffer, pos);
        // Comparing the length with the bytes remaining means a huge length can't overflow pos
        // plus length.
        if (length < 0 || length > buffer.length - pos[0])
            throw new IllegalArgumentException("bad length");
        byte[] bytes = Arrays.copyOfRange(buffer, pos[0], pos[0] + length);
        pos[0] += length;
        return bytes;
    }
}
