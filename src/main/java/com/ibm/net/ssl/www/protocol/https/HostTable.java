package com.ibm.net.ssl.www.protocol.https;

/**
 * A HostSet used as a table: put a pattern, get the value for a host.
 */
public class HostTable extends HostSet {
    public void put(String pattern, Object value) throws HeaderException {
        add(pattern, value);
    }

    public Object get(String host) {
        return lookup(host);
    }
}
