/*
 * Static helpers for the action framework. Some resolve the APFACFInterface implementation
 * registered as APF_AMF_IMPL and delegate to it, and others build one-time, bulk and repetitive
 * scheduler jobs. The rest keep presence-only cache flags per reference id. One-time jobs store
 * their queue inputs in the cache under JOB_INPUTS_ plus the schedule name, and a job that is not
 * created has the cache entry named by the bare schedule name removed. Failures while creating
 * jobs are logged, and an empty or partial result is returned instead of an exception.
 */
package com.calvodex.wsmfw.apf.acf.util;

import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.interfaces.APFACFInterface;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFAMCommonUtil {
	
	private static final Logger LOGGER = Logger.getLogger(APFAMCommonUtil.class.getName());

	public static final Long HEADERS = 1000l;
	public static final Long AUTH_HEADERS = 1500l;
	public static final Long QUERY_PARAMS = 2000l;
	public static final Long BODY_CONTENT = 3000l;
	public static final String APF_DS_PREFIX = "apf-ds-";
	/**
	 * 24*60*60 = 86400, used as the cache timeout for job inputs.
	 */
	public static final Long DEFAULT_TIMEOUT = (long)24*60*60;
	public static final String JOB_INPUTS = "JOB_INPUTS";
	
	/**
	 * The implementation is looked up plainly first and, if that yields null, again with the flag
	 * true. The same two-step lookup is repeated in each delegating method below.
	 */
	public static String getCommonSpaceName() throws Exception {
		ObjectFactory objectFactory = ObjectFactory.getInstance();
		APFACFInterface amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL");
		if(amfInterface == null) {
			amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL", true);
		}
		return amfInterface.getCommonSpaceName();
	}
	
	public static Persistence getCommonDBPersistence() throws Exception {
		ObjectFactory objectFactory = ObjectFactory.getInstance();
		APFACFInterface amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL");
		if(amfInterface == null) {
			amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL", true);
		}
		return amfInterface.getCommonDBPersistence();
	}
	
	public static String getThreadPoolName(String moduleName) throws Exception {
		ObjectFactory objectFactory = ObjectFactory.getInstance();
		APFACFInterface amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL");
		if(amfInterface == null) {
			amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL", true);
		}
		return amfInterface.getThreadPoolName(moduleName);
	}
	
	/**
	 * isRetry is passed through unchanged. The retry scheduler polls this with true before each
	 * pass and each row.
	 */
	public static boolean stopQueue(boolean isRetry) throws Exception {
		ObjectFactory objectFactory = ObjectFactory.getInstance();
		APFACFInterface amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL");
		if(amfInterface == null) {
			amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL", true);
		}
		return amfInterface.stopQueue(isRetry);
	}
	
	public static JSONObject createOneTimeScheduler(JSONObject oneTimeTaskParams) {
		JSONObject jobResult = new JSONObject();
		JSONObject jobParams = new JSONObject();
		try {
			// MODULE_NAME is optional here, so a missing one passes null to the thread pool
			// lookup.
			jobParams.put("THREAD_POOL", getThreadPoolName(oneTimeTaskParams.optString("MODULE_NAME", null)));
			setJobValues(oneTimeTaskParams, jobParams);
			jobResult = ObjectFactory.getInstance().getScheduler().addOneTimeSchedule(jobParams, null);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while creating a one time scheduler :: " + e.getMessage(), e);
		}
		// jobResult starts empty, so any exception above leaves JobCreated absent and optBoolean
		// returns false, which takes the cleanup path.
		if(jobResult.optBoolean("JobCreated")==false) {
			CacheHandler.removeCache(jobParams.getString("SCHEDULE_NAME"), true);
		}
		return jobResult;
	}
	
	public static void createBulkOneTimeSchedulers(JSONObject oneTimeTaskParamsObj) {
		LinkedList<JSONObject> jobParamsList = new LinkedList<JSONObject>();
		// This is read outside the try, so a missing VALUE array throws a JSONException to the
		// caller.
		JSONArray oneTimeTaskParamsArray = oneTimeTaskParamsObj.getJSONArray("VALUE");
		try {
			for(int itr=0; itr<oneTimeTaskParamsArray.length(); itr++) {
				JSONObject jobParams = new JSONObject();
				setJobValues(oneTimeTaskParamsArray.getJSONObject(itr), jobParams);
				// push adds to the front, so the list is in reverse input order: inputs a, b, c
				// become c, b, a.
				jobParamsList.push(jobParams);
			}
			
			// Unlike the single-job path, MODULE_NAME is required here and read with getString.
			ObjectFactory.getInstance().getScheduler().bulkAddOneTimeJobs(jobParamsList, getThreadPoolName(oneTimeTaskParamsObj.getString("MODULE_NAME")));
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while creating one time schedulers in bulk :: " + e.getMessage(), e);
		}
		
		for (JSONObject jobParams : jobParamsList) {
			// Each params object without a true jobCreated value has the cache entry named by its
			// schedule name removed. For example, this holds for every one when the loop throws
			// before the bulk call.
			if(jobParams.optBoolean("jobCreated")==false) {
				CacheHandler.removeCache(jobParams.getString("SCHEDULE_NAME"), true);
			}
		}
	}
	
	private static void setJobValues(JSONObject oneTimeTaskParams, JSONObject jobParams) {
		jobParams.put("SCHEDULE_NAME", oneTimeTaskParams.get("SCHEDULE_NAME"));
		jobParams.put("SCHEDULE_CLASS", oneTimeTaskParams.get("SCHEDULE_CLASS"));
		// With no SCHEDULE_TIME, the job is set for the current time.
		jobParams.put("SCHEDULE_TIME", oneTimeTaskParams.optLong("SCHEDULE_TIME", System.currentTimeMillis()));
		HashMap<String, String> jobInputs = null;
		// Inputs are built only for queue entries, so without QUEUE_REF_NAME a null map is cached.
		// QUEUE_ID and MODULE_NAME may be null, and USER_ID is added only when present.
		if(oneTimeTaskParams.has("QUEUE_REF_NAME")) {
			jobInputs = new HashMap<String, String>();
			jobInputs.put("QUEUE_ID", oneTimeTaskParams.optString("QUEUE_ID", null));
			jobInputs.put("QUEUE_REF_NAME", oneTimeTaskParams.getString("QUEUE_REF_NAME"));
			if(oneTimeTaskParams.has("USER_ID")) {
				jobInputs.put("USER_ID", oneTimeTaskParams.getString("USER_ID"));
			}
			jobInputs.put("MODULE_NAME", oneTimeTaskParams.optString("MODULE_NAME", null));
		}
		// For schedule name X the key is JOB_INPUTS_X. SCHEDULE_NAME must be a string here, unlike
		// the untyped get above.
		CacheHandler.put(JOB_INPUTS+ "_" + oneTimeTaskParams.getString("SCHEDULE_NAME"), jobInputs, DEFAULT_TIMEOUT, true);
	}
	
	public static JSONObject createRepetitiveJob(JSONObject repetitiveJobProps) {
		JSONObject jobDetails = new JSONObject();
		try {
			JSONObject scheduleDetails = new JSONObject();
			scheduleDetails.put("SCHEDULE_NAME", repetitiveJobProps.getString("SCHEDULE_NAME"));
			scheduleDetails.put("SCHEDULE_CLASS", repetitiveJobProps.getString("SCHEDULE_CLASS"));
			// org.json drops a key put with null, so a missing TIME leaves the key out instead of
			// storing null.
			scheduleDetails.put("TIME", repetitiveJobProps.opt("TIME"));
			scheduleDetails.put("REPETITION_TYPE", repetitiveJobProps.optString("REPETITION_TYPE"));
			scheduleDetails.put("THREAD_POOL", APFAMCommonUtil.getThreadPoolName("DEFAULT"));
			
			jobDetails = ObjectFactory.getInstance().getScheduler().addCalenderRepetitiveSchedule(scheduleDetails, null);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while creating repetitive scheduler :: " + e.getMessage(), e);
		}
		
		return jobDetails;
	}
	
	public static String getLimitedDataSyncKey(String refId) {
		// Ref id 42 gives LIMITED_DATA_SYNC-42. The stored value is true, but only the presence of
		// the key is checked.
		return "LIMITED_DATA_SYNC-"+refId;
	}
	
	public static void addLimitedDataSyncKey(String refId) {
		CacheHandler.put(getLimitedDataSyncKey(refId), true);
	}
	public static void removeLimitedDataSyncKey(String refId) {
		CacheHandler.removeCache(getLimitedDataSyncKey(refId));
	}
	public static boolean hasLimitedDataSyncKey(String refId) {
		return CacheHandler.containsKey(getLimitedDataSyncKey(refId));
	}
	
	private static String getStopSignalKey(String refId) {
		// Ref id 42 gives STOP_SIGNAL_42, and as with the sync flag, only presence matters.
		return "STOP_SIGNAL_"+refId;
	}
	
	public static void addStopSignal(String refId) {
		String stopSignalKey = getStopSignalKey(refId);
		CacheHandler.put(stopSignalKey, true);

	}
	
	public static boolean hasStopSignal(String refId) {
		String stopSignalKey = getStopSignalKey(refId);
		return CacheHandler.containsKey(stopSignalKey);
	}
	
	public static void removeStopSignal(String refId) {
		String stopSignalKey = getStopSignalKey(refId);
		CacheHandler.removeCache(stopSignalKey);
	}
}
