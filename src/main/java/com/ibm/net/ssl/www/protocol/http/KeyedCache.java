package com.ibm.net.ssl.www.protocol.http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Authentication keys by cache key; a key with a path answers for the
 * paths under it.
 */
class KeyedCache {
    private final Map<String, List<HttpCacheKey>> keys = new HashMap<>();

    synchronized void put(String key, HttpCacheKey value) {
        List<HttpCacheKey> list = keys.computeIfAbsent(key, k -> new ArrayList<>());
        list.remove(value);
        list.add(0, value);
    }

    /**
     * The key stored under the cache key whose path holds the given path
     * (any key for a null path), or null.
     */
    synchronized HttpCacheKey get(String key, String path) {
        List<HttpCacheKey> list = keys.get(key);
        if (list != null)
            for (HttpCacheKey k : list)
                if (path == null || k.path == null || path.startsWith(k.path))
                    return k;
        return null;
    }

    synchronized void remove(String key, HttpCacheKey value) {
        List<HttpCacheKey> list = keys.get(key);
        if (list != null && list.remove(value) && list.isEmpty())
            keys.remove(key);
    }
}
