/*
 * Collects Salesforce hourly event log files for one file reader. execute first calls
 * eventLogFileIdUpdater, which pages through a Salesforce query for EventLogFile records created
 * after the stored scan time and inserts each record Id as a row of ITSCloudSourcesLogFileTable.
 * execute then reads this reader's stored rows oldest first, downloads each file's CSV body, turns
 * it into JSON objects and feeds them one at a time to a collector adapter built by reflection
 * from the reader's HANDLER_CLASS. Progress inside a file is kept in a cache entry keyed by the
 * reader id, and the fields lastScanTime and currentLastScanTime carry the scan window between the
 * two methods.
 */
package com.calvodex.itsf.common.logcollection.salesforce.eventlog;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.itsf.common.credential.cloudaccounts.salesforce.SalesforceCredentialsManager;
import com.calvodex.itsf.common.logcollection.BaseAccessLogCollector;
import com.calvodex.itsf.common.logcollection.CloudSourcesFileReaderAdapter;
import com.calvodex.itsf.common.logcollection.common.CloudSourcesFileReaderConfig;
import com.calvodex.itsf.common.logcollection.salesforce.SalesforceCommonFileReaderImpl;
import com.calvodex.itsf.common.logcollection.salesforce.SalesforceNameIdResolver;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;
import com.calvodex.itsf.common.util.ADSURLConnectionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.CDL;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <ol>
 * <b>SalesforceEventLogFileReaderImpl</b>
 * <li>Adds the Salesforce event log file IDs into DB using eventLogFileIdUpdater()</li>
 * <li>Reads the logs of each stored log file ID from Salesforce and passes them to the event log collector</li>
 * <li>Deletes the entries from LogFile table once they are read</li>
 * </ol>
 */
public class SalesforceEventLogFileReaderImpl extends SalesforceCommonFileReaderImpl{
    /**
     * The plus signs stand for URL-encoded spaces; eventLogFileIdUpdater appends a formatted date,
     * so only hourly files created after that date are selected.
     */
    private static final String QUERY_EVENTLOGFILE = "SELECT+FIELDS(STANDARD)+FROM+EventLogFile+Where+Interval+=+'Hourly'+and+CreatedDate>+";
    /**
     * REST path prefix; a file id and "/LogFile" are appended to fetch that file's CSV body.
     */
    private static final String EVENTLOGFILE = "/services/data/v55.0/sobjects/EventLogFile/";
    private static final Logger LOGGER = Logger.getLogger(SalesforceEventLogFileReaderImpl.class.getName());
    /**
     * Prefix of the cache key; the reader id is appended so each file reader keeps its own JSON
     * progress entry.
     */
    private static final String CACHE_KEY_SALESFORCE = "SALESFORCE_FILEREADER#";
    /**
     * Scan time handed to updateLogStoreDB at the end of execute; a value of 0 is passed on as
     * null.
     */
    private long lastScanTime;
    /**
     * Holds the lower bound for the query, is then replaced with the time the first query was
     * sent, and is stored as LAST_READ_TIME.
     */
    private Long currentLastScanTime;

    /**
     * <ol>
     *     <b>eventLogFileIdUpdater</b>
     *     <li>Retrieves Salesforce EventLog File IDs created after the last scan time</li>
     *     <li>Follows the paged results and persists the IDs to database</li>
     * </ol>
     *
     */
    public void eventLogFileIdUpdater(String salesforceFileReaderId, String loginAccessToken,String loginInstanceUrl) throws Exception {
        // Null means the first page, which sends the query; later pages follow the URL returned by
        // Salesforce.
        String nextRecordUrl = null;
        String responseBody;
        do{
            try {
                final Properties properties = new Properties();
                final Properties headers = new Properties();
                headers.put("Authorization", "Bearer " + loginAccessToken);
                properties.put("header", headers);
                properties.put("method", "GET");

                String url;
                if (nextRecordUrl == null) {
                    url =  loginInstanceUrl+"/services/data/v54.0/query";
                    // currentLastScanTime must already be set, which execute does from
                    // lastScanTime. It is then moved to now, so the next run queries from the
                    // moment of this request.
                    properties.put("q", QUERY_EVENTLOGFILE + CommonFunctions.getFormatedDate(currentLastScanTime));
                    currentLastScanTime = System.currentTimeMillis();
                }
                else {
                    // nextRecordsUrl is a relative path, so it is joined to the instance URL.
                    url =  loginInstanceUrl + "/" + nextRecordUrl;
                }
                responseBody = ADSURLConnectionUtil.getConnectionResult(url, properties);
                JSONObject responseJSON = new JSONObject(responseBody);

                // A null default makes the do-while loop end on the page that has no
                // nextRecordsUrl.
                nextRecordUrl = responseJSON.optString("nextRecordsUrl", null);
                JSONArray logFiles = responseJSON.getJSONArray("records");
                if (logFiles != null) {
                    final DataObject dataObj = new WritableDataObject();
                    for (int i = 0; i < logFiles.length(); i++) {
                        final JSONObject logFile = logFiles.getJSONObject(i);
                        // Each stored file id gets its own generated UID, which execute later uses
                        // to delete the row.
                        final long uid = (Long) DBUtilHandler.generateUniqueId("ITSCloudSourcesLogFileTable", "UID");
                        Row logFileRow = new Row("ITSCloudSourcesLogFileTable");
                        logFileRow.set("UID", uid);
                        logFileRow.set("FILEREADER_UID", salesforceFileReaderId);
                        logFileRow.set("LOG_FILE", logFile.get("Id"));
                        logFileRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                        dataObj.addRow(logFileRow);
                    }
                    // All rows of one page are inserted together, so earlier pages stay stored if
                    // a later page fails.
                    DBHandler.getPersistenceObject().add(dataObj);
                }
            }catch (Exception e){
                LOGGER.log(Level.SEVERE, "Error adding Salesforce Event Log File IDs", e);
                // On any failure lastScanTime takes currentLastScanTime and the exception is
                // rethrown, which ends paging and propagates into execute.
                lastScanTime = currentLastScanTime;
                throw e;
            }
        }while(nextRecordUrl != null);
    }

    /**
     * <ol>
     *     <b>execute</b>
     *     <li>core method of this class</li>
     * </ol>
     *
     */
    @Override
    public void execute(JSONObject taskParams) throws Exception {
        // Stays null when absent; it is later raised to the largest message time the collector
        // returns.
        Long lastMsgTime = taskParams.has("lastMsgTime") ? Long.valueOf(taskParams.get("lastMsgTime").toString()) : null;
        String hostId = taskParams.get("hostId").toString();
        //Time limit is the scheduled start time plus two minutes
        final Calendar defaultTimeLimitCalendar = Calendar.getInstance();
        // Without a scheduled start time the limit is counted from now; for example, a start time
        // of 10:00 gives a limit of 10:02.
        defaultTimeLimitCalendar.setTimeInMillis(taskParams.optLong("scheduleStartTimeInMillis", System.currentTimeMillis()));
        defaultTimeLimitCalendar.add(Calendar.MINUTE, 2);

        // Starts as FAILURE and changes only on full success, on the time limit, on a name lookup
        // failure (SUCCESS) or on failed validation (null).
        Integer collectionStatus = LogCollectionStatus.FAILURE.getStatus();
        String cloudAccountName = taskParams.getString("displayName");

        final String salesforceFileReaderId = taskParams.getString("salesforceFileReaderId");

        // 0 is the EQUAL comparator
        DataObject fileReaderDO = DBHandler.getPersistenceObject().get(
                "ITSCloudSourcesLogFileReader",
                new Criteria(
                        Column.getColumn("ITSCloudSourcesLogFileReader", "UID"),
                        salesforceFileReaderId,
                        0
                )
        );
        // The reader row supplies HANDLER_CLASS, the class of the collector that parses each line.
        Row sfRow = fileReaderDO.getFirstRow("ITSCloudSourcesLogFileReader");
        WhitelistedReflectionHandler cloudsourcesFileReaderReflectionHandler = new WhitelistedReflectionHandler();
        // The class name is resolved through WhitelistedReflectionHandler together with the
        // BaseAccessLogCollector and CloudSourcesFileReaderAdapter names, and the new instance is
        // cast to the adapter type.
        cloudsourcesFileReaderReflectionHandler.forName(sfRow.get("HANDLER_CLASS").toString(),BaseAccessLogCollector.class.getName(),CloudSourcesFileReaderAdapter.class.getName());
        CloudSourcesFileReaderAdapter cloudSourcesFileReaderAdapter = (CloudSourcesFileReaderAdapter) cloudsourcesFileReaderReflectionHandler.newInstance();
        lastScanTime = Long.parseLong(taskParams.getString("lastScanTime"));
        Object cacheObj = CacheHandler.get(CACHE_KEY_SALESFORCE + salesforceFileReaderId);
        JSONObject cacheJson = cacheObj == null ? new JSONObject() : new JSONObject(cacheObj.toString());
        // -1 means no line has been processed, so the line loop starts at index 0; a cached value
        // of 41 resumes at 42.
        Integer linesProcessed = cacheJson.optInt("linesProcessed", -1);
        String fileIDCache = cacheJson.optString("fileID", null);
        // Seeds the lower bound that eventLogFileIdUpdater puts into its query.
        currentLastScanTime = lastScanTime;

        SalesforceCredentialsManager sfCredManager = new SalesforceCredentialsManager(taskParams.getString("cloudAccountId"));
        String cloudAccountId = sfCredManager.getCloudAccountID();

        final CloudSourcesFileReaderConfig cloudSourcesFileReaderConfig = new CloudSourcesFileReaderConfig(taskParams.getString("source"), cloudAccountId, cloudAccountName, null, sfCredManager);
        final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSCloudSourcesLogFileTable"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ITSCloudSourcesLogFileTable", "FILEREADER_UID"), salesforceFileReaderId, 0));
        selectQuery.addSelectColumn(Column.getColumn("ITSCloudSourcesLogFileTable", "FILEREADER_UID"));
        selectQuery.addSelectColumn(Column.getColumn("ITSCloudSourcesLogFileTable", "LOG_FILE"));
        selectQuery.addSelectColumn(Column.getColumn("ITSCloudSourcesLogFileTable", "UID"));
        // Ascending order puts the oldest file ids first, which the skip-to-cached-file step
        // relies on.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ITSCloudSourcesLogFileTable", "LAST_UPDATED_TIME"), true));
        DataObject logFileTableDO = null;
        List<Long> logFileUIDList = new ArrayList<Long>();
        // init runs before the try, so a failure here skips both finally blocks.
        cloudSourcesFileReaderAdapter.init(cloudSourcesFileReaderConfig, taskParams);
        try {
            final String loginAccessToken = sfCredManager.getLoginAccessToken();
            String loginInstanceUrl = sfCredManager.getLoginInstanceUrl();
            try {
                // New ids are inserted before the select runs, so this run also reads them.
                eventLogFileIdUpdater(salesforceFileReaderId,loginAccessToken,loginInstanceUrl);
                logFileTableDO = DBHandler.getPersistenceObject().get(selectQuery);
                Iterator<?> logFileIterator = logFileTableDO.getRows("ITSCloudSourcesLogFileTable");
                if(!cloudSourcesFileReaderAdapter.validateAndUpdateStatus()) {
                    LOGGER.log(Level.SEVERE, "Exception in validating Salesforce cloud account keys. Stopping current process");
                    // A null status is recorded when validation fails; the return still runs both
                    // finally blocks.
                    collectionStatus = null;
                    return;
                }
                while(logFileIterator.hasNext()) {
                    //Stop the process once the time limit is exceeded
                    if(System.currentTimeMillis() > defaultTimeLimitCalendar.getTimeInMillis()) {
                        // Once past the limit the status becomes CONTINUOUS_SCANNING and the
                        // exception ends the loop; the inner finally still deletes the rows
                        // already queued.
                        collectionStatus = LogCollectionStatus.CONTINUOUS_SCANNING.getStatus();
                        lastScanTime = currentLastScanTime;
                        throw new RuntimeException("SalesforceEventLogFileReaderImpl: Stopping the current process");
                    }

                    Row logFileRow = (Row) logFileIterator.next();
                    // Consume rows till the last Event Log File which have been read previously
                    if(fileIDCache != null) {
                        // Each row before the one whose LOG_FILE equals the cached id is queued
                        // for deletion without being read; the loop also stops at the final row,
                        // which is then read even if it does not match.
                        while (logFileIterator.hasNext() && !logFileRow.get("LOG_FILE").toString().equals(fileIDCache)) {
                            logFileUIDList.add((Long) logFileRow.get("UID"));
                            logFileRow = (Row) logFileIterator.next();
                        }
                    }
                    String logFileID = logFileRow.get("LOG_FILE").toString();
                    final String url = loginInstanceUrl + EVENTLOGFILE+logFileID+"/LogFile";

                    final Properties properties = new Properties();
                    final Properties headers = new Properties();
                    headers.put("Authorization", "Bearer " + loginAccessToken);
                    properties.put("header", headers);
                    properties.put("method", "GET");
                    // The body is CSV text, not JSON.
                    String responseBody = ADSURLConnectionUtil.getConnectionResult(url, properties);
                    try{
                        // CDL takes the first CSV line as field names and turns each later line
                        // into an object; a JSONException is logged and the row is still queued
                        // for deletion.
                        JSONArray responseJsonArray = CDL.toJSONArray(responseBody);
                        // If preAction refuses, the method returns and both finally blocks still
                        // run.
                        if(!cloudSourcesFileReaderAdapter.preAction(salesforceFileReaderId)){
                            LOGGER.log(Level.SEVERE,"SalesforceEventLogFileReaderImpl: Exception in preaction");
                            return;
                        }
                        HashMap<String,String> nameIdMap = new HashMap<>();
                        try {
                            // Both lookups fill the same nameIdMap, first for users and then for
                            // reports, before the collector receives it.
                            SalesforceNameIdResolver.chunkWiseDBMappingLookUp(responseJsonArray, hostId, sfCredManager, "USER", nameIdMap,taskParams.get("userConfigId").toString());
                            SalesforceNameIdResolver.chunkWiseDBMappingLookUp(responseJsonArray, hostId, sfCredManager, "REPORT", nameIdMap,taskParams.get("reportConfigId").toString());
                        }catch (Exception e){
                            // A lookup failure rolls currentLastScanTime back to lastScanTime and
                            // records SUCCESS before rethrowing.
                            currentLastScanTime = lastScanTime;
                            collectionStatus = LogCollectionStatus.SUCCESS.getStatus();
                            throw e;
                        }
                        ((SalesforceEventLogCollector)cloudSourcesFileReaderAdapter).loadNameIDMap(nameIdMap);
                        // The same starting offset taken from the cache is applied to every file
                        // read in this run.
                        for(int i = linesProcessed+1; i < responseJsonArray.length(); i++) {
                            JSONObject line = responseJsonArray.getJSONObject(i);
                            Long currentlastMsgTime = cloudSourcesFileReaderAdapter.process(line.toString());
                            // Keeps the largest message time returned so far, ignoring null
                            // results.
                            if (currentlastMsgTime != null && (lastMsgTime == null || currentlastMsgTime > lastMsgTime)) {
                                lastMsgTime = currentlastMsgTime;
                            }
                            //Update cache once the collector has flushed its messages
                            if(cloudSourcesFileReaderAdapter.isFlushed()) {
                                // Progress is cached only after the collector reports a flush, so
                                // a resumed run does not skip lines that were never flushed.
                                cacheJson.put("linesProcessed", i);
                                cacheJson.put("fileId", logFileID);
                                CacheHandler.put(CACHE_KEY_SALESFORCE + salesforceFileReaderId, cacheJson.toString());
                            }
                        }
                    }
                    catch (JSONException jsonException){
                        LOGGER.log(Level.SEVERE, logFileID+": LogFile ID is not available", jsonException);
                    }
                    // A file's row is queued for deletion only after all its lines are passed on
                    // or its body failed to parse.
                    logFileUIDList.add((Long) logFileRow.get("UID"));
                }
                collectionStatus = LogCollectionStatus.SUCCESS.getStatus();
                // On full success the scan time becomes the query time recorded by
                // eventLogFileIdUpdater.
                lastScanTime = currentLastScanTime;
            } finally {
                //delete the log file IDs scanned (8 is the IN comparator)
                if(cloudSourcesFileReaderAdapter.postAction()) {
                    if(logFileTableDO != null) {
                        // Deletes the rows whose UID is in the queued list, then writes the change
                        // back to the database.
                        logFileTableDO.deleteRows("ITSCloudSourcesLogFileTable", new Criteria(Column.getColumn("ITSCloudSourcesLogFileTable", "UID"), logFileUIDList.toArray(), 8));
                        DBHandler.getPersistenceObject().update(logFileTableDO);
                    }
                    CacheHandler.removeCache(CACHE_KEY_SALESFORCE + salesforceFileReaderId);
                }
            }
        }finally {
            // A lastScanTime of 0 is passed as null.
            cloudSourcesFileReaderAdapter.updateLogStoreDB(collectionStatus, lastScanTime == 0 ? null : lastScanTime, lastMsgTime);
            // LAST_READ_TIME receives currentLastScanTime, which may be the new query time or the
            // rolled-back value.
            LogStoreUtil.updateStoreConfigParam(taskParams.get("collectionConfigId").toString(), new String[]{"LAST_READ_TIME"}, new Object[]{currentLastScanTime}, false);
        }
    }
}
