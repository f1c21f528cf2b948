/*
 * Runs one managed-server sync at a time. getSingleInstance returns a new handler for a start ID
 * only when the shared acquired flag is free, and then sets the flag. processSyncData reads the
 * uploaded stream section by section and applies deletes, inserts, updates and AD changes through
 * DistributedSystemSyncUtil. It marks the collector's data collection as in progress before
 * reading and as succeeded or failed afterwards, and it returns a JSON status. processSyncData
 * never clears the flag, so the caller must call releaseDataProcessor; otherwise every later
 * getSingleInstance call throws.
 */
package com.calvodex.ela.server.distributed;

import com.adventnet.sa.server.util.HostDBHandler;
import com.calvodex.ela.server.distributed.device.DiscoveryChangesSyncHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminServerSyncHandler {
    
    /**
     * Static, so it is shared by every instance. getSingleInstance treats a false flag as free
     * even when an older instance is still stored in adminServerSyncHandler.
     */
    private static AtomicBoolean acquired = new AtomicBoolean(false);
    private static AdminServerSyncHandler adminServerSyncHandler = null;
    
    private Long collectorID;
    private Long startID;
    /**
     * Status code returned to the caller: 1 after processing, 6 for a duplicate key error, 7 for a
     * foreign key error and 2 for any other failure in sync type 1. It stays 0 when the sync type
     * matches no case.
     */
    private short statusMessage = 0;
    private String exceptionMessage = "NO_EXCEPTION";
    
    /**
     * An unknown start ID throws ManagedServerNotFoundException. While the flag is held, the same
     * start ID throws SyncAlreadyRunningException and a different one throws
     * ResourceNotFreeException. The collector lookup runs here and again in the constructor.
     */
    static synchronized AdminServerSyncHandler getSingleInstance(Long startID) throws DistributedSystemException.SyncAlreadyRunningException, DistributedSystemException.ResourceNotFreeException, DistributedSystemException.ManagedServerNotFoundException {
        if (adminServerSyncHandler == null || !acquired.get()) {
            try {
                if (DistributedSystemUtil.AdminServerUtil.getCollectorIDFromStartID(startID) != null) {
                    adminServerSyncHandler = new AdminServerSyncHandler(startID);
                    adminServerSyncHandler.acquireDataProcessor();
                    return adminServerSyncHandler;
                }else{
                    throw new DistributedSystemException.ManagedServerNotFoundException("Collector not found for startID : "+startID);
                }
            } catch(Exception e) {
                // The ManagedServerNotFoundException thrown above also passes through this block.
                // Because the flag is static, releasing through any stored instance, even an older
                // one, leaves the resource free before the exception is rethrown.
                if(adminServerSyncHandler!=null)
                    adminServerSyncHandler.releaseDataProcessor();
                throw e;
            }
        }
        // Reached only while another handler holds the flag. Both messages name the start ID that
        // currently holds it.
        if (startID.equals(adminServerSyncHandler.startID)) {
            throw new DistributedSystemException.SyncAlreadyRunningException("Resource not free for " + startID + " Already occupied by " + adminServerSyncHandler.startID);
        } else {
            throw new DistributedSystemException.ResourceNotFreeException("Resource not free for " + startID + " Already occupied by " + adminServerSyncHandler.startID);
        }
    }
    
    private void acquireDataProcessor() {
        acquired.set(true);
        DistributedSystemProperties.LOGGER.log(Level.FINE, "AdminServerSyncHandler.acquireDataProcessor() : Resource acquired");
    }
    
    void releaseDataProcessor() {
        acquired.set(false);
        DistributedSystemProperties.LOGGER.log(Level.FINE, "AdminServerSyncHandler.acquireDataProcessor() : Resource released");
    }
    
    private AdminServerSyncHandler(Long startID) {
        this.startID = startID;
        this.collectorID = DistributedSystemUtil.AdminServerUtil.getCollectorIDFromStartID(startID);
        DistributedSystemProperties.LOGGER.log(Level.FINE, "AdminServerSyncHandler :: startID = {0}, collectorID = {1}", new Object[]{this.startID, this.collectorID});
    }
    
    private JSONObject getResponseMessage() {
        JSONObject responseMessage = new JSONObject();
        try {
            responseMessage.put("STATUS_CODE", statusMessage);
            responseMessage.put("EXCEPTION_MESSAGE", exceptionMessage);
        } catch (JSONException e) {
            DistributedSystemUtil.log(e);
        }
        return responseMessage;
    }
    
    /**
     * Sync type 1 handles four kinds of section and sync type 2 handles two; any other type is
     * only logged. Each section opens with a "...=Start" line and is read up to its matching
     * "...=Completed" line, and lines outside a section are skipped. Any exception ends the whole
     * read, so later sections are not applied.
     */
    JSONObject processSyncData(BufferedReader bufferedReader, Short syncType) {
        DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.IN_PROGRESS, "Collector.Setting.Request.Trig");
        DistributedSystemUtil.AdminServerUtil.setManagedServerStatus(collectorID, true);
        DistributedSystemSyncUtil dataRetriever = new DistributedSystemSyncUtil();
        DiscoveryChangesSyncHandler discoveryChangesSyncHandler = new DiscoveryChangesSyncHandler(collectorID);
        String end, line;
        List<String> sqlsList;
        
        switch (syncType) {
            case 1:
                try {
                    while ((line = bufferedReader.readLine()) != null) {
                        switch (line) {
                            case "deleteSQLsProcessing=Start":
                                sqlsList = new ArrayList<>();
                                end = "deleteSQLsProcessing=Completed";
                                // Delete and update SQL lines are buffered in full before they are
                                // applied, whereas insert sections are streamed from the reader by
                                // processInserts.
                                loadSQLsToList(bufferedReader, end, sqlsList);
                                dataRetriever.processDeleteQueries(sqlsList, collectorID);
                                break;
                            case "insertSQLsProcessing=Start":
                                end = "insertSQLsProcessing=Completed";
                                dataRetriever.processInserts(bufferedReader, end, collectorID);
                                break;
                            case "updateSQLsProcessing=Start":
                                sqlsList = new ArrayList<>();
                                end = "updateSQLsProcessing=Completed";
                                loadSQLsToList(bufferedReader, end, sqlsList);
                                dataRetriever.processUpdateQueries(sqlsList);
                                break;
                            case "ADChangesProcessing=Start":
                                end = "ADChangesProcessing=Completed";
                                dataRetriever.processInserts(bufferedReader, end, collectorID);
                                // syncChanges runs after this section's rows have been inserted
                                // for the collector.
                                discoveryChangesSyncHandler.syncChanges();
                                break;
                        }
                    }
                    statusMessage = 1;
                    DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.SUCCESS, "Collector.Setting.Collection.Succ");
                } catch (Exception e) {
                    DistributedSystemUtil.log(e);
                    String fullStackTrace = DistributedSystemUtil.getStackTrace(e);
                    // The failure is classified by searching the full stack trace text. "duplicate
                    // key" is checked first, so a trace containing both phrases gives 6.
                    if (fullStackTrace.contains("duplicate key"))
                        statusMessage = 6;
                    else if(fullStackTrace.contains("foreign key"))
                        statusMessage = 7;
                    else
                        statusMessage = 2;
                    exceptionMessage = e.getMessage();
                    DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.FAILED, "Collector.Setting.Collection.Exce");
                }
                break;
            case 2:
                try {
                    while ((line = bufferedReader.readLine()) != null) {
                        if ("insertSQLsProcessing=Start".equals(line)) {
                            end = "insertSQLsProcessing=Completed";
                            // Both property caches are reloaded before the match-sync insert, so
                            // it reads current settings for this collector.
                            DistributedSystemProperties.reinitialize();
                            ManagedServerProperties.reinitialize(collectorID);
                            dataRetriever.processInsertsMatchSync(bufferedReader, end, startID, collectorID);
                        }
                        else if ("ADChangesProcessing=Start".equalsIgnoreCase(line))
                        {
                            end = "ADChangesProcessing=Completed";
                            dataRetriever.processInserts(bufferedReader, end, collectorID);
                            discoveryChangesSyncHandler.syncChanges();
                        }
                    }
                    statusMessage = 1;
                    DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.SUCCESS, "Collector.Setting.Collection.Succ");
                } catch (Exception e) {
                    DistributedSystemUtil.log(e);
                    // In sync type 2 the status code stays 1 on failure. The failure is reported
                    // through EXCEPTION_MESSAGE and the FAILED collection status.
                    statusMessage = 1;
                    exceptionMessage = e.getMessage();
                    DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, DistributedSystemConstants.DataCollectionStatus.FAILED, "Collector.Setting.Collection.Exce");
                }
                break;
            default:
                DistributedSystemProperties.LOGGER.log(Level.SEVERE, "AdminServerSyncHandler.processSyncData() : Invalid switch case - {0}", syncType);
                break;
        }
        // Runs after success, after failure and after an unknown sync type alike.
        HostDBHandler.synchronizeNow("Syncing MS changes to Log360");
        return getResponseMessage();
    }
    
    /**
     * Adds every line before the end marker and leaves the marker out. If the stream ends before
     * the marker, it returns the lines read so far without an error.
     */
    private void loadSQLsToList(BufferedReader br, String end, List<String> sqlList) throws IOException {
        String line;
        while ((line = br.readLine()) != null) {
            if (line.equals(end))
                break;
            sqlList.add(line);
        }
    }
}
