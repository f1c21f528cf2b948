/* Stand-in for the platform cache toolkit: an in-memory cache handed on to Guava. */
package com.zoho.toolkit.cache;

import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

public class Cache<K, V> {

    private final com.google.common.cache.Cache<K, V> cache;

    private Cache(com.google.common.cache.Cache<K, V> cache) {
        this.cache = cache;
    }

    public static <K, V> Cache<K, V> createCache(String name, CacheOptions<K, V> options) {
        CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder().initialCapacity(options.initialCapacity);
        if (options.maximumSize >= 0) {
            builder.maximumSize(options.maximumSize);
        }
        if (options.expireAfter != null) {
            builder.expireAfterWrite(options.expireAfter.toNanos(), TimeUnit.NANOSECONDS);
        }
        return new Cache<>(builder.<K, V>build());
    }

    /** The cached value, or null when absent or expired. */
    public V get(Object key) {
        return key == null ? null : cache.getIfPresent(key);
    }

    /** A null key or value is not cached. */
    public void put(K key, V value) {
        if (key != null && value != null) {
            cache.put(key, value);
        }
    }

    /** Drops every entry. */
    public void destroy() {
        cache.invalidateAll();
    }
}
