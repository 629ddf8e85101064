/*
 * Exposes an SslConnection as an OutputStream: in plain mode writes go straight to its plain
 * stream, otherwise each write call becomes one application-data record via writeRecord.
 * Single-byte and whole-array writes feed the three-argument write, and close detaches the
 * connection so later writes and flush throw IOException.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.io.OutputStream;

final class SslOutputStream extends OutputStream {

  /** The underlying connection; null once this stream is closed. */
  private SslConnection conn;

  /**
   * One-byte buffer reused by write(int), which is synchronized because concurrent calls would
   * share it.
   */
  private byte[] b;

  SslOutputStream(SslConnection c) throws IOException {
    b = new byte[1];
    this.conn = c;
  }

  public void close() throws IOException {
    SslConnection x = conn;
    // Nulls the field before closing, so a repeat close does nothing.
    if (x != null) {
      conn = null;
      x.close();
    }
  }

  public void flush() throws IOException {
    SslConnection x = conn;
    if (x == null) throw new IOException(decryptString("Vfa5\030m3f1\037|rxe\004j3v)\002jvq"));
    // Flushes the plain stream whether or not the connection is in plain mode.
    x.plainStream.flush();
  }

  public synchronized void write(int data) throws IOException {
    // The cast keeps only the low eight bits, so 0x1FF is written as 0xFF.
    b[0] = (byte) data;
    write(b, 0, 1);
  }

  public void write(byte data[]) throws IOException {
    write(data, 0, data.length);
  }

  public void write(byte data[], int off, int len) throws IOException {
    SslConnection x = conn;
    if (x == null) throw new IOException(decryptString("Vfa5\030m3f1\037|rxe\004j3v)\002jvq"));
    // Plain mode bypasses record framing entirely.
    if (x.plain) {
      x.plainStream.write(data, off, len);
      return;
    }
    // 23 is the application data record type
    x.writeRecord(23, data, off, len, 1);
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
          key = 25;
          break;
        case 1:
          key = 19;
          break;
        case 2:
          key = 21;
          break;
        case 3:
          key = 69;
          break;
        default:
          key = 109;
          break;
      }
      c[pos] = (char) (c[pos] ^ key);
      pos++;
    } while (pos < len);
    return new String(c);
  }
}
