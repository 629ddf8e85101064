package com.ibm.net.ssl.www.protocol.http;

import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Idle connections kept alive, by protocol, host and port of their URL and
 * a second key (such as the socket factory); a connection taken from the
 * cache leaves it until it is put back.
 */
public class ConnectionCache {
    private final Map<Object, Deque<Object>> idle = new HashMap<>();

    private static Object key(URL url, Object second) {
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        return url.getProtocol() + "://" + url.getHost().toLowerCase() + ":" + port + "#" + Objects.hashCode(second);
    }

    public synchronized Object get(URL url, Object second) {
        Deque<Object> connections = idle.get(key(url, second));
        return connections == null ? null : connections.pollFirst();
    }

    public synchronized void put(URL url, Object second, Object connection) {
        idle.computeIfAbsent(key(url, second), k -> new ArrayDeque<>()).addFirst(connection);
    }
}
