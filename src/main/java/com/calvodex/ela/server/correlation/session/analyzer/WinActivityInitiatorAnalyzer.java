/*
 * Batches Windows logon log entries and, on each run, turns each one into an activity session
 * record, unless it is a lock/unlock or a duplicate of a logon that is already registered. Callers
 * add entries with enqueue. Each execute run resolves all queued documents in one lookup, then
 * checks every entry for a following logoff and searches for a matching logon within one second. A
 * matched pair is linked through the two history records; otherwise a new session is registered
 * and the log is tagged. A fair lock serializes enqueue and execute, and an expiring cache per key
 * maps document IDs to their registered history IDs.
 */
package com.calvodex.ela.server.correlation.session.analyzer;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.correlation.auditdata.CorrNosqlIndexHandler;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.core.constants.ExecutorStatus;
import com.calvodex.ela.server.correlation.core.executors.CorrelationExecutor;
import com.calvodex.ela.server.correlation.core.status.StatusHandler;
import com.calvodex.ela.server.correlation.core.status.StatusHandlerImpl;
import com.calvodex.ela.server.correlation.session.constants.ActivityConstants;
import com.calvodex.ela.server.correlation.session.data.ActivityDocData;
import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;
import com.calvodex.ela.server.correlation.session.listener.helper.WinListenerHelper;
import com.calvodex.ela.server.correlation.session.search.ActivityNoSqlSearch;
import com.calvodex.ela.server.correlation.session.search.NoSqlSearchRequest;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.NestedQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;

public class WinActivityInitiatorAnalyzer implements CorrelationExecutor {
    private static final Logger LOGGER = Logger.getLogger(WinActivityInitiatorAnalyzer.class.getName());
    /**
     * Single shared instance; the constructor is private, so getInstance is the only way to reach
     * it.
     */
    private static final WinActivityInitiatorAnalyzer INSTANCE = new WinActivityInitiatorAnalyzer(new StatusHandlerImpl());
    /**
     * Pending entries are keyed by document ID, so a document enqueued twice before a run is held
     * once, and the later data replaces the earlier.
     */
    private final Map<String, ActivityDocData> activityDocDataList;
    private StatusHandler statusHandler;
    /**
     * Fair lock held for the whole of execute, so enqueue calls wait until a run ends and are then
     * admitted in arrival order.
     */
    private Lock mainLock;
    /**
     * One cache per Long key passed to storeActivityHistoryDataToCache; each maps a document ID to
     * the history ID registered for it, and entries expire after the configured idle time.
     */
    private Map<Long, LoadingCache<String, String>> historyMapCache;

    private WinActivityInitiatorAnalyzer(StatusHandler statusHandler) {
        this.statusHandler = statusHandler;
        this.activityDocDataList = new ConcurrentHashMap<>();
        this.mainLock = new ReentrantLock(true);
        this.historyMapCache = new ConcurrentHashMap<>();
    }

    public static WinActivityInitiatorAnalyzer getInstance() {
        return INSTANCE;
    }

    /**
     * Adds or replaces the entry under its document ID and returns the queue size after the
     * insert, which the caller uses to decide on a forced run; re-enqueueing an ID already present
     * leaves the size unchanged.
     */
    public int enqueue(ActivityDocData data) {
        mainLock.lock();
        try {
            activityDocDataList.put(data.getDocID(), data);
            LOGGER.log(Level.FINEST, "Entry added to win analyzer {0} size = {1}", new Object[]{data.getDocID(), activityDocDataList.size()});
            return activityDocDataList.size();
        } finally {
            mainLock.unlock();
        }
    }

    /**
     * Reads without taking the lock, so during execute it reports the size before processed
     * entries are removed.
     */
    public int getQueueSize() {
        return this.activityDocDataList.size();
    }

    /**
     * Processes every queued entry in one pass while holding the lock. An entry leaves the queue
     * only when its processing reaches the end of the loop body without an exception and without
     * the cache-hit continue.
     */
    @Override
    public void execute() {
        LOGGER.log(Level.FINER, "No.of logs to process {0}", this.activityDocDataList.size());
        mainLock.lock();
        try {
            List<String> toDelete = new ArrayList<>();
            // All queued document IDs are resolved at once against the set of log indices their
            // times map to; the result is keyed by document ID.
            Map<String, Map<String, Object>> logData = ActivityNoSqlSearch.resolveLogsByDocId(getDocList(), getIndices());
            // A null result leaves every entry queued for the next run; the finally block still
            // releases the lock.
            if (logData == null) {
                LOGGER.log(Level.FINE, "Skipping total {0} logs for now since it is not properly indexed, yet.", this.activityDocDataList.size());
                return;
            }
            // Each entry's failure is caught inside the loop, so one bad log does not stop the
            // rest; a failed entry is not added to toDelete and is tried again on the next run.
            for (ActivityDocData entry : activityDocDataList.values()) {
                String logonID = null;
                try {
                    entry.setIndexUpdateNeeded(false);
                    boolean isDummyEvent = false;
                    // If the document was not in the lookup result, source is null and the next
                    // line throws, which keeps the entry queued.
                    Map source = logData.get(entry.getDocID());
                    logonID = source.get("LOGONID").toString();
                    // Lock/unlock sessions are removed from the queue without registering
                    // anything.
                    boolean isLockUnlock = isLockUnlockEvent(entry, source);
                    LOGGER.log(Level.FINER, "Starting analysis on windows session log with logon id {0}", logonID);
                    if (isLockUnlock) {
                        LOGGER.log(Level.FINE, "Skipping session {0} since it is lock unlock event. LogonID = {1}", new Object[]{entry.getDocID(), logonID});
                    } else {
                        LOGGER.log(Level.FINER, "Not a lock unlock event. Checking for duplicate  {0}", logonID);
                        // Looks for logon events from the same user, logon type and host within
                        // one second either side of this log; the current log itself is normally
                        // among the hits.
                        SearchResponse response = ActivityNoSqlSearch.doSearch(getSearchRequest(source));
                        if (response == null) {
                            LOGGER.log(Level.WARNING, "Elastic search failed during duplicate event check for session {0}", logonID);
                        } else {
                            SearchHits hits = response.getHits();
                            // Only a total of exactly two hits is paired; with three or more hits,
                            // primaryHit and secHit stay null and the entry is registered as a new
                            // session below.
                            if (hits.getTotalHits() > 1) {
                                LOGGER.log(Level.FINEST, "Duplicate hit count is more than 1, {0}", hits.getTotalHits());
                                SearchHit primaryHit = null;
                                SearchHit secHit = null;
                                if (hits.getTotalHits() == 2) {
                                    // The hit whose LOGONID equals this log's is taken as the
                                    // current log and the other as the earlier candidate; if
                                    // neither matches, no pair is formed.
                                    if (hits.getAt(0).getSource().get("LOGONID").equals(logonID)) {
                                        primaryHit = hits.getAt(0);
                                        secHit = hits.getAt(1);
                                    } else if (hits.getAt(1).getSource().get("LOGONID").equals(logonID)) {
                                        primaryHit = hits.getAt(1);
                                        secHit = hits.getAt(0);
                                    }
                                }
                                if (primaryHit != null && secHit != null) {
                                    LOGGER.log(Level.FINEST, "Primary and secondary hits are found! {0}", entry.getDocID());

                                    // History records are searched by the initiator ID from the
                                    // provider info.
                                    final Long initID = ActivityUtil.getProviderInfo(entry.getProviderID()).getInitiator().getID();

                                    // Finds the history record whose initiators include the other
                                    // hit's document, within one second of that hit's TIME.
                                    Map<String, Object> linkedHistory = getLinkedHistoryData(initID,
                                            new String[]{secHit.getId()}, Long.valueOf(secHit.getSource().get("TIME").toString()));

                                    if (linkedHistory != null) {
                                        // registerSession is called with false here, unlike the
                                        // true passed for a new session below.
                                        Map historyMap = WinListenerHelper.getInstance().registerSession(entry, source, false);
                                        // Drops the other hit's document from the cache for this
                                        // provider ID, if such a cache exists.
                                        LoadingCache<String, String> providerCache = historyMapCache.get(entry.getProviderID());
                                        if (providerCache != null) {
                                            providerCache.invalidate(secHit.getId());
                                        }

                                        String primaryHistoryID = (String) linkedHistory.get("HISTORY_ID");
                                        String secondaryHistoryID = (String) historyMap.get("HISTORY_ID");

                                        // The same map is written to both history records: the
                                        // earlier session's history and logon ID as primary, and
                                        // this log's as secondary.
                                        Map<String, Object> updateMap = new HashMap<>();
                                        updateMap.put("PRIMARY_HISTORY_ID", primaryHistoryID);
                                        updateMap.put("SECONDARY_HISTORY_ID", secondaryHistoryID);
                                        updateMap.put("PRIMARY_LOGON_ID", secHit.getSource().get("LOGONID"));
                                        updateMap.put("SECONDARY_LOGON_ID", primaryHit.getSource().get("LOGONID"));

                                        // Updates the earlier session's history document at the
                                        // index and ID that getLinkedHistoryData recorded.
                                        ActivityUtil.updateIndexedLog(updateMap, (String) linkedHistory.get("DOC_ID"), (String) linkedHistory.get("INDEX_NAME"));

                                        // The document to update for the new history is looked up
                                        // through CorrNosqlIndexHandler from the index name and
                                        // DOC_ID returned by registerSession.
                                        String docID = CorrNosqlIndexHandler.getIdbyHistoryId((String) historyMap.get("INDEX_NAME"), (String) historyMap.get("DOC_ID"));
                                        ActivityUtil.updateIndexedLog(updateMap, docID, (String) historyMap.get("INDEX_NAME"));

                                        // Marks the log as a duplicate so the new-session branch
                                        // below is skipped.
                                        isDummyEvent = true;
                                        LOGGER.log(Level.FINER, "{0} has been registered as duplicate", logonID);
                                    } else {
                                        // The earlier session has no history record yet; if its
                                        // document ID is cached for this initiator ID, continue
                                        // leaves the entry queued for the next run.
                                        String linkedDataFromCache = getLinkedDataFromCache(initID, secHit.getId());
                                        if (linkedDataFromCache != null) {
                                            continue;
                                        }
                                        // Otherwise the pairing is abandoned and the log is
                                        // registered as a new session.
                                        LOGGER.log(Level.FINEST, "Duplicate match was skipped since first DB entry is not registered. {0}", entry.getDocID());
                                    }
                                }
                            } else {
                                LOGGER.log(Level.FINER, "Duplicate check search returned non-positive result {0} for doc {1}", new Object[]{hits.getTotalHits(), entry.getDocID()});
                            }
                        }
                        // Reached for a single hit, a failed search, an unpaired result, or an
                        // unlinked pair with no cache entry.
                        if (isDummyEvent == false) {
                            Map historyMap = WinListenerHelper.getInstance().registerSession(entry, source, true);
                            // Remembers this document's history ID under the provider ID for later
                            // duplicate checks.
                            storeActivityHistoryDataToCache(entry.getProviderID(), entry.getDocID(), String.valueOf(historyMap.get("HISTORY_ID")));

                            ActivityProviderInfo providerInfo = ActivityUtil.getProviderInfo(entry.getProviderID());
                            // Default index fields for the provider and the new history, carrying
                            // the initiator's primary action ID.
                            Map<String, Object> indexMap = ActivityUtil.getDefaultIndexUpdateData(entry.getProviderID(),
                                                                                                  String.valueOf(historyMap.get("HISTORY_ID")),
                                                                                                  providerInfo.getInitiator().getPrimaryActionID());
                            indexMap.put("ACT_FLAG", "IN");
                            // Tags the original log, in the log index for the entry's time, with
                            // the history data and ACT_FLAG "IN".
                            ActivityUtil.updateIndexedLog(indexMap, entry.getDocID(), LogIndexer.getIndexName(entry.getTime()));

                            LOGGER.log(Level.FINE, "New windows session added with logon id {0} and docID {1}", new Object[]{source.get("LOGONID"), entry.getDocID()});
                        } else {
                            LOGGER.log(Level.FINE, "Skipping session {0} having logonID {1} since it is dummy event.", new Object[]{entry.getDocID(), logonID});
                        }
                    }
                    // Reached in the lock/unlock, duplicate and new-session cases alike, so all
                    // three leave the queue.
                    toDelete.add(entry.getDocID());
                } catch (Exception exp) {
                    LOGGER.log(Level.WARNING, "Error occurred during windows activity processing {0}", new Object[]{exp.getMessage()});
                }
                LOGGER.log(Level.FINER, "Completed analysis for session with logon id {0}", logonID);
            }
            LOGGER.log(Level.FINER, "Wiping processed entries {0}", toDelete);
            // Removal happens after the loop, so the map is not changed while it is being
            // iterated.
            toDelete.forEach(activityDocDataList::remove);
            toDelete.clear();
            LOGGER.log(Level.FINER, "WinActivityInitiatorAnalyzer revoked. Current list size = {0}", activityDocDataList.size());
        } finally {
            mainLock.unlock();
        }
    }

    @Override
    public Object getIdentity() {
        return "Win-Session init processor";
    }

    private Map.Entry<SearchHit, SearchHit> resolveHit(SearchHits hits, String logonID, Long initID, Long time) {
        SearchHit primaryHit = null;
        SearchHit secondaryHit = null;
        try {
            LOGGER.log(Level.FINEST, "Invoked resolveHit with total hits = {0}", hits.getHits().length);
            Map<String, SearchHit> map = new HashMap<>();
            for (int i = 0; i < hits.getHits().length; i++) {
                SearchHit searchHit = hits.getAt(i);
                if (searchHit.getSource().get("LOGONID").equals(logonID)) {
                    LOGGER.log(Level.FINEST, "Primary hit position = {0}", i);
                    primaryHit = searchHit;
                } else {
                    map.put(searchHit.getId(), searchHit);
                }
            }
            Map<String, Object> linkedHistory = getLinkedHistoryData(initID, map.keySet().toArray(new String[map.keySet().size()]), time);
            if (linkedHistory != null) {
                ArrayList initiators = (ArrayList) linkedHistory.get("INITIATORS_INFO");
                Map<String, Object> initiator = new HashMap<>();
                Iterator initiatorIterator = initiators.iterator();
                while (initiatorIterator.hasNext()) {
                    Map<String, Object> initiatorEntry = (Map) initiatorIterator.next();
                    if (map.keySet().contains(String.valueOf(initiatorEntry.get("DOC_ID")))) {
                        initiator = initiatorEntry;
                        break;
                    }
                }

                String docID = (String) initiator.get("DOC_ID");
                SearchHit searchHit = map.get(docID);
                if (searchHit != null) {
                    LOGGER.log(Level.FINEST, "Secondary hit found! {0}", searchHit.getId());
                    secondaryHit = searchHit;
                } else {
                    LOGGER.log(Level.FINEST, "Map resolution failed");
                }

            } else {
                LOGGER.log(Level.FINEST, "resolved hits couldn't find any duplicated entries in the db for {0}", logonID);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Error occurred during processing resolveHit {0}", exp.getMessage());
        }
        return new AbstractMap.SimpleEntry<>(primaryHit, secondaryHit);
    }

    /**
     * Status and busy state are kept by the StatusHandlerImpl supplied at construction.
     */
    @Override
    public void setStatus(ExecutorStatus status) {
        statusHandler.setStatus(status);
    }

    @Override
    public boolean isBusy() {
        return statusHandler.isBusy();
    }

    /**
     * Builds the duplicate-logon query. For example, a log at TIME 50,000 matches logon events
     * between 49,000 and 51,000 with equal USERNAME, LOGONTYPE and HOSTNAME. setSize(10) limits
     * the returned hits, while execute reads the total hit count.
     */
    private NoSqlSearchRequest getSearchRequest(Map log) {
        final List<String> commonFields = Arrays.asList("USERNAME", "LOGONTYPE", "HOSTNAME");
        final Long time = Long.parseLong(log.get("TIME").toString());
        final Long timeDisplacement = 1000l;
        final Long startTime = time - timeDisplacement;
        final Long endTime  = time + timeDisplacement;
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.rangeQuery("TIME").from(startTime).to(endTime));
        for (String field : commonFields) {
            queryBuilder = queryBuilder.must(QueryBuilders.matchQuery(field, log.get(field)));
        }
        queryBuilder = queryBuilder.must(QueryBuilders.matchQuery("EVENTID", ActivityConstants.ACCOUNT_LOGON_EVENT_ID));
        return new NoSqlSearchRequest(startTime, endTime)
                .setQuery(queryBuilder)
                .setSize(10);
    }

    /**
     * Searches correlation indices within one second of logTime for an ActivityHistory of the
     * given initiator whose nested INITIATORS_INFO holds one of docs as an ActivityInitiatorDocID.
     * It returns the first hit's source with INDEX_NAME and DOC_ID added, or null when nothing
     * matches or any step throws.
     */
    private Map<String, Object> getLinkedHistoryData(Long initID, String[] docs, Long logTime) {
        try {
            final Long timeDisplacement = 1000l;
            final Long startTime = logTime - timeDisplacement;
            final Long endTime = logTime + timeDisplacement;
            Client client = Node.getClient();
            // Archived corr_ indices in the window are restored first so that the search can reach
            // them.
            ArchiveManager.unArchiveIndices(client, startTime, endTime, true, "corr_");
            String[] indices = CorrelationUtil.getCorrIndicesInTimeRange(client, startTime, endTime);

            SearchResponse response = client.prepareSearch(indices)
                    .setQuery(QueryBuilders.boolQuery()
                            .must(new NestedQueryBuilder("INITIATORS_INFO",
                                    QueryBuilders.boolQuery()
                                            .filter(QueryBuilders.termsQuery("INITIATORS_INFO.DOC_ID", docs))
                                            .must(QueryBuilders.matchQuery("INITIATORS_INFO.DOC_TYPE", "ActivityInitiatorDocID")),
                                            ScoreMode.None).ignoreUnmapped(true))
                            .must(QueryBuilders.matchQuery("INITIATOR_ID", initID))
                            .must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory")))
                    .execute().get();

            if (response.getHits().getTotalHits() <= 0) {
                return null;
            }
            // Only the first hit is used when several records match.
            Map<String, Object> linkedHistoryData = (Map) CorrelationUtil.getListFromSearchResponse(response).get(0);
            SearchHit linkedHistory = response.getHits().getAt(0);
            linkedHistoryData.put("INDEX_NAME", linkedHistory.getIndex());
            linkedHistoryData.put("DOC_ID", linkedHistory.getId());

            return linkedHistoryData;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Treats a logon as lock/unlock when a logoff or user-initiated logoff with the same LOGONID
     * falls within four seconds from its TIME. For example, a logon at 20,000 is checked against
     * 20,000 to 24,000. Only whether any hit exists is used.
     */
    private boolean isLockUnlockEvent(ActivityDocData docData, Map log) throws Exception {
        final Long time = Long.parseLong(log.get("TIME").toString());
        final Long endTime = time + 4000l;
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.rangeQuery("TIME").from(time).to(endTime));
        queryBuilder = queryBuilder.must(QueryBuilders.matchQuery("LOGONID", log.get("LOGONID")));
        BoolQueryBuilder events = QueryBuilders.boolQuery();
        events = events.should(QueryBuilders.termQuery("EVENTID", ActivityConstants.ACCOUNT_LOGOFF_EVENT_ID));
        events = events.should(QueryBuilders.termQuery("EVENTID", ActivityConstants.USER_INITIATED_LOGOFF_EVENT_ID));
        queryBuilder = queryBuilder.must(events);
        SearchResponse response = ActivityNoSqlSearch
                .doSearch(new NoSqlSearchRequest(time, endTime)
                        .setQuery(queryBuilder)
                        .setSize(2));

        // A failed search throws, so execute keeps the entry queued rather than treating it as a
        // real session.
        if (response == null) {
            throw BaseStatusCode.getBaseStatusCode(16386);
        }
        if (response.getHits().totalHits() > 0) {
            LOGGER.log(Level.FINE, "{0} is related to lock unlock event. Not a proper session", docData.getDocID());
            return true;
        } else {
            return false;
        }
    }

    private List<String> getDocList() {
        return this.activityDocDataList.values().stream()
                .map(ActivityDocData::getDocID)
                .collect(Collectors.toList());
    }

    /**
     * Maps each entry's time to its log index name; entries that share an index add it only once.
     */
    private String[] getIndices() {
        Set<String> indices = new HashSet<>();
        for (ActivityDocData data : this.activityDocDataList.values()) {
            indices.add(LogIndexer.getIndexName(data.getTime()));
        }
        return indices.toArray(new String[indices.size()]);
    }

    /**
     * The loader returns null, which Guava rejects with an exception on a cache miss;
     * getLinkedDataFromCache turns that exception into null. Entries expire after the configured
     * idle time in milliseconds.
     */
    private LoadingCache<String, String> prepareLoadingCache() {
        return CacheBuilder.newBuilder()
                .expireAfterAccess(CorrConfigInfo.getActivity_duplicate_session_cache_expiry_time(), TimeUnit.MILLISECONDS)
                .build(new CacheLoader<String, String>() {
                    @Override
                    public String load(String docID) {
                        return null;
                    }
                });
    }

    /**
     * computeIfAbsent on the ConcurrentHashMap creates the cache for a key once, on first use.
     */
    public void storeActivityHistoryDataToCache(Long initID, String docID, String successHistoryID) {
        LoadingCache<String, String> cache = historyMapCache.computeIfAbsent(initID, k -> prepareLoadingCache());
        cache.put(docID, successHistoryID);
    }

    /**
     * Returns the cached history ID, or null when the key has no cache, the document is absent or
     * expired, or the lookup throws.
     */
    private String getLinkedDataFromCache(Long initID, String docID) {
        try {
            return this.historyMapCache.get(initID).get(docID);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception occured while fetching linked data from cache");
            return null;
        }
    }
}
