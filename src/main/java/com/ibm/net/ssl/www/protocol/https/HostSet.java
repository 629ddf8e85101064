package com.ibm.net.ssl.www.protocol.https;

import java.util.ArrayList;
import java.util.List;

/**
 * Host name patterns with a value each. A pattern is a host name that may
 * begin or end with '*', which stands for any text.
 */
public class HostSet {
    private final List<String> patterns = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    /**
     * @throws HeaderException for an empty pattern or a '*' inside it
     */
    public synchronized void add(String pattern, Object value) throws HeaderException {
        int star = pattern.indexOf('*', 1);
        if (pattern.length() == 0 || star != -1 && star != pattern.length() - 1)
            throw new HeaderException("bad host pattern: " + pattern);
        patterns.add(pattern);
        values.add(value);
    }

    /**
     * The value of the first pattern that matches the host, or null.
     */
    public synchronized Object lookup(String host) {
        for (int i = 0; i < patterns.size(); i++) {
            String p = patterns.get(i);
            boolean matches;
            if (p.equals("*"))
                matches = true;
            else if (p.startsWith("*"))
                matches = host.endsWith(p.substring(1));
            else if (p.endsWith("*"))
                matches = host.startsWith(p.substring(0, p.length() - 1));
            else
                matches = host.equals(p);
            if (matches)
                return values.get(i);
        }
        return null;
    }
}
