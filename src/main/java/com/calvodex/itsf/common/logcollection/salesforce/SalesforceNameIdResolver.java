/*
 * Resolves Salesforce user or report ids to names, using ITSSalesforceIDMappingTable as a local
 * store. chunkWiseDBMappingLookUp collects 15-character ids from log entries in batches and passes
 * each batch to lookUpDB. lookUpDB reads the mapped rows for this host. On a first try (flag 0)
 * with rows missing, it runs makeRestCall to page through Salesforce records created since the
 * last scan and store them, then looks up once more with flag 1. A cache entry keyed by host id
 * plus the lock suffix marks a running scan: makeRestCall sets it and always clears it.
 */
package com.calvodex.itsf.common.logcollection.salesforce;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.itsf.common.credential.cloudaccounts.salesforce.SalesforceCredentialsManager;
import com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.util.CommonFunctions;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.ConfigParamsUtil;
import com.calvodex.itsf.common.util.ADSURLConnectionUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesforceNameIdResolver {
	/**
	 * Spaces in these query strings are written as '+' for the URL. The formatted last scan date
	 * is appended at the end.
	 */
	private static final String QUERY_USERNAME = "SELECT+Id,Username+FROM+User+Where+CreatedDate>+";	//No i18n
	private static final String QUERY_REPORTS = "SELECT+Id,Name+FROM+Report+Where+CreatedDate>+";	//No i18n
	private static final Logger LOGGER = Logger.getLogger(SalesforceNameIdResolver.class.getName());
	/**
	 * Number of log entries gathered before a batch lookup is run.
	 */
	private static final int CHUNK_SIZE = 500;
	private static final String SALESFORCE_NAME_SCAN_LOCK = "SALESFORCE_NAME_SCAN_LOCK";	//No i18n
	
	/**
	 * The rows from every page are gathered in one data object and stored together. After that,
	 * the type's last scan time is moved forward.
	 */
	public static void makeRestCall(String hostId, SalesforceCredentialsManager salesforceCredentialsManager, String type, String deviceConfigId) throws Exception {
		// The lock is set before any work, so a concurrent lookUpDB for this host with flag 0
		// throws instead of starting a second scan.
		CacheHandler.put(hostId+SALESFORCE_NAME_SCAN_LOCK, "enabled"); //NO I18N
		Long lastScanTime = 0L;
		String nextRecordUrl = null;
		try {
			String loginAccessToken = salesforceCredentialsManager.getLoginAccessToken();
			String loginInstanceUrl = salesforceCredentialsManager.getLoginInstanceUrl();
			DataObject nameScanDO = new WritableDataObject();
			do {
				// If the instance URL or the token is null, nothing is fetched, nextRecordUrl
				// stays null, and the loop ends after one pass.
				if (loginInstanceUrl != null && loginAccessToken != null) {
					Properties properties = new Properties();
					Properties headers = new Properties();
					headers.put("Authorization", "Bearer " + loginAccessToken); //No i18n
					properties.put("header", headers); //No i18n
					properties.put("method", "GET");	//NO I18N
					String urlforConn;
					if(nextRecordUrl == null){
						urlforConn = loginInstanceUrl + "/services/data/v54.0/query"; //NO I18N
						DataObject dataObject=DBHandler.getPersistence().get("ITSDeviceConfigParams", new Criteria(Column.getColumn("ITSDeviceConfigParams", "HOST_ID"), hostId, QueryConstants.EQUAL));	//NO I18N
						// The stored scan time is read back as a String of epoch milliseconds and
						// bounds the CreatedDate filter of the query.
						lastScanTime = Long.valueOf((String) ConfigParamsUtil.getConfigParam("ITSDeviceConfigParams","HOST_ID", dataObject, hostId, type.toUpperCase()+"_LAST_SCAN_TIME"));	//NO I18N
						if(type.equalsIgnoreCase("USER")){	//NO i18N
							properties.put("q",QUERY_USERNAME+CommonFunctions.getFormatedDate(lastScanTime)); //NO I18N
						} else if(type.equalsIgnoreCase("REPORT")){	//NO I18N
							properties.put("q",QUERY_REPORTS+CommonFunctions.getFormatedDate(lastScanTime)); //NO I18N
						}
						// The new scan time is taken before the request is sent. Records created
						// while paging are then still newer than the stored time on the next scan.
						lastScanTime = System.currentTimeMillis();
					} else {
						// Later pages use only the nextRecordsUrl path from the previous response.
						// The properties are rebuilt each pass, so no "q" parameter is sent again.
						urlforConn = loginInstanceUrl +"/" + nextRecordUrl; //NO I18N
					}
					String responseBody = ADSURLConnectionUtil.getConnectionResult(urlforConn, properties);
					JSONObject responseJSON = new JSONObject(responseBody);
					// A missing nextRecordsUrl gives null, which ends the do-while after this
					// page.
					nextRecordUrl = responseJSON.optString("nextRecordsUrl", null);
					JSONArray records = responseJSON.getJSONArray("records"); //NO I18N
					if (records != null) {
						for (int i = 0; i < records.length(); i++) {
							JSONObject recordJSON = records.getJSONObject(i);
							Row recordRow = new Row("ITSSalesforceIDMappingTable");
							if(type.equalsIgnoreCase("USER")){ //NO i18N
								recordRow.set("NAME", recordJSON.optString("Username",null));	//No i18N
							} else if(type.equalsIgnoreCase("REPORT")){	//NO i18N
								recordRow.set("NAME", recordJSON.optString("Name",null));	//No i18N
							}
							// Ids are stored in their 15-character form
							if(recordJSON.has("Id") && recordJSON.getString("Id").length() >= 15){	//NO I18N
								recordRow.set("ID", recordJSON.getString("Id").substring(0, 15));	//NO I18N
							}
							// Each row is tied to the device config, so lookUpDB can join it back
							// to a host.
							recordRow.set("DEVICE_CONFIG_ID", deviceConfigId);	//NO I18N
							nameScanDO.addRow(recordRow);
						}
					}
				}
			} while (nextRecordUrl != null);
			// Rows are stored only after the last page arrives. If a page fails, nothing is stored
			// and the scan time stays unchanged.
			DBHandler.getPersistenceObject().add(nameScanDO);
			ConfigParamsUtil.updateConfigParam("ITSDeviceConfigParams", "HOST_ID", hostId, new String[]{type.toUpperCase()+"_LAST_SCAN_TIME"},  new Object[]{lastScanTime}, false);	//NO I18N
		} finally {
			// The lock is removed in finally, so a failed scan does not block later lookups for
			// this host.
			CacheHandler.removeCache(hostId+SALESFORCE_NAME_SCAN_LOCK);	//NO I18N
		}
	}

	/**
	 * Puts into idMap the id-to-name pairs found for this host. With flag 0, if fewer rows match
	 * than there are ids, it refreshes the table and retries once with flag 1.
	 */
	public static void lookUpDB(HashSet<String> idSet, HashMap<String, String> idMap, String hostId, SalesforceCredentialsManager salesforceCredentialsManager, String type, int flag, String deviceConfigId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ITSSalesforceIDMappingTable"));	//No i18n
		query.addJoin(new Join("ITSSalesforceIDMappingTable", "ITSDeviceConfigParams", new String[]{"DEVICE_CONFIG_ID"}, new String[]{"DEVICE_CONFIG_ID"}, Join.INNER_JOIN));	//NO I18N
		Column condnColum = Column.getColumn("ITSSalesforceIDMappingTable", "ID");	//No i18n
		Criteria criteria = new Criteria(condnColum,(idSet.toArray(new String[0])), QueryConstants.IN, true);	//no i18n
		// The join to ITSDeviceConfigParams limits matches to mappings stored under this host's
		// device configs.
		criteria = criteria.and(new Criteria(new Column("ITSDeviceConfigParams","HOST_ID"), hostId, QueryConstants.EQUAL));	//NO I18N
		query.addSelectColumn(Column.getColumn("ITSSalesforceIDMappingTable","*")); //No i18n
		query.setCriteria(criteria);
		DataObject dobj = PersistenceHandler.getPersistenceLite().get(query);
		// flag 0: missing ids trigger a fresh name scan; flag 1: use whatever matched after the scan
		if (dobj.isEmpty() || (dobj.size("ITSSalesforceIDMappingTable") < idSet.size() && flag != 1)) {	//No i18n
			if (flag == 0) {
				// If another scan for this host holds the lock, the call fails at once instead of
				// waiting.
				if(CacheHandler.containsKey(hostId+SALESFORCE_NAME_SCAN_LOCK)){
					throw new RuntimeException("Salesforce thread waiting for DB Name ID resolver for too long");
				}
				makeRestCall(hostId,salesforceCredentialsManager,type,deviceConfigId);
				// The retry passes flag 1, so the recursion stops after one more lookup even if
				// ids are still missing.
				lookUpDB(idSet,idMap,hostId,salesforceCredentialsManager,type,1,deviceConfigId); 
			}
		} else {
			Iterator<?> nameIdItr = dobj.getRows("ITSSalesforceIDMappingTable"); //No i18n
			while (nameIdItr.hasNext()) {
				Row nameIdRow = (Row) nameIdItr.next();
				// Keys are the stored 15-character ids, so callers must look up with the truncated
				// form.
				idMap.put(nameIdRow.get("ID").toString(),nameIdRow.get("NAME").toString()); //No i18n
			}
		}
	}

	/**
	 * Adds to idMap the names for the id fields of each JSON entry in jArray. The fields are
	 * USER_ID, CreatedById and USER_ID_DERIVED for users, or REPORT_ID, MASTER_REPORT_ID and
	 * RELATED_ENTITY_ID for reports.
	 */
	public static void chunkWiseDBMappingLookUp(JSONArray jArray, String hostId, SalesforceCredentialsManager salesforceCredentialsManager, String type, HashMap<String, String> idMap, String deviceConfigId) throws Exception {
		try {
			HashSet<String> idSet = new HashSet<>();
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObject = jArray.getJSONObject(i);
				if(type.equalsIgnoreCase("USER")){	//NO I18N
					// Only ids of at least 15 characters are kept, cut to their first 15 to match
					// how makeRestCall stores them.
					if(jObject.has("USER_ID") && jObject.getString("USER_ID").length() >= 15){	//NO I18N
						idSet.add(jObject.getString("USER_ID").substring(0, 15)); //No i18n
					}
					if(jObject.has("CreatedById") && jObject.getString("CreatedById").length() >= 15){	//NO I18N
						idSet.add(jObject.getString("CreatedById").substring(0, 15)); //No i18n
					}
					if(jObject.has("USER_ID_DERIVED") && jObject.getString("USER_ID_DERIVED").length() >= 15){	//NO I18N
						idSet.add(jObject.getString("USER_ID_DERIVED").substring(0, 15)); //No i18n
					}
				} else if(type.equalsIgnoreCase("REPORT")){	//NO I18N
					if(jObject.has("REPORT_ID") && jObject.getString("REPORT_ID").length() >= 15){	//NO I18N
						idSet.add(jObject.getString("REPORT_ID").substring(0, 15));	//No i18N
					}
					if(jObject.has("MASTER_REPORT_ID") && jObject.getString("MASTER_REPORT_ID").length() >= 15){	//NO I18N
						idSet.add(jObject.getString("MASTER_REPORT_ID").substring(0, 15));	//No i18N
					}
					if(jObject.has("RELATED_ENTITY_ID") && jObject.getString("RELATED_ENTITY_ID").length() >= 15){	//NO I18N
						idSet.add(jObject.getString("RELATED_ENTITY_ID").substring(0, 15));	//No i18N
					}
				}
				// A batch runs at i = 500, 1000 and so on. The first batch holds entries 0 to 500
				// (501 entries), later batches hold 500, and each entry can add up to three ids.
				if (i%CHUNK_SIZE == 0 && i != 0 && !idSet.isEmpty()) {
					lookUpDB(idSet, idMap, hostId, salesforceCredentialsManager, type, 0, deviceConfigId);
					idSet.clear();
				}
			}
			// Looks up the ids left after the last full chunk.
			if(!idSet.isEmpty()){
				lookUpDB(idSet, idMap, hostId, salesforceCredentialsManager, type, 0, deviceConfigId);
			}
		} catch (Exception e) {
			// The error is logged here and rethrown so the caller still sees the failure.
			LOGGER.log(Level.SEVERE,"Error while resolving Name and IDs",e);
			throw e;
		}
	}

}
