package com.ibm.net.ssl.www.protocol.http;

import java.util.ArrayList;
import java.util.List;

/**
 * The response bodies being read, by the KeepAliveInfo of their request.
 */
class ActiveStreamPool {
    static final ActiveStreamPool pool = new ActiveStreamPool();

    private final List<KeepAliveInfo> active = new ArrayList<>();

    synchronized void add(KeepAliveInfo entry) {
        active.add(entry);
    }

    synchronized void remove(KeepAliveInfo entry) {
        active.remove(entry);
    }
}
