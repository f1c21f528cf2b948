/*
 * Logs reach the cloud by two steps. push filters and converts each log on the indexing thread and
 * queues it. A single daemon uploader thread, started on demand, drains the queue into batches,
 * classifies each answer through interpret and outcomeOf, and then backs off, drops or pauses. The
 * shared LogSyncStatus value gates both ends: push queues only while it is SYNCING or FAILED, and
 * the loop exits on DISABLED. Configuration tables travel on a one-thread executor that reuses
 * interpret and pause, so a refused key also pauses log upload.
 */
package com.zoho.log360.agent.service;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.log360.agent.exception.AgentException;
import com.zoho.log360.agent.status.DBSyncStatus;
import com.zoho.log360.agent.status.LogSyncStatus;
import com.zoho.log360.agent.upload.filter.UploadFilter;
import com.zoho.log360.agent.upload.filter.UploadMaptoJsonConvertor;
import com.zoho.log360.agent.util.AgentUtils;
import com.zoho.log360.agent.util.ConnectionUtils;
import com.zoho.log360.agent.util.DBUtils;
import com.zoho.log360.agent.util.HttpUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the product's logs and configuration tables to the cloud service.
 * <p>
 * Logs: the indexer hands each indexed log to {@link #push(Map)}; logs passing the upload filter
 * are converted to JSON and queued in memory (log360.agent.queue.size, 50000 by default; a full
 * queue drops the log and counts it). One uploader thread posts them in batches
 * (log360.agent.upload.batch.size, 500) as {"logs":[...]} to &lt;host&gt;&lt;log360.agent.upload.path&gt;.
 * A failed batch is kept and sent again after a growing pause (30 s up to 5 min); a refused
 * access key or licence (TA106, TA108, TA109) pauses the agent until the key is updated or the
 * agent enabled again; a malformed batch (TA107) is dropped.
 * <p>
 * Configuration: a full sync posts every row of the tables in log360.agent.dbsync.tables as
 * {"table":..., "full":true, "rows":[...]} in pages of 1000 rows to
 * &lt;host&gt;&lt;log360.agent.dbsync.path&gt;.
 */
public class AgentService {

    private static final Logger LOGGER = Logger.getLogger(AgentService.class.getName());

    /**
     * Bounded, and filled with offer rather than put, so the indexing thread never blocks when the
     * service stalls.
     */
    private static final BlockingQueue<JSONObject> QUEUE = new LinkedBlockingQueue<>(AgentUtils.getIntProperty("log360.agent.queue.size", 50000));
    /**
     * Counts logs refused by the full queue since the class loaded; stop does not reset it.
     */
    private static final AtomicLong DROPPED = new AtomicLong();
    private static final int DB_SYNC_PAGE = 1000;
    /**
     * Minimum gap between database writes of the last log sync time, while the in-memory value
     * moves on every sent batch.
     */
    private static final long LAST_SYNC_STORE_INTERVAL = 60 * 1000L;

    /**
     * One daemon thread, so queued full syncs run strictly one after another and do not keep the
     * JVM alive.
     */
    private static final ExecutorService DB_SYNC_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Log360AgentDBSync");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Set under the class lock in startUploader; the thread clears it itself when it exits.
     */
    private static volatile Thread uploader;
    /**
     * Once true, the plugins are not looked up again, even when the lookup gave null.
     */
    private static volatile boolean pluginsLoaded;
    private static volatile UploadFilter uploadFilter;
    private static volatile UploadMaptoJsonConvertor convertor;
    /**
     * Millis of the last accepted batch; 0 until one is sent in this run, and again after stop.
     */
    private static volatile long lastLogSyncTime;
    /**
     * Millis of the last write of LAST_LOG_SYNC_TIME, used only to throttle those writes.
     */
    private static volatile long lastLogSyncStored;

    // ---- logs ----

    /**
     * Queues an indexed log for upload when log sync is on and the upload filter accepts it.
     */
    public static void push(Map log) {
        LogSyncStatus status = LogSyncStatus.getStatus();
        // FAILED still queues, so logs gathered during a service outage wait for the retry.
        if (log == null || status == LogSyncStatus.DISABLED || status == LogSyncStatus.PAUSED) {
            return;
        }
        // Plugins are loaded on the first log that gets this far, not at class load.
        loadPlugins();
        UploadFilter filter = uploadFilter;
        // With no filter configured, every log is accepted.
        if (filter != null && !filter.match(log)) {
            return;
        }
        JSONObject record = toJson(log);
        // A converter may return null for a log it cannot convert; such a log is dropped without
        // being counted.
        if (record == null) {
            return;
        }
        if (!QUEUE.offer(record)) {
            long dropped = DROPPED.incrementAndGet();
            // Warns on the 1st, 10001st, 20001st drop and so on, so a long outage logs once per
            // ten thousand losses.
            if (dropped % 10000 == 1) {
                LOGGER.log(Level.WARNING, "Cloud upload queue is full, {0} logs dropped so far", dropped);
            }
            return;
        }
        // Runs after every accepted offer and restarts the thread if it has exited or died.
        startUploader();
    }

    /**
     * Without a converter plugin, JSONObject's map constructor builds the record.
     */
    static JSONObject toJson(Map log) {
        UploadMaptoJsonConvertor conv = convertor;
        if (conv != null) {
            return conv.jsonConvertor(log);
        }
        return new JSONObject(log);
    }

    /**
     * Double-checked locking on the volatile flag: concurrent first calls create the instances
     * once, and later calls skip the lock.
     */
    private static void loadPlugins() {
        if (!pluginsLoaded) {
            synchronized (AgentService.class) {
                if (!pluginsLoaded) {
                    uploadFilter = AgentUtils.getInstance("log360.agent.upload.filter.class", UploadFilter.class);
                    convertor = AgentUtils.getInstance("log360.agent.upload.convertor.class", UploadMaptoJsonConvertor.class);
                    pluginsLoaded = true;
                }
            }
        }
    }

    public static UploadFilter getUploadFilter() {
        loadPlugins();
        return uploadFilter;
    }

    public static int getQueuedCount() {
        return QUEUE.size();
    }

    public static long getDroppedCount() {
        return DROPPED.get();
    }

    public static long getLastLogSyncTime() {
        long time = lastLogSyncTime;
        return time != 0 ? time : DBUtils.getLong(DBUtils.LAST_LOG_SYNC_TIME);
    }

    /**
     * Shares the class lock with the exit check in uploadLoop, so a log queued while the thread
     * exits either keeps that thread running or starts a new one.
     */
    private static synchronized void startUploader() {
        Thread thread = uploader;
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(AgentService::uploadLoop, "Log360AgentUploader");
            thread.setDaemon(true);
            uploader = thread;
            thread.start();
        }
    }

    private static void uploadLoop() {
        // Read once per thread start; a changed setting applies when a new uploader starts.
        int batchSize = AgentUtils.getIntProperty("log360.agent.upload.batch.size", 500);
        List<JSONObject> batch = new ArrayList<>();
        // Zero means the last attempt did not fail.
        long backoff = 0;
        while (true) {
            try {
                LogSyncStatus status = LogSyncStatus.getStatus();
                if (status == LogSyncStatus.DISABLED) {
                    // Queued and pending logs are discarded once sync is switched off.
                    QUEUE.clear();
                    batch.clear();
                    synchronized (AgentService.class) {
                        // Exits only when nothing arrived after the clear; otherwise the loop goes
                        // round again.
                        if (QUEUE.isEmpty()) {
                            uploader = null;
                            return;
                        }
                    }
                    continue;
                }
                if (status == LogSyncStatus.PAUSED) {
                    // While paused, the queue is not drained and the pending batch is kept; the
                    // loop only rechecks the state every 30 s.
                    TimeUnit.SECONDS.sleep(30);
                    continue;
                }
                // A non-empty batch here was kept from a failed or paused attempt and is sent
                // again unchanged, so new logs wait behind it.
                if (batch.isEmpty()) {
                    // Waits at most 10 s, so state changes are noticed even when no logs arrive.
                    JSONObject first = QUEUE.poll(10, TimeUnit.SECONDS);
                    if (first == null) {
                        continue;
                    }
                    batch.add(first);
                    // Adds whatever is already queued, up to batchSize in total with the first,
                    // without waiting for more.
                    QUEUE.drainTo(batch, batchSize - 1);
                }
                UploadResult result = upload(batch);
                switch (result) {
                    case SENT:
                    // A TA107 batch is discarded like a sent one and is not retried.
                    case REJECTED:
                        batch.clear();
                        backoff = 0;
                        break;
                    case PAUSED:
                        // The batch stays pending; the next turn sees PAUSED and sleeps.
                        pause();
                        break;
                    default:
                        // Doubling pause on FAILED: 30 s, 60 s, 120 s, 240 s, then 300 s for every
                        // later failure until a batch is sent or rejected.
                        backoff = backoff == 0 ? 30_000L : Math.min(backoff * 2, 300_000L);
                        TimeUnit.MILLISECONDS.sleep(backoff);
                        break;
                }
            } catch (InterruptedException e) {
                // Interruption ends the thread and restores the interrupt flag; the next accepted
                // push starts a new uploader.
                uploader = null;
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "Unexpected failure in the cloud uploader", e);
            }
        }
    }

    /**
     * How uploadLoop treats a batch: SENT and REJECTED discard it, PAUSED keeps it and pauses the
     * agent, FAILED keeps it and backs off.
     */
    enum UploadResult { SENT, REJECTED, PAUSED, FAILED }

    /**
     * Posts one batch and returns its outcome. It records the sync time on SENT and sets the
     * FAILED state on transport or server failures.
     */
    static UploadResult upload(List<JSONObject> batch) {
        try {
            String host = AgentUtils.getAgentHostURI(AgentUtils.getAuthToken());
            if (host == null) {
                // outcomeOf maps this code to FAILED by default, so a missing host is retried with
                // backoff.
                throw new AgentException(AgentException.ErrorCode.HOST_NOT_CONFIGURED, "No upload host is configured");
            }
            HttpPost post = new HttpPost(host + AgentUtils.getProperty("log360.agent.upload.path", "/agent/v1/logs"));
            JSONObject body = new JSONObject().put("logs", new JSONArray(batch));
            post.setEntity(new StringEntity(body.toString(), ContentType.create("application/json", StandardCharsets.UTF_8)));
            // Logs in when no valid OAuth token is held, and resends once with a new token after a
            // 401.
            HttpUtils.HttpResult result = ConnectionUtils.getAuthorizedResponse(post);
            UploadResult outcome = interpret(result);
            if (outcome == UploadResult.SENT) {
                markLogsSynced();
            } else if (outcome == UploadResult.FAILED) {
                LogSyncStatus.setStatus(LogSyncStatus.FAILED);
                LOGGER.log(Level.WARNING, "Log upload failed: {0}", result);
            } else {
                LOGGER.log(Level.WARNING, "Log upload refused: {0}", result);
            }
            return outcome;
        } catch (AgentException e) {
            LOGGER.log(Level.WARNING, "Log upload refused: " + e.getMessage());
            return outcomeOf(e.getErrorCode());
        } catch (IOException | RuntimeException e) {
            LogSyncStatus.setStatus(LogSyncStatus.FAILED);
            LOGGER.log(Level.WARNING, "Log upload failed: " + e);
            return UploadResult.FAILED;
        }
    }

    /**
     * The outcome of an answer of the service: a 2xx without an error STATUS_CODE is SENT.
     */
    static UploadResult interpret(HttpUtils.HttpResult result) {
        // A mapped error code in the body wins over the HTTP status, so a 200 carrying TA107 is
        // REJECTED.
        String statusCode = statusCodeOf(result);
        AgentException.ErrorCode code = AgentException.ErrorCode.fromStatusCode(statusCode);
        if (code != null) {
            return outcomeOf(code);
        }
        // Example: a 200 with STATUS_CODE "0" or with no body is SENT; a 200 with a code that
        // fromStatusCode does not map ends as FAILED.
        if (result.isSuccess() && (statusCode == null || "0".equals(statusCode))) {
            return UploadResult.SENT;
        }
        // A 401 here already came back after one retry with a fresh token, so it is treated as a
        // refused key.
        if (result.getStatus() == 401 || result.getStatus() == 403) {
            return UploadResult.PAUSED;
        }
        return UploadResult.FAILED;
    }

    /**
     * Null for an empty body, a body that is not a JSON object, or one without STATUS_CODE.
     */
    private static String statusCodeOf(HttpUtils.HttpResult result) {
        try {
            if (!result.getContent().isEmpty()) {
                return new JSONObject(result.getContent()).optString("STATUS_CODE", null);
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * Only TA106, TA108, TA109 and a missing access key pause, and TA107 rejects; every other
     * code, HOST_NOT_CONFIGURED included, is a retried failure.
     */
    static UploadResult outcomeOf(AgentException.ErrorCode code) {
        switch (code) {
            case TA106:
            case TA108:
            case TA109:
            case TOKEN_NOT_CONFIGURED:
                return UploadResult.PAUSED;
            case TA107:
                return UploadResult.REJECTED;
            default:
                return UploadResult.FAILED;
        }
    }

    /**
     * Puts FAILED back to SYNCING on a success; PAUSED and DISABLED are left as they are.
     */
    private static void markLogsSynced() {
        long now = System.currentTimeMillis();
        lastLogSyncTime = now;
        if (LogSyncStatus.getStatus() == LogSyncStatus.FAILED) {
            LogSyncStatus.setStatus(LogSyncStatus.SYNCING);
        }
        // Example: the first batch after start or stop always writes; of batches 20 s and 70 s
        // after it, only the 70 s one writes, while getLastLogSyncTime still sees 20 s from
        // memory.
        if (now - lastLogSyncStored >= LAST_SYNC_STORE_INTERVAL) {
            lastLogSyncStored = now;
            DBUtils.setParam(DBUtils.LAST_LOG_SYNC_TIME, String.valueOf(now));
        }
    }

    /**
     * The stored flag lets refreshStatus restore PAUSED after a restart.
     */
    private static void pause() {
        DBUtils.setParam(DBUtils.PAUSED, "true");
        LogSyncStatus.setStatus(LogSyncStatus.PAUSED);
    }

    // ---- state ----

    /**
     * Sets the log sync state from the stored settings: DISABLED without an access key or with
     * log sync switched off, PAUSED after the service refused the key, otherwise SYNCING.
     */
    public static LogSyncStatus refreshStatus() {
        LogSyncStatus status;
        // A missing key and an undecryptable key both count as no key, since getAuthToken returns
        // null for both; LOG_SYNC_ENABLED defaults to on.
        if (DBUtils.getAuthToken() == null || !DBUtils.getBoolean(DBUtils.LOG_SYNC_ENABLED, true)) {
            status = LogSyncStatus.DISABLED;
        } else if (DBUtils.getBoolean(DBUtils.PAUSED, false)) {
            status = LogSyncStatus.PAUSED;
        } else {
            status = LogSyncStatus.SYNCING;
        }
        LogSyncStatus.setStatus(status);
        // Only DISABLED drops queued logs; PAUSED keeps them for when uploading resumes.
        if (status == LogSyncStatus.DISABLED) {
            QUEUE.clear();
        }
        return status;
    }

    /**
     * At start-up: restores the log sync state and, when the agent is configured, sends the
     * configuration tables again in full.
     */
    public static void rescheduleFullSync() {
        try {
            refreshStatus();
            // Any stored key schedules a full sync, even when log sync is DISABLED or PAUSED.
            if (DBUtils.getAuthToken() != null) {
                scheduleDBSync();
            }
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Unable to schedule the cloud full sync", e);
        }
    }

    /**
     * Stops uploading and forgets the queued logs.
     */
    public static void stop() {
        // The uploader sees DISABLED on its next turn and exits once the queue stays empty.
        LogSyncStatus.setStatus(LogSyncStatus.DISABLED);
        QUEUE.clear();
        // Zeroed so getLastLogSyncTime falls back to the stored value and the next sent batch
        // writes it at once.
        lastLogSyncTime = 0;
        lastLogSyncStored = 0;
        ConnectionUtils.cleanLoginDetails();
    }

    // ---- configuration tables ----

    /**
     * Queues a full sync of the configuration tables; its state is SYNCING until it ends.
     */
    public static Future<?> scheduleDBSync() {
        // Stored before submitting, so the state reads SYNCING also while the task waits behind an
        // earlier sync.
        DBUtils.setParam(DBUtils.DB_SYNC_STATUS, DBSyncStatus.SYNCING.name());
        return DB_SYNC_EXECUTOR.submit(AgentService::syncDB);
    }

    /**
     * Runs on the executor thread. Only a pass through every table reaches SYNCED and updates
     * LAST_DB_SYNC_TIME; the finally block stores SYNCED or FAILED even when an exception leaves
     * early.
     */
    static void syncDB() {
        DBSyncStatus outcome = DBSyncStatus.FAILED;
        try {
            UploadFilter filter = getUploadFilter();
            if (filter != null) {
                filter.reviewFilterDevices();
            }
            String host = AgentUtils.getAgentHostURI(AgentUtils.getAuthToken());
            if (host == null) {
                throw new AgentException(AgentException.ErrorCode.HOST_NOT_CONFIGURED, "No upload host is configured");
            }
            String url = host + AgentUtils.getProperty("log360.agent.dbsync.path", "/agent/v1/dbsync");
            // A comma-separated list in which blank entries are skipped; a table that fails stops
            // the remaining ones.
            for (String table : AgentUtils.getProperty("log360.agent.dbsync.tables", "Hosts,HostDetails").split(",")) {
                table = table.trim();
                if (!table.isEmpty()) {
                    syncTable(url, table);
                }
            }
            outcome = DBSyncStatus.SYNCED;
            DBUtils.setParam(DBUtils.LAST_DB_SYNC_TIME, String.valueOf(System.currentTimeMillis()));
        } catch (AgentException e) {
            LOGGER.log(Level.WARNING, "Configuration sync refused: " + e.getMessage());
            // When the access key itself was refused, log upload is paused too; other codes only
            // mark the sync FAILED.
            if (outcomeOf(e.getErrorCode()) == UploadResult.PAUSED) {
                pause();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Configuration sync failed", e);
        } finally {
            DBUtils.setParam(DBUtils.DB_SYNC_STATUS, outcome.name());
        }
    }

    private static void syncTable(String url, String table) throws Exception {
        // Reads every row of the table at once (null criteria); pages are cut only while sending.
        DataObject dataObject = DataAccess.get(table, (com.adventnet.ds.query.Criteria) null);
        Iterator<?> rows = dataObject.getRows(table);
        JSONArray page = new JSONArray();
        int pageNumber = 0;
        while (rows.hasNext()) {
            page.put(((Row) rows.next()).getAsJSON());
            // The hasNext check keeps the last page for the final send so it carries last=true.
            // Example: 2500 rows go as pages 0 and 1 of 1000 and page 2 of 500 marked last; 2000
            // rows as pages 0 and 1, the latter last; an empty table sends one empty page 0 marked
            // last.
            if (page.length() == DB_SYNC_PAGE && rows.hasNext()) {
                sendTablePage(url, table, page, pageNumber++, false);
                page = new JSONArray();
            }
        }
        sendTablePage(url, table, page, pageNumber, true);
    }

    private static void sendTablePage(String url, String table, JSONArray rows, int page, boolean last) throws IOException {
        JSONObject body = new JSONObject().put("table", table).put("full", true).put("page", page).put("last", last).put("rows", rows);
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(body.toString(), ContentType.create("application/json", StandardCharsets.UTF_8)));
        HttpUtils.HttpResult result = ConnectionUtils.getAuthorizedResponse(post);
        UploadResult outcome = interpret(result);
        // Turns a key refusal into an AgentException, falling back to TA106 for a bare 401 or 403
        // so that outcomeOf in syncDB still pauses.
        if (outcome == UploadResult.PAUSED) {
            AgentException.ErrorCode code = AgentException.ErrorCode.fromStatusCode(statusCodeOf(result));
            throw new AgentException(code == null ? AgentException.ErrorCode.TA106 : code, "Configuration sync of " + table + " refused: " + result);
        }
        // REJECTED and FAILED pages both end the sync with an IOException.
        if (outcome != UploadResult.SENT) {
            throw new IOException("Configuration sync of " + table + " failed: " + result);
        }
    }
}
