/*
 * Fetches threat-indicator lists (IP addresses, URLs and IP ranges) for the default threat server
 * from a remote Creator report and loads them into ThreatStore trees, falling back to bundled text
 * files once the retry limit is reached. CreatorActionExecutor drains a per-server queue of
 * ThreatActions and deregisters itself when the queue empties; CreatorPollAction is the queued
 * work. A poll marks the server POLLING and downloads the report index. For each listed file it
 * does a full load or an expired/new delta, depending on the FILE_TIME stored in ThreatInfo, and
 * then records the new time. Afterwards it sets dataAvailable from whether every file has both a
 * tree and an info row, then commits and persists the store.
 */
package com.calvodex.ela.server.threat.action.creator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ela.server.threat.action.ThreatAction;
import com.calvodex.ela.server.threat.action.ThreatActionExecutor;
import com.calvodex.ela.server.threat.action.ThreatActionExecutorServiceAPI;
import com.calvodex.ela.server.threat.action.ThreatActionPriority;
import com.calvodex.ela.server.threat.constants.MapName;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.constants.ThreatServerStatus;
import com.calvodex.ela.server.threat.constants.creator.CreatorConstants;
import com.calvodex.ela.server.threat.constants.creator.CreatorSyncType;
import com.calvodex.ela.server.threat.data.ThreatStore;
import com.calvodex.ela.server.threat.util.SubnetUtils;
import com.calvodex.ela.server.threat.util.ThreatUtil;
import com.calvodex.ela.server.threat.util.creator.CreatorRetryHandlerUtil;
import com.calvodex.ela.server.threat.util.taxii.TAXIIServerUtils;
import com.zoho.za.dae.database.DBManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serial executor for one server's action queue; serverId, serverActions and serverActionsLock
 * come from ThreatActionExecutor.
 */
public class CreatorActionExecutor extends ThreatActionExecutor {

    public CreatorActionExecutor(long serverId, ReentrantLock serverActionsLock) {
        super(serverId, serverActionsLock);
    }

    /**
     * Runs queued actions one at a time until the queue is empty. The first poll happens without
     * the lock. After each action the lock is taken, so checking for the next action and
     * deregistering this executor happen as one step for any thread holding the same lock.
     */
    @Override
    public void run() {
        ThreatAction threatAction = serverActions.poll();
        if (threatAction == null) {
            return;
        }
        do {
            threatAction.run();
            serverActionsLock.lock();
            try {
                // An interrupt ends the loop and clears the flag. Any remaining queued actions and
                // the executor registration are left in place.
                if (Thread.currentThread().isInterrupted()) {
                    Thread.interrupted();
                    return;
                }
                threatAction = serverActions.poll();
                // Once the queue is drained, the tasks and the executor are deregistered while the
                // lock is still held; the loop then ends because threatAction is null.
                if (threatAction == null) {
                    ThreatActionExecutorServiceAPI.removeServerTasks(serverId);
                    ThreatActionExecutorServiceAPI.removeServerActionExecutor(serverId);
                }
            }
            finally {
                serverActionsLock.unlock();
            }
        } while (threatAction != null);
    }

    /**
     * Only enqueues the action; it runs when run() polls it.
     */
    @Override
    public void startAction(ThreatAction threatAction) {
        serverActions.add(threatAction);
    }

    /**
     * Drops every queued action; an action already running inside run() is not stopped.
     */
    @Override
    public boolean stop() {
        serverActions.clear();
        return true;
    }

    /**
     * A POLL request clears the whole queue, whatever each queued action's priority. Any other
     * priority leaves the queue untouched and reports false.
     */
    @Override
    public boolean stopAction(ThreatActionPriority threatActionPriority) {
        switch (threatActionPriority) {
            case POLL:
                serverActions.clear();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean stopAction(ThreatActionPriority threatActionPriority, Object actionIdentifier) {
        throw new UnsupportedOperationException();
    }

    /**
     * Queued unit of work that performs one sync of the default server's threat content; it is
     * constructed with the POLL priority ordinal.
     */
    public static class CreatorPollAction extends ThreatAction {
        private static final Logger LOGGER = Logger.getLogger(CreatorPollAction.class.getName());
        /**
         * Scratch map of column criteria shared by several methods. Each user clears and refills
         * it, so its contents must be consumed before another helper is called.
         */
        private Map<String, Object> columnValues = new HashMap<>();

        public CreatorPollAction() {
            super(ThreatActionPriority.POLL.ordinal());
        }

        /**
         * Any exception escaping the sync is logged here, so it does not propagate into the
         * executor's run loop.
         */
        public void run() {
            try {
                getThreatContent();
            }
            catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Exception for creator poll ", exception);
            }
        }

        /**
         * Drives one sync, and only when the default server is enabled. The finally block runs
         * whether the remote fetch succeeded, returned false or threw. Retry bookkeeping, the
         * status updates and the availability check therefore always follow a fetch attempt.
         */
        private void getThreatContent() {

            if (TAXIIServerUtils.isServerEnabled(ThreatConstants.DEFAULT_SERVER_ID)) {
                boolean fetchStatus = true;
                try {
                        Persistence persistence = DBManager.getPersistence();
                        UpdateQuery updateQuery = new UpdateQueryImpl("ThreatServers");
                        updateQuery.setCriteria(new Criteria(Column.getColumn("ThreatServers", "ID"), ThreatConstants.DEFAULT_SERVER_ID, 0));
                        // Status is set to POLLING before fetching. It goes back to IDLE below
                        // only when a remote or bundled fetch succeeds.
                        updateQuery.setUpdateColumn("STATUS", ThreatServerStatus.POLLING.ordinal());
                        persistence.update(updateQuery);

                    fetchStatus = getThreatInfoFromCreator();
                }
                catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred: ", e);
                    fetchStatus = false;
                }
                finally {
                    // Retry bookkeeping: success passes false. A failure after the maximum
                    // attempts also passes false and then loads the bundled files. Any other
                    // failure passes true.
                    if (fetchStatus) {
                        CreatorRetryHandlerUtil.handleCreatorSyncRetry(CreatorSyncType.DEFAULT_THREAT, false);
                    }
                    else if (CreatorRetryHandlerUtil.isMaxAttemptReached(CreatorSyncType.DEFAULT_THREAT)) {
                        CreatorRetryHandlerUtil.handleCreatorSyncRetry(CreatorSyncType.DEFAULT_THREAT, false);
                        // The bundled-file result replaces fetchStatus, so a successful local load
                        // is treated below like a successful remote one.
                        fetchStatus = getThreatInfoFromBundledFiles();
                    }
                    else {
                        CreatorRetryHandlerUtil.handleCreatorSyncRetry(CreatorSyncType.DEFAULT_THREAT, true);
                    }

                    // On success the bundled files are removed, then two updates run:
                    // LAST_POLL_TIME of every feed joined to the default server, and the server
                    // STATUS. A failure in these updates is only logged.
                    if (fetchStatus) {
                        deleteBundledFiles();
                        try {
                            Persistence persistence = DBManager.getPersistence();
                            UpdateQuery updateQuery = new UpdateQueryImpl("ThreatFeeds");
                            updateQuery.addJoin(new Join("ThreatFeeds", "ThreatServers", new String[]{"SERVER_ID"}, new String[]{"ID"}, 2));
                            updateQuery.setCriteria(new Criteria(Column.getColumn("ThreatServers", "ID"), ThreatConstants.DEFAULT_SERVER_ID, 0));
                            updateQuery.setUpdateColumn("LAST_POLL_TIME", System.currentTimeMillis());
                            persistence.update(updateQuery);
                            UpdateQuery updateQuery1 = new UpdateQueryImpl("ThreatServers");
                            updateQuery1.setCriteria(new Criteria(Column.getColumn("ThreatServers", "ID"), ThreatConstants.DEFAULT_SERVER_ID, 0));
                            updateQuery1.setUpdateColumn("STATUS", ThreatServerStatus.IDLE.ordinal());
                            persistence.update(updateQuery1);
                        }
                        catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception occurred: ", e);
                        }
                    }

                    try {
                        boolean localDataAvailabilityStatus = true;
                        int i;

                        // Data counts as available only if every name in FILE_NAME has both a
                        // store tree and a ThreatInfo row; the first miss stops the scan.
                        for (i = 0; i < CreatorConstants.FILE_NAME.length; i++) {
                            boolean hasContent = ThreatStore.getThreatStore().exists(ThreatStore.getCreatorTaxiiTreeName(ThreatConstants.DEFAULT_SERVER_ID, ThreatUtil.getFileType(CreatorConstants.FILE_NAME[i])));
                            if (!hasContent || !dbHasInfoHelper(CreatorConstants.FILE_NAME[i])) {
                                localDataAvailabilityStatus = false;
                                break;
                            }
                        }

                        // If anything is missing, all of the default server's trees are dropped so
                        // that no partial set is used. IP_RANGE trees go through removeTree and
                        // the string trees through removeSTree.
                        if (!localDataAvailabilityStatus) {
                            CreatorConstants.dataAvailable = false;
                            for (i = 0; i < CreatorConstants.FILE_NAME.length; i++) {
                                MapName type = ThreatUtil.getFileType(CreatorConstants.FILE_NAME[i]);
                                if (type == MapName.IP_RANGE) {
                                    ThreatStore.getThreatStore().removeTree(ThreatStore.getCreatorTaxiiTreeName(ThreatConstants.DEFAULT_SERVER_ID, type));
                                }
                                else {
                                    ThreatStore.getThreatStore().removeSTree(ThreatStore.getCreatorTaxiiTreeName(ThreatConstants.DEFAULT_SERVER_ID, type));
                                }
                            }
                        }
                        else {
                            CreatorConstants.dataAvailable = true;
                        }
                    }
                    catch (Exception exception) {
                        // An error during the check is treated the same as missing data.
                        CreatorConstants.dataAvailable = false;
                        LOGGER.log(Level.SEVERE, "Exception occurred while checking threat content availability : ", exception);
                    }
                    LOGGER.log(Level.INFO, "Status for fetching threat content (if false, then threat analysis will be paused for 10minutes): " + CreatorConstants.dataAvailable);
                }

                // Commits and persists the store changes made during this sync, including the tree
                // removals above.
                ThreatStore.getThreatStore().onCommit();
                ThreatStore.getThreatStore().onPersist();
            }
            else {
                LOGGER.log(Level.INFO, "Skipping default server as its disabled");
            }
        }

        //Gets threat content and calls getThreatContentFromCreator with time_stamp
        private boolean getThreatInfoFromCreator() throws Exception {

            // Downloads the report index and syncs each listed file. It returns false on a non-200
            // or unreadable response, on the first file that fails, or on interrupt. Sending the
            // request and reading the body use separate try blocks, so a failed request leaves
            // response null and ends in the non-200 branch.
            boolean fetchStatus = true;
            LOGGER.log(Level.INFO, "Fetching Threat Content");
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            HttpGet httpGet = new HttpGet("https://creator.zoho.com/publishapi/v2/sample-owner/zathreatinfo/report/Form_Report?privatelink=PRIVATE_LINK_PLACEHOLDER");

            CloseableHttpResponse response = null;
            try {
                //Setting timeouts in m/c so that it wont halt the poll thread for a longer time.
                RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(10000).setConnectTimeout(10000).setConnectionRequestTimeout(10000).build();
                httpGet.setConfig(requestConfig);

                response = httpClient.execute(httpGet);

                if (null != response) {
                    if (response.getStatusLine().getStatusCode() == 200) {
                        LOGGER.log(Level.INFO, "Got 200 status code response from creator.");
                    }
                    else {
                        LOGGER.log(Level.SEVERE, "Response status code from creator: " + response.getStatusLine().getStatusCode());
                        // Consuming the entity releases the connection for a response whose body
                        // will not be read.
                        EntityUtils.consumeQuietly(response.getEntity());
                    }
                }
                else {
                    LOGGER.log(Level.SEVERE, "Response object obtained from execute is null.");
                }
            }
            catch (Exception | Error e) {
                // Error is caught as well as Exception, so any throwable from execute leaves
                // response null and the method returns false below.
                LOGGER.log(Level.SEVERE, "Exception executing request. ", e);
            }

            try {
                if (response != null && response.getStatusLine().getStatusCode() == 200) {
                    BufferedReader reader = null;
                    InputStreamReader streamReader = null;
                    String responseLine = null;

                    try {
                        streamReader = new InputStreamReader(response.getEntity().getContent());
                        reader = new BufferedReader(streamReader);
                        StringBuilder responseLineBuilder = new StringBuilder();
                        String temporaryLine;

                        // Lines are joined without separators before the whole body is parsed as
                        // one JSON object.
                        while ((temporaryLine = reader.readLine()) != null) {
                            responseLineBuilder.append(temporaryLine);
                        }
                        responseLine = responseLineBuilder.toString();
                    }
                    catch (Exception exception) {
                        LOGGER.log(Level.SEVERE, "Unable to get response from Creator. Getting from local memory");
                        fetchStatus = false;
                    }
                    finally {
                        if (reader != null) {
                            reader.close();
                        }
                        if (streamReader != null) {
                            streamReader.close();
                        }
                    }
                    // responseLine stays null only when reading the body failed. JSON errors from
                    // getJSONArray or getString go to the outer handler.
                    if (responseLine != null) {
                        JSONObject responseJSON = new JSONObject(responseLine);
                        JSONArray responseArray = responseJSON.getJSONArray("data");
                        List<String> threatFiles = Arrays.asList(CreatorConstants.FILE_NAME);

                        for (int i = 0; i < responseArray.length(); i++) {
                            // Thread.interrupted() both tests and clears the interrupt status; the
                            // sync then stops with false before the next entry.
                            if (Thread.interrupted()) {
                                LOGGER.log(Level.SEVERE, "Poll action interrupted ");
                                return false;
                            }

                            JSONObject formResponse = responseArray.getJSONObject(i);

                            //Check if the file is in our list
                            if (threatFiles.contains(formResponse.getString("Sno"))) {

                                LOGGER.log(Level.INFO, "Fetching Threat Content of file : " + formResponse.getString("Sno"));
                                LOGGER.log(Level.INFO, "Response line for getting threatfeeds from Creator : "+formResponse.toString());

                                columnValues.clear();
                                columnValues.put("FILE_NAME", formResponse.getString("Sno"));
                                String[] selectColumns = {"FILE_NAME", "FILE_TIME"};
                                // The stored FILE_TIME is read before the call below, which reuses
                                // and clears columnValues.
                                String dbFileTime = DBManager.getSingleStringResult("ThreatInfo", selectColumns, DBManager.formCriteriaMap(columnValues), null, "FILE_TIME");
                                fetchStatus = getThreatContentFromCreator(dbFileTime, formResponse.getString("Sno"), formResponse);
                                // The first failing file ends the loop, so files after it are not
                                // synced in this poll.
                                if (!fetchStatus) {
                                    return fetchStatus;
                                }
                            }
                        }
                        return fetchStatus;
                    }
                    else {
                        LOGGER.log(Level.SEVERE, "Unable to get data from Creator because response line does not have required fields. Getting from local memory");
                        fetchStatus = false;
                        return fetchStatus;
                    }

                }
                else {
                    LOGGER.log(Level.SEVERE, "Unable to get data from Creator, response status is not 200. Getting from local memory");
                    fetchStatus = false;
                    return fetchStatus;
                }
            }
            catch (Exception | Error e) {
                LOGGER.log(Level.SEVERE, "Something went wrong during default threat sync. Info: ", e);
            }
            finally {
                // The client is closed on every path, including the early returns inside the try.
                httpClient.close();
            }
            return fetchStatus;
        }

        /**
         * Chooses a full load or a delta for one file by comparing the stored FILE_TIME with the
         * entry's Last_time; the entry's Time becomes the new stored time. A stored time equal to
         * Last_time applies Expired_field removals, then New_field additions. A stored time
         * earlier than Last_time reloads All_field. A later one does nothing and returns true.
         */
        private boolean getThreatContentFromCreator(String dbFileTime, String fileName, JSONObject formResponse) throws Exception {
            boolean fetchStatus = true;

            try {
                Date creatorLastTime = CreatorConstants.DATE_FORMAT.parse(formResponse.getString("Last_time"));
                String creatorTime = formResponse.getString("Time");

                // STIX files, and files with no stored time, always take the full load.
                if (fileName.startsWith("STIX") || dbFileTime == null || dbFileTime.equals("")) {   //STIX file, or FILE getting synced for first time
                    fetchStatus = getThreatContentFromCreatorHelper(fileName, "All_field", true, formResponse, creatorTime);
                }
                else {

                    // A stored time without its tree, as after the trees were dropped for missing
                    // data, also forces a full load.
                    if (!ThreatStore.getThreatStore().exists(ThreatStore.getCreatorTaxiiTreeName(ThreatConstants.DEFAULT_SERVER_ID, ThreatUtil.getFileType(fileName)))) {
                        fetchStatus = getThreatContentFromCreatorHelper(fileName, "All_field", true, formResponse, creatorTime);
                    }
                    else {
                        Date dbFileDate;
                        if (!(dbFileDate = CreatorConstants.DATE_FORMAT.parse(dbFileTime)).after(creatorLastTime)) {
                            if (dbFileDate.equals(creatorLastTime)) {   //FILE getting updated from the last sync

                                fetchStatus = getThreatContentFromCreatorHelper(fileName, "Expired_field", false, formResponse, creatorTime);
                                // The New_field pass runs even if the removals failed, and the &&
                                // keeps a removal failure in the result.
                                fetchStatus = getThreatContentFromCreatorHelper(fileName, "New_field", true, formResponse, creatorTime) && fetchStatus;
                            }
                            else {
                                fetchStatus = getThreatContentFromCreatorHelper(fileName, "All_field", true, formResponse, creatorTime);
                            }
                        }
                    }
                }
            }
            catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Exception occurred: ", exception);
                // The original exception is only logged. A bare Exception propagates to
                // getThreatInfoFromCreator's outer handler.
                throw new Exception();
            }

            return fetchStatus;
        }

        /**
         * Streams one field's file line by line into or out of the file's tree, then records
         * creatorTime in ThreatInfo when adding. Reading stops at end of stream or at a line that
         * is exactly the text null, and each line is trimmed before use.
         */
        private boolean getThreatContentFromCreatorHelper(String fileName, String fileField, boolean addThreatContent, JSONObject formResponse, String creatorTime) {
            boolean fetchStatus = true;
            MapName fileType = ThreatUtil.getFileType(fileName);
            String treeName = ThreatStore.getCreatorTaxiiTreeName(ThreatConstants.DEFAULT_SERVER_ID, fileType);
            try (BufferedReader bufferedReader = getCreatorReaderForFile(fileField, formResponse)) {
                String tempLine;
                while ((tempLine = bufferedReader.readLine()) != null && !tempLine.equals("null")) {
                    tempLine = tempLine.trim();
                    // In add mode a bad line, such as an unparsable range, is logged and skipped,
                    // so one line does not fail the whole file.
                    if (addThreatContent) {
                        try {
                            switch (fileType) {
                                case IP:
                                case URL:
                                    ThreatStore.getThreatStore().add(treeName, tempLine);
                                    break;
                                case IP_RANGE:
                                    SubnetUtils subnetUtils = new SubnetUtils(tempLine);
                                    subnetUtils.setInclusiveHostCount(true);
                                    SubnetUtils.SubnetInfo subnetInfo = subnetUtils.getInfo();
                                    // A range is stored as an integer interval from its low to its
                                    // high address, keyed by the low one. The inclusive host count
                                    // setting is applied before the bounds are taken.
                                    ThreatStore.getThreatStore().put(treeName, subnetInfo.asInteger(subnetInfo.getLowAddress()), subnetInfo.asInteger(subnetInfo.getHighAddress()));
                                    break;
                            }
                        }
                        catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception occurred while adding default threat content. Info : ", e);
                        }

                    }
                    else {
                        // Removal picks the store by the tree name's suffix, not by the switch
                        // used for adding. A range is removed by its low address only, which
                        // matches the key used by put.
                        if (!treeName.endsWith(MapName.IP_RANGE.toString())) {
                            ThreatStore.getThreatStore().removeS(treeName, tempLine);
                        }
                        else {
                            SubnetUtils subnetUtils = new SubnetUtils(tempLine);
                            subnetUtils.setInclusiveHostCount(true);
                            SubnetUtils.SubnetInfo subnetInfo = subnetUtils.getInfo();
                            ThreatStore.getThreatStore().remove(treeName, subnetInfo.asInteger(subnetInfo.getLowAddress()));
                        }
                    }
                }
                // Only add passes update FILE_TIME, so a delta records the new time after the
                // New_field pass. For All_field and New_field the ThreatInfo row is inserted if
                // absent and updated otherwise.
                if (addThreatContent) {
                    if ("All_field".equals(fileField) || "New_field".equals(fileField)) {
                        Persistence persistence = DBManager.getPersistence();
                        Criteria criteria = new Criteria(Column.getColumn("ThreatInfo", "FILE_NAME"), fileName, 0);
                        DataObject dataObject = persistence.get("ThreatInfo", criteria);
                        if (dataObject.isEmpty()) {
                            Row infoRow = new Row("ThreatInfo");
                            infoRow.set("FILE_NAME", fileName);
                            infoRow.set("FILE_TIME", creatorTime);
                            dataObject.addRow(infoRow);
                            persistence.add(dataObject);
                        }
                        else {
                            Row infoRow = dataObject.getFirstRow("ThreatInfo");
                            infoRow.set("FILE_TIME", creatorTime);
                            dataObject.updateRow(infoRow);
                            persistence.update(dataObject);
                        }
                    }
                    else {
                        dbInfoTimeUpdateHelper(fileName, creatorTime);
                    }
                }
            }
            catch (Exception exception) {
                // Any failure here makes the pass return false, including failing to open the
                // download or a removal error.
                fetchStatus = false;
                LOGGER.log(Level.SEVERE, "Exception occurred while getting threat content : ", exception);
            }

            return fetchStatus;
        }

        //Returns a readeer with threat content from creator
        private BufferedReader getCreatorReaderForFile(String fileField, JSONObject object) throws Exception {
            URLConnection con = getConnectionForCreator(fileField, object);
            InputStreamReader streamReader = new InputStreamReader(con.getInputStream());
            return new BufferedReader(streamReader);
        }

        /**
         * Builds the download URL and opens a connection, going through the user's HTTP proxy when
         * one is configured. The method is protected so a subclass can supply its own connection.
         */
        protected URLConnection getConnectionForCreator(String fileField, JSONObject object) throws Exception {
            String downloadLink = "https://creatorapp.zohopublic.com";
            // The field's relative path is rewritten: /api/v2 becomes /file and the report segment
            // loses /report. At /download?, the private-link value from the constant is inserted
            // as an extra path segment before the query.
            downloadLink += object.getString(fileField).replace("/api/v2", "/file").replace("/zathreatinfo/report/", "/zathreatinfo/").replace("/download?", "/download/" + "?privatelink=PRIVATE_LINK_PLACEHOLDER".replace("?privatelink=", "") + "?");

            URLConnection con;
            //Get proxy Settings if any set by user
            JSONObject proxySettings = ProxyHandler.getProxySettings();
            final String proxyHost = proxySettings.optString("SERVER_NAME", null);
            String proxyPortString = proxySettings.optString("PORT", null);
            Integer proxyPort = null;
            // An empty or non-numeric PORT leaves proxyPort null, so the connection below goes
            // direct instead of failing.
            if (proxyPortString != null && !proxyPortString.isEmpty()) {
                try {
                    proxyPort = new Integer(proxyPortString);
                }
                catch (NumberFormatException numberFormatException) {
                    LOGGER.log(Level.SEVERE, "Proxy connection setup failed for Default Server", numberFormatException);
                }
            }
            final String proxyUserName = proxySettings.optString("USER_NAME", null);
            final String proxyPassword = proxySettings.optString("PASSWORD", null);
            // Authenticator.setDefault is JVM-wide. These credentials then answer authentication
            // requests for every connection in the process and stay set after this call returns.
            if (proxyUserName != null && proxyPassword != null) {
                Authenticator authenticator = new Authenticator() {
                    public PasswordAuthentication getPasswordAuthentication() {
                        return (new PasswordAuthentication(proxyUserName, proxyPassword.toCharArray()));
                    }
                };
                Authenticator.setDefault(authenticator);
            }

            // The proxy is used only when both a host and a valid port are present.
            if (proxyHost != null && proxyPort != null) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
                con = new URL(downloadLink).openConnection(proxy);

            }
            else {
                con = new URL(downloadLink).openConnection();
            }
            // Ten-second connect and read limits, the same as for the report request.
            con.setConnectTimeout(10 * 1000);
            con.setReadTimeout(10 * 1000);

            return con;

        }


        /**
         * Fallback after the retry limit: loads each file from PATH_FOR_BUNDLED_FILES/<name>.txt,
         * but only when the file exists and its ThreatInfo row or tree is missing. fetchStatus is
         * shared across files. Once one read fails, the result is false and no later bundled file
         * is deleted.
         */
        private boolean getThreatInfoFromBundledFiles() {
            boolean fetchStatus = true;
            BufferedReader bufferedReader = null;
            LOGGER.log(Level.INFO, "Getting threatfeeds from bundled files");
            try {
                for (int i = 0; i < CreatorConstants.FILE_NAME.length; i++) {
                    File bundledFile = new File(ThreatConstants.PATH_FOR_BUNDLED_FILES + File.separator + CreatorConstants.FILE_NAME[i] + ".txt");

                    MapName fileType = ThreatUtil.getFileType(bundledFile.getName());
                    String treeName = ThreatStore.getCreatorTaxiiTreeName(ThreatConstants.DEFAULT_SERVER_ID, fileType);

                    //Load from the bundled file only if the info or the content is missing locally
                    if ((!dbHasInfoHelper(CreatorConstants.FILE_NAME[i]) || !ThreatStore.getThreatStore().exists(treeName)) && bundledFile.exists()) {
                        // FILE_TIME is set to one day before now. Whenever the remote Last_time is
                        // later than that, the next remote sync of this file takes the full-load
                        // path.
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DATE, -1);
                        if (dbHasInfoHelper(CreatorConstants.FILE_NAME[i])) {
                            dbInfoTimeUpdateHelper(CreatorConstants.FILE_NAME[i], CreatorConstants.DATE_FORMAT.format(cal.getTime()));
                        }
                        else {
                            columnValues.clear();
                            columnValues.put("FILE_NAME", CreatorConstants.FILE_NAME[i]);
                            columnValues.put("FILE_TIME", CreatorConstants.DATE_FORMAT.format(cal.getTime()));
                            DBManager.executeINSERTQuery("ThreatInfo", columnValues);
                        }

                        try {
                            bufferedReader = new BufferedReader(new FileReader(bundledFile));
                            String tempLine;
                            while ((tempLine = bufferedReader.readLine()) != null && !tempLine.equals("null")) {
                                tempLine = tempLine.trim();
                                // Unlike the remote path, a bad line here throws out of the loop
                                // and fails this file.
                                switch (fileType) {
                                    case IP:
                                    case URL:
                                        ThreatStore.getThreatStore().add(treeName, tempLine);
                                        break;
                                    case IP_RANGE:
                                        SubnetUtils subnetUtils = new SubnetUtils(tempLine);
                                        subnetUtils.setInclusiveHostCount(true);
                                        SubnetUtils.SubnetInfo subnetInfo = subnetUtils.getInfo();
                                        ThreatStore.getThreatStore().put(treeName, subnetInfo.asInteger(subnetInfo.getLowAddress()), subnetInfo.asInteger(subnetInfo.getHighAddress()));
                                        break;
                                }
                            }
                        }
                        catch (Exception exception) {

                            LOGGER.log(Level.SEVERE, "Exception occurred while getting threat content from local bundledFile : ", exception);
                            fetchStatus = false;
                        }
                        finally {
                            if (bufferedReader != null) {
                                bufferedReader.close();
                            }
                            //If file send proper output delete it
                            if (fetchStatus) {
                                bundledFile.delete();
                            }
                        }
                    }
                }

            }
            catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Exception occurred: ", exception);
            }
            return fetchStatus;
        }

        // Checks whether ThreatInfo has a row for the file
        private boolean dbHasInfoHelper(String fileName) throws Exception {
            columnValues.clear();
            columnValues.put("FILE_NAME", fileName);
            return !DBManager.getSingleStringResult("ThreatInfo", new String[] { "FILE_NAME" }, DBManager.formCriteriaMap(columnValues), null, "FILE_NAME").equals("");
        }

        // Updates FILE_TIME of the file in ThreatInfo
        private void dbInfoTimeUpdateHelper(String fileName, String time) throws Exception {
            columnValues.clear();
            columnValues.put("FILE_NAME", fileName);
            DBManager.executeUPDATEQuery("ThreatInfo", DBManager.formCriteriaMap(columnValues), "FILE_TIME", time);
        }

        /**
         * Removes each bundled .txt file after any successful sync in getThreatContent.
         * File.delete returns false for an absent file, so missing files are ignored.
         */
        public static void deleteBundledFiles() {
            for (int i = 0; i < CreatorConstants.FILE_NAME.length; i++) {
                new File(ThreatConstants.PATH_FOR_BUNDLED_FILES + File.separator + CreatorConstants.FILE_NAME[i] + ".txt").delete();
            }
        }
    }
}
