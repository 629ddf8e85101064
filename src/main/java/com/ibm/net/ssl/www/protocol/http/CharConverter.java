/*
 * Encodes char arrays into new byte arrays with a charset looked up once, by name, when the
 * converter is built.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Converts characters to the bytes of an encoding.
 */
class CharConverter {
    private final Charset charset;

    private CharConverter(Charset charset) {
        this.charset = charset;
    }

    static CharConverter forEncoding(String encoding) {
        return new CharConverter(Charset.forName(encoding));
    }

    byte[] convert(char[] chars) {
        ByteBuffer bytes = charset.encode(CharBuffer.wrap(chars));
        // Sized by remaining(), since the encoder's buffer can be larger than what it holds.
        byte[] result = new byte[bytes.remaining()];
        bytes.get(result);
        return result;
    }
}
