/*
 * Exposes an SslConnection as an InputStream: every read ends in the three-argument read, which
 * forwards to the connection, as does available(). close detaches the connection, so later reads
 * and available() throw IOException, and a second close does nothing.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class imposes the SSL protocol on an InputStream.
 */
final class SslInputStream extends InputStream {

  /** The underlying connection; null once this stream is closed. */
  private SslConnection conn;
  /**
   * One-byte scratch buffer reused by read(), which is synchronized because concurrent calls would
   * share it.
   */
  private byte[] b;

  SslInputStream(SslConnection c) throws IOException {
    this.conn = c;
    this.b = new byte[1];
  }

  public void close() throws IOException {
    // Copies the field and nulls it before closing, so a repeat close finds null and never closes
    // the connection twice.
    SslConnection x = conn;
    if (x != null) {
      conn = null;
      x.close();
    }
  }

  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  public synchronized int read() throws IOException {
    int n = read(b, 0, 1);
    if (n == -1) return -1;
    // Masks to 0..255 so a data byte of 0xFF returns 255, not -1, which callers would take as end
    // of stream.
    return b[0] & 0xff;
  }

  public int read(byte[] b, int o, int l) throws IOException {
    // Reads the field once, so a concurrent close cannot null it between the check and the call.
    SslConnection x = conn;
    if (x == null) throw new IOException(decryptString("RK\012\023\010;V\016\024\031zHZ\017\017;F\026\011\017~A"));
    return x.read(b, o, l);
  }

  public int available() throws IOException {
    SslConnection x = conn;
    if (x == null) throw new IOException(decryptString("RK\012\023\010;V\016\024\031zHZ\017\017;F\026\011\017~A"));
    return x.available();
  }

  public synchronized long skip(long n) throws IOException {
    long skipped = 0;
    // Skips one byte at a time through read(), stopping early at end of stream; n of zero or less
    // returns 0.
    while (skipped < n) {
      if (read() < 0) break;
      skipped++;
    }
    return skipped;
  }

  protected void finalize() {}

  /** Reverses the repeating five-key XOR applied to this class's string literals. */
  static private String decryptString(String enc) {
    char c[] = enc.toCharArray();
    int len = c.length;
    int pos = 0;
    do {
      int key;
      switch (pos % 5) {
        case 0:
          key = 27;
          break;
        case 1:
          key = 37;
          break;
        case 2:
          key = 122;
          break;
        case 3:
          key = 102;
          break;
        default:
          key = 124;
          break;
      }
      c[pos] = (char) (c[pos] ^ key);
      pos++;
    } while (pos < len);
    return new String(c);
  }
}
