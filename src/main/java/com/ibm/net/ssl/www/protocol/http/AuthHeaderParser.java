package com.ibm.net.ssl.www.protocol.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a header such as an authentication challenge
 * (<code>Digest realm="r", nonce="n", qop="auth"</code>) or a Keep-Alive
 * header (<code>timeout=5, max=100</code>) into keys and values; a key
 * without value, such as the scheme, has a null value.
 */
class AuthHeaderParser {
    private final List<String> keys = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    AuthHeaderParser(String header) {
        if (header == null)
            return;
        int i = 0;
        int n = header.length();
        while (i < n) {
            while (i < n && (header.charAt(i) == ',' || Character.isWhitespace(header.charAt(i))))
                i++;
            int start = i;
            while (i < n && header.charAt(i) != '=' && header.charAt(i) != ','
                    && !Character.isWhitespace(header.charAt(i)))
                i++;
            if (i == start)
                break;
            String key = header.substring(start, i);
            String value = null;
            if (i < n && header.charAt(i) == '=') {
                i++;
                if (i < n && header.charAt(i) == '"') {
                    int end = header.indexOf('"', i + 1);
                    if (end < 0)
                        end = n;
                    value = header.substring(i + 1, end);
                    i = end + 1;
                } else {
                    int end = i;
                    while (end < n && header.charAt(end) != ',' && !Character.isWhitespace(header.charAt(end)))
                        end++;
                    value = header.substring(i, end);
                    i = end;
                }
            }
            keys.add(key);
            values.add(value);
        }
    }

    /**
     * The n-th key, or null.
     */
    String findKey(int n) {
        return n < keys.size() ? keys.get(n) : null;
    }

    /**
     * The value of the key (without case), or null.
     */
    String findValue(String key) {
        for (int i = 0; i < keys.size(); i++)
            if (keys.get(i).equalsIgnoreCase(key))
                return values.get(i);
        return null;
    }

    int getIntParameter(String key, int defaultValue) {
        try {
            return Integer.parseInt(findValue(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
