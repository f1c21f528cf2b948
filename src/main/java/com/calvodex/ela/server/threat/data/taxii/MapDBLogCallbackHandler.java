/*
 * Scans the log fields collected in the secondary store with a registered malicious-value test,
 * fetches the matching documents from the search index and hands each one to a registered callback
 * along with the value that flagged it. Registration is one-shot: tryRegisterMaliciousLogCallback
 * stores a test and callback only while none is registered, and checkSecondaryStore clears the
 * callback at the end so a new pair can be registered. Two passes run in order, first over maps
 * holding one value per document and then over maps holding JSON arrays of values. Both passes
 * group document ids by the index name derived from the TIME map, and the log store is deleted
 * once both have finished.
 */
package com.calvodex.ela.server.threat.data.taxii;

import com.adventnet.logsearch.search.LogSearchAPI;
import com.calvodex.ela.server.threat.constants.MapDBFieldName;
import com.calvodex.ela.server.threat.constants.ThreatFeedType;
import com.calvodex.ela.server.threat.constants.ThreatSourceValue;
import com.calvodex.ela.server.threat.data.ThreatSourceValueDataPair;
import com.zoho.za.dae.elastic.LogIndexer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class MapDBLogCallbackHandler {
    private static final Logger LOGGER = Logger.getLogger(MapDBLogCallbackHandler.class.getName());
    /**
     * Guards registration so only the first caller's pair is kept until checkSecondaryStore resets
     * it.
     */
    private static final AtomicBoolean IS_MALICIOUS_LOG_CALLBACK_REGISTERED = new AtomicBoolean(false);
    /**
     * Shared by both passes and called concurrently from parallel streams; it is not reset when
     * the callback is cleared.
     */
    private static Function<ThreatSourceValue, Boolean> isMalicious;
    private static BiConsumer<Map, ThreatSourceValueDataPair> maliciousCallback;

    /**
     * The MESSAGE and SOURCE maps are cleared and dropped from the container cache before any
     * scanning, even when no callback is registered.
     */
    public static void checkSecondaryStore() {
        //calls map clear in case of weak reference map
        MapDBLogFieldContainer.pollAndClearLogFieldMap(MapDBFieldName.MESSAGE);
        MapDBLogFieldContainer.pollAndClearLogFieldMap(MapDBFieldName.SOURCE);
        // Thread.interrupted also clears the interrupt flag; returning here skips scanning and
        // store deletion and leaves the registration in place.
        if (Thread.interrupted()) {
            LOGGER.log(Level.INFO, "Compact process callbacks interrupted 1");
            return;
        }
        // With no callback there is nothing to report, so the store is neither scanned nor
        // deleted.
        if (maliciousCallback == null) {
            return;
        }
        //single value fields
        try {
            // An IllegalAccessError means a cached map can no longer be used; dropping the cache
            // makes getLogFieldMap reopen each map from the store, and the pass is retried once,
            // so a second error propagates.
            processSecondaryStore();
        } catch (IllegalAccessError e) {
            MapDBLogFieldContainer.clearWeakReferences();
            processSecondaryStore();
        }
        //fields holding a JSON array of values
        try {
            processSecondaryStoreMultipleFields();
        } catch (IllegalAccessError e) {
            MapDBLogFieldContainer.clearWeakReferences();
            processSecondaryStoreMultipleFields();
        }
        // Reached only if both passes finished without an exception, so a failing pass leaves the
        // store and the registration in place.
        MapDBLogStore.getLogStore().deleteLogStore();
        //unregister the callback so that a new one can be registered
        if (IS_MALICIOUS_LOG_CALLBACK_REGISTERED.getAndSet(false)) {
            maliciousCallback = null;
        }
    }

    private static void processSecondaryStore(){
        LOGGER.log(Level.INFO, "MapDBCompactHandler callback fired");
        // Maps each index name to the document ids to fetch from it, which is the shape
        // getDocsForUUID takes.
        HashMap<String, ArrayList<String>> indexUUIDMap = new HashMap();
        //docId and sources flagged
        HashMap<String, ThreatSourceValue> docIdSourcesFlagged = new HashMap<>();
        //check ip fields
        Map<String, Object> ipFields = MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.IP_FIELDS);
        // Entries are tested in parallel, so isMalicious must tolerate concurrent calls, while
        // both HashMaps are only touched inside the lock on indexUUIDMap.
        ipFields.entrySet().parallelStream().forEach(entry -> {
            String ip = String.valueOf(entry.getValue());
            if (isMalicious.apply(new ThreatSourceValue(ThreatFeedType.IP, ip))) {
                synchronized (indexUUIDMap) {
                    String docId = entry.getKey();
                    // The index is derived from the TIME value stored for the same docId, so a
                    // document's time must have been recorded for its lookup to target the right
                    // index.
                    String indexName = LogIndexer.getIndexName(MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.TIME).get(docId));
                    ArrayList<String> idsArray = indexUUIDMap.computeIfAbsent(indexName, n -> new ArrayList<>());
                    // The contains check keeps one id per document even when it matches in several
                    // field maps.
                    if (!idsArray.contains(docId)) {
                        idsArray.add(docId);
                    }
                    // compute replaces any earlier entry, so because the IP, domain and URL scans
                    // run one after another, a document matching in all three is reported with its
                    // URL value.
                    docIdSourcesFlagged.compute(docId, (id, set) -> new ThreatSourceValue(ThreatFeedType.IP, ip));
                }
            }
        });
        //check domain fields
        Map<String, Object> domainFields = MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.DOMAIN_FIELDS);
        domainFields.entrySet().parallelStream().forEach(entry -> {
            String domain = String.valueOf(entry.getValue());
            if (isMalicious.apply(new ThreatSourceValue(ThreatFeedType.DOMAIN, domain))) {
                synchronized (indexUUIDMap) {
                    String docId = entry.getKey();
                    String indexName = LogIndexer.getIndexName(MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.TIME).get(docId));
                    ArrayList<String> idsArray = indexUUIDMap.computeIfAbsent(indexName, n -> new ArrayList<>());
                    if (!idsArray.contains(docId)) {
                        idsArray.add(docId);
                    }
                    docIdSourcesFlagged.compute(docId, (id, set) -> new ThreatSourceValue(ThreatFeedType.DOMAIN, domain));
                }
            }
        });
        //check url fields
        Map<String, Object> urlFields = MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.URL_FIELDS);
        urlFields.entrySet().parallelStream().forEach(entry -> {
            String url = String.valueOf(entry.getValue());
            if (isMalicious.apply(new ThreatSourceValue(ThreatFeedType.URL, url))) {
                synchronized (indexUUIDMap) {
                    String docId = entry.getKey();
                    String indexName = LogIndexer.getIndexName(MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.TIME).get(docId));
                    ArrayList<String> idsArray = indexUUIDMap.computeIfAbsent(indexName, n -> new ArrayList<>());
                    if (!idsArray.contains(docId)) {
                        idsArray.add(docId);
                    }
                    docIdSourcesFlagged.compute(docId, (id, set) -> new ThreatSourceValue(ThreatFeedType.URL, url));
                }
            }
        });
        // One search request fetches every flagged document, and each returned map carries its id
        // under "UUID".
        List<Map<String, String>> logsFromES = LogSearchAPI.getDocsForUUID(indexUUIDMap);

        for (Map<String, String> logFromES : logsFromES) {
            String docId = logFromES.get("UUID");
            // The callback is checked for each document, so if it becomes null partway through,
            // the remaining documents are not reported.
            if(maliciousCallback != null) {
                // The document map is copied before being handed over, and the second element of
                // the pair is always null here.
                maliciousCallback.accept(new Hashtable<>(logFromES), new ThreatSourceValueDataPair(docIdSourcesFlagged.get(docId), null));
            }
        }
    }

    /**
     * Same flow as processSecondaryStore, but each entry holds the JSON array text written by the
     * set-based addLogToSecondaryStore, and each element is tested on its own.
     */
    private static void processSecondaryStoreMultipleFields() {
        HashMap<String, ArrayList<String>> indexUUIDMap = new HashMap();
        //docId and sources flagged
        HashMap<String, ThreatSourceValue> docIdSourcesFlagged = new HashMap<>();
        //check ip fields
        Map<String, Object> ipFields = MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.IP_FIELD);
        ipFields.entrySet().parallelStream().forEach(entry -> {
            String ipField = String.valueOf(entry.getValue());
            if (ipField != null && !ipField.isEmpty()) {
                // An entry that is not valid JSON array text throws out of the stream and aborts
                // the whole pass.
                JSONArray ips = new JSONArray(ipField);
                for (int i = 0; i < ips.length(); i++) {
                    String ip = ips.optString(i);
                    if (ip != null && isMalicious.apply(new ThreatSourceValue(ThreatFeedType.IP, ip))) {
                        synchronized (indexUUIDMap) {
                            String docId = entry.getKey();
                            String indexName = LogIndexer.getIndexName(MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.TIME).get(docId));
                            ArrayList<String> idsArray = indexUUIDMap.computeIfAbsent(indexName, n -> new ArrayList<>());
                            if (!idsArray.contains(docId)) {
                                idsArray.add(docId);
                            }
                            // Within one array the last malicious element wins, and the domain and
                            // URL scans that follow can still replace it for the same document.
                            docIdSourcesFlagged.compute(docId, (id, set) -> new ThreatSourceValue(ThreatFeedType.IP, ip));
                        }
                    }
                }
            }
        });
        //check domain fields
        Map<String, Object> domainFields = MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.DOMAIN_FIELD);
        domainFields.entrySet().parallelStream().forEach(entry -> {
            String domainField = String.valueOf(entry.getValue());
            if (domainField != null && !domainField.isEmpty()) {
                JSONArray domains = new JSONArray(domainField);
                for (int i = 0; i < domains.length(); i++) {
                    String domain = domains.optString(i);
                    if (domain != null && isMalicious.apply(new ThreatSourceValue(ThreatFeedType.DOMAIN, domain))) {
                        synchronized (indexUUIDMap) {
                            String docId = entry.getKey();
                            String indexName = LogIndexer.getIndexName(MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.TIME).get(docId));
                            ArrayList<String> idsArray = indexUUIDMap.computeIfAbsent(indexName, n -> new ArrayList<>());
                            if (!idsArray.contains(docId)) {
                                idsArray.add(docId);
                            }
                            docIdSourcesFlagged.compute(docId, (id, set) -> new ThreatSourceValue(ThreatFeedType.DOMAIN, domain));
                        }
                    }
                }
            }
        });
        //check url fields
        Map<String, Object> urlFields = MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.URL_FIELD);
        urlFields.entrySet().parallelStream().forEach(entry -> {
            String urlField = String.valueOf(entry.getValue());
            if (urlField != null && !urlField.isEmpty()) {
                JSONArray urls = new JSONArray(urlField);
                for (int i = 0; i < urls.length(); i++) {
                    String url = urls.optString(i);
                    if (url != null && isMalicious.apply(new ThreatSourceValue(ThreatFeedType.URL, url))) {
                        synchronized (indexUUIDMap) {
                            String docId = entry.getKey();
                            String indexName = LogIndexer.getIndexName(MapDBLogFieldContainer.getLogFieldMap(MapDBFieldName.TIME).get(docId));
                            ArrayList<String> idsArray = indexUUIDMap.computeIfAbsent(indexName, n -> new ArrayList<>());
                            if (!idsArray.contains(docId)) {
                                idsArray.add(docId);
                            }
                            docIdSourcesFlagged.compute(docId, (id, set) -> new ThreatSourceValue(ThreatFeedType.URL, url));
                        }
                    }
                }
            }
        });
        // The results are reported exactly as in the single-value pass, with a fresh id map built
        // only from the array fields.
        List<Map<String, String>> logsFromES = LogSearchAPI.getDocsForUUID(indexUUIDMap);

        for (Map<String, String> logFromES : logsFromES) {
            String docId = logFromES.get("UUID");
            if(maliciousCallback != null) {
                maliciousCallback.accept(new Hashtable<String, String>(logFromES), new ThreatSourceValueDataPair(docIdSourcesFlagged.get(docId), null));
            }
        }
    }

    /**
     * Later calls are ignored silently until checkSecondaryStore clears the flag, so a caller
     * cannot replace a pair that is already registered.
     */
    public static void tryRegisterMaliciousLogCallback(Function<ThreatSourceValue, Boolean> isMalicious, BiConsumer<Map, ThreatSourceValueDataPair> maliciousCallback) {
        if (!IS_MALICIOUS_LOG_CALLBACK_REGISTERED.getAndSet(true)) {
            MapDBLogCallbackHandler.isMalicious = isMalicious;
            MapDBLogCallbackHandler.maliciousCallback = maliciousCallback;
        }
    }
}
