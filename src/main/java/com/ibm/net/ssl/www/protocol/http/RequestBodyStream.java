package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Collects the body of a request, whose length is sent before it; once
 * closed it takes no more bytes.
 */
class RequestBodyStream extends ByteArrayOutputStream {
    private boolean closed;

    public synchronized void write(int b) {
        if (!closed)
            super.write(b);
    }

    public synchronized void write(byte[] b, int off, int len) {
        if (closed)
            throw new IllegalStateException("request body is closed");
        super.write(b, off, len);
    }

    public synchronized void close() throws IOException {
        closed = true;
    }
}
