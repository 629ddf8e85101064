package com.ibm.net.ssl.www.protocol.http;

import java.util.ArrayList;
import java.util.List;

/**
 * The requests in progress, each described by its KeepAliveInfo.
 */
class ConnectionPool {
    static final ConnectionPool instance = new ConnectionPool();

    private final List<KeepAliveInfo> requests = new ArrayList<>();

    synchronized void add(KeepAliveInfo request) {
        requests.add(request);
    }

    synchronized void remove(KeepAliveInfo request) {
        requests.remove(request);
    }

    /**
     * Drops a request whose response has no body to read.
     */
    synchronized void discard(KeepAliveInfo request) {
        requests.remove(request);
    }
}
