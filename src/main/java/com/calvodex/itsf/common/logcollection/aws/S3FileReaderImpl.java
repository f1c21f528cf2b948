/*
 * Runs as a scheduled log collector that reads log objects from an S3 bucket and passes each line
 * to a handler adapter. preActions decides whether a task applies and copies the store settings it
 * needs into the task params. execute then lists the objects under each sub-prefix recorded for
 * the reader, starting after the last file read, and streams each one line by line (gzip-decoded
 * where needed) into the adapter. Progress lives in two places. A cache entry keyed by reader id
 * holds the object and line count at the last flush, and ITSAWSS3LogFileTable rows hold the last
 * file read per sub-prefix. Static helpers create, reschedule, enable, disable and delete readers
 * and write those progress rows.
 */
package com.calvodex.itsf.common.logcollection.aws;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialsManager;
import com.calvodex.itsf.common.io.file.FileHandler;
import com.calvodex.itsf.common.logcollection.BaseAccessLogCollector;
import com.calvodex.itsf.common.logcollection.CloudSourcesFileReaderAdapter;
import com.calvodex.itsf.common.logcollection.common.CloudSourcesFileReaderConfig;
import com.calvodex.itsf.common.logcollection.logcollector.jdk.BaseJDKLCollector;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.schedule.ScheduleManager;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.proxy.AWSProxySetup;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.PropertyHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogCollectionStatus;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.logstore.LogStoreUtil;
import com.calvodex.itsf.common.util.RowHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class S3FileReaderImpl extends BaseJDKLCollector {
    private final static Logger LOGGER = Logger.getLogger(S3FileReaderImpl.class.getName());
    public final static int DEFAULT_LOG_READ_INTERVAL = 10;
    /**
     * Retry delay in minutes: addNewFileReader uses it as the schedule RETRY_TIME, and
     * updateFileReader passes it to updatePeriodicSchedule.
     */
    public final static int RETRY_LOG_READ_INTERVAL = 3;
    /**
     * Passed as FAIL_MAX_COUNT when addNewFileReader creates a schedule.
     */
    public final static int MAX_FAIL_COUNT = 450;
    /**
     * Prefix joined with the reader id to form the cache key for partial-read progress; execute
     * removes that entry only when postAction succeeds.
     */
    private final static String CACHE_KEY = "AWS_S3FILEREADER#"; //No I18N
    
    /**
     * Returns true for every format other than CloudTrail; for CloudTrail it returns true only
     * when the store's DATASOURCE_TYPE is the S3-bucket type. When it returns true, it copies the
     * account, reader, source and trail settings for the task's collectionConfigId into
     * taskParams, where execute and the adapter read them.
     */
    @Override
    public boolean preActions(Long scheduleId, DataObject dataObject, JSONObject taskParams) throws Exception {
        if (!LogFormats.AWS_CLOUD_TRAIL.getFormatID().equals(dataObject.getFirstRow("ELAConfiguredLogFormats").get("FORMAT_ID")) ||
                "S3 Bucket for Cloudtrail".equals(LogStoreUtil.getStoreConfigParam(dataObject, taskParams.get("collectionConfigId").toString(), "DATASOURCE_TYPE"))) {//No I18N
            taskParams.put("cloudAccountId", LogStoreUtil.getStoreConfigParam(dataObject, taskParams.get("collectionConfigId").toString(), "CLOUD_ACCOUNT_UID"));//No I18N
            taskParams.put("s3FileReaderId", LogStoreUtil.getStoreConfigParam(dataObject, taskParams.get("collectionConfigId").toString(), "FILE_READER_UID"));//No I18N
            taskParams.put("source", LogStoreUtil.getStoreConfigParam(dataObject, taskParams.get("collectionConfigId").toString(), "SOURCE"));//No I18N

            taskParams.put("trailARN",
                    LogStoreUtil.getStoreConfigParam(dataObject, taskParams.get("collectionConfigId").toString(), "TRAIL_ARN"));
            return true;
        }
        return false;
    }

    /**
     * For each ITSAWSS3LogFileTable row of the reader, lists objects after that row's
     * LAST_LOG_FILE and reads them until a time cutoff is reached, the listing ends, or the
     * adapter asks to stop. The outer finally always runs postAction and updateLogStoreDB,
     * whatever way the run ends.
     */
    @Override
    public void execute(JSONObject taskParams) throws Exception {
        // Stays null until the adapter returns a message time earlier than the cutoff; it is
        // passed to updateLogStoreDB as the last message time.
        Long lastMsgTime = null;
        // Starts as FAILURE, so any exception that escapes leaves FAILURE as the reported status.
        // The only exceptions are the CONTINUOUS_SCANNING path, and a failed validation, which
        // sets it to null.
        Integer collectionStatus = LogCollectionStatus.FAILURE.getStatus();
        long lastScanTime = System.currentTimeMillis();
        
        String cloudAccountName = taskParams.getString("displayName");
        String s3FileReaderId = taskParams.get("s3FileReaderId").toString();
        // A null value means no size limit; it is checked only for objects that are gunzipped
        // here.
        Integer s3GzipMaxFileSize = PropertyHandler.getInstance().getAWSS3GzipMaxFileSize();
        LOGGER.log(Level.INFO, "Starting to read S3 File for s3FileReaderId: {0} with maxfile size : {1}", new Object[]{s3FileReaderId, s3GzipMaxFileSize}); //No I18N        
        // Progress entries (SUB_PREFIX, LAST_LOG_FILE, sometimes LAST_READ_TIME) that are waiting
        // to be written by updateLogFileTable.
        JSONArray flushedLogFiles = new JSONArray();
        
        //Cache
        Object cacheObj = CacheHandler.get(CACHE_KEY + s3FileReaderId);
        // The cached JSON holds "name" (log-file UID joined with the object ETag) and
        // "linesProcessed". It lets a rerun skip lines of an object that were already delivered
        // before a flush.
        JSONObject cacheJson = cacheObj == null ? new JSONObject() : new JSONObject(cacheObj.toString());

        //Get all log prefixes processed for current s3 file reader
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ITSAWSS3LogFileTable"));
        selectQuery.addJoin(new Join("ITSAWSS3LogFileTable", "ITSAWSS3FileReader", new String[]{"S3_FILEREADER_UID"}, new String[]{"UID"}, 2)); //No I18N
        selectQuery.setCriteria(new Criteria(Column.getColumn("ITSAWSS3LogFileTable", "S3_FILEREADER_UID"), s3FileReaderId, 0)); //No I18N
        selectQuery.addSelectColumn(Column.getColumn(null, "*")); //No I18N
        // Rows come back ordered by LAST_READ_TIME, so the sub-prefixes are processed in that
        // order.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ITSAWSS3LogFileTable", "LAST_READ_TIME"), true)); //No I18N

        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        Iterator logFileIterator = dataObject.getRows("ITSAWSS3LogFileTable"); //No I18N

        //Get S3 File Reader details
        String target = (String) dataObject.getFirstRow("ITSAWSS3FileReader").get("TARGET"); //No I18N
        String logPrefix = (String) dataObject.getFirstRow("ITSAWSS3FileReader").get("PREFIX"); //No I18N
        String bucketLocation = (String) dataObject.getFirstRow("ITSAWSS3FileReader").get("REGION"); //No I18N
        
        WhitelistedReflectionHandler whitelistedReflectionHandler = new WhitelistedReflectionHandler();
        // The handler class name stored on the reader row is resolved through
        // WhitelistedReflectionHandler along with the two class names given. The new instance is
        // cast to CloudSourcesFileReaderAdapter, which receives every line read.
        whitelistedReflectionHandler.forName((String)dataObject.getFirstRow("ITSAWSS3FileReader").get("HANDLER_CLASS"), BaseAccessLogCollector.class.getName(), CloudSourcesFileReaderAdapter.class.getName());//No I18N
        CloudSourcesFileReaderAdapter cloudSourcesFileReaderAdapter = (CloudSourcesFileReaderAdapter) whitelistedReflectionHandler.newInstance();

        // credentialsManager comes from the superclass; this code needs it to be an
        // AWSCredentialsManager for the account id and keys.
        AWSCredentialsManager awsCredentialsManager = (AWSCredentialsManager) credentialsManager;
        CloudSourcesFileReaderConfig cloudSourcesFileReaderConfig = new CloudSourcesFileReaderConfig(taskParams.getString("source"), awsCredentialsManager.getAccountID(), cloudAccountName, bucketLocation, awsCredentialsManager);
        
        try {
            cloudSourcesFileReaderAdapter.init(cloudSourcesFileReaderConfig, taskParams);
             
            // A failed validation returns early with a null status. The finally block still runs
            // postAction and updateLogStoreDB, and it passes the null status along.
            if (!cloudSourcesFileReaderAdapter.validateAndUpdateStatus()) {
                LOGGER.log(Level.SEVERE, "Exception in validating cloud account keys. Stopping current process"); //No I18N
                collectionStatus = null;
                return;
            }

            //Create S3 Client
            AWSProxySetup proxyObj = new AWSProxySetup();
            // This may return null; the client then keeps the SDK's default configuration, because
            // it is applied only when present.
            ClientConfiguration clientConfiguration = proxyObj.awsProxySettings();

            AWSCredentials awsCred = awsCredentialsManager.getAWSCredentials();
            AmazonS3ClientBuilder s3ClientBuilder = AmazonS3ClientBuilder.standard().withRegion(bucketLocation).withCredentials(new AWSStaticCredentialsProvider(awsCred));

            if (clientConfiguration != null) {
                s3ClientBuilder.withClientConfiguration(clientConfiguration);
            }
            AmazonS3 s3client = s3ClientBuilder.build();
            
            // One request object is reused for every sub-prefix; prefix, start-after key and
            // continuation token are overwritten as the loops go on.
            ListObjectsV2Request objRequest = new ListObjectsV2Request().withBucketName(target);
            // Cutoff is the scheduled start time (or now if the params lack one) plus two minutes.
            // For example, a start at 09:00:00 gives 09:02:00. Objects modified after it end the
            // listing, and passing it in wall-clock time ends the run.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(taskParams.optLong("scheduleStartTimeInMillis", System.currentTimeMillis()));
            calendar.add(Calendar.MINUTE, 2);
            
            while (logFileIterator.hasNext()) {
                Row row = (Row) logFileIterator.next();
                String logFileId = row.get("UID").toString();
                // The listing prefix is the reader PREFIX followed by the row's SUB_PREFIX, e.g.
                // "logs/" + "app/" gives "logs/app/".
                objRequest.withPrefix(logPrefix + row.get("SUB_PREFIX"));
                // S3 lists keys in ascending key order, so starting after the stored key resumes
                // just past the last file fully read for this sub-prefix.
                objRequest.setStartAfter(row.get("LAST_LOG_FILE").toString());
                // Key of the latest object read to its end that has not yet been queued for
                // saving.
                String lastLogFileRead = null;
                try {
                    ListObjectsV2Result result;
                    boolean stopReading = false;
                    do {
                        long debugTime = System.currentTimeMillis();
                        result = s3client.listObjectsV2(objRequest);
                        LOGGER.log(Level.INFO, "Debug::S3Client:listObjects timetaken - {0} ms", new Object[]{(System.currentTimeMillis()-debugTime)});
                        try {
                            // Walks the objects on the current listing page.
                            for (int i = 0; i < result.getKeyCount(); i++) {
                                S3ObjectSummary objectSummary = result.getObjectSummaries().get(i);
                                // Reaching an object modified after the cutoff ends this
                                // sub-prefix: the for loop breaks, and stopReading ends the paging
                                // loop once the page's finally has run.
                                if (objectSummary.getLastModified().after(calendar.getTime())) {
                                    stopReading = true;
                                    break;
                                } else if (System.currentTimeMillis() > calendar.getTimeInMillis()) {
                                    collectionStatus = LogCollectionStatus.CONTINUOUS_SCANNING.getStatus();
                                    throw new RuntimeException("S3FileReaderImpl: Stopping the current process");
                                }

                                // A false result from the adapter ends the run at once with status
                                // still FAILURE; the finally blocks still save what was read.
                                if (!cloudSourcesFileReaderAdapter.preAction(s3FileReaderId)) {
                                    LOGGER.log(Level.SEVERE, "S3FileReaderImpl: Exception in preaction"); //No I18N                                    
                                    return;
                                }
                                debugTime = System.currentTimeMillis();
                                S3Object fileObj = s3client.getObject(new GetObjectRequest(target, objectSummary.getKey()));
                                LOGGER.log(Level.INFO, "Debug::S3Client:getObject timetaken - {0} ms for Etag - {1} with meta : {2}", new Object[]{(System.currentTimeMillis()-debugTime), objectSummary.getETag(), fileObj.getObjectMetadata()});
                                
                                BufferedReader fileIn;
                                // A .gz key that contains "CloudTrail" but has no gzip
                                // content-encoding is read as plain text. Every other .gz object
                                // is decompressed here, after the optional size limit is checked.
                                if ("gz".equals(FileHandler.getFileExtension(fileObj.getKey()))) { //No I18N
                                    if(fileObj.getKey().contains("CloudTrail") && !"gzip".equals(fileObj.getObjectMetadata().getContentEncoding())) {
                                        S3ObjectInputStream inputStream = fileObj.getObjectContent();
                                        fileIn  = new BufferedReader(new InputStreamReader(inputStream));   
                                    } else {
                                        if (s3GzipMaxFileSize != null && (objectSummary.getSize() > s3GzipMaxFileSize)) {
                                            LOGGER.log(Level.SEVERE,"AWS S3 Gzip Max file size restriction reached for : {0}",objectSummary);
                                            // The oversized object is skipped and never sets
                                            // lastLogFileRead, so only a later object's key moves
                                            // the saved position past it.
                                            continue;
                                        }

                                        fileIn = new BufferedReader(new InputStreamReader(new GZIPInputStream(fileObj.getObjectContent())));
                                    }
                                } else {
                                    S3ObjectInputStream inputStream = fileObj.getObjectContent();
                                    fileIn  = new BufferedReader(new InputStreamReader(inputStream)); 
                                }

                                int noOfLinesProcessed = 0;
                                // A cached count applies only when the cache names this same
                                // log-file row and object ETag; otherwise it is null and every
                                // line is processed.
                                Integer flushedLines = (logFileId + objectSummary.getETag()).equals(cacheJson.opt("name")) ? cacheJson.optInt("linesProcessed") : null;
                                try {
                                    String line;
                                    while ((line = fileIn.readLine()) != null) {
                                        // With a cached count of 3, lines read while the counter
                                        // is 0 to 3 are skipped, and the adapter sees lines from
                                        // counter value 4 on.
                                        if (flushedLines == null || flushedLines < noOfLinesProcessed) {
                                            Long msgTime = cloudSourcesFileReaderAdapter.process(line);
                                            // Tracks the largest message time before the cutoff;
                                            // null times and later times are ignored.
                                            if (msgTime != null && msgTime < calendar.getTimeInMillis() && (lastMsgTime == null || msgTime > lastMsgTime)) {
                                                lastMsgTime = msgTime;
                                            }
                                        }

                                        noOfLinesProcessed++;
                                        // When the adapter reports a flush, the current line count
                                        // is cached, the previous completed object is queued, and
                                        // the pending entries are written. The deadline is then
                                        // checked, so a stop can happen only at a point whose
                                        // progress is already saved.
                                        if (cloudSourcesFileReaderAdapter.isFlushed()) {
                                            //Cache
                                            cacheJson.put("name", logFileId + objectSummary.getETag()); //No I18N
                                            cacheJson.put("linesProcessed", noOfLinesProcessed); //No I18N 
                                            CacheHandler.put(CACHE_KEY + s3FileReaderId, cacheJson.toString());

                                            // Entries queued here carry no LAST_READ_TIME, so
                                            // updateLogFileTable writes null to that column for
                                            // them.
                                            if(lastLogFileRead!=null){
                                               JSONObject logFile = new JSONObject();
                                               logFile.put("SUB_PREFIX",row.get("SUB_PREFIX")); //No I18N
                                               logFile.put("LAST_LOG_FILE",lastLogFileRead); //No I18N
                                               flushedLogFiles.put(logFile);
                                               lastLogFileRead = null;
                                           }

                                            //Update LogfileTable
                                            if (flushedLogFiles.length() > 0 && updateLogFileTable(s3FileReaderId, flushedLogFiles)) {
                                                flushedLogFiles = new JSONArray();
                                            }                                            
                                            // Unlike the check before each object, this stop does
                                            // not set CONTINUOUS_SCANNING, so the reported status
                                            // stays whatever it was.
                                            if (System.currentTimeMillis() > calendar.getTimeInMillis()) {
                                                throw new RuntimeException("S3FileReaderImpl: Stopping the current process");
                                            }
                                        }
                                    }
                                    // The key is recorded only after the whole object has been
                                    // read without an exception.
                                    lastLogFileRead = objectSummary.getKey();
                                    
                                    } finally {
                                        fileIn.close();
                                    }
                                }
                            } finally {
                                // Runs after every listing page, even when a page ends with an
                                // exception, and queues the last completed key with the current
                                // time. lastLogFileRead is not cleared here, so later pages can
                                // queue the same key again. Entries are matched by SUB_PREFIX when
                                // written, so repeats update the same row.
                                LOGGER.log(Level.INFO, "Completed reading s3 objects for Log File Id : {0}, s3FileReaderId : {1} with last message time : {2}", new Object[]{logFileId, s3FileReaderId, lastMsgTime});
                                if(lastLogFileRead!=null){
                                    JSONObject logFile = new JSONObject();
                                    logFile.put("SUB_PREFIX",row.get("SUB_PREFIX")); //No I18N
                                    logFile.put("LAST_LOG_FILE",lastLogFileRead); //No I18N
                                    logFile.put("LAST_READ_TIME", System.currentTimeMillis());
                                    flushedLogFiles.put(logFile);
                                }
                            }
                            // Taken from the page just read, so the next listObjectsV2 call in the
                            // loop continues from where this page ended.
                            objRequest.setContinuationToken(result.getNextContinuationToken());
                    } while (result.isTruncated() && !stopReading);
                } catch (AmazonS3Exception s3ex) {
                    // S3 errors end only the current sub-prefix: the adapter gets the error code,
                    // and the loop moves on to the next row.
                    LOGGER.log(Level.SEVERE, "AmazonS3Exception While Reading S3 File", s3ex); //No I18N
                    cloudSourcesFileReaderAdapter.handleException(s3ex.getErrorCode());
                }
            }
            // Reached only when every row finished without an exception escaping.
            collectionStatus = LogCollectionStatus.SUCCESS.getStatus();
        } finally {
            // Pending progress is written and the partial-read cache dropped only when postAction
            // succeeds. Otherwise the cache is kept, so a rerun can skip lines it already
            // delivered.
            if (cloudSourcesFileReaderAdapter.postAction()) {
                if (flushedLogFiles.length() > 0) {
                    updateLogFileTable(s3FileReaderId, flushedLogFiles);
                }
                CacheHandler.removeCache(CACHE_KEY + s3FileReaderId);
            } else {
                LOGGER.log(Level.SEVERE, "S3FileReaderImpl: Exception in postaction"); //No I18N 
            }
            // Always called with the final status and the scan start time, including after early
            // returns and exceptions.
            cloudSourcesFileReaderAdapter.updateLogStoreDB(collectionStatus, lastScanTime, lastMsgTime);
            LOGGER.log(Level.INFO, "Debugger:: {0} ms Time taken to read S3file for s3FileReaderId : {1} with last message time : {2}", new Object[]{System.currentTimeMillis() - lastScanTime, s3FileReaderId, lastMsgTime});
        }
        
    }
    
    /**
     * Creates a new periodic schedule (interval from INTERVAL in minutes, retry every
     * RETRY_LOG_READ_INTERVAL minutes, runs at once), or gets schedule details from the
     * cloud-sources adapter. Only when the result's JobCreated is true does it insert the reader
     * row and its log-file rows in one add; the returned JSON then also carries S3FileReaderId.
     */
    public static JSONObject addNewFileReader(JSONObject tableValues, boolean createSchedule) throws Exception {
        JSONObject result;
        long s3FileReaderId = (long) DBUtilHandler.generateUniqueId("ITSAWSS3FileReader", "UID"); //No I18N
        JSONArray logFiles = tableValues.optJSONArray("logFiles");//No I18N
        
        if (createSchedule) {
            JSONObject params = new JSONObject();
            params.put("scheduleType", "PERIODIC_SCHEDULE");//No I18N
            params.put("SCHEDULE_NAME", "S3FileReader_" + s3FileReaderId);  //No I18N
            params.put("SCHEDULE_CLASS", ObjectFactory.getImplClass("LOG_COLLECTOR"));
            params.put("THREAD_POOL", tableValues.getString("THREAD_POOL"));
            params.put("MODULE", tableValues.getString("MODULE")); //No I18N
            params.put("TIME", new JSONObject().put("MINUTES", tableValues.get("INTERVAL")));
            params.put("RETRY_TIME", new JSONObject().put("MINUTES", RETRY_LOG_READ_INTERVAL)); //No I18N
            params.put("FREQUENCY", 5);
            params.put("FAIL_MAX_COUNT", MAX_FAIL_COUNT);
            params.put("EXECUTE_IMMEDIATELY", true);
            
            result = ScheduleManager.addSchedule(params);

        } else {
            result = ImplProvider.getCloudSourcesAdapter().getScheduleDetails(tableValues);
        }
        
        // org.json getBoolean throws when the key is absent, so both schedule paths must report
        // JobCreated.
        if (result.getBoolean("JobCreated")) {
            Long scheduleId = result.getLong("ScheduleId");
            
            DataObject dataObj = new WritableDataObject();
            Row s3Row = new Row("ITSAWSS3FileReader"); //No I18N
            s3Row.set("UID", s3FileReaderId);
            s3Row.set("SCHEDULE_ID", scheduleId);
            s3Row.set("AWS_ACCOUNT_UID", tableValues.get("AWS_ACCOUNT_UID")); //No I18N
            s3Row.set("HANDLER_CLASS", tableValues.get("HANDLER_CLASS"));//No I18N
            s3Row.set("TARGET", tableValues.get("TARGET")); //No I18N
            s3Row.set("PREFIX", tableValues.get("PREFIX")); //No I18N
            s3Row.set("REGION", tableValues.get("REGION")); //No I18N
            s3Row.set("INTERVAL", tableValues.get("INTERVAL")); //No I18N
            dataObj.addRow(s3Row);
            
            // Each given entry becomes a progress row holding its SUB_PREFIX and LAST_LOG_FILE.
            if (logFiles != null) {
                for (int i = 0; i < logFiles.length(); i++) {
                    JSONObject logFile = logFiles.getJSONObject(i);
                    Row logFileRow = new Row("ITSAWSS3LogFileTable");//No I18N
                    logFileRow.set("S3_FILEREADER_UID", s3FileReaderId); //No I18N
                    logFileRow.set("SUB_PREFIX", logFile.get("SUB_PREFIX"));//No I18N
                    logFileRow.set("LAST_LOG_FILE", logFile.get("LAST_LOG_FILE")); //No I18N
                    dataObj.addRow(logFileRow);
                }
            } else {
                // With no entries, one row with an empty sub-prefix is created, so listing covers
                // the whole reader PREFIX from the start.
                Row logFileRow = new Row("ITSAWSS3LogFileTable");//No I18N
                logFileRow.set("S3_FILEREADER_UID", s3FileReaderId); //No I18N
                logFileRow.set("SUB_PREFIX", "");//No I18N
                logFileRow.set("LAST_LOG_FILE", null); //No I18N
                dataObj.addRow(logFileRow);
            }

            DBHandler.getPersistenceObject().add(dataObj);
            result.put("S3FileReaderId", s3FileReaderId);
        }
        return result;
    }
    
    /**
     * Reschedules first and stores the new interval only when the reader row exists and the
     * schedule update returns true. The interval is kept in minutes, e.g. 2 hours 15 minutes gives
     * 135.
     */
    public static boolean updateFileReader(String fileReaderId, int hours, int minutes) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ITSAWSS3FileReader", "UID"), fileReaderId, 0);  //No I18N
        
        DataObject dataObject = DBHandler.getPersistenceObject().get("ITSAWSS3FileReader", criteria);
        Row s3Row = dataObject.getFirstRow("ITSAWSS3FileReader");
        if (s3Row != null && ScheduleManager.updatePeriodicSchedule(hours, minutes, (Long) s3Row.get("SCHEDULE_ID"), PropertyHandler.getInstance().getThreadPool(DeviceCategory.AWS.getCategoryName()), RETRY_LOG_READ_INTERVAL)) {
            s3Row.set("INTERVAL", (hours * 60) + minutes); //No I18N
            dataObject.updateRow(s3Row);
            DBHandler.getPersistenceObject().update(dataObject);
            return true;
        }
        return false;
    }
    
    /**
     * With doDeleteSchedule, the reader's schedule is removed before its row is deleted; a missing
     * row skips the schedule step. The method returns true unless a call throws.
     */
    public static boolean deleteFileReader(String fileReaderId, boolean doDeleteSchedule) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("ITSAWSS3FileReader", "UID"), fileReaderId, 0); //No I18N
        LOGGER.log(Level.INFO,"Deleting File Reader for fileReaderId : {0}, doDeleteSchedule : {1}", new Object[]{fileReaderId,doDeleteSchedule});
        if (doDeleteSchedule) {
            Row s3Row = DBHandler.getPersistenceObject().get("ITSAWSS3FileReader", criteria).getFirstRow("ITSAWSS3FileReader"); //No I18N
            if (s3Row != null) {
                ScheduleManager.deleteSchedule(new JSONArray().put(s3Row.get("SCHEDULE_ID")));
            }
        }
        DBHandler.getPersistenceObject().delete(criteria);
        return true;
        
    }
    
    /**
     * Returns the schedule manager's result, or false when no reader row has this id.
     */
    public static boolean enableFileReader(String fileReaderId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ITSAWSS3FileReader", "UID"), fileReaderId, 0); //No I18N
        Row s3Row = DBHandler.getPersistenceObject().get("ITSAWSS3FileReader", criteria).getFirstRow("ITSAWSS3FileReader"); //No I18N
        if (s3Row != null) {
            return ScheduleManager.enableSchedule((Long) s3Row.get("SCHEDULE_ID"));
        }
        return false;
    }
    
    /**
     * Returns the schedule manager's result, or false when no reader row has this id.
     */
    public static boolean disableFileReader(String fileReaderId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ITSAWSS3FileReader", "UID"), fileReaderId, 0); //No I18N
        Row s3Row = DBHandler.getPersistenceObject().get("ITSAWSS3FileReader", criteria).getFirstRow("ITSAWSS3FileReader"); //No I18N
        if (s3Row != null) {
            return ScheduleManager.disableSchedule((Long) s3Row.get("SCHEDULE_ID"));
        }
        return false;
    }
    
    /**
     * Loads every progress row of the reader once, matches each entry by SUB_PREFIX within that
     * set, and updates LAST_LOG_FILE and LAST_READ_TIME. An entry with no matching row becomes a
     * new row without LAST_READ_TIME. All changes go out in one update call.
     */
    public static boolean updateLogFileTable(String fileReaderId, JSONArray logFiles) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get("ITSAWSS3LogFileTable", new Criteria(Column.getColumn("ITSAWSS3LogFileTable", "S3_FILEREADER_UID"), fileReaderId, 0)); //No I18N
        for (int i = 0; i < logFiles.length(); i++) {
            JSONObject logFile = logFiles.getJSONObject(i);
            Row logFileRow = dataObject.getRow("ITSAWSS3LogFileTable", new Criteria(Column.getColumn("ITSAWSS3LogFileTable", "SUB_PREFIX"), logFile.get("SUB_PREFIX"), 0));  //No I18N
            if (logFileRow != null) {
                logFileRow.set("LAST_LOG_FILE", logFile.get("LAST_LOG_FILE")); //No I18N
                logFileRow.set("LAST_READ_TIME", logFile.opt("LAST_READ_TIME"));//No I18N
                dataObject.updateRow(logFileRow);
            } else {
                logFileRow = new Row("ITSAWSS3LogFileTable"); //No I18N
                logFileRow.set("S3_FILEREADER_UID", fileReaderId);//No I18N
                logFileRow.set("SUB_PREFIX", logFile.get("SUB_PREFIX")); //No I18N
                logFileRow.set("LAST_LOG_FILE", logFile.get("LAST_LOG_FILE")); //No I18N
                dataObject.addRow(logFileRow);
            }
        }
        DBHandler.getPersistenceObject().update(dataObject);
        return true;
    }
    
    /**
     * Wraps the first matching reader row in a RowHelper, or returns null when the id matches
     * none.
     */
    public static RowHelper getS3FileReaderRow(String fileReaderId) throws DataAccessException {
        DataObject dataObject = DBHandler.getPersistenceObject().get("ITSAWSS3FileReader", new Criteria(Column.getColumn("ITSAWSS3FileReader", "UID"), fileReaderId, 0)); //No I18N
        if (!dataObject.isEmpty()) {
            return new RowHelper(dataObject.getFirstRow("ITSAWSS3FileReader"));
        }
        return null;
    }
}
