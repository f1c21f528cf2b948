package com.calvodex.apminsight.server;

import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The shared cache of the APM server, kept in this process. An entry is either a simple value or
 * a map of fields; both hold text, as a key-value store would. Keys are built from the names in
 * APMInsightCacheKeys and the id they belong to. System values are server-wide settings kept apart
 * from the entries.
 */
public class APMInsightCacheAPI {

    private static final Map<String, Object> ENTRIES = new ConcurrentHashMap<String, Object>();
    private static final Map<String, String> SYSTEM_VALUES = new ConcurrentHashMap<String, String>();

    public static String getCacheKeyWithId(String key, Long id) {
        return key + "_" + id;
    }

    public static String getCacheKeyWithUserId(String key) {
        return getCacheKeyWithId(key, InsightUtilApi.getActualUserId());
    }

    /** Stores a simple value; a map is merged into the map entry of the key, field by field. */
    public static void addToCache(String key, Object value) {
        if (value instanceof Map) {
            Map<String, String> fields = getOrCreateMap(key);
            for (Object entry : ((Map) value).entrySet()) {
                Map.Entry field = (Map.Entry) entry;
                fields.put(String.valueOf(field.getKey()), String.valueOf(field.getValue()));
            }
        } else if (value != null) {
            ENTRIES.put(key, value.toString());
        }
    }

    /** The simple value of the key, or null when there is none. */
    public static String getSimpleValue(String key) {
        Object value = ENTRIES.get(key);
        return value instanceof String ? (String) value : null;
    }

    public static String getMapValue(String key, Object field) {
        Map<String, String> fields = getMap(key);
        return fields == null ? null : fields.get(String.valueOf(field));
    }

    /** The map entry of the key, or null when there is none. */
    public static Map<String, String> getMap(String key) {
        Object value = ENTRIES.get(key);
        return value instanceof Map ? (Map<String, String>) value : null;
    }

    /** The number of fields of the map entry; 0 when there is none. */
    public static Long getMapLength(String key) {
        Map<String, String> fields = getMap(key);
        return fields == null ? 0L : (long) fields.size();
    }

    public static void removeFromMap(String key, Object field) {
        Map<String, String> fields = getMap(key);
        if (fields != null) {
            fields.remove(String.valueOf(field));
        }
    }

    public static void removeFromCache(String key) {
        ENTRIES.remove(key);
    }

    public static String getSystemValue(String key) {
        return SYSTEM_VALUES.get(key);
    }

    public static void setSystemValue(String key, String value) {
        SYSTEM_VALUES.put(key, value);
    }

    private static Map<String, String> getOrCreateMap(String key) {
        Object value = ENTRIES.computeIfAbsent(key, k -> new ConcurrentHashMap<String, String>());
        if (!(value instanceof Map)) {
            value = new ConcurrentHashMap<String, String>();
            ENTRIES.put(key, value);
        }
        return (Map<String, String>) value;
    }
}
