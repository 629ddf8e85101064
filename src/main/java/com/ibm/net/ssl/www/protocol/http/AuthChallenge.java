package com.ibm.net.ssl.www.protocol.http;

/**
 * The state of a Digest authentication: the server's nonce, opaque value,
 * algorithm and quality of protection, and the count of nonce uses.
 */
class AuthChallenge {
    String nonce;
    String opaque;
    String algorithm;
    String qop;
    int nonceCount;

    synchronized void setNonce(String nonce) {
        if (nonce != null && !nonce.equals(this.nonce)) {
            this.nonce = nonce;
            nonceCount = 0;
        }
    }

    synchronized int nextNonceCount() {
        return ++nonceCount;
    }
}
