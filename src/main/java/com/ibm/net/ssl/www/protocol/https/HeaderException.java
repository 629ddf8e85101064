package com.ibm.net.ssl.www.protocol.https;

/**
 * Signals a host pattern or header that can't be used.
 */
public class HeaderException extends Exception {
    public HeaderException(String message) {
        super(message);
    }
}
