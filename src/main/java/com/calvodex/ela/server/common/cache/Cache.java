package com.calvodex.ela.server.common.cache;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Soft reference cache: the garbage collector may drop a value under memory pressure, after
 * which the key reads as absent. Null keys and values are not stored.
 * @param <E>
 * @param <T>
 */
public class Cache<E, T> {

    private final Map<E, SoftReference<T>> cache = new ConcurrentHashMap<>();

    public T get(E key) {
        if (key == null) {
            return null;
        }
        SoftReference<T> reference = cache.get(key);
        T value = reference == null ? null : reference.get();
        if (reference != null && value == null) {
            cache.remove(key, reference);
        }
        return value;
    }

    public void put(E key, T value) {
        if (key != null && value != null) {
            cache.put(key, new SoftReference<>(value));
        }
    }

    public boolean containsKey(E key) {
        return get(key) != null;
    }

    public void remove(E key) {
        if (key != null) {
            cache.remove(key);
        }
    }

    public void clear() {
        cache.clear();
    }

    public boolean isEmpty() {
        cache.values().removeIf(reference -> reference.get() == null);
        return cache.isEmpty();
    }
}
