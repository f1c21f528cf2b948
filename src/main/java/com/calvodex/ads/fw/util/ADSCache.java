package com.calvodex.ads.fw.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A map shared between threads; unlike a ConcurrentHashMap it keeps null values.
 */
public class ADSCache<K, V> {

    private final Map<K, V> entries = new HashMap<K, V>();

    public synchronized V get(K key) {
        return this.entries.get(key);
    }

    public synchronized V put(K key, V value) {
        return this.entries.put(key, value);
    }

    public synchronized V remove(K key) {
        return this.entries.remove(key);
    }

    public synchronized boolean containsKey(K key) {
        return this.entries.containsKey(key);
    }
}
