package com.ibm.net.ssl.www.protocol.http;

import java.io.InputStream;

/**
 * The body of a response that has none.
 */
class EmptyInputStream extends InputStream {
    public int read() {
        return -1;
    }

    public int available() {
        return 0;
    }
}
