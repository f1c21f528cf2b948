/*
 * Runs one collection pass for a Salesforce setup audit trail reader. It loads the reader's
 * database row, builds the handler class named there, queries records created after the last scan
 * time and follows nextRecordsUrl page by page. Each record goes to the handler's process method.
 * A cache entry keyed by the reader's UID keeps the page count and record index of the last flush,
 * so a later pass can skip work that is already done. The finally block saves the next page URL,
 * collection status, scan time and latest message time, and then clears that cache entry.
 */
package com.calvodex.itsf.common.logcollection.salesforce.satlog;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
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
import com.calvodex.itsf.common.util.ITSFDBUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesforceSATLogFileReaderImpl extends SalesforceCommonFileReaderImpl {

    /**
     * The "+" signs stand for spaces in the query. The formatted date of lastScanTime is appended
     * after the closing "+".
     */
    private static final String QUERY_SATLOG = "SELECT+FIELDS(STANDARD)+FROM+SetupAuditTrail+Where+CreatedDate>+";
    private static final String SALESFORCE_QUERY_OPTIONS_HEADER="Sforce-Query-Options";
    /**
     * Sent in the Sforce-Query-Options header to ask for up to 1000 records per page.
     */
    private static final String BATCH_SIZE_1000="batchSize=1000";
    private static final Logger LOGGER = Logger.getLogger(SalesforceSATLogFileReaderImpl.class.getName());
    /**
     * The reader's UID is appended to this prefix, so each reader has its own resume entry.
     */
    private static final String CACHE_KEY_SALESFORCE = "SALESFORCE_FILEREADER#";

    @SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
    public void execute(final JSONObject taskParams) throws Exception {
        // The newest message time seen so far. It starts from the task parameters and only moves
        // forward as records are processed.
        Long lastMsgTime = taskParams.has("lastMsgTime") ? Long.valueOf(taskParams.get("lastMsgTime").toString()) : null;
        String hostId=taskParams.get("hostId").toString();
        Calendar defaultTimeLimitCalendar = Calendar.getInstance();
        defaultTimeLimitCalendar.setTimeInMillis(taskParams.optLong("scheduleStartTimeInMillis", System.currentTimeMillis()));
        // The pass stops two minutes after its scheduled start. For example, a start of 10:00:00
        // gives a limit of 10:02:00, and the first page that begins after that limit ends the
        // pass.
        defaultTimeLimitCalendar.add(Calendar.MINUTE, 2);
        // Stays FAILURE unless the loop finishes, the deadline is hit, the name lookup fails or
        // account validation fails.
        Integer collectionStatus = LogCollectionStatus.FAILURE.getStatus();
        
        String cloudAccountName = taskParams.getString("displayName");
        String salesforceFileReaderId = taskParams.getString("salesforceFileReaderId");
        
        DataObject fileReaderDO= DBHandler.getPersistenceObject().get("ITSCloudSourcesLogFileReader",
    			 new Criteria(Column.getColumn("ITSCloudSourcesLogFileReader", "UID"), salesforceFileReaderId, QueryConstants.EQUAL));
        Row sfRow= fileReaderDO.getFirstRow("ITSCloudSourcesLogFileReader");
        
        WhitelistedReflectionHandler cloudsourcesFileReaderReflectionHandler = new WhitelistedReflectionHandler();
        // Builds the handler named in HANDLER_CLASS only if it is allowed by the whitelist and has
        // the given base class and interface.
        cloudsourcesFileReaderReflectionHandler.forName(sfRow.get("HANDLER_CLASS").toString(), BaseAccessLogCollector.class.getName(), CloudSourcesFileReaderAdapter.class.getName());
        CloudSourcesFileReaderAdapter cloudSourcesFileReaderAdapter = (CloudSourcesFileReaderAdapter) cloudsourcesFileReaderReflectionHandler.newInstance();
        
        SalesforceCredentialsManager sfCredManager = new SalesforceCredentialsManager(taskParams.getString("cloudAccountId"));
        String cloudAccountId = sfCredManager.getCloudAccountID();
        CloudSourcesFileReaderConfig cloudSourcesFileReaderConfig = new CloudSourcesFileReaderConfig(taskParams.getString("source"), cloudAccountId,
        		cloudAccountName, null, sfCredManager);
        cloudSourcesFileReaderAdapter.init(cloudSourcesFileReaderConfig, taskParams);
        
        String loginAccessToken = sfCredManager.getLoginAccessToken();
        String loginInstanceUrl = sfCredManager.getLoginInstanceUrl();
        int nextRecURLCount=0;
        // TARGET holds the next page URL saved by the previous pass. An empty value starts a new
        // query.
        String nextRecordsURL=(String)sfRow.get("TARGET");
        Object cacheObj=CacheHandler.get(CACHE_KEY_SALESFORCE + salesforceFileReaderId);
        JSONObject cacheJson = (cacheObj == null) ? new JSONObject() : new JSONObject(cacheObj.toString());
        // -1 means no record of the current page has been flushed yet, so processing starts at
        // index 0.
        Integer linesProcessed = cacheJson.optInt("linesProcessed", -1);
        Integer nextRecCountinCache = cacheJson.optInt("nextRecordURLCount", 0);
        // A lastScanTime in the cache takes priority over the value in the task parameters.
        long lastScanTime=cacheJson.optLong("lastScanTime",Long.parseLong(taskParams.getString("lastScanTime")));
        
        Long currentLastScanTime = lastScanTime;
        
        if (loginInstanceUrl != null && loginAccessToken != null) {
            try {
            	do {
//            	Limiting to process only within 2 mins.
            	   if (System.currentTimeMillis() > defaultTimeLimitCalendar.getTimeInMillis()) {
                       // The exception still runs the finally block, which saves progress with
                       // CONTINUOUS_SCANNING so the next pass can continue.
                       collectionStatus = LogCollectionStatus.CONTINUOUS_SCANNING.getStatus();
                       throw new RuntimeException("SalesforceSATLogFileReaderImpl: More than 2 mins Stopping the current process!");
                   }
            	   
            	    Properties properties = new Properties();
            	    Properties headers = new Properties();
            	    headers.put("Authorization","Bearer "+loginAccessToken);
            	    headers.put(SALESFORCE_QUERY_OPTIONS_HEADER,BATCH_SIZE_1000);
            	    properties.put("header", headers);
		            properties.put("method", "GET");
		            
		            String url;
		            if (nextRecordsURL.isEmpty()) {
		            	url = loginInstanceUrl + "/services/data/v54.0/query";
		            	properties.put("q",QUERY_SATLOG + CommonFunctions.getFormatedDate(lastScanTime) );
		            	// Taken before the request, so records created while the pass runs fall
		            	// inside the next query's window.
		            	currentLastScanTime=System.currentTimeMillis();
		            }else {
		            	url = loginInstanceUrl + "/"+nextRecordsURL;
		            	// Counts the pages reached through next URLs. It is compared with the
		            	// count in the cache to find the page to resume from.
		            	nextRecURLCount++;
		            }
		            String responseBody = ADSURLConnectionUtil.getConnectionResult(url, properties);
		            JSONObject responseJson = new JSONObject(responseBody);
		            // An empty value means this is the last page, which ends the loop.
		            nextRecordsURL=responseJson.optString("nextRecordsUrl","");
		            if (responseJson.has("errorCode")) { //When the nextRecord URL has expired
		            	LOGGER.log(Level.SEVERE,"The next Record URL {0} has expired.",nextRecordsURL);
		            	throw new RuntimeException();
		            }
		            JSONArray logs = responseJson.optJSONArray("records");
		            // Pages before the cached page count were already processed. They are fetched
		            // only to get their next URL. For example, a cached count of 2 skips the
		            // records of the pages counted 0 and 1.
		            if (nextRecCountinCache <= nextRecURLCount) {

		            // The handler is initialised again and its account checked for every page that
		            // is processed.
		            cloudSourcesFileReaderAdapter.init(cloudSourcesFileReaderConfig, taskParams);
		            if (!cloudSourcesFileReaderAdapter.validateAndUpdateStatus()) {
		                LOGGER.log(Level.SEVERE,"Exception in Salesforce validating cloud account keys. Stopping current process");
		                // Returning from inside try still runs the finally block, which then
		                // records a null status.
		                collectionStatus=null;
		                return;
		            }
		
		            if (!cloudSourcesFileReaderAdapter.preAction(salesforceFileReaderId)) {
		                LOGGER.log(Level.SEVERE,"SalesforceSATFileReaderImpl: Exception in preaction");
		                return;
		            }
		            
		            // User names are looked up per page, only for the records on that page.
		            HashMap<String,String> nameIdMap= new HashMap<>();
		            try {
		            	SalesforceNameIdResolver.chunkWiseDBMappingLookUp(logs, hostId, sfCredManager, "USER", nameIdMap, taskParams.get("userConfigId").toString());
		            }catch(Exception e) {
		            	// If the lookup fails, the scan window start is rolled back so the next
		            	// pass queries the same records again.
		            	currentLastScanTime = lastScanTime;
		            	collectionStatus = LogCollectionStatus.CONTINUOUS_SCANNING.getStatus();
		            	throw e;
		            }
					((SalesforceSATLogCollector)cloudSourcesFileReaderAdapter).loadNameIDMap(nameIdMap);

                    // On the resumed page, this skips records up to the flushed index. For
                    // example, a cached linesProcessed of 499 starts at index 500.
                    for (int i = linesProcessed + 1; i < logs.length(); i++) {
                        JSONObject line = logs.getJSONObject(i);
                        Long currentlastMsgTime = cloudSourcesFileReaderAdapter.process(line.toString());
                        if (currentlastMsgTime != null && (lastMsgTime == null || currentlastMsgTime > lastMsgTime)) {
                            lastMsgTime = currentlastMsgTime;
                        }

                        // After each flush, this saves the record index, the page count and the
                        // original scan time so an interrupted pass can resume here.
                        if (cloudSourcesFileReaderAdapter.isFlushed()) {
                        	cacheJson.put("linesProcessed", i);
                            cacheJson.put("nextRecordURLCount", nextRecURLCount);
                            cacheJson.put("lastScanTime", lastScanTime);
                            CacheHandler.put(CACHE_KEY_SALESFORCE + salesforceFileReaderId,cacheJson.toString());                           	
                        }
                    }
                    // Later pages start at index 0.
                    linesProcessed=-1;
		        }
		     } while(!nextRecordsURL.isEmpty());
		   collectionStatus = LogCollectionStatus.SUCCESS.getStatus();
		   // The scan window moves forward only after every page has been read.
		   lastScanTime=currentLastScanTime;
		            
	        }finally {
				// All saving depends on postAction returning true. Otherwise the cache entry and
				// TARGET stay as they are.
				if (cloudSourcesFileReaderAdapter.postAction()) {
					ITSFDBUtil.updateColumnValue("ITSCloudSourcesLogFileReader",new String[] {"TARGET"},new Object[] {nextRecordsURL},
							new Criteria(Column.getColumn("ITSCloudSourcesLogFileReader", "UID"), salesforceFileReaderId,QueryConstants.EQUAL));
					// A lastScanTime of 0 is saved as null.
					cloudSourcesFileReaderAdapter.updateLogStoreDB(collectionStatus, lastScanTime == 0L ? null : lastScanTime, lastMsgTime);
					CacheHandler.removeCache(CACHE_KEY_SALESFORCE + salesforceFileReaderId);
		            // LAST_READ_TIME takes currentLastScanTime, which is the new query time, or
		            // the restored value after a failed name lookup.
		            LogStoreUtil.updateStoreConfigParam(taskParams.get("collectionConfigId").toString(), new String[]{"LAST_READ_TIME"}, new Object[]{currentLastScanTime}, false);
				}
	        }
        }
        else {
        	// Without an instance URL and an access token, nothing is fetched and the log store is
        	// not updated.
        	throw new Exception("Instance URL or Access Token is null for Salesforce");
        }
    }
}
