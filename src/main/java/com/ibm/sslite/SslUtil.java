/*
 * Converts ints to and from four-byte big-endian fields, and strings to Latin-1 bytes.
 */
package com.ibm.sslite;

import java.nio.charset.StandardCharsets;

/**
 * Byte helpers of the engine's encodings; ints are written big-endian.
 */
final class SslUtil
{
    private SslUtil()
    { }

    static byte[] toBytes(String s)
    {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static void writeInt(int value, byte[] buffer, int offset)
    {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }

    static int readInt(byte[] buffer, int offset)
    {
        // Each byte is masked to 0..255 before shifting, so bytes FF 00 00 01 read back as
        // 0xFF000001 rather than being sign-extended.
        return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16
            | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
    }
}
