/*
 * Encodes bytes as standard padded Base64 with no line breaks.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.util.Base64;

/**
 * Base64 encoding of credentials.
 */
class Base64Encoder {
    String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
