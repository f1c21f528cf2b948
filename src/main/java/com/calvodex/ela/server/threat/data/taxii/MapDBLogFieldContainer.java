/*
 * Keeps open field maps from MapDBLogStore cached by field name and writes log fields into them
 * keyed by document id. One write path stores single IP, domain and URL values in the *_FIELDS
 * maps. The other groups a set of threat values by type into JSON array text in the *_FIELD maps,
 * and both record TIME. Writes that hit a closed stream or an IllegalAccessError reopen the map
 * and retry once, and clearWeakReferences and pollAndClearLogFieldMap drop cached maps so the next
 * access reopens them from the store.
 */
package com.calvodex.ela.server.threat.data.taxii;

import com.calvodex.ela.server.threat.constants.MapDBFieldName;
import com.calvodex.ela.server.threat.constants.ThreatSourceValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.mapdb.DBException;

public class MapDBLogFieldContainer {
    /**
     * Keyed by the enum's toString; each value is the map last opened from the store for that
     * field and is replaced whenever it is reopened.
     */
    private static final HashMap<String, Map<String, Object>> LOG_FIELDS_CONTAINER = new HashMap<>();
    /**
     * Stores time, ip, domain and url of a log in the secondary store, keyed by docId. null docId is ignored.
     * **/
    public static void addLogToSecondaryStore(String docId, String time, String ip, String domain, String url) {
        // A docId of "null" in any letter case is treated like a missing id and nothing is stored.
        if (docId == null || "null".equalsIgnoreCase(docId)) return;
        if (ip != null) {
            addLogField(MapDBFieldName.IP_FIELDS, docId, ip);
        }
        if (time != null) {
            addLogField(MapDBFieldName.TIME, docId, time);
        }
        if (domain != null) {
            addLogField(MapDBFieldName.DOMAIN_FIELDS, docId, domain);
        }
        if (url != null) {
            addLogField(MapDBFieldName.URL_FIELDS, docId, url);
        }
    }

    /**
     * Stores TIME plus one JSON array per threat type, so a document's values can later be tested
     * element by element.
     */
    public static void addLogToSecondaryStore(String docId, String time, Set<ThreatSourceValue> threatSourceValues) {
        if (docId == null || "null".equalsIgnoreCase(docId)) return;
        if (time != null) {
            addLogField(MapDBFieldName.TIME, docId, time);
        }
        JSONArray ips = new JSONArray();
        JSONArray urls = new JSONArray();
        JSONArray domains = new JSONArray();
        if(null != threatSourceValues) {
            for (ThreatSourceValue threatSourceValue : threatSourceValues) {
                // Only IP, URL and DOMAIN values are collected; any other feed type is ignored.
                switch (threatSourceValue.threatFeedType) {
                    case IP:
                        ips.put(threatSourceValue.threatValue);
                        break;
                    case URL:
                        urls.put(threatSourceValue.threatValue);
                        break;
                    case DOMAIN:
                        domains.put(threatSourceValue.threatValue);
                        break;
                }
            }
        }
        if (ips.length() > 0) {
            addLogField(MapDBFieldName.IP_FIELD, docId, ips.toString());
        }
        if (domains.length() > 0) {
            addLogField(MapDBFieldName.DOMAIN_FIELD, docId, domains.toString());
        }
        if (urls.length() > 0) {
            addLogField(MapDBFieldName.URL_FIELD, docId, urls.toString());
        }
    }

    private static void addLogField(MapDBFieldName mapDBFieldName, String docId, String fieldValue) {
        String fieldName = mapDBFieldName.toString();
        // Opens the field map from the store on first use and reuses the cached one afterwards.
        Map<String, Object> logFieldMap = LOG_FIELDS_CONTAINER.computeIfAbsent(fieldName, field -> MapDBLogStore.getLogStore().getLogFieldMap(fieldName));
        try {
            logFieldMap.put(docId, fieldValue);
        } catch (DBException.VolumeIOError e) {
            //stream close issue can be because of accidental close. Try reopening it
            if (e.getCause() != null && e.getCause() instanceof IOException && "Stream Closed".equals(e.getCause().getMessage())) {
                // compute replaces the cached map with a freshly opened one, and the single retry
                // is not guarded, so a second failure propagates.
                logFieldMap = LOG_FIELDS_CONTAINER.compute(fieldName, (name, map) -> MapDBLogStore.getLogStore().getLogFieldMap(fieldName));
                logFieldMap.put(docId, fieldValue);
            } else {
                throw e;
            }
        } catch (IllegalAccessError e) {
            //reopen the map and retry
            logFieldMap = LOG_FIELDS_CONTAINER.compute(fieldName, (name, map) -> MapDBLogStore.getLogStore().getLogFieldMap(fieldName));
            logFieldMap.put(docId, fieldValue);
        }
    }

    public static void clearWeakReferences(){
        // Drops only the cache, not the stored data, so the next access reopens every map from the
        // store.
        LOG_FIELDS_CONTAINER.clear();
    }

    public static Map<String, Object> getLogFieldMap(MapDBFieldName mapDBFieldName) {
        String fieldName = mapDBFieldName.toString();
        return LOG_FIELDS_CONTAINER.computeIfAbsent(fieldName, field -> MapDBLogStore.getLogStore().getLogFieldMap(fieldName));
    }

    public static void pollAndClearLogFieldMap(MapDBFieldName mapDBFieldName) {
        String fieldName = mapDBFieldName.toString();
        // Removing the map from the cache first means any later access reopens it from the store.
        Map<String, Object> logFieldMap = LOG_FIELDS_CONTAINER.remove(fieldName);
        if (logFieldMap != null) {
            //if the map can no longer be accessed, reopen it before clearing
            try {
                logFieldMap.clear();
            } catch (IllegalAccessError e) {
                // The reopened map is cleared but not put back into the cache.
                MapDBLogStore.getLogStore().getLogFieldMap(fieldName).clear();
            }
        } else {
            // When the field was never cached, the store is polled directly; if it returns no map
            // there is nothing to clear.
            logFieldMap = MapDBLogStore.getLogStore().pollLogFieldMap(fieldName);
            if (logFieldMap != null) {
                logFieldMap.clear();
            }
        }
    }
}
