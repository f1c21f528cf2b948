package com.calvodex.ads.fw.sas.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The shared cache of the hosted edition. Without a cache server it is kept in this process, by
 * tenant unless a key is common to all tenants.
 */
public class SaSCacheUtil {

    private static final SaSCacheUtil INSTANCE = new SaSCacheUtil();
    private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

    private SaSCacheUtil() {
    }

    public static SaSCacheUtil getInstance() {
        return INSTANCE;
    }

    private String scopedKey(String key, boolean isCommonSpace) {
        String zaaid = ADSSaSThreadLocal.getCurrentZaaid();
        return isCommonSpace || zaaid == null ? key : zaaid + ":" + key;
    }

    public void put(String key, Object value, boolean isCommonSpace) {
        cache.put(scopedKey(key, isCommonSpace), value);
    }

    public Object get(String key, boolean isCommonSpace) {
        return cache.get(scopedKey(key, isCommonSpace));
    }

    public void remove(String key, boolean isCommonSpace) {
        cache.remove(scopedKey(key, isCommonSpace));
    }

    public boolean checkKeyExistsInRedis(String key, boolean isCommonSpace) {
        return cache.containsKey(scopedKey(key, isCommonSpace));
    }
}
