/*
 * Wraps a response body of known length so that closing it can leave the connection reusable.
 * close skips any leftover bytes if they are already available; otherwise it closes the
 * connection. It then releases the connection unless buffer had copied the rest into memory.
 * buffer copies the remaining bytes into a ByteArrayInputStream only when in.available() already
 * covers them. Mark and reset are not supported.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ContentLengthInputStream extends HttpInputStream implements KeepAliveStream {

  HttpConnection connection;
  boolean buffered;

  /** Constructor takes the Connection to follow when closing */
  public ContentLengthInputStream(InputStream in, KeepAliveInfo kai, HttpConnection conn) {
    super(in,kai);
    connection = conn;
  }
  
  public void close() throws IOException {
    if (closed)
      return;
    try {
      // Worked example with 100 bytes left: skip(100) returns 60, so nr becomes 40, and skip(40)
      // returns 40, which ends the loop.
      if (expected > count) {
        long nr = expected-count;
        if (nr <= available()) {
          //skip the rest to keep alive
          long ns = 0;
          while (ns < nr) {
            nr -= ns;
            ns = skip(nr);
          }
        } else {
          // too many to skip - disconnect this connection
          connection.close();
        }
      }
      // After a successful buffer() the remaining body is held in memory, and release is not
      // called here.
      if (!buffered) {
        connection.release();
      }
    } finally {
      // remove itself from active stream pool
      ActiveStreamPool.pool.remove(entry);
      // cleanup
      in = null;
      connection = null;
      closed = true;
    }
  }
  
  
  public boolean markSupported() {
    return false;
  }
  public void mark(int readAheadLimit) {
  }
  public void reset() throws IOException {
    throw new IOException(decode("\024i\\\023,\030fJX~\034{K\014,\030zKXb\026|\016\013y\011xA\012x\034l"));
  }
  
  public synchronized boolean buffer() {
    try {
      if (closed || count >= expected) {
        // Nothing left to buffer, or already closed
        return false;
      }
      
      if (in.available() < (expected - count))
        return false;
        
      // For example, with expected 500, count 200 and 300 available, this reads exactly 300 bytes.
      // If readFully throws, the catch returns false.
      byte[] bytes = new byte[expected - count];
      DataInputStream din = new DataInputStream(in);
      din.readFully(bytes);
      in = new ByteArrayInputStream(bytes);
      buffered = true;
      return true;
      
    } catch (IOException ioe) {
      return false;
    }
  }

  private static String decode(String string) {
    char[] chars = string.toCharArray();
    final int length = chars.length;
    int i = 0;
    // xor each character with a five-value key
    do {
      int key;
      switch (i % 5) {
      case 0:    key = 121; break;
      case 1:    key = 8; break;
      case 2:    key = 46; break;
      case 3:    key = 120; break;
      default:   key = 12; break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < length);
    return new String(chars);
  }
}
