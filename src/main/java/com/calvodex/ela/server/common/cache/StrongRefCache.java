package com.calvodex.ela.server.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Strong Reference cache
 * @param <E>
 * @param <T>
 */
public class StrongRefCache<E, T> extends Cache<E, T> {

    // Java garbage collector will not collect this entry.
    private final Map<E, T> cache = new ConcurrentHashMap<>();

    @Override
    public T get(E key) {
        // Absent keys give null. ConcurrentHashMap rejects a null key, so get(null) throws.
        if (cache.get(key) != null) {
            return cache.get(key);
        }
        return null;
    }

    @Override
    public void put(E key, T value) {
        // Null keys or values are ignored without error, because ConcurrentHashMap cannot store
        // them.
        if ((key != null) && (value != null)) {
            cache.put(key, value);
        }
    }

}
