/*
 * Wraps a response stream so that reads end at the content length taken from the KeepAliveInfo,
 * leaving any later bytes on the stream below unread. The entry joins ActiveStreamPool.pool when
 * the stream is built and leaves it on the first close; all other methods throw once the stream is
 * closed.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A response body of known length: reads end after the expected bytes.
 */
public class HttpInputStream extends FilterInputStream {
    /**
     * Bytes delivered so far; every read is capped, so reads never carry it past expected.
     */
    protected int count;
    protected int expected;
    protected boolean closed;
    protected KeepAliveInfo entry;

    public HttpInputStream(InputStream in, KeepAliveInfo info) {
        super(in);
        entry = info;
        expected = info.contentLength;
        ActiveStreamPool.pool.add(entry);
    }

    private void checkOpen() throws IOException {
        if (closed)
            throw new IOException("stream is closed");
    }

    public int read() throws IOException {
        checkOpen();
        if (count >= expected)
            return -1;
        int c = in.read();
        if (c >= 0)
            count++;
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        checkOpen();
        if (count >= expected)
            return -1;
        // Example: with expected 10 and count 7, a request for 8 bytes asks the stream below for
        // only 3.
        int n = in.read(b, off, Math.min(len, expected - count));
        if (n > 0)
            count += n;
        return n;
    }

    public long skip(long n) throws IOException {
        checkOpen();
        long skipped = in.skip(Math.min(n, expected - count));
        count += (int) skipped;
        return skipped;
    }

    public int available() throws IOException {
        checkOpen();
        return Math.min(in.available(), expected - count);
    }

    public void close() throws IOException {
        // A second close returns here, so the entry is removed from the pool and the stream closed
        // just once.
        if (closed)
            return;
        closed = true;
        ActiveStreamPool.pool.remove(entry);
        in.close();
    }
}
