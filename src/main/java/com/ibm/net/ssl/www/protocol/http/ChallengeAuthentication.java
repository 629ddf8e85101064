/*
 * Builds Digest Authorization or Proxy-Authorization values. addAuthHeader copies nonce, opaque,
 * algorithm and qop from a parsed challenge into the AuthChallenge, then parseChallenge hashes the
 * credentials with MD5 and leaves the header text in response, which getAuthHeader returns.
 * supportsPath and checkResponse only move the nonce forward, from a stale challenge or an
 * Authentication-Info nextnonce. Later headers therefore reuse the same credentials with a newer
 * nonce. The AuthChallenge is held by reference, so any object sharing it sees these updates.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Digest authentication (RFC 2617, MD5, with or without qop=auth) for a
 * server (by URL) or a proxy (by host and port).
 */
class ChallengeAuthentication extends HttpCacheKey {

    static final char AUTH_DIGEST_CHAR = 'D';
    /**
     * One shared generator supplies every client nonce.
     */
    private static final SecureRandom random = new SecureRandom();

    final String prompt;
    final PasswordAuthentication credentials;
    final AuthChallenge challenge;
    private String response;

    ChallengeAuthentication(boolean proxy, URL url, String realm, String scheme,
                            PasswordAuthentication credentials, AuthChallenge challenge) {
        // proxy false gives SECURE_CHAR, which getAuthScheme maps to "Authorization"; proxy true
        // gives "Proxy-Authorization".
        super(proxy ? PLAIN_CHAR : SECURE_CHAR, AUTH_DIGEST_CHAR, url, realm);
        this.prompt = realm;
        this.credentials = credentials;
        this.challenge = challenge;
    }

    ChallengeAuthentication(boolean proxy, String host, int port, String realm, String scheme,
                            PasswordAuthentication credentials, AuthChallenge challenge) {
        super(proxy ? PLAIN_CHAR : SECURE_CHAR, AUTH_DIGEST_CHAR, host, port, realm);
        this.prompt = realm;
        this.credentials = credentials;
        this.challenge = challenge;
    }

    /**
     * True once any challenge has supplied a nonce.
     */
    boolean hasSecondaryKey() {
        return challenge.nonce != null;
    }

    String getAuthScheme() {
        return protocolType == SECURE_CHAR ? "Authorization" : "Proxy-Authorization";
    }

    /**
     * Takes the challenge's values and puts the answer on the connection.
     */
    boolean addAuthHeader(SecureHttpURLConnection conn, AuthHeaderParser parser) {
        // setNonce resets the nonce count only for a new nonce and ignores null, so a challenge
        // without a nonce keeps the previous one.
        challenge.setNonce(parser.findValue("nonce"));
        challenge.opaque = parser.findValue("opaque");
        challenge.algorithm = parser.findValue("algorithm");
        challenge.qop = parser.findValue("qop");
        // An absent algorithm is treated as MD5; for example "MD5-sess" returns false and adds no
        // header.
        if (challenge.nonce == null || challenge.algorithm != null && !challenge.algorithm.equalsIgnoreCase("MD5"))
            return false;
        conn.addHeader(getAuthScheme(), getAuthHeader(conn.getURL(), conn.currentMethod()));
        return true;
    }

    /**
     * A stale challenge (stale=true) carries a new nonce to answer with.
     */
    boolean supportsPath(String header) {
        AuthHeaderParser parser = new AuthHeaderParser(header);
        // Only stale=true, in any case, is accepted; anything else returns false and leaves the
        // nonce as it was.
        if (!"true".equalsIgnoreCase(parser.findValue("stale")))
            return false;
        challenge.setNonce(parser.findValue("nonce"));
        return true;
    }

    /**
     * Takes the next nonce of an Authentication-Info header.
     */
    void checkResponse(String header, String method, URL url) throws IOException {
        // When the header has no nextnonce, findValue gives null and the current nonce stays.
        challenge.setNonce(new AuthHeaderParser(header).findValue("nextnonce"));
    }

    String getAuthHeader(URL url, String method) {
        parseChallenge(method, url.getFile(), url);
        return response;
    }

    /**
     * Computes the answer for the method and resource.
     */
    void parseChallenge(String method, String resource, URL context) {
        if (resource == null || resource.length() == 0)
            resource = "/";
        String user = credentials.getUserName();
        // HA1 hashes user, realm and password; realm is the value passed to the constructor.
        String ha1 = md5(user + ":" + realm + ":" + new String(credentials.getPassword()));
        String ha2 = md5(method + ":" + resource);
        StringBuilder header = new StringBuilder("Digest username=\"").append(user)
            .append("\", realm=\"").append(realm).append("\", nonce=\"").append(challenge.nonce)
            .append("\", uri=\"").append(resource).append('"');
        String digest;
        // A substring test, so "auth", "auth-int" and "auth,auth-int" are all answered as
        // qop=auth.
        if (challenge.qop != null && challenge.qop.contains("auth")) {
            // Eight hex digits counting headers sent under one nonce: the first is 00000001, and a
            // new nonce starts again at 00000001.
            String nc = String.format("%08x", challenge.nextNonceCount());
            // A random 64-bit value in hex, 1 to 16 digits with no leading zeros.
            String cnonce = Long.toHexString(random.nextLong());
            digest = md5(ha1 + ":" + challenge.nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
            header.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
        } else {
            // Without qop the response leaves out the nonce count and client nonce.
            digest = md5(ha1 + ":" + challenge.nonce + ":" + ha2);
        }
        header.append(", response=\"").append(digest).append('"');
        if (challenge.opaque != null)
            header.append(", opaque=\"").append(challenge.opaque).append('"');
        response = header.toString();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // ISO-8859-1 bytes; characters above 0xFF become '?' before hashing.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not an expected path.
            throw new IllegalStateException(e);
        }
    }
}
