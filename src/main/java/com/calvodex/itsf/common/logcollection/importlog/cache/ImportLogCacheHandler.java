/*
 * Keeps each source's import log details in the shared cache as a JSON string, keyed by
 * IMPORT_LOG_DETAILS_ plus the source id, and parses the text back into a JSONObject on read. A
 * missing entry is seeded with the initial-processing status code, so only the next read sees that
 * status. Cached text that is not valid JSON makes the JSONObject constructor throw JSONException.
 */
package com.calvodex.itsf.common.logcollection.importlog.cache;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.itsf.common.logcollection.importlog.constants.ImportStatus;

import java.util.List;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportLogCacheHandler {

    public static final String IMPORT_LOG_DETAILS_CACHE_PREFIX = "IMPORT_LOG_DETAILS_";

    /**
     * String.valueOf turns a null id into the suffix null, so every null id shares one key.
     */
    public static String getImportLogDetailsCacheKey(Long sourceId) {
        return IMPORT_LOG_DETAILS_CACHE_PREFIX.concat(String.valueOf(sourceId));
    }

    public static JSONObject getImportLogDetailsCache(Long sourceId) throws JSONException {
        Object cacheObject = CacheHandler.get(IMPORT_LOG_DETAILS_CACHE_PREFIX.concat(String.valueOf(sourceId)));
        if (cacheObject == null) {
            // Seed the cache with an initial status; the caller still gets an empty object this time
            ImportLogCacheHandler.addImportLogDetailsCache(new JSONObject().put("status", ImportStatus.INITIAL_PROCESSING.getStatusCode()), sourceId);
            return new JSONObject();
        }
        return new JSONObject(cacheObject.toString());
    }

    /**
     * Builds one key per id in the same order as the ids and returns the batch lookup's list
     * directly, with no JSON parsing.
     */
    public static List<Object> getBatchImportLogDetailsCache(Long[] sourceIds) {
        String[] cacheKeys = Stream.of(sourceIds).map(e -> IMPORT_LOG_DETAILS_CACHE_PREFIX.concat(String.valueOf(e)))
                .toArray(String[]::new);

        return CacheHandler.getBatch(cacheKeys);

    }

    public static void addImportLogDetailsCache(JSONObject importLogCache, Long sourceId) {
        CacheHandler.put(IMPORT_LOG_DETAILS_CACHE_PREFIX.concat(String.valueOf(sourceId)), importLogCache.toString());
    }

    public static void removeImportLogDetailsCache(Long sourceId) {
        CacheHandler.removeCache(IMPORT_LOG_DETAILS_CACHE_PREFIX.concat(String.valueOf(sourceId)));
    }


}
