/*
 * Turns alert documents in Elasticsearch indices into incidents in the database, attaching notes
 * and evidence. setMigrationProperties loads two properties files, an ordered list of indices and
 * the per-index progress, and from them decides whether migration is needed. preMigrationProcess
 * reads the batch size and fills static lookup tables for severity ids, status ids and the log
 * types that have a NOTES field. migrationProcess then scrolls through each unfinished index and
 * hands every hit to migrateIncident. After each batch it records progress both in the progress
 * file and in the DataMigrationStatus table, so a restarted run can skip batches it has already
 * done.
 */
package com.calvodex.ela.server.incident.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ads.fw.common.incident.data.updater.IncidentBasicDataUpdater;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ela.server.incident.data.IncidentTabDataHandler;
import com.calvodex.ela.server.migration.MigrationProperties;
import com.calvodex.ela.server.migration.handler.DataMigrationHandler;
import com.calvodex.itsf.common.io.file.FileHandler;
import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Progress lives in the instance fields and the progress file, while the lookup tables are static
 * and shared by all instances.
 */
public class IncidentDataMigrationHandler extends DataMigrationHandler{
	
	private static final Logger LOGGER = Logger.getLogger(IncidentDataMigrationHandler.class.getName());
	private static final String ALL_INDICES_PATH = System.getProperty("server.home")+File.separator+"conf"+File.separator+"IncidentMigration_AllIndices.txt";
	private static final String MIGRATED_INDICES_PATH = System.getProperty("server.home")+File.separator+"conf"+File.separator+"IncidentMigration_MigratedIndices.txt";
	private static final String MIGRATION_PROP_FILE_NAME= "DataMigration.properties";
	private static final String INCIDENT_MIGRATION= "INCIDENTDATAMIGRATION";

	/**
	 * Page size for each scroll request, which sets how many hits make up one progress checkpoint.
	 */
	private int batchLimit;
	/**
	 * Maps the alert severity labels High, Medium and Low to incident severity ids, and
	 * getIncidentId reads from it.
	 */
	private static Map<String, Long> severityMap = new HashMap<>();
	/**
	 * Maps alert STATE values 1, 0 and 2 to the open, closed and in-progress incident status ids.
	 */
	private static Map<Long, Long> statusMap= new HashMap<>();
	/**
	 * Names of log types whose field list contains NOTES; for these, migrateIncident does not use
	 * NOTES as a fallback notes source.
	 */
	private static List<String> notesLogTypes = new ArrayList<>();
	
	/**
	 * Keys are "1".."n", giving the order in which indices are processed; each value is an index
	 * name.
	 */
	private Properties allIndicesProp;
	/**
	 * Keyed by index name: "true" means done, a number means that many hits were already
	 * processed, and a missing key is read as "false", meaning not started.
	 */
	private Properties migratedIndicesProp;
	/**
	 * Sum of total hits over the indices finished in this run, written to TOTAL_COUNT after each
	 * one.
	 */
	private Long totalCount = 0l;
	
	@Override
	public void setMigrationProperties() {
		MigrationProperties migrationProp = new MigrationProperties();
		File allIndicesFile = new File(ALL_INDICES_PATH);
		File migratedIndicesFile = new File(MIGRATED_INDICES_PATH);
		// Both files must exist; otherwise the properties stay null and isMigrationNeeded reports
		// false.
		if(allIndicesFile.exists() && migratedIndicesFile.exists()){
			allIndicesProp = FileHandler.fileToProperties(allIndicesFile);
			migratedIndicesProp = FileHandler.fileToProperties(migratedIndicesFile);
		}
		migrationProp.setIsMigrationNeeded(isMigrationNeeded());
		
		setMigrationProperties(migrationProp);
	}

	@Override
	public void preMigrationProcess() {
		
		String migrationPropFilePath = DAEUtils.PRODUCT_FOLDER_PATH + File.separator+"conf"+File.separator+MIGRATION_PROP_FILE_NAME;
		Properties migrationProperties = PropertiesHandler.getProperties(migrationPropFilePath);
		// Falls back to 5000 when the key is absent; a value that is not a number makes parseInt
		// throw.
		batchLimit = Integer.parseInt(migrationProperties.getProperty("dae.incident.migration.limit", "5000"));
		populateAdditionalData();
	}
	
	/**
	 * This method is used to populate data from database to static members
	 */
	public void populateAdditionalData(){
		String tableName = "ADSIncidentSeverity";
		String columnName = "SEVERITY_ID";
		// Each id is looked up by a "table:column:value" pattern, for example
		// ADSIncidentSeverity:SEVERITY_ID:CRITICAL for the High label.
		severityMap.put("High",DBUtil.getUVHValue(tableName, formUVHPattern(tableName,columnName,"CRITICAL")));
		severityMap.put("Medium",DBUtil.getUVHValue(tableName, formUVHPattern(tableName,columnName,"TROUBLE")));
		severityMap.put("Low",DBUtil.getUVHValue(tableName, formUVHPattern(tableName,columnName,"ATTENTION")));
		
		tableName = "ADSIncidentStatus";
		columnName = "STATUS_ID";
		statusMap.put(1l,DBUtil.getUVHValue(tableName, formUVHPattern(tableName,columnName,"OPEN")));
		statusMap.put(0l,DBUtil.getUVHValue(tableName, formUVHPattern(tableName,columnName,"CLOSED")));
		statusMap.put(2l,DBUtil.getUVHValue(tableName, formUVHPattern(tableName,columnName,"IN_PROGRESS")));
		
		// Joins log types to their fields and keeps only rows whose field name is NOTES, giving
		// the log types that carry a NOTES field.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSLogTypes"));
		query.addSelectColumn(Column.getColumn("ADSLogTypes", "LOGTYPE_ID"));
		query.addSelectColumn(Column.getColumn("ADSLogTypes", "NAME"));
		query.addSelectColumn(Column.getColumn("ADSFields", "NAME"));
		query.addJoin(new Join("ADSLogTypes", "ADSLogTypeVsFields", new String[] {"LOGTYPE_ID"}, new String[] {"LOGTYPE_ID"}, 2));
		query.addJoin(new Join("ADSLogTypeVsFields", "ADSFields", new String[] {"FIELD_ID"}, new String[] {"FIELD_ID"}, 2));
		query.setCriteria(new Criteria(Column.getColumn("ADSFields", "NAME"),"NOTES",QueryConstants.EQUAL));
		try {
			DataObject dobj = (DataObject) CommonUtil.getPersistence().get(query);
			if(!dobj.isEmpty()){
				Iterator rows = dobj.getRows("ADSLogTypes");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					// The list is static and only ever appended to, so calling this twice stores
					// each name twice; contains checks still give the same answer.
					notesLogTypes.add((String) row.get("NAME"));
				}
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting NOTES field logtype list", e);
		}
		LOGGER.log(Level.INFO, "Logtypes containing NOTES as field: {0}", new Object[]{notesLogTypes.toString()});
	}
	private String formUVHPattern(String tableName, String columName, String value){
		return tableName + ":" + columName + ":" + value;
	}

	@Override
	public void migrationProcess() {
		long startTime = System.currentTimeMillis();
		// Used heap as total minus free, compared with the value at the end to log an approximate
		// memory change.
		long beforeUsedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		LOGGER.log(Level.INFO, "starting incident migration. mem: "+beforeUsedMem);
		Long unassigned = -1l;
		// A bool query made only of should clauses matches an alert if at least one holds: it has
		// a COMMENT field, ASSIGNED_TO is not -1, or NOTES is not "-".
		QueryBuilder queryBuilder = QueryBuilders.boolQuery()
				.should(QueryBuilders.existsQuery("COMMENT"))
				.should(QueryBuilders.boolQuery().mustNot(QueryBuilders.termQuery("ASSIGNED_TO", unassigned.longValue())))
				.should(QueryBuilders.boolQuery().mustNot(QueryBuilders.termQuery("NOTES", "-")));
		HashSet<String> liveIndices = ElasticUtils.getIndicesSet(Node.getClient(), "alerts_");
		// Relies on both properties objects having been loaded by setMigrationProperties; it walks
		// the indices in the numeric key order.
		for(int i = 1; i <= allIndicesProp.size(); i++){
			String index = allIndicesProp.getProperty(String.valueOf(i));
			String migrationStatus = migratedIndicesProp.getProperty(index,"false");
			if(migrationStatus.equals("true")){
				continue;
			}
			int startFrom = 0;
			// A numeric status is the cumulative hit count saved after the last finished batch of
			// an interrupted run.
			if(!migrationStatus.equals("false")){
				startFrom = Integer.parseInt(migrationStatus);
			}
			// An archived index is restored only when ArchiveManager reports enough free space;
			// otherwise the search runs against the index name as it stands.
			if(!liveIndices.contains(index) && ArchiveManager.isFreeSpaceAvailable(new String[] {index})){
				LOGGER.log(Level.INFO, "index not available in live. unarchiving index");
				ArchiveManager.unArchiveIndices(new String[] {index});
			}
			// Grouping state is created fresh for each index, so grouped incidents never span two
			// indices.
			Map<Long, Map<Long, Map<String, Long>>> incidentMap = new HashMap<>();
			Map<Long, Integer> incidentCountMap = new HashMap<>();
			Client client = Node.getClient();
			// Sorting on TIME in ascending order keeps batch boundaries stable across runs, which
			// the startFrom skip depends on; the scroll is kept alive for 300000 ms, that is five
			// minutes, per page.
			SearchRequestBuilder prepareSearch = client.prepareSearch()
					.setIndices(index)
					.setQuery(queryBuilder)
					.addSort(SortBuilders.fieldSort("TIME").order(SortOrder.ASC))
					.setScroll(new TimeValue(300000))
					.setSize(batchLimit);
		SearchHits searchHits;
		SearchResponse searchResponse = prepareSearch.execute().actionGet();
		int migrateCount = 0;
		long searchHitsCount = 0l;
		// The first page comes from the initial search and later pages from the scroll; the loop
		// stops once a scroll page comes back empty.
		do{
			searchHits = searchResponse.getHits();
			migrateCount += searchHits.getHits().length;
			// Total hits is the number of matches for the whole query in this index, not the size
			// of one page.
			searchHitsCount = searchHits.getTotalHits();
			// Skips whole batches already counted in an earlier run. For example, with startFrom
			// 10000 and batchLimit 5000, the running counts 5000 and 10000 are skipped and the
			// batch that brings it to 15000 is migrated.
			if(migrateCount > startFrom){
				for(SearchHit hit: searchHits){
					try{
						Map<String, Object> fields = hit.getSource();
						migrateIncident(new JSONObject(fields), incidentMap, incidentCountMap, false);
					}catch(Exception e){
						LOGGER.log(Level.INFO, "error occurred while migrating incident data. index: {0}  id: {1}  error: {2}", new Object[] {index,hit.getId(),e.getMessage()});
					}
				}
				// The global count goes to the database table, and the per-index count goes to the
				// progress file that startFrom is later read from.
				updateMigratedCount(migrateCount);
				updateMigratedCount(index,String.valueOf(migrateCount));
				LOGGER.log(Level.INFO, "migrated {0} incidents for index {1}", new Object[] {migrateCount,index});
			}
			searchResponse = client.prepareSearchScroll(searchResponse.getScrollId())
                    .setScroll(new TimeValue(300000))
                    .execute()
                    .actionGet();
		}while(searchResponse.getHits().getHits().length != 0);
		// Marks the index as finished so later runs skip it entirely.
		updateMigratedCount(index,"true");
		totalCount += searchHitsCount;
		updateMigrationTotalCount(totalCount);
		}
		long afterUsedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		long actualMemUsed = afterUsedMem - beforeUsedMem;
		LOGGER.log(Level.INFO, "incident migration ended in "+(System.currentTimeMillis()-startTime)+"ms.  mem: "+actualMemUsed);
	}
	
	public void migrateIncident(JSONObject log, Map<Long, Map<Long, Map<String, Long>>> incidentMap, Map<Long, Integer> incidentCountMap, boolean old) throws DataAccessException, BaseStatusCode, JSONException{
		// Every incident and evidence record here is created as user 1; only the individual
		// COMMENT entries keep their own user.
		Long userId = 1l;
		String alertName = log.optString("NF_NAME");
		Long assignedTo = log.optLong("ASSIGNED_TO", -1l);
		String assignedName = log.optString("ASSIGNED_TO_NAME", "-");
		// Missing fields fall back to the current time, High severity and state 1, which statusMap
		// maps to open.
		Long time = log.optLong("TIME", System.currentTimeMillis());
		String severity = log.optString("ALERTSEVERITY","High");
		Long status = log.optLong("STATE",1);
		String logType = log.optString("HOSTTYPE");
		boolean isNotesLogType = notesLogTypes.contains(logType);
		String notes = "";
		// When old is set, NOTES is the notes source unless the log type has its own NOTES field.
		// Otherwise COMMENT is used, falling back to NOTES under the same log-type condition.
		if(old && !isNotesLogType){
			notes = log.optString("NOTES");
		}else{
			notes = log.optString("COMMENT");
			if(notes.isEmpty() && !isNotesLogType){
				notes = log.optString("NOTES");
			}
		}
		Long incidentId;
		// An alert with real notes, meaning neither empty nor "-", gets an incident of its own
		// created with the notes flag set, and is never grouped.
		if(!notes.isEmpty() && !notes.equals("-")){
			incidentId = getIncidentId(alertName, userId, true, severity, status, assignedTo, assignedName, time);
			if(old){
				IncidentTabDataHandler.saveNotes(userId, incidentId, time, notes);
			}else{
				String alertNotes = log.optString("NOTES");
				if(!alertNotes.isEmpty() && !alertNotes.equals("-")){
					IncidentTabDataHandler.saveNotes(userId, incidentId, time, alertNotes);
				}
				// COMMENT is read as a JSON array of objects holding note, time and user, and each
				// entry is saved under its own commenter and time.
				if(log.has("COMMENT")){
					JSONArray notesInArray = new JSONArray(notes);
					for(int j = 0; j < notesInArray.length(); j++){
						JSONObject noteObj = notesInArray.optJSONObject(j);
						String note = noteObj.optString("note");
						Long commentedTime = noteObj.optLong("time");
						Long commentedUser = noteObj.optLong("user");
						IncidentTabDataHandler.saveNotes(commentedUser, incidentId, commentedTime, note);
					}
				}
			}
			IncidentTabDataHandler.saveEvidenceDirectly(userId, incidentId, time, Locale.getDefault(), log);
		}else if(assignedTo != -1){
			if(incidentMap.containsKey(assignedTo)){
				// This local map shadows the static field and is keyed by status despite its name;
				// the next local is keyed by severity.
				Map<Long, Map<String, Long>> severityMap = incidentMap.get(assignedTo);
				if(severityMap.containsKey(status)){
					Map<String, Long> statusMap = severityMap.get(status);
					if(statusMap.containsKey(severity)){
						incidentId = statusMap.get(severity);
						int count = incidentCountMap.get(incidentId);
						// The count starts at 1 for a new incident and rises by one per alert, so
						// an incident takes 100 alerts; the 101st sees 100 > 99 and opens a new
						// incident, which replaces the old one in the map.
						if(count > 99){
							incidentId = getIncidentId(alertName, userId, false, severity, status, assignedTo, assignedName, time);
							incidentCountMap.put(incidentId, 1);
							updateIncidentMap(incidentMap, severityMap, statusMap, incidentId, severity, status, assignedTo);
						}else{
							incidentCountMap.put(incidentId, count+1);
						}
					}else{
						incidentId = getIncidentId(alertName, userId, false, severity, status, assignedTo, assignedName, time);
						incidentCountMap.put(incidentId, 1);
						updateIncidentMap(incidentMap, severityMap, statusMap, incidentId, severity, status, assignedTo);
					}
				}else{
					incidentId = getIncidentId(alertName, userId, false, severity, status, assignedTo, assignedName, time);
					incidentCountMap.put(incidentId, 1);
					updateIncidentMap(incidentMap, severityMap, null, incidentId, severity, status, assignedTo);
				}
			}else{
				incidentId = getIncidentId(alertName, userId, false, severity, status, assignedTo, assignedName, time);
				incidentCountMap.put(incidentId, 1);
				updateIncidentMap(incidentMap, null, null, incidentId, severity, status, assignedTo);
			}
			
			IncidentTabDataHandler.saveEvidenceDirectly(userId, incidentId, time, Locale.getDefault(), log);
		}
		
	}
	
	/**
	 * Creates any inner map that is missing and links all three levels again, so new and existing
	 * maps go through the same path. Putting the severity key again replaces a full incident with
	 * its successor.
	 */
	private static void updateIncidentMap(Map<Long, Map<Long, Map<String, Long>>> incidentMap, Map<Long, Map<String, Long>> severityMap, Map<String, Long> statusMap, Long incidentId,String severity, Long status, Long assignee){
		if(statusMap == null){
			statusMap = new HashMap<>();
		}
		if(severityMap == null){
			severityMap = new HashMap<>();
		}
		statusMap.put(severity, incidentId);
		severityMap.put(status, statusMap);
		incidentMap.put(assignee, severityMap);
	}
	
	/**
	 * This method creates an incident for the given alert details and returns its id
	 */
	private static Long getIncidentId(String alertName,Long userId, boolean isNotesAvailable, String severity,Long status, Long assignee,String assignedName, Long logTime) throws JSONException, BaseStatusCode, DataAccessException{
		JSONObject json = new JSONObject();
		// A random UUID suffix keeps the name unique when several incidents come from the same
		// alert profile.
		String incidentName = alertName+"_"+UUID.randomUUID().toString();
		String incidentDescription = "Incident migrated from alert profile: "+alertName;
		json.put("INCIDENT_NAME", incidentName);
		JSONObject severityObj = new JSONObject();
		severityObj.put("SERVER_VALUE", severityMap.get(severity));
		json.put("SEVERITY", severityObj);
		JSONObject statusObj = new JSONObject();
		statusObj.put("SERVER_VALUE", statusMap.get(status));
		json.put("STATUS", statusObj);
		json.put("INCIDENT_DESCRIPTION", incidentDescription);
		json.put("CREATED_TIME", logTime);
		// Unassigned alerts, marked by -1, are created without an ASSIGNEE object.
		if(assignee != -1){
			JSONObject assigneeObj = new JSONObject();
			assigneeObj.put("SERVER_VALUE", assignee);
			assigneeObj.put("CLIENT_VALUE", assignedName);
			json.put("ASSIGNEE", assigneeObj);
		}
		
		JSONObject response = IncidentBasicDataUpdater.createIncident(userId, json, isNotesAvailable, Locale.getDefault(), true);
		// optLong returns 0 if the response has no INCIDENT_ID.
		return response.optLong("INCIDENT_ID");
	}

	@Override
	public void postMigrationProcess() {
	}
	
	@Override
	public void setIsMigrationRunning(boolean isMigrationRunning) {
		// Updates the status row named INCIDENTDATAMIGRATION; any failure is only logged, so
		// callers are never told about it.
		try {
			UpdateQuery uquery = new UpdateQueryImpl("DataMigrationStatus");
			uquery.setUpdateColumn("IS_MIGRATION_RUNNING", isMigrationRunning);
			uquery.setCriteria(new Criteria(new Column("DataMigrationStatus", "MIGRATION_NAME"), INCIDENT_MIGRATION, QueryConstants.EQUAL));
			DataAccess.update(uquery);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "exception in migration status update. "+e.getMessage());
		}
	}
	/**
	 * This method sets the total count of records to migrate
	 * @param totalCount
	 */
	public void updateMigrationTotalCount(long totalCount) {
		// Overwrites TOTAL_COUNT with the running total rather than adding to it; a
		// DataAccessException is logged and not thrown.
		UpdateQuery uquery = new UpdateQueryImpl("DataMigrationStatus");
		uquery.setUpdateColumn("TOTAL_COUNT", totalCount);
		uquery.setCriteria(new Criteria(new Column(
				"DataMigrationStatus", "MIGRATION_NAME"), INCIDENT_MIGRATION, QueryConstants.EQUAL));
		try {
			DataAccess.update(uquery);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "exception in migration total count update. "+e.getMessage());
		}
	}
	/**
	 * This method updates the count of migrated records when migration is running <br/>
	 * @param migratedCount
	 */
	public void updateMigratedCount(int migratedCount) {
		// Stores the cumulative hit count for the current index, so the value starts again for
		// each index.
		UpdateQuery uquery = new UpdateQueryImpl("DataMigrationStatus");
		uquery.setUpdateColumn("MIGRATED_COUNT", migratedCount);
		uquery.setCriteria(new Criteria(new Column(
				"DataMigrationStatus", "MIGRATION_NAME"), INCIDENT_MIGRATION, QueryConstants.EQUAL));
		try {
			DataAccess.update(uquery);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "exception in migration migrated count update. "+e.getMessage());
		}
	}
	/**
	 * This method is used to update the migrated count of a particular index
	 * @param indicesName
	 * @param migratedCnt
	 */
	private void updateMigratedCount(String indicesName, String migratedCnt){
		// The whole properties set is written back to the file on every call, so the file holds
		// the latest progress for every index.
		migratedIndicesProp.put(indicesName, migratedCnt);
		FileHandler.propertiesToFile(migratedIndicesProp, new File(MIGRATED_INDICES_PATH));
	}
	/**
	 * This method is used to check if migration is required or not
	 */
	private boolean isMigrationNeeded(){
		if((allIndicesProp == null) || (migratedIndicesProp == null)){
			return false;
		}
		// Compares only the number of entries, so an index recorded with a partial count counts
		// the same as a finished one.
		return (allIndicesProp.size() != migratedIndicesProp.size());
	}
}
