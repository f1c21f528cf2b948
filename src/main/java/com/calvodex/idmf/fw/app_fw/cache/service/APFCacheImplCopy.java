/*
 * Exposes one shared cache object with hash put and get methods keyed by cache key and field, plus
 * a key-existence check delegated to SaSCacheUtil's Redis lookup. The shorter overloads pass false
 * for each omitted flag.
 */
package com.calvodex.idmf.fw.app_fw.cache.service;

import com.calvodex.ads.fw.sas.util.SaSCacheUtil;

import java.util.Map;

public class APFCacheImplCopy {

    private static APFCacheImplCopy apfCacheImplCopy = null;
    
    /**
     * Lazily creates the instance on the first call and returns that same object on later calls.
     */
    public static APFCacheImplCopy getInstance() {
        try {
            if (apfCacheImplCopy == null) {
                apfCacheImplCopy = new APFCacheImplCopy();
            }
        } catch (Exception e) {
            throw e;
        }
        return apfCacheImplCopy;
    }

    public void putHash(String key, Map<String, String> hashes) {
        putHash(key, hashes, false, false);
    }

    public void putHash(String key, Map<String, String> hashes, boolean isUserBased) {
        putHash(key, hashes, isUserBased, false);
    }
    
    public void putHash(String key, Map<String, String> hashes, boolean isUserBased, boolean isCommonSpace) {

    }

    public String getHash(String key, String field) {
        return getHash(key, field, false, false);
    }

    public String getHash(String key, String field, boolean isUserBased) {
        return getHash(key, field, isUserBased, false);
    }

    public String getHash(String key, String field, boolean isUserBased, boolean isCommonSpace) {
        String cacheValue = null;

        return cacheValue;
    }

    /**
     * Unlike the hash methods, this takes no user-based or common-space flag and passes a fixed
     * false to the Redis check.
     */
    public boolean containsKey(String cacheKey) throws Exception {
        return SaSCacheUtil.getInstance().checkKeyExistsInRedis(cacheKey, false);
    }
}
