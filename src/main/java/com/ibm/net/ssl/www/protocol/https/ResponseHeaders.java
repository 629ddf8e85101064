package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The header lines of an HTTP request or response, in order: each a key
 * and a value; the request or status line has a null key. Keys compare
 * without case.
 */
public class ResponseHeaders {
    private final List<String> keys = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    public synchronized void reset() {
        keys.clear();
        values.clear();
    }

    public synchronized int indexOfKey(String key) {
        for (int i = 0; i < keys.size(); i++) {
            String k = keys.get(i);
            if (key == null ? k == null : key.equalsIgnoreCase(k))
                return i;
        }
        return -1;
    }

    /**
     * The value of the first line with the key (the status line for null), or null.
     */
    public synchronized String findValue(String key) {
        int i = indexOfKey(key);
        return i < 0 ? null : values.get(i);
    }

    public synchronized String getKey(int n) {
        return n >= 0 && n < keys.size() ? keys.get(n) : null;
    }

    public synchronized String getValue(int n) {
        return n >= 0 && n < values.size() ? values.get(n) : null;
    }

    public synchronized void add(String key, String value) {
        keys.add(key);
        values.add(value);
    }

    public synchronized void prepend(String key, String value) {
        keys.add(0, key);
        values.add(0, value);
    }

    public synchronized void setAt(int n, String key, String value) {
        keys.set(n, key);
        values.set(n, value);
    }

    /**
     * Replaces the value of the first line with the key, or adds a line.
     */
    public synchronized void set(String key, String value) {
        int i = indexOfKey(key);
        if (i < 0)
            add(key, value);
        else
            values.set(i, value);
    }

    public synchronized void setIfNotSet(String key, String value) {
        if (indexOfKey(key) < 0)
            add(key, value);
    }

    /**
     * Writes the lines, each ended by CRLF, and the empty line that ends them;
     * lines without key and value are left out.
     */
    public synchronized void writeTo(PrintStream out) {
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = values.get(i);
            if (key != null)
                out.print(key + (value == null ? "" : ": " + value) + "\r\n");
            else if (value != null)
                out.print(value + "\r\n");
        }
        out.print("\r\n");
        out.flush();
    }

    /**
     * Replaces the lines with the status line and the header lines read up
     * to the empty line that ends them; continuation lines join the line
     * before.
     */
    public synchronized void parse(InputStream in) throws IOException {
        reset();
        StringBuilder line = new StringBuilder();
        boolean first = true;
        for (;;) {
            int c = in.read();
            if (c < 0 && line.length() == 0)
                return;
            if (c != '\n' && c >= 0) {
                if (c != '\r')
                    line.append((char) c);
                continue;
            }
            if (line.length() == 0)
                return;
            String text = line.toString();
            line.setLength(0);
            int colon = text.indexOf(':');
            if (first) {
                add(null, text);
                first = false;
            } else if ((text.charAt(0) == ' ' || text.charAt(0) == '\t') && !values.isEmpty()) {
                int last = values.size() - 1;
                values.set(last, values.get(last) + " " + text.trim());
            } else if (colon > 0) {
                add(text.substring(0, colon).trim(), text.substring(colon + 1).trim());
            } else {
                add(text.trim(), null);
            }
            if (c < 0)
                return;
        }
    }

    public synchronized Map<String, List<String>> getHeaders() {
        return getHeadersExcluding(new String[0]);
    }

    /**
     * The lines by key (null for the status line), without the excluded keys.
     */
    public synchronized Map<String, List<String>> getHeadersExcluding(String[] excluded) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        next:
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            if (key == null && values.get(i) == null)
                continue;
            for (String x : excluded)
                if (x.equalsIgnoreCase(key))
                    continue next;
            map.computeIfAbsent(key, k -> new ArrayList<>()).add(values.get(i));
        }
        for (Map.Entry<String, List<String>> e : map.entrySet())
            e.setValue(Collections.unmodifiableList(e.getValue()));
        return Collections.unmodifiableMap(map);
    }
}
