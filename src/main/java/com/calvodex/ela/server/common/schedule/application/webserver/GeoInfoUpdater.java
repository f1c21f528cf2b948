/*
 * Keeps the local IP geolocation data store in step with a version published by a remote report
 * service. The scheduled task only queues a GeoInfoCreatorPollAction. That action first checks the
 * persisted update status, and if an earlier run stopped after downloading or during backup, it
 * finishes that run instead of fetching again. Otherwise it reads the remote version record and
 * compares its Last_time and Time values with the local version to choose a bulk load, an
 * add-and-remove update, or nothing. It then streams the data through a temp file into the store
 * and records each stage through GeoLocationTransformerUtil.updateStatus, so a restart can resume.
 */
package com.calvodex.ela.server.common.schedule.application.webserver;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ela.server.common.data.conversion.transformers.GeoInfoDataStore;
import com.calvodex.ela.server.common.data.conversion.transformers.GeoLocationTransformerUtil;
import com.calvodex.ela.server.threat.action.ThreatActionExecutorServiceAPI;
import com.calvodex.ela.server.threat.action.creator.CreatorActionExecutor;
import com.calvodex.ela.server.threat.constants.creator.CreatorSyncType;
import com.calvodex.ela.server.threat.util.creator.CreatorRetryHandlerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.Date;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GeoInfoUpdater implements Task {
    /**
     * Shared download target for both bulk and partial updates. updateFailureHandler rebuilds this
     * same path, so a file left behind after DOWNLOAD_COMPLETED can be replayed on the next run.
     */
    private static final String TEMP_FILE =
            GeoLocationTransformerUtil.getGeoInfoFileDirectory() + "tempFile.txt";
    private static final Logger LOGGER = Logger.getLogger(GeoInfoUpdater.class.getName());

    /**
     * Persisted stage codes for an update. Each failure code is its success code plus 100 (0
     * becomes 100, 1 becomes 101), which queryCreatorAndUpdate relies on when it adds 100 after a
     * failed retrieval. The codes 10, 15 and 20 mark in-progress stages that the next poll
     * inspects.
     */
    public enum GeoInfoUpdateStatus {
        SUCCESSFUL_BULK_UPDATE(0),
        SUCCESSFUL_PARTIAL_UPDATE(1),
        NO_UPDATES_AVAILABLE(2),
        DOWNLOAD_STARTED(10),
        DOWNLOAD_COMPLETED(15),
        BACKUP_STARTED(20),
        LOCAL_DB_AND_BACKUP_CORRUPTED(99),
        FAILED_BULK_UPDATE(100),
        FAILED_PARTIAL_UPDATE(101),
        CREATOR_RESPONSE_ERROR(105),
        NETWORK_ISSUES(500);
        public int value;
        GeoInfoUpdateStatus(int value) {
            this.value = value;
        }
        public int getValue() {
            return this.value;
        }
    }
    @Override
    public synchronized void executeTask(TaskContext taskContext) {
        LOGGER.log(Level.INFO, "GeoInfoUpdater started at " + new Date());
        ThreatActionExecutorServiceAPI.addGeoInfoCreatorPollTask(new GeoInfoCreatorPollAction());
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }

    public static class GeoInfoCreatorPollAction extends CreatorActionExecutor.CreatorPollAction {
        /**
         * Set true only when a run finishes a recovery or a fetch without error. The finally block
         * in run reads it to decide on a retry, and it starts false for each new action.
         */
        private AtomicBoolean fetchStatus = new AtomicBoolean(false);
        @Override
        public void run() {
            try {
                LOGGER.log(Level.INFO, "GeoInfoCreatorPollAction started at " + new Date());
                String geoInfoVersion = GeoLocationTransformerUtil.getCurrentVersion();
                long lastStatus = GeoLocationTransformerUtil.getUpdateStatus();
                boolean isFailureHandled = false;
                // DOWNLOAD_COMPLETED (15) and BACKUP_STARTED (20) mean an earlier run got the data
                // but did not finish committing it, so the recovery path runs before any new
                // fetch.
                if (lastStatus == GeoInfoUpdateStatus.DOWNLOAD_COMPLETED.getValue() ||
                        lastStatus == GeoInfoUpdateStatus.BACKUP_STARTED.getValue()) {
                    LOGGER.info("Geo Info update failure handler started. Status: " + lastStatus);
                    isFailureHandled = updateFailureHandler(lastStatus, geoInfoVersion);
                }
                // A recovery that returns false, for example because the temp file is gone, falls
                // through to a normal fetch.
                if (!isFailureHandled) {
                    LOGGER.info("Geo Info Update task has started. " + (geoInfoVersion == null ? "Local version is unknown or not present" : "Current Version is " + geoInfoVersion));
                    queryCreatorAndUpdate();
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception in GeoInfoCreatorPollAction", e);
            } finally {
                // The second argument is true only when this run did not succeed and the
                // IP_GEO_INFO retry limit is not yet reached. It is still evaluated after an
                // exception, when fetchStatus stays false.
                CreatorRetryHandlerUtil.handleCreatorSyncRetry(CreatorSyncType.IP_GEO_INFO, (!fetchStatus.get() && !CreatorRetryHandlerUtil.isMaxAttemptReached(CreatorSyncType.IP_GEO_INFO)));
            }
        }


        /**
         * Resumes an interrupted update and returns true if it did. From DOWNLOAD_COMPLETED it
         * reloads the temp file into the store, advances the status to BACKUP_STARTED and deletes
         * the file. From BACKUP_STARTED it goes straight to the commit. Both paths end by
         * committing the store, recording SUCCESSFUL_PARTIAL_UPDATE with the unchanged version,
         * and marking the fetch successful.
         */
        private boolean updateFailureHandler(long lastStatus, String currentVersion) {
            if (lastStatus == GeoInfoUpdateStatus.DOWNLOAD_COMPLETED.getValue()) {
                File tempFile = new File(GeoLocationTransformerUtil.getGeoInfoFileDirectory() + "tempFile.txt");
                if (!tempFile.exists()) {
                    return false;
                }
                try (BufferedReader reader = new BufferedReader(new FileReader(tempFile))) {
                    GeoLocationTransformerUtil.addDataToMap(reader, (NavigableMap) GeoInfoDataStore.getStore());
                    // The status moves to BACKUP_STARTED only after the data is in the store, so a
                    // stop before this line makes the next run replay the file.
                    GeoLocationTransformerUtil.updateStatus(true, GeoInfoUpdateStatus.BACKUP_STARTED.getValue(), currentVersion);
                } catch (Exception exp) {
                    // A read failure leaves the status unchanged, and run falls back to a fresh
                    // fetch.
                    return false;
                }
                tempFile.delete();
            }
            GeoInfoDataStore.commitCompactAndBackup();
            GeoLocationTransformerUtil.updateStatus(true, GeoInfoUpdateStatus.SUCCESSFUL_PARTIAL_UPDATE.getValue(), currentVersion);
            fetchStatus.set(true);
            return true;
        }


        /**
         * Fetches the remote version list, decides which update applies and records the outcome. A
         * non-200 reply or an I/O failure is recorded as NETWORK_ISSUES, and a body whose code
         * field is not 3000 as CREATOR_RESPONSE_ERROR. Both keep the local version, or 0.0 if none
         * is known.
         */
        private void queryCreatorAndUpdate() {
            int status = 500;
            String localVersion = GeoLocationTransformerUtil.getCurrentVersion(),
                    latestVersion = "";
            boolean isUpdateSuccessful = true;

            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
                HttpGet httpGet = new HttpGet("https://creator.zoho.com/publishapi/v2/ssp/zathreatinfo/report/Form_Report?privatelink=<PRIVATE_LINK>");

                CloseableHttpResponse response = null;
                try {
                    response = httpClient.execute(httpGet);
                    if (response.getStatusLine().getStatusCode() != 200) {
                        // The body of a non-200 reply is drained here; the status check below then
                        // records the network failure.
                        EntityUtils.consumeQuietly(response.getEntity());
                    }
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE,"Exception while executing creator request",e);
                    try {
                        // When execute throws, response stays null, so control reaches the
                        // NETWORK_ISSUES branch below without logging a status code.
                        if (response != null) {
                            response.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (response != null && response.getStatusLine().getStatusCode() == 200) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()))) {
                        StringBuilder responseLineBuilder = new StringBuilder();
                        // Lines are joined without separators before the text is parsed as one
                        // JSON object.
                        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                            responseLineBuilder.append(line);
                        }
                        JSONObject repsonseObj = new JSONObject(responseLineBuilder.toString());
                        if (repsonseObj.getLong("code") == 3000) {
                            JSONObject geoInfoObj = getGeoInfoJSONfromResponse(repsonseObj.getJSONArray("data"));
                            String lastVersion = geoInfoObj.optString("Last_time", null);
                            latestVersion = geoInfoObj.optString("Time", null);
                            // 0: bulk update, 1: partial update, 2: already up to date
                            status = 0;
                            // Status starts at bulk. With a local version, a partial update needs
                            // Last_time to equal it and the integer part of Time not to exceed
                            // that of Last_time. For example, local 5.2, Last_time 5.2 and Time
                            // 5.9 give 1, since 5 <= 5, while Time 6.0 gives 6 > 5 and stays bulk.
                            // Status 2 is chosen only when Time already equals the local version,
                            // and with no local version the update is always bulk.
                            if (localVersion != null) {
                                if (lastVersion.equals(localVersion) && Integer.parseInt(latestVersion.split("\\.")[0]) <= Integer.parseInt(lastVersion.split("\\.")[0])) {
                                    status = 1;
                                } else if (latestVersion.equals(localVersion)) {
                                    status = 2;
                                }
                            }
                            try {
                                // When no local version is known, 0.0 is passed so that the
                                // DOWNLOAD_STARTED status still carries a version.
                                retrieveDataFromCreator(status, geoInfoObj, localVersion != null ? localVersion : "0.0", latestVersion);
                            } catch (Exception exp) {
                                LOGGER.log(Level.SEVERE,"Failed to retrieve data from creator: ",exp);
                                // On failure the recorded version reverts to the local one, and
                                // status 0 or 1 becomes 100 or 101, matching FAILED_BULK_UPDATE
                                // and FAILED_PARTIAL_UPDATE.
                                latestVersion = localVersion != null ? localVersion : "0.0";
                                isUpdateSuccessful = false;
                                status += 100;
                            }
                            GeoLocationTransformerUtil.updateStatus(isUpdateSuccessful, status, latestVersion);
                            // This is the only place in a fetch that can set fetchStatus true, so
                            // every other branch leaves a retry possible.
                            fetchStatus.set(isUpdateSuccessful);
                        } else {
                            GeoLocationTransformerUtil.updateStatus(false, GeoInfoUpdateStatus.CREATOR_RESPONSE_ERROR.getValue(), localVersion != null ? localVersion : "0.0");
                            LOGGER.severe("Unable to get data from Creator because response line is of unsupported format.");
                        }
                    } catch (Exception exp) {
                        LOGGER.severe("Exception occurred: " + exp);
                    }
                } else {
                    GeoLocationTransformerUtil.updateStatus(false, GeoInfoUpdateStatus.NETWORK_ISSUES.getValue(), localVersion != null ? localVersion : "0.0");
                    if (response != null) {
                        LOGGER.severe("Unable to get data from Creator, response status is " + response.getStatusLine().getStatusCode());
                    }
                }
                // The response, if any, is closed here on every path; the client itself is closed
                // by the surrounding try.
                try {
                    if (response != null) {
                        response.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the first element whose Sno is GeoInfo, compared without regard to case, or null
         * if no element matches.
         */
        private JSONObject getGeoInfoJSONfromResponse(JSONArray dataArray) {
            JSONObject geoInfoObj = null;
            for (int i = 0; i < dataArray.length(); i++) {
                geoInfoObj = dataArray.getJSONObject(i);
                if(geoInfoObj.optString("Sno",null).equalsIgnoreCase("GeoInfo")){
                    return geoInfoObj;
                }
            }
            return null;
        }

        /**
         * Applies the chosen update to the in-memory store through TEMP_FILE. Status 0 adds the
         * whole All_field download. Status 1 first removes the entries listed in Expired_field,
         * then adds New_field. Any other status returns without touching the store or the backup.
         */
        private void retrieveDataFromCreator(int status, JSONObject geoInfoObj, String localVersion, String latestVersion) throws Exception {
            URLConnection connection;
            NavigableMap<Long, TreeMap<Long, String>> map = (NavigableMap<Long, TreeMap<Long, String>>) GeoInfoDataStore.getStore();
            switch (status) {
                case 0:
                    LOGGER.info("Bulk update available, latest version is " + geoInfoObj.optString("Time", null));
                    connection = getConnectionForCreator("All_field", geoInfoObj);
                    try (InputStream inputStream = connection.getInputStream()) {
                        GeoLocationTransformerUtil.updateStatus(false, GeoInfoUpdateStatus.DOWNLOAD_STARTED.getValue(), localVersion);
                        GeoLocationTransformerUtil.downloadFile(inputStream, TEMP_FILE);
                        // DOWNLOAD_COMPLETED is stored with the new version before parsing, so if
                        // the process stops while loading, the next run's recovery replays this
                        // file.
                        GeoLocationTransformerUtil.updateStatus(false, GeoInfoUpdateStatus.DOWNLOAD_COMPLETED.getValue(), latestVersion);
                        try (BufferedReader reader = new BufferedReader(new FileReader(TEMP_FILE))) {
                            GeoLocationTransformerUtil.addDataToMap(reader, map);
                        }
                    }
                    break;
                case 1:
                    LOGGER.info("New update available, downloading changes only ,latest version is " + geoInfoObj.optString("Time", null));
                    connection = getConnectionForCreator("Expired_field", geoInfoObj);
                    // Both downloads go to the same temp path, so the expired list is applied
                    // before New_field is fetched.
                    try (InputStream inputStream = connection.getInputStream()) {
                        GeoLocationTransformerUtil.updateStatus(false, GeoInfoUpdateStatus.DOWNLOAD_STARTED.getValue(), localVersion);
                        GeoLocationTransformerUtil.downloadFile(inputStream, TEMP_FILE);
                        try (BufferedReader reader = new BufferedReader(new FileReader(TEMP_FILE))) {
                            GeoLocationTransformerUtil.removeFromMap(reader, map);
                        }
                    }
                    connection = getConnectionForCreator("New_field", geoInfoObj);
                    try (InputStream inputStream = connection.getInputStream()) {
                        GeoLocationTransformerUtil.downloadFile(inputStream, TEMP_FILE);
                        // Completion is recorded only after the second download, so recovery
                        // replays only the New_field data and never the expired list.
                        GeoLocationTransformerUtil.updateStatus(false, GeoInfoUpdateStatus.DOWNLOAD_COMPLETED.getValue(), latestVersion);
                        try (BufferedReader reader = new BufferedReader(new FileReader(TEMP_FILE))) {
                            GeoLocationTransformerUtil.addDataToMap(reader, map);
                        }
                    }
                    break;
                default:
                    LOGGER.info("Geo Info already up to date. Exiting Geo Info Updater...");
                    return;
            }
            // BACKUP_STARTED is set before the commit, so an interruption during backup makes the
            // next run redo only the commit.
            new File(TEMP_FILE).delete();
            LOGGER.info("Creating Geo Info data store backup");
            GeoLocationTransformerUtil.updateStatus(false, GeoInfoUpdateStatus.BACKUP_STARTED.getValue(), latestVersion);
            GeoInfoDataStore.commitCompactAndBackup();
            LOGGER.info("Geo Info update and data store backup completed");
        }
    }
}
