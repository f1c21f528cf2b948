/*
 * Defers registering an activity's success until its history record can be found, retrying on a
 * fixed schedule. Callers enqueue a SuccessEntry through insert, and a single-thread scheduler
 * runs processEntries every 15 seconds whenever the queue is non-empty. For each entry,
 * processEntries loads the history row and checks that the matching ActivityHistory document is
 * searchable for the entry's time range. It then removes the cached row, hands the data to
 * ActivitySuccessListener and dequeues the entry. For breaker-rule entries, getActivityEndTime may
 * replace the end time with the latest event time of the same logon session.
 */
package com.calvodex.ela.server.correlation.session.listener;

import com.google.common.collect.ImmutableList;
import com.calvodex.ela.server.correlation.common.handler.ExecutorServiceHandler;
import com.calvodex.ela.server.correlation.session.constants.ActivityConstants;
import com.calvodex.ela.server.correlation.session.constants.ActivityRuleType;
import com.calvodex.ela.server.correlation.session.constants.ActivityStatus;
import com.calvodex.ela.server.correlation.session.data.cache.ActivityHistoryDataHandler;
import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;
import com.calvodex.ela.server.correlation.session.search.ActivityNoSqlSearch;
import com.calvodex.ela.server.correlation.session.search.NoSqlSearchRequest;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

public class ActivityDelayedSuccessHandler {
    /**
     * Held for a whole processing pass and for each insert, so entries are never added while the
     * iterator walks QUEUE.
     */
    private static final ReentrantLock PROCESS_LOCK = new ReentrantLock();
    private static final ScheduledExecutorService DISPATCHER;
    private static final List<SuccessEntry> QUEUE = Collections.synchronizedList(new ArrayList<SuccessEntry>());
    private static final Logger LOGGER = Logger.getLogger(ActivityDelayedSuccessHandler.class.getName());

    static {
        // A single worker thread means passes never overlap, and beforeExecute names the thread
        // before each task.
        DISPATCHER = new ScheduledThreadPoolExecutor(1) {
            @Override
            protected void beforeExecute(Thread paramThread, Runnable paramRunnable) {
                paramThread.setName("correlation[activity][delayed-processor]");
                super.beforeExecute(paramThread, paramRunnable);
            }
        };
        // The initial delay is 0, and the 15000 ms gap is measured from the end of one pass to the
        // start of the next.
        DISPATCHER.scheduleWithFixedDelay(() -> {
            try {
                if (QUEUE.size() > 0) {
                    processEntries();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }, 0L, 15000, TimeUnit.MILLISECONDS);
        ExecutorServiceHandler.registerExecutorForShutdown(DISPATCHER);
    }

    private static void processEntries() throws Exception {
        PROCESS_LOCK.lock();
        try {
            Map<String, Object> historyRow = null;
            Long activityEndTime = null;
            ListIterator<SuccessEntry> iterator = QUEUE.listIterator();
            while (iterator.hasNext()) {
                SuccessEntry entry = iterator.next();
                ActivityProviderInfo providerInfo = ActivityUtil.getProviderInfo(entry.getProviderID());
                // The history row is keyed by provider ID and initiator doc ID.
                historyRow = ActivityHistoryDataHandler.getInstance().getActivityHistoryData(providerInfo.getID(), entry.getInitDocID());
                if (historyRow == null) {
                    // incrementCount returns the new count, so the entry is retried on its first
                    // five misses, about 15 seconds apart, and dropped on the sixth.
                    if (entry.incrementCount() > 5) {
                        LOGGER.log(Level.WARNING, "Could not register activity success since no proper history entry found. Initiator doc = {0} provider = {1}", new Object[]{entry.getInitDocID(), entry.getProviderID()});
                        iterator.remove();
                    }
                    continue;
                }
                Client client = Node.getClient();
                // Searches only the correlation indices covering the entry's start-to-end time for
                // the ActivityHistory document that carries this history ID.
                SearchResponse response = client.prepareSearch(CorrelationUtil.getCorrIndicesInTimeRange(client, entry.getStartTime(), entry.getEndTime()))
                        .setQuery(new BoolQueryBuilder()
                                .must(QueryBuilders.matchQuery("HISTORY_ID", historyRow.get("HISTORY_ID")))
                                .must(QueryBuilders.matchQuery("DOC_TYPE", "ActivityHistory"))
                        )
                        .execute()
                        .get();
                // When the document is not yet visible, the entry stays queued for the next pass,
                // and this does not add to its failure count.
                if (response.getHits().getTotalHits() == 0) {
                    continue;
                }
                // The cached history row is removed only after the document is found, so earlier
                // passes can still read it.
                ActivityHistoryDataHandler.getInstance().removeActivityHistoryData(providerInfo.getID(), entry.getInitDocID());
                activityEndTime = entry.getEndTime();
                if (entry.getType() == ActivityRuleType.INIT_BREAKER_RULE) {
                    ActivityStatus activityStatus = ActivityStatus.BROKEN;
                    activityEndTime = getActivityEndTime(entry, String.valueOf(historyRow.get("HISTORY_ID")));
                    // The status is BROKEN when the resolved time equals the entry's end time, and
                    // IMPROPER_BREAK when the logon-session search found a different time. Both
                    // the resolved time and the original end time go to registerData.
                    if (activityEndTime.compareTo(entry.getEndTime()) != 0) {
                        activityStatus = ActivityStatus.IMPROPER_BREAK;
                    }
                    ActivitySuccessListener.get().registerData(providerInfo, historyRow, activityEndTime, entry.getEndTime(), entry.getEndDocID(), entry.getType(), activityStatus);
                } else {
                    // Other rule types keep the entry's own end time and pass no status.
                    ActivitySuccessListener.get().registerData(providerInfo, historyRow, activityEndTime, entry.getEndTime(), entry.getEndDocID(), entry.getType(), null);
                }
                LOGGER.log(Level.FINE, "Delayed success handler got history entry after failure of {0}", entry.getFailureCount());
                // Removing through the ListIterator keeps the walk over QUEUE valid.
                iterator.remove();
            }
        } finally {
            PROCESS_LOCK.unlock();
        }
    }

    /**
     * Falls back to the entry's end time in three cases: the end event is not a Windows starting
     * event, the search finds nothing, or any step throws, for example on a missing document or an
     * EVENTID that is not an Integer.
     */
    private static Long getActivityEndTime(SuccessEntry entry, String histID) {
        try {
            // Both documents are looked up in the log indices named for the end time and for the
            // start time.
            Map<String, Map<String, Object>> data = ActivityNoSqlSearch.resolveLogsByDocId(ImmutableList.of(entry.getInitDocID(), entry.getEndDocID()), new String[]{LogIndexer.getIndexName(entry.getEndTime()), LogIndexer.getIndexName(entry.getStartTime())});
            Map<String, Object> endDoc = data.get(entry.getEndDocID());
            int eventID = (Integer) endDoc.get("EVENTID");
            if (eventID != ActivityConstants.WINDOWS_STARTING_EVENT_ID_OLD.intValue() && eventID != ActivityConstants.WINDOWS_STARTING_EVENT_ID_NEW.intValue()) {
                return entry.getEndTime();
            }

            // The logon ID comes from the initiator document. If ActivityUtil finds a linked logon
            // ID for this history ID, the query widens to match either ID.
            String logonID = (String) data.get(entry.getInitDocID()).get("LOGONID");
            String linkedLogonID = ActivityUtil.getLinkedLogonID(histID);

            BoolQueryBuilder query = QueryBuilders.boolQuery().must(QueryBuilders.matchQuery("LOGONID", logonID));
            if (linkedLogonID != null) {
                query = QueryBuilders.boolQuery().should(QueryBuilders.matchQuery("LOGONID", logonID)).should(QueryBuilders.matchQuery("LOGONID", linkedLogonID));
            }

            // Asks for the single newest event by TIME within the entry's start-to-end range, and
            // that event's TIME becomes the activity end time.
            NoSqlSearchRequest request = new NoSqlSearchRequest(entry.getStartTime(), entry.getEndTime())
                    .setQuery(query)
                    .setSort(ImmutableList.of(SortBuilders.fieldSort("TIME").order(SortOrder.DESC)))
                    .setSize(1);

            SearchResponse response = ActivityNoSqlSearch.doSearch(request);
            if (response != null && response.getHits().getTotalHits() > 0) {
                // TIME is read through toString, so both numeric and string source values parse.
                return Long.parseLong(response.getHits().getAt(0).getSource().get("TIME").toString());
            }
        } catch (Exception exp) {
            LOGGER.log(Level.FINE, "Error occurred during resolving breaker end time for {0}", entry.getEndDocID());
        }
        return entry.getEndTime();
    }

    /**
     * The end time comes before the start time in this argument list.
     */
    public static void insert(Long providerID, Long endTime, Long startTime, String initDocID, String endDocID, ActivityRuleType type) {
        PROCESS_LOCK.lock();
        try {
            QUEUE.add(SuccessEntry.getContainer(providerID, endTime, startTime, initDocID, endDocID, type));
        } finally {
            PROCESS_LOCK.unlock();
        }
    }

    /**
     * One pending success: the provider, the initiator and end document IDs, the time range to
     * search, the rule type and how many times the history row was missing.
     */
    static class SuccessEntry {
        Long providerID;
        Long endTime;
        Long startTime;
        String initDocID;
        String endDocID;
        ActivityRuleType type;
        Integer failureCount;

        private SuccessEntry(Long providerID, Long endTime, Long startTime, String initDocID, String endDocID, ActivityRuleType type) {
            this.providerID = providerID;
            this.endTime = endTime;
            this.startTime = startTime;
            this.initDocID = initDocID;
            this.endDocID = endDocID;
            this.type = type;
            this.failureCount = 0;
        }

        public static SuccessEntry getContainer(Long providerID, Long endTime, Long startTime, String initDocID, String endDocID, ActivityRuleType type) {
            return new SuccessEntry(providerID, endTime, startTime, initDocID, endDocID, type);
        }

        public Long getProviderID() {
            return providerID;
        }

        public Long getEndTime() {
            return endTime;
        }

        public String getInitDocID() {
            return initDocID;
        }

        public String getEndDocID() {
            return endDocID;
        }

        public ActivityRuleType getType() {
            return type;
        }

        public Integer incrementCount() {
            // Increments and returns the new value. It is called only from processEntries, which
            // runs under PROCESS_LOCK.
            return failureCount += 1;
        }

        public Integer getFailureCount() {
            return failureCount;
        }

        public Long getStartTime() {
            return startTime;
        }
    }
}
