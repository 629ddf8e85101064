/*
 * Builds cache keys that carry fixed Basic-style credentials. Each constructor passes either host
 * and port or a URL, plus the realm, to HttpCacheKey. It then stores a decode2 prefix followed by
 * Base64 text, which it either computes from a PasswordAuthentication or accepts already encoded.
 * addAuthHeader later sends that stored string under the header name chosen by getAuthScheme, so
 * the value never changes after construction. Because hasSecondaryKey returns true, addToCache
 * registers each instance under both the main and the host-only cache key.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.PasswordAuthentication;
import java.net.URL;

class BasicCacheKey extends HttpCacheKey {

  static final char AUTH_BASIC_CHAR = 'B';

  String encodedCredentials;

  public BasicCacheKey(boolean plain, String host, int port, String realm,
                       PasswordAuthentication auth)
  {
    super( (plain ? HttpCacheKey.PLAIN_CHAR : HttpCacheKey.SECURE_CHAR),
           BasicCacheKey.AUTH_BASIC_CHAR,
           host, port, realm);

    String user = auth.getUserName()+decode2(")");
    byte[] userBytes = null;

    try {
      // If this charset lookup throws, the catch falls back to the platform default encoding, so
      // the user bytes can differ between hosts.
      userBytes = user.getBytes(decode2("ZqM\021\026+\027;\021\037"));
    } catch (Exception e) {
      userBytes = user.getBytes();  // use default encoding (unreliable)
    }

    char[] password = auth.getPassword();
    byte[] passwordBytes = new byte[password.length];
    // Each char is narrowed to its low 8 bits, so a password char U+0141 becomes the single byte
    // 0x41.
    for (int i=0; i<password.length; i++) 
      passwordBytes[i] = (byte) password[i];
    
    // The user bytes come first and the password bytes follow with nothing between them. For
    // example, 5 user bytes and 3 password bytes give an 8-byte array with the password at offsets
    // 5 to 7.
    byte[] credentials = new byte[userBytes.length+passwordBytes.length];
    System.arraycopy(userBytes,0,credentials,0,userBytes.length);
    System.arraycopy(passwordBytes,0,credentials,userBytes.length,passwordBytes.length);

    encodedCredentials = decode2("QCqUM3")+(new Base64Encoder().encode(credentials));

    // for security, clear plain text password bytes used temporarily above
    java.util.Arrays.fill(password, (char)' ');
    java.util.Arrays.fill(passwordBytes, (byte)0);
    java.util.Arrays.fill(credentials,(byte)0);
  }


  /**
   * Constructor taking already encoded credentials
   */
  public BasicCacheKey(boolean plain, String host, int port, String realm,
                       String encodedCredentials)
  {
    super( (plain ? HttpCacheKey.PLAIN_CHAR : HttpCacheKey.SECURE_CHAR),
           BasicCacheKey.AUTH_BASIC_CHAR,
           host, port, realm);
    // The caller's string is appended after the prefix unchanged and is not checked, so it must
    // already be in the final encoded form.
    this.encodedCredentials = decode2("QCqUM3")+encodedCredentials;
  }


  public BasicCacheKey(boolean plain, URL url, String realm,
                       PasswordAuthentication auth)
  {
    // The encoding matches the host/port constructor, but HttpCacheKey derives protocol, host,
    // port and directory path from the URL.
    super( (plain ? HttpCacheKey.PLAIN_CHAR : HttpCacheKey.SECURE_CHAR),
           BasicCacheKey.AUTH_BASIC_CHAR,
           url, realm);
    String user = auth.getUserName()+decode2(")");
    byte[] userBytes = null;

    try {
      userBytes = user.getBytes(decode2("ZqM\021\026+\027;\021\037"));
    } catch (Exception e) {
      userBytes = user.getBytes();  // use default encoding (unreliable)
    }

    char[] password = auth.getPassword();
    byte[] passwordBytes = new byte[password.length];
    for (int i=0; i<password.length; i++) 
      passwordBytes[i] = (byte) password[i];
    
    byte[] credentials = new byte[userBytes.length+passwordBytes.length];
    System.arraycopy(userBytes,0,credentials,0,userBytes.length);
    System.arraycopy(passwordBytes,0,credentials,userBytes.length,passwordBytes.length);

    encodedCredentials = decode2("QCqUM3")+(new Base64Encoder().encode(credentials));

    // for security, clear plain text password bytes used temporarily above
    java.util.Arrays.fill(password, (char)' ');
    java.util.Arrays.fill(passwordBytes, (byte)0);
    java.util.Arrays.fill(credentials,(byte)0);
  }


  /**
   * Constructor taking already encoded credentials
   */
  public BasicCacheKey(boolean plain, URL url, String realm,
                       String encodedCredentials)
  {
    super( (plain ? HttpCacheKey.PLAIN_CHAR : HttpCacheKey.SECURE_CHAR),
           BasicCacheKey.AUTH_BASIC_CHAR,
           url, realm);
    this.encodedCredentials = decode2("QCqUM3")+encodedCredentials;
    }


  /**
   * Returning true makes addToCache and removeFromCache also use the shorter secondary key
   * (protocol type, protocol, host, port), which leaves out the realm.
   */
  boolean hasSecondaryKey() {
    return true;
  }

  String getAuthScheme() {
    // Chooses between two decode2 header names, depending on whether the key was built with
    // SECURE_CHAR or PLAIN_CHAR.
    if ( protocolType == HttpCacheKey.SECURE_CHAR  )
      return decode2("RWvTAaKx]ZzMl");
    else
      return decode2("CPmDW>cwHF|PkFOgKmR");
  }


  boolean addAuthHeader(SecureHttpURLConnection conn, AuthHeaderParser parser)
  {
    // The parser is ignored and the value is the precomputed string, so this step has no failure
    // path.
    conn.addHeader(getAuthScheme(), getAuthHeader(null,null));
    return true;
  }


  String getAuthHeader(URL url, String requestMethod) {
    return encodedCredentials;
  }


  boolean supportsPath(String path) { 
    return false;
  }


  /**
   * Basic credentials are fixed at construction, so a challenge leaves this key unchanged.
   */
  void parseChallenge(String requestMethod, String requestedPath, URL host)
  {
  }


  /**
   * Each char is XORed with 19, 34, 2, 60, 46 in turn by index mod 5, so the sixth char reuses 19.
   * The do-while touches index 0 before testing the length, so an empty string throws
   * ArrayIndexOutOfBoundsException.
   */
  private static String decode2(String string) {
    char[] chars = string.toCharArray();
    final int length = chars.length;
    int i = 0;
    // xor each character with a five-value key
    do {
      int key;
      switch (i % 5) {
      case 0:    key = 19; break;
      case 1:    key = 34; break;
      case 2:    key = 2; break;
      case 3:    key = 60; break;
      default:   key = 46; break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < length);
    return new String(chars);
  }


}
