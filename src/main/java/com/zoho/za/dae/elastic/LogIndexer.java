/*
 * Computes time-bucketed index names and sends index and update requests to one bulk processor
 * that is created lazily. The processor is built on the first request from ElasticUtils settings,
 * and closeBulkProcessor discards it so that the next request builds a fresh one. A shared flag,
 * set from ESDiskWatermarkMonitor by disk usage, makes index requests get dropped while it is on.
 * The remaining methods list existing indices by the prefix of each IndexType.
 */
package com.zoho.za.dae.elastic;

import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentType;

/**
 * Writes records into the time-based indices through one bulk processor, and names and lists
 * those indices.
 */
public class LogIndexer {

    private static final Logger LOGGER = Logger.getLogger(LogIndexer.class.getName());

    public static final String DOC_TYPE = "logs";

    /**
     * Set to true when a node is above the disk flood mark, and set back to false on a restart
     * request once disk usage allows it.
     */
    private static final AtomicBoolean INDEXING_DISABLED = new AtomicBoolean(false);

    /**
     * Null until the first request or after a close; guarded by the class lock.
     */
    private static BulkProcessor bulkProcessor = null;

    /**
     * Name of the log index that holds the given time (milliseconds, as a number or text).
     */
    public static String getIndexName(Object time) {
        return getIndexName(DAEUtils.IndexType.LOGINDEX, DAEUtils.IndexType.LOGINDEX.defaultPrefix(), time);
    }

    /**
     * The prefix followed by the start, in seconds, of the day (or of the month, for monthly
     * kinds) that holds the given time. A missing time stands for now.
     */
    public static String getIndexName(DAEUtils.IndexType indexType, String prefix, Object time) {
        long millis;
        // Numbers are used as they are; null or the text "null" means now; any other text must
        // parse as a long, or NumberFormatException is thrown.
        if (time instanceof Number) {
            millis = ((Number) time).longValue();
        } else if (time == null || "null".equals(time.toString())) {
            millis = System.currentTimeMillis();
        } else {
            millis = Long.parseLong(time.toString().trim());
        }
        // The day boundary comes from the JVM's default time zone, so the same time can fall in a
        // different index on a host with a different zone.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The day is cut to midnight first, and monthly kinds then move back to the 1st of the
        // month.
        if (indexType.isMonthly()) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
        }
        // In UTC, time 1700000000000 is 80000 seconds past midnight, so a daily kind gives prefix
        // + 1699920000.
        return prefix + TimeUnit.MILLISECONDS.toSeconds(cal.getTimeInMillis());
    }

    public static void indexRecord(String indexName, String jsonRecord) {
        indexRecord(indexName, jsonRecord, null);
    }

    public static void indexRecord(String indexName, String jsonRecord, String docId) {
        // A null docId leaves it to the search node to assign the document ID.
        add(new IndexRequest(indexName, DOC_TYPE, docId).source(jsonRecord, XContentType.JSON));
    }

    public static void indexRecord(String indexName, XContentBuilder record, String docId) {
        add(new IndexRequest(indexName, DOC_TYPE, docId).source(record));
    }

    public static void updateIndexedRecord(UpdateRequest request) {
        // Update requests go to the processor directly, without going through add.
        getBulkProcessor().add(request);
    }

    private static void add(IndexRequest request) {
        // While indexing is disabled the record is dropped, not queued, so it is not sent later.
        if (INDEXING_DISABLED.get()) {
            LOGGER.log(Level.FINE, "Indexing is disabled, record for {0} dropped", request.index());
            return;
        }
        getBulkProcessor().add(request);
    }

    /**
     * Synchronized so that concurrent first requests build only one processor.
     */
    private static synchronized BulkProcessor getBulkProcessor() {
        if (bulkProcessor == null) {
            Map<String, Integer> settings = ElasticUtils.getBulkProcessorSettings();
            // The bulk is sent when it reaches the action count or the size in MB, or when the
            // flush interval passes, whichever comes first; a missing settings key fails on
            // unboxing.
            bulkProcessor = BulkProcessor.builder(Node.getClient(), new BulkProcessListener())
                    .setBulkActions(settings.get("actions"))
                    .setBulkSize(new ByteSizeValue(settings.get("size_mb"), ByteSizeUnit.MB))
                    .setFlushInterval(TimeValue.timeValueSeconds(settings.get("flush_interval")))
                    .setConcurrentRequests(settings.get("concurrent_requests"))
                    .build();
        }
        return bulkProcessor;
    }

    /**
     * Sends the records waiting in the bulk processor now.
     */
    public static synchronized void flush() {
        // Before the first request there is nothing to flush.
        if (bulkProcessor != null) {
            bulkProcessor.flush();
        }
    }

    /**
     * Sends what waits and closes the bulk processor; the next record opens a new one.
     */
    static synchronized void closeBulkProcessor() {
        if (bulkProcessor != null) {
            try {
                // awaitClose sends the pending bulk and waits up to 30 seconds for the requests in
                // flight.
                bulkProcessor.awaitClose(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so that callers can still see the interruption.
                Thread.currentThread().interrupt();
            }
            // The field is cleared even if the wait timed out or was interrupted, so the next
            // request builds a new processor.
            bulkProcessor = null;
        }
    }

    public static boolean isIndexingDisabled() {
        return INDEXING_DISABLED.get();
    }

    static void setIndexingDisabled(boolean disabled) {
        // getAndSet logs only when the value actually changes, so repeated calls with the same
        // value stay quiet.
        if (INDEXING_DISABLED.getAndSet(disabled) != disabled) {
            LOGGER.log(Level.WARNING, "Indexing {0}", disabled ? "disabled" : "enabled");
        }
    }

    public static HashSet<String> getLogIndicesSet() {
        return ElasticUtils.getIndicesSet(Node.getClient(), DAEUtils.IndexType.LOGINDEX.defaultPrefix());
    }

    /**
     * Indices of the kind named by an IndexType constant, e.g. "ALERTINDEX".
     */
    public static HashSet<String> getIndicesSet(String indexType) {
        // An unknown name makes valueOf throw IllegalArgumentException.
        return ElasticUtils.getIndicesSet(Node.getClient(), DAEUtils.IndexType.valueOf(indexType).defaultPrefix());
    }

    public static HashSet<String> getAllIndicesSet(Set<DAEUtils.IndexType> indexTypes) {
        // The union of each kind's indices; the set removes any name that matches more than one
        // prefix.
        HashSet<String> indices = new HashSet<>();
        for (DAEUtils.IndexType type : indexTypes) {
            indices.addAll(ElasticUtils.getIndicesSet(Node.getClient(), type.defaultPrefix()));
        }
        return indices;
    }
}
