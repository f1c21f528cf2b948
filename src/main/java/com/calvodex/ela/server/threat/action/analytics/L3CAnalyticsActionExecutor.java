/*
 * Pulls threat-analytics feed updates from a remote endpoint and loads them into the local threat
 * stores. The executor drains a queue of actions one at a time and unregisters itself once the
 * queue is empty. Each poll action does four things in order. It reads the server row and the IP
 * and URL feed rows and marks the server as polling. For each feed it requests metadata, downloads
 * and joins the file parts, hands the result to the intermediate processor, and then records
 * versions and activity rows. The rows are written back to the database in a finally block, and
 * the temporary folder is cleared.
 */
package com.calvodex.ela.server.threat.action.analytics;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.threat.action.ThreatAction;
import com.calvodex.ela.server.threat.action.ThreatActionExecutor;
import com.calvodex.ela.server.threat.action.ThreatActionExecutorServiceAPI;
import com.calvodex.ela.server.threat.action.ThreatActionPriority;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.utils.L3CThreatAnalyticsUtils;
import com.calvodex.ela.server.threat.config.ThreatConfigInfo;
import com.calvodex.ela.server.threat.constants.MapName;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.constants.ThreatFeedType;
import com.calvodex.ela.server.threat.constants.ThreatFileType;
import com.calvodex.ela.server.threat.constants.ThreatServerStatus;
import com.calvodex.ela.server.threat.data.DataStore;
import com.calvodex.ela.server.threat.data.ThreatStore;
import com.calvodex.ela.server.threat.data.analytics.L3CAnalyticsIntermediateProcessor;
import com.zoho.log360.agent.exception.AgentException;
import com.zoho.log360.agent.threat.ThreatAnalyticsAgentConstants;
import com.zoho.log360.agent.util.ConnectionUtils;
import com.zoho.log360.agent.util.HttpUtils;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZipSanitizerRule;
import com.zoho.za.dae.database.DBManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs queued threat actions for one server id. The queue and the lock come from the parent class
 * and are shared with the code that built this executor.
 */
public class L3CAnalyticsActionExecutor extends ThreatActionExecutor {

    public L3CAnalyticsActionExecutor(long serverId, ReentrantLock serverActionsLock) {
        super(serverId, serverActionsLock);
    }

    /**
     * Only enqueues the action. Nothing runs until run() is called.
     */
    @Override
    public void startAction(ThreatAction serverAction) {
        this.serverActions.add(serverAction);
    }

    /**
     * Only POLL priority is honoured: it drops every queued action and reports true. Any other
     * priority leaves the queue untouched and returns false.
     */
    @Override
    public boolean stopAction(ThreatActionPriority priority) {
        switch (priority) {
            case POLL:
                this.serverActions.clear();
                return true;
            default:
                return false;
        }
    }

    /**
     * The server object is ignored, so this behaves exactly like the single-argument overload.
     */
    @Override
    public boolean stopAction(ThreatActionPriority priority, Object serverObject) {
        return this.stopAction(priority);
    }

    /**
     * Returns at once if the queue is empty. Otherwise it runs actions back to back until a poll
     * under the lock finds no more work.
     */
    @Override
    public void run() {
        ThreatAction serverAction = this.serverActions.poll();
        if (serverAction == null) {
            return;
        }
        do {
            serverAction.run();
            // The interrupt check, the next poll and the unregistering happen under the shared
            // lock. Code that takes the same lock therefore sees the empty-queue check and the
            // removal as one step.
            this.serverActionsLock.lock();
            try {
                if (Thread.currentThread().isInterrupted()) {
                    // isInterrupted() does not clear the flag, so re-setting it keeps the
                    // interrupt visible to the caller. Returning here skips unregistering and
                    // leaves any remaining actions in the queue.
                    Thread.currentThread().interrupt();
                    return;
                }
                serverAction = this.serverActions.poll();
                if (serverAction == null) {
                    // The executor removes itself only when the queue has been found empty.
                    ThreatActionExecutorServiceAPI.removeServerActionExecutor(this.serverId);
                }
            } finally {
                this.serverActionsLock.unlock();
            }
        } while (serverAction != null);
    }

    /**
     * Drops every pending action regardless of priority. An action already running is not
     * affected.
     */
    @Override
    public boolean stop() {
        this.serverActions.clear();
        return true;
    }

    /**
     * One complete poll cycle. create() must run first because every other method reads the rows
     * and the DataObject it loads. meta holds the most recent server response, and the helpers
     * read fields from it.
     */
    public static class L3CAnalyticsPollAction extends ThreatAction {
        private static final Logger LOGGER = Logger.getLogger(L3CAnalyticsPollAction.class.getName());
        /**
         * Static, so every constructor call overwrites it. All instances send whichever license
         * was passed last.
         */
        private static String license;
        /**
         * Resolved once per instance. Part files, joined files and unzipped entries are all
         * written here.
         */
        private File tempFolder = ThreatConfigInfo.getL3CAnalyticsTemporaryDirectory();
        private JSONObject meta;
        private Row serverRow, ipFeedRow, urlFeedRow;
        private DataObject dataObject;

        /**
         * Priority is the ordinal of POLL, which matches the only priority that
         * stopAction(priority) acts on.
         */
        public L3CAnalyticsPollAction(String license) {
            super(ThreatActionPriority.POLL.ordinal());
            L3CAnalyticsPollAction.license = license;
        }

        /**
         * Loads the server row together with its feed rows through a join, then sets the server
         * status to POLLING. It persists that status right away, before any download starts. If a
         * feed row of either type is absent, the matching field stays null, and a later read in
         * run() fails into its catch block.
         */
        private void create() throws Exception {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatAnalyticsServers"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_PROVIDER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_VERSION"));
            selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_CURRENT_FULL_VERSION"));
            selectQuery.addJoin(new Join("ThreatAnalyticsServers", "ThreatAnalyticsFeeds",
                    new String[]{"ANALYTICS_SERVER_ID"},
                    new String[]{"ANALYTICS_FEED_SERVER_ID"}, 1));
            // The query is restricted to the single server row whose id is
            // ThreatConstants.THREAT_ANALYTICS_ROW_ID.
            selectQuery.setCriteria(new Criteria(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"), ThreatConstants.THREAT_ANALYTICS_ROW_ID, 0));
            Persistence persistence = DBManager.getPersistence();
            dataObject = persistence.get(selectQuery);
            if (!dataObject.isEmpty()) {
                serverRow = dataObject.getFirstRow("ThreatAnalyticsServers");
                ipFeedRow = dataObject.getRow("ThreatAnalyticsFeeds", new Criteria(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"), ThreatFeedType.IP.name(), 0));
                urlFeedRow = dataObject.getRow("ThreatAnalyticsFeeds", new Criteria(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"), ThreatFeedType.URL.name(), 0));
                serverRow.set("ANALYTICS_SERVER_STATUS", ThreatServerStatus.POLLING.ordinal());
                dataObject.updateRow(serverRow);
                persistence.update(dataObject);
            } else {
                // With no rows, run() falls to its generic branch and records status code 500.
                throw new Exception("Database is empty");
            }
        }

        /**
         * Asks the endpoint for the next update after the version stored locally. The request is a
         * form POST with a JSON PARAMETERS field and the license id. Any failed HTTP result
         * becomes an HttpResponseException that carries the status, and run() records that status
         * code.
         */
        private JSONObject downloadMeta(ThreatFeedType type) throws Exception {
            List<NameValuePair> list = new ArrayList<>();
            // Example: with an IP feed version of 42, PARAMETERS becomes
            // {"Version":42,"FeedType":"IP"}. Every feed type other than IP reads its version from
            // the URL feed row.
            list.add(new BasicNameValuePair("PARAMETERS", new JSONObject().put("Version", type == ThreatFeedType.IP ? (Long) ipFeedRow.get("ANALYTICS_FEED_VERSION") : (Long) urlFeedRow.get("ANALYTICS_FEED_VERSION")).put("FeedType", type.name()).toString()));
            list.add(new BasicNameValuePair("LICENSEID", license));
            String l3cAnalyticsURI = ThreatAnalyticsAgentConstants.getThreatAnalyticsUri();
            LOGGER.log(Level.INFO, "downloadMeta: l3cAnalyticsURI: "+l3cAnalyticsURI);
            HttpPost httpPost = new HttpPost(l3cAnalyticsURI);
            httpPost.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
            HttpUtils.HttpResult httpResult = ConnectionUtils.getAuthorizedThreatResponse(httpPost);
            if (!httpResult.isSuccess()) {
                throw new HttpResponseException(httpResult.getStatus(), "Log360Cloud connection failed with status: " + httpResult.getStatus());
            }
            return new JSONObject(httpResult.getContent());
        }

        /**
         * Fetches PartsCount parts of the version named in meta. Each part is saved as FileName.i
         * in the temp folder, and the parts are then joined into FileName. Example: FileName
         * feed.zip with PartsCount 3 yields feed.zip.0, feed.zip.1 and feed.zip.2, concatenated in
         * that order. A count of 0 produces an empty joined file.
         */
        private File downloadUpdate(ThreatFeedType type) throws Exception {
            String fileName = meta.getString("FileName");
            int numParts = meta.getInt("PartsCount");
            for (int i = 0; i < numParts; i++) {
                List<NameValuePair> list = new ArrayList<>();
                // PartNumber is zero-based, matching the part file suffix.
                list.add(new BasicNameValuePair("PARAMETERS", new JSONObject().put("Version", meta.getLong("Version")).put("FeedType", type.name()).put("PartNumber", i).toString()));
                list.add(new BasicNameValuePair("LICENSEID", license));
                String l3cAnalyticsURI = ThreatAnalyticsAgentConstants.getThreatAnalyticsUri();
                LOGGER.log(Level.INFO, "downloadUpdate: l3cAnalyticsURI: "+l3cAnalyticsURI);
                HttpPost httpPost = new HttpPost(l3cAnalyticsURI);
                httpPost.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
                HttpUtils.HttpResult httpResult = ConnectionUtils.getAuthorizedThreatResponse(httpPost);
                if (!httpResult.isSuccess()) {
                    throw new HttpResponseException(httpResult.getStatus(), "Log360Cloud connection failed with status: " + httpResult.getStatus());
                }
                String response = httpResult.getContent();
                // A part body that parses as JSON with a STATUS_CODE is checked against the four
                // error codes, and each one throws its own BaseStatusCode. A body that is not
                // JSON, or has no STATUS_CODE, raises JSONException and is treated as file data.
                // So is JSON carrying any other code.
                try {
                    JSONObject jsObject = new JSONObject(response);
                    String code = jsObject.getString("STATUS_CODE");
                    switch (code) {
                        case "TA106":
                            throw BaseStatusCode.getBaseStatusCode(1110004);
                        case "TA107":
                            throw BaseStatusCode.getBaseStatusCode(1110003);
                        case "TA108":
                            throw BaseStatusCode.getBaseStatusCode(1110005);
                        case "TA109":
                            throw BaseStatusCode.getBaseStatusCode(1110006);
                        default:
                            break;
                    }
                } catch (JSONException ignored) {
                }
                // The response arrives as a String, so it is turned back into bytes with
                // INTERMEDIATE_CHARSET before being written. Opening the file truncates any
                // existing part with the same name.
                try (BufferedInputStream is = new BufferedInputStream(new ByteArrayInputStream(response.getBytes(ThreatAnalyticsAgentConstants.INTERMEDIATE_CHARSET)));
                     BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(resolveInTempFolder(fileName + "." + i)))) {
                    IOUtils.copy(is, os);
                }
            }
            return joinParts(fileName, numParts);
        }

        /**
         * Builds a path under the temp folder and rejects a name whose canonical path lies outside
         * it. Example: with a temp folder of /data/tmp, the name ../x resolves to /data/x and
         * throws IOException.
         */
        private File resolveInTempFolder(String name) throws IOException {
            File file = new File(tempFolder, name);
            String base = tempFolder.getCanonicalPath();
            // The trailing separator stops a sibling such as /data/tmp2 from passing the prefix
            // test. It also rejects a name that resolves to the folder itself.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            if (!file.getCanonicalPath().startsWith(base)) {
                throw new IOException("Invalid file name: " + name);
            }
            return file;
        }

        /**
         * Overwrites FileName with parts 0 to totalParts-1 in order. The part files are left in
         * place for clearTempFolder to remove.
         */
        private File joinParts(String fileName, int totalParts) throws IOException {
            File file = resolveInTempFolder(fileName);
            try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
                for (int i = 0; i < totalParts; i++) {
                    try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(resolveInTempFolder(fileName + "." + i)))) {
                        IOUtils.copy(is, os);
                    }
                }
            }
            return file;
        }

        /**
         * Compares against the lowercase hex digest, so the expected value must be lowercase hex
         * to match.
         */
        private boolean md5Check(File file, String fileMd5) throws IOException {
            return fileMd5.equals(DigestUtils.md5Hex(new FileInputStream(file)));
        }

        /**
         * Extracts each entry, as checked by ZipSanitizerRule, into the temp folder under its
         * entry name. It returns the file of the last entry, or null for an archive with no
         * entries.
         */
        private File mmUnZipFile(File zipFile) throws Exception {
            File unzippedFile = null;
            ZipInputStreamWrapper zipArchiveInputStream = null;
            try {
                zipArchiveInputStream = new ZipInputStreamWrapper(new BufferedInputStream(new FileInputStream(zipFile)), new ZipSanitizerRule());
                ZSecZipEntry zipArchiveEntry;
                while ((zipArchiveEntry = zipArchiveInputStream.getNextEntry()) != null) {
                    unzippedFile = new File(tempFolder, zipArchiveEntry.getName());
                    // createNewFile fails when the name already exists, so a duplicate entry name,
                    // or a file left over from an earlier step, aborts extraction.
                    if (!unzippedFile.createNewFile()) {
                        throw new IOException("Can't create file");
                    }
                    try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(unzippedFile))) {
                        byte[] buffer = new byte[2048];
                        int numBytesRead;
                        // Copies in 2048-byte chunks until read returns 0 or -1.
                        while ((numBytesRead = zipArchiveInputStream.read(buffer, 0, 2048)) > 0) {
                            bufferedOutputStream.write(buffer, 0, numBytesRead);
                        }
                    }
                }
            } finally {
                // Errors from close are swallowed so they cannot replace an exception from the
                // extraction loop.
                if (zipArchiveInputStream != null) {
                    try {
                        zipArchiveInputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            return unzippedFile;
        }

        /**
         * Steps, in order: load rows, clear the temp folder, and drop any new-version trees left
         * for the provider. Then it polls each feed and switches the active trees if any full file
         * arrived, commits the data store, and moves a POLLING status to IDLE. Failures are
         * recorded as activity rows. The finally block persists the DataObject, clears the temp
         * folder and persists both stores.
         */
        @Override
        public void run() {
            LOGGER.log(Level.INFO, "Log360Cloud Threat Analytics poll action started");
            try {
                create();
                boolean switchIpTree = false;
                boolean switchUrlTree = false;
                Long providerID = (Long) serverRow.get("ANALYTICS_SERVER_PROVIDER_ID");
                clearTempFolder();
                // New-version trees from an earlier run are removed so that this run builds them
                // from scratch.
                clearNewVersionTree(providerID);
                for (ThreatFeedType type : ThreatFeedType.values()) {
                    // meta is set to just the feed type before the request. The catch block can
                    // then read FeedType even when downloadMeta fails.
                    this.meta = new JSONObject().put("FeedType", type.name());
                    // These three types are never polled. Any other non-IP type is stored against
                    // the URL feed row.
                    if (type.equals(ThreatFeedType.DOMAIN) || type.equals(ThreatFeedType.CIDR) || type.equals(ThreatFeedType.EMAIL)) {
                        continue;
                    }
                    this.meta = downloadMeta(type);
                    String statusCode;
                    boolean loadVersionTree = false;
                    // Keep fetching updates while the server reports another one is available
                    do {
                        // Error codes record a failure status and end the loop for this feed.
                        // TA103 records IDLE with success and code 200. Any code not listed also
                        // ends the loop without a new activity row.
                        statusCode = meta.getString("STATUS_CODE");
                        switch (statusCode) {
                            case "TA103":
                                updateMeta(type.name(), ThreatServerStatus.IDLE, true, 200);
                                break;
                            case "TA106":
                            case "TA109":
                                updateMeta(type.name(), ThreatServerStatus.POLLING_FAILED_UNAUTHORIZED, false, 401);
                                break;
                            case "TA107":
                                updateMeta(type.name(), ThreatServerStatus.POLLING_FAILED, false, 400);
                                break;
                            case "TA108":
                                updateMeta(type.name(), ThreatServerStatus.POLLING_FAILED, false, 401);
                                break;
                            // Code 0 means an update is available. The loop downloads it,
                            // processes it, stores the new version and asks again, so one run can
                            // apply several versions in sequence.
                            case "0":
                                File updateFile = downloadUpdate(type);
                                LOGGER.log(Level.INFO,"Log360Cloud Threat Analytics update downloaded successfully: "+this.meta.optLong("Version"));
                                boolean isFullFile = ThreatFileType.FULL.name().equals(meta.getString("FileType"));
                                // Once a full file is seen, the flag stays true for the rest of
                                // this feed's loop. It is reset for each feed type.
                                loadVersionTree = loadVersionTree || isFullFile;
                                // A full file uses its own version, and its ProviderID when
                                // present. Other files use the feed's stored current full version.
                                // Example: full v20 and then v21 not full: the first call passes
                                // 20 and true, updateMeta stores 20 as the current full version,
                                // and the second call also passes 20 and true.
                                L3CAnalyticsIntermediateProcessor.processFile(updateFile, isFullFile ? meta.optLong("ProviderID", (Long) serverRow.get("ANALYTICS_SERVER_PROVIDER_ID")) : (Long) serverRow.get("ANALYTICS_SERVER_PROVIDER_ID"),
                                        isFullFile ? meta.getLong("Version") : type == ThreatFeedType.IP ? (Long) ipFeedRow.get("ANALYTICS_FEED_CURRENT_FULL_VERSION") : (Long) urlFeedRow.get("ANALYTICS_FEED_CURRENT_FULL_VERSION"), loadVersionTree);
                                LOGGER.log(Level.INFO,"ThreatAnalytics update processed successfully: "+this.meta.optLong("Version"));
                                // Must run before the next downloadMeta, which sends the stored
                                // version.
                                updateMeta(type);
                                if (isFullFile) {
                                    if (type == ThreatFeedType.URL) {
                                        switchUrlTree = true;
                                    } else {
                                        switchIpTree = true;
                                    }
                                }
                                // The next metadata request asks from the version just stored.
                                meta = downloadMeta(type);
                                break;
                        }
                    } while ("0".equals(meta.getString("STATUS_CODE")));
                }

                // Only feeds that received a full file switch trees. The new-version trees are
                // then removed, since the switch has finished with them.
                if (switchIpTree || switchUrlTree) {
                    LOGGER.log(Level.INFO,"Clearing old threat data and switching trees.");
                    L3CThreatAnalyticsUtils.switchActiveTree(switchIpTree, switchUrlTree);
                    clearNewVersionTree(providerID);
                }

                // The commit happens only after every feed succeeded, so an exception skips it.
                DataStore.getDataStore().onCommit();
                updateMetaFinal();
                LOGGER.log(Level.INFO,"Log360Cloud Threat Analytics poll process completed successfully.");
            } catch (Exception e) {
                // An HTTP failure records its status with success false. Any other exception
                // records 500. For AgentException codes TA106 to TA109, a code-specific activity
                // row is added first. The trailing call then sets POLLING_FAILED and adds a row
                // with success true and code -1.
                try {
                    int statusCode = -1;
                    Boolean status = true;
                    if (e instanceof HttpResponseException) {
                        statusCode = ((HttpResponseException) e).getStatusCode();
                        status = false;
                        LOGGER.log(Level.SEVERE, "Exception: ", e);
                    } else if ((Object) e instanceof AgentException) {
                        switch (((AgentException) (Object) e).getErrorCode()) {
                            case TA106:
                                updateMeta(meta.optString("FeedType"), ThreatServerStatus.POLLING_FAILED_UNAUTHORIZED, false, 401);
                                break;
                            case TA107:
                                updateMeta(meta.optString("FeedType"), ThreatServerStatus.POLLING_FAILED, false, 400);
                                break;
                            case TA108:
                                updateMeta(meta.optString("FeedType"), ThreatServerStatus.POLLING_FAILED, false, 401);
                                break;
                            case TA109:
                                updateMeta(meta.optString("FeedType"), ThreatServerStatus.POLLING_FAILED_UNAUTHORIZED, false, 401);
                                break;
                            default:
                                break;
                        }
                    } else {
                        statusCode = 500;
                        status = false;
                    }
                    updateMeta(meta.optString("FeedType"), ThreatServerStatus.POLLING_FAILED, status, statusCode);
                } catch (Exception ex) {
                    // Failures while recording the error are only logged, so the original
                    // exception is still logged below.
                    LOGGER.log(Level.SEVERE, "Exception: ", ex);
                }
                LOGGER.log(Level.SEVERE, "Exception: ", e);
            } finally {
                // Writes back whatever status and activity rows were staged, on success and on
                // failure alike.
                try {
                    Persistence persistence = DBManager.getPersistence();
                    persistence.update(dataObject);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception: ", e);
                }
                clearTempFolder();
                DataStore.getDataStore().onPersist();
                ThreatStore.getThreatStore().onPersist();
            }
        }

        /**
         * Stages the version that meta reports for this feed, and updates the current full version
         * only for a full file. It sets the server back to IDLE, adopts a new provider id when a
         * full file carries one, and adds a successful activity row with code 200.
         */
        private void updateMeta(ThreatFeedType type) throws Exception {
            boolean isFullFile = ThreatFileType.FULL.name().equals(meta.getString("FileType"));
            if (type == ThreatFeedType.IP) {
                ipFeedRow.set("ANALYTICS_FEED_VERSION", meta.getLong("Version"));
                if (isFullFile) {
                    ipFeedRow.set("ANALYTICS_FEED_CURRENT_FULL_VERSION", meta.getLong("Version"));
                }
                dataObject.updateRow(ipFeedRow);
            } else {
                urlFeedRow.set("ANALYTICS_FEED_VERSION", meta.getLong("Version"));
                if (isFullFile) {
                    urlFeedRow.set("ANALYTICS_FEED_CURRENT_FULL_VERSION", meta.getLong("Version"));
                }
                dataObject.updateRow(urlFeedRow);
            }
            serverRow.set("ANALYTICS_SERVER_STATUS", ThreatServerStatus.IDLE.ordinal());
            if (isFullFile && meta.has("ProviderID")) {
                serverRow.set("ANALYTICS_SERVER_PROVIDER_ID", meta.getLong("ProviderID"));
            }
            dataObject.updateRow(serverRow);
            // The activity version is read after the row update, so it holds the newly stored
            // version.
            Row activityRow = new Row("ThreatAnalyticsActivities");
            activityRow.set("ANALYTICS_ACTIVITY_TIME", System.currentTimeMillis());
            activityRow.set("ANALYTICS_ACTIVITY_FEED_ID", type == ThreatFeedType.IP ? ipFeedRow.get("ANALYTICS_FEED_ID") : urlFeedRow.get("ANALYTICS_FEED_ID"));
            activityRow.set("ANALYTICS_ACTIVITY_VERSION", type == ThreatFeedType.IP ? (Long) ipFeedRow.get("ANALYTICS_FEED_VERSION") : (Long) urlFeedRow.get("ANALYTICS_FEED_VERSION"));
            activityRow.set("ANALYTICS_ACTIVITY_STATUS", true);
            activityRow.set("ANALYTICS_ACTIVITY_STATUS_CODE", 200);
            dataObject.addRow(activityRow);
        }

        /**
         * Stages a server status and one activity row carrying the given outcome. The version
         * recorded is the stored feed version, not the version in meta.
         */
        private void updateMeta(String type, ThreatServerStatus status, Boolean aStatus, int statusCode) throws Exception {
            serverRow.set("ANALYTICS_SERVER_STATUS", status.ordinal());
            dataObject.updateRow(serverRow);
            Row activityRow = new Row("ThreatAnalyticsActivities");
            activityRow.set("ANALYTICS_ACTIVITY_TIME", System.currentTimeMillis());
            // The type string is compared with IP's name. Any other value, including the empty
            // string from optString, selects the URL feed row.
            activityRow.set("ANALYTICS_ACTIVITY_FEED_ID", type.equals(ThreatFeedType.IP.name()) ? ipFeedRow.get("ANALYTICS_FEED_ID") : urlFeedRow.get("ANALYTICS_FEED_ID"));
            activityRow.set("ANALYTICS_ACTIVITY_VERSION", type.equals(ThreatFeedType.IP.name()) ? (Long) ipFeedRow.get("ANALYTICS_FEED_VERSION") : (Long) urlFeedRow.get("ANALYTICS_FEED_VERSION"));
            activityRow.set("ANALYTICS_ACTIVITY_STATUS", aStatus);
            activityRow.set("ANALYTICS_ACTIVITY_STATUS_CODE", statusCode);
            dataObject.addRow(activityRow);
        }

        /**
         * Only a status still at POLLING becomes IDLE. Failure statuses and IDLE set during the
         * feed loop are kept.
         */
        private void updateMetaFinal() throws Exception {
            if (serverRow.get("ANALYTICS_SERVER_STATUS").equals(ThreatServerStatus.POLLING.ordinal())) {
                serverRow.set("ANALYTICS_SERVER_STATUS", ThreatServerStatus.IDLE.ordinal());
                dataObject.updateRow(serverRow);
            }
        }

        /**
         * Removes the provider's new-version trees. IP_RANGE lives in the ThreatStore, while IP
         * and URL live in the DataStore.
         */
        public static void clearNewVersionTree(Long providerId) {
            MapName[] maps = new MapName[]{MapName.IP, MapName.IP_RANGE, MapName.URL};
            for (MapName mapName : maps) {
                String treeName = ThreatStore.getL3CAnalyticsNewVersionTreeName(providerId, mapName);
                if (mapName == MapName.IP_RANGE) {
                    ThreatStore.getThreatStore().removeTree(treeName);
                } else {
                    DataStore.getDataStore().removeTree(treeName);
                }
            }
        }

        /**
         * Deletes only the folder's direct children. Failed deletions, such as non-empty
         * subfolders, are ignored.
         */
        private void clearTempFolder() {
            File[] files = tempFolder.listFiles();
            // listFiles returns null when the folder does not exist or cannot be read, and then
            // there is nothing to clear.
            if (files == null) {
                return;
            }
            for (File file : files) {
                file.delete();
            }
        }
    }
}
