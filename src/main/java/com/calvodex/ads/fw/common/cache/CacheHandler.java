package com.calvodex.ads.fw.common.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's key-value cache. An entry may expire a number of seconds after it was put. The
 * boolean flags the callers pass name the scope of an entry in a shared (clustered) cache; on a
 * single server every scope is this one map.
 */
public class CacheHandler {

    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<String, Entry>();

    private static final class Entry {
        private final Object value;
        private final long expiresAt;

        private Entry(Object value, Long expirySeconds) {
            this.value = value;
            this.expiresAt = expirySeconds == null || expirySeconds <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + expirySeconds * 1000L;
        }

        private boolean isExpired() {
            return System.currentTimeMillis() >= this.expiresAt;
        }
    }

    public static void put(String key, Object value) {
        put(key, value, (Long) null);
    }

    /**
     * Keeps the value for the given number of seconds; null or 0 for ever.
     */
    public static void put(String key, Object value, Long expirySeconds, boolean... scope) {
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, new Entry(value, expirySeconds));
        }
    }

    public static void put(String key, Object value, boolean... scope) {
        put(key, value, (Long) null);
    }

    /**
     * The value of the key, null when it is missing or expired.
     */
    public static Object get(String key, boolean... scope) {
        Entry entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.isExpired()) {
            CACHE.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    /**
     * The values of the keys, in their order (null for a missing one).
     */
    public static List<Object> getBatch(String[] keys) {
        List<Object> values = new ArrayList<Object>();
        for (String key : keys) {
            values.add(get(key));
        }
        return values;
    }

    public static boolean containsKey(String key) {
        return get(key) != null;
    }

    public static void removeCache(String key, boolean... scope) {
        CACHE.remove(key);
    }

    /**
     * Keeps the map as the cache of the name and returns it.
     */
    public static <T extends Map> T createCache(String cacheName, T cache) {
        put(cacheName, cache);
        return cache;
    }
}
