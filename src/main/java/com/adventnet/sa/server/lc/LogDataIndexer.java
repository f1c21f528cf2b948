/*
 * Turns one parsed log into a JSON record, hands it to LogIndexingAPI for indexing, pushes it to
 * the agent sync service when syncing is enabled, and returns it with archive keys added.
 * indexLogData chooses the field set based on whether the log has a format id and copies those
 * fields through putDataToJson. It then adds the message and any type-specific keys, and indexes
 * the record only if it is non-empty. The single shared instance, created lazily by getInstance,
 * keeps a running count and total time of indexed logs, which it logs and resets every
 * indexLoggerLimit records.
 */
package com.adventnet.sa.server.lc;

import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.calvodex.itsf.common.util.JSONUtil;
import com.zoho.log360.agent.service.AgentService;
import com.zoho.log360.agent.status.LogSyncStatus;
import com.zoho.za.commons.data.DAEJSONObject;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.utils.DAEUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LogDataIndexer {

	private static final Logger LOGGER = Logger.getLogger(LogDataIndexer.class.getName());


	private static final List APPL_DEFAULT_FIELDS = Arrays.asList(new String[]{"APPID","FORMATID","HOSTNAME","HOSTID","HOSTTYPE"}); 
	private static final List NON_APPL_DEFAULT_FIELDS = Arrays.asList(new String[]{"HOSTNAME","HOSTID","HOSTTYPE"});

	private static LogDataIndexer indexerObj = null;

	private long timeTakenForIndexing = 0;
	private int indexerLogCount = 0;
	/**
	 * Read once from the indexLoggerLimit system property, default 20000.
	 */
	private int indexLoggerMaxCount = Integer.parseInt(System.getProperty("indexLoggerLimit", "20000"));

        private static ArrayList<Long> meappFormatIds = new ArrayList<>();
	private LogDataIndexer()
	{

	}

	public static synchronized LogDataIndexer getInstance(){

		if(indexerObj == null){
			indexerObj = new LogDataIndexer();
		}
		return indexerObj;
	}

	public JSONObject indexLogData(final Hashtable log) {

		Object time = log.get("TIME");
		// A missing TIME, or the literal text null, is replaced with the current time, so later
		// steps such as the DARKWEB index name have a value.
		if(time == null || "null".equalsIgnoreCase(time.toString())){
			log.put("TIME", System.currentTimeMillis());
		}

		DAEJSONObject indexRecord = new DAEJSONObject();
		JSONUtil.putOpt(indexRecord, "$id$" , log.get("$id$"));

		String type = ((Log)log).getType();
		String msg = (String)log.get("MESSAGE");
		String msgKey = "MSGFIELD";
		
		List typeBasedFields = null;
		Long formatId = ((Log)log).getFormatid();
		// Logs with a format id use the application field set and store their message under
		// RAWLOG; other logs use the host fields and MSGFIELD.
		if(formatId != null){
			putDataToJson(APPL_DEFAULT_FIELDS, log, indexRecord);
			msgKey = "RAWLOG";
			typeBasedFields = FieldRepository.get_instance().getIndexedFields(formatId.toString(), type);
		}else{
			putDataToJson(NON_APPL_DEFAULT_FIELDS, log, indexRecord);
			typeBasedFields = FieldRepository.get_instance().getIndexedFields(type);
		}
		if(typeBasedFields != null){
			// putDataToJson removes IndexAll on its first call, so only the default-field call
			// above can copy the whole log; this call copies just its own list.
			putDataToJson(typeBasedFields, log, indexRecord);
		}
		if(msg != null){
			JSONUtil.putOpt(indexRecord, msgKey , msg);
		}
		
		if("FIM".equals(type)){
			String serverTime = "SERVERTIME";
			JSONUtil.putOpt(indexRecord, serverTime , System.currentTimeMillis());
		}
		if("DARKWEB".equals(type)){
			String indexName = "$in$";
			JSONUtil.putOpt(indexRecord, indexName , LogIndexer.getIndexName(DAEUtils.IndexType.DARKWEBINDEX, "darkweb_", log.get("TIME")));
		}

		putDataToJson(Arrays.asList(new String[]{"THREAT_SOURCE", "THREAT_REPUTATION", "THREAT_CATEGORIES", "THREAT_SERVER"}), log, indexRecord);
		
		if(indexRecord.length() != 0){

			indexerLogCount++;

			long start =System.currentTimeMillis();
			// MESSAGE can arrive through IndexAll or a field list; removing it leaves the text
			// only under the message key chosen above.
			indexRecord.remove("MESSAGE");
			LogIndexingAPI.getInstance().indexRecord(indexRecord);
			timeTakenForIndexing += System.currentTimeMillis()-start;

			// This is an equality test: with the default 20000, the 20000th indexed log triggers
			// one INFO line with the summed time, and both counters restart.
			if(indexerLogCount == indexLoggerMaxCount){
				LOGGER.log(Level.INFO,"Time taken for indexing {0} logs <-> {1} msec",new Object[]{indexerLogCount,timeTakenForIndexing});
				indexerLogCount = 0;
				timeTakenForIndexing = 0;
			}

                        // The record is pushed while it still holds $id$, which is removed from
                        // the returned record below.
                        if(LogSyncStatus.getStatus() != LogSyncStatus.DISABLED)
                        {
                            try {
                                Map map = JSONUtil.jsonToMap(indexRecord);
                                AgentService.push(map);
                            } catch (Exception e) {
                                LOGGER.log(Level.SEVERE, "", e.getMessage());
                            }
                        }

			try{
				// ESID and INDEX_NAME are copied from the record back into the log; any exception
				// in this block skips the remaining additions and is logged at FINER.
				log.put("ESID", indexRecord.get("ESID"));
				log.put("INDEX_NAME", indexRecord.get("INDEX_NAME"));
				indexRecord.remove("$id$");
				// These keys are added after indexing and pushing, so they appear only in the
				// returned record that the caller passes to archiving.
				if (log.containsKey("FULLLOG")) {
					indexRecord.put("MESSAGESTART", log.get("MESSAGESTART"));
					indexRecord.put("MESSAGELEN", log.get("MESSAGELEN"));
					indexRecord.put("FULLLOG", log.get("FULLLOG"));
				}
				if(log.containsKey("ARCHIVETYPE"))
					indexRecord.put("ARCHIVETYPE", log.get("ARCHIVETYPE"));

				if(log.containsKey("LOCAL_TIME")){
					indexRecord.put("LOCAL_TIME", true);
				}
				Long hostId = ((Log)log).getHostId();
				if(hostId!=null) {
					indexRecord.put("HOSTID",hostId);
				}
			}catch (Exception e){
				LOGGER.log(Level.FINER,e.getMessage());
			}
		}

		return indexRecord;

	}

	/**
	 * When the list is shorter than the log, only the listed fields are looked up; otherwise a
	 * copy of the log is trimmed to the list with retainAll. An IndexAll value of true then adds
	 * every remaining entry.
	 */
	private void putDataToMap(List<String> defaultFields, final Hashtable log, final Map map) {

		if(defaultFields.size() < log.size()){
			Object fValue = null;
			for(String fName : defaultFields){
				fValue = log.get(fName);
				if(fValue != null){
					map.put(fName, fValue);
				}
			}
		}else{
			HashMap temp = new HashMap(log);
			temp.keySet().retainAll(defaultFields);
			map.putAll(temp);
		}

		if("true".equals(log.remove("IndexAll"))){
			map.putAll(log);
		}
	}

	private void putDataToJson(List<String> defaultFields,final Hashtable log, final JSONObject json) {

		// IndexAll is removed whatever its value; when that value is true, the whole remaining log
		// is copied instead of the listed fields.
		if("true".equals(log.remove("IndexAll"))){
			JSONUtil.putMap(json, log);
			return;
		}

		Object fValue = null;
		for(String fName : defaultFields){
			fValue = log.get(fName);
			JSONUtil.putOpt(json, fName, fValue);
		}
	}


}
