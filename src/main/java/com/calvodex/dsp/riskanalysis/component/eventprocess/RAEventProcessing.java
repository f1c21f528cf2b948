/*
 * Runs a background loader for risk-analysis data. A singleton created on first use owns the
 * incident and alert cachers; these write 300-row CSV files into the temp folder and queue them on
 * this instance. The run loop takes one file at a time from that queue through process. When the
 * queue is empty, the loop sleeps two minutes and then forces the incident, alert and violation
 * cachers to hand off their partly filled files. process works out the target table from the file
 * name and loads the file into the data repository. For incident files it first deletes matching
 * existing incidents and the violations of incidents absent from the file, and files whose load
 * fails go to the backup folder.
 */
package com.calvodex.dsp.riskanalysis.component.eventprocess;

import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.dataengine.controller.view.DEParams;
import com.calvodex.dsp.framework.component.dumptorepository.DumpFileToRepository;
import com.calvodex.dsp.framework.objects.datatable.curd.DECurdOperation;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses the temp and backup folders, the file queue, the shutDown flag and the logger from
 * DumpFileToRepository; this subclass supplies the loop and the per-file load.
 */
public class RAEventProcessing extends DumpFileToRepository{
	/**
	 * Idle wait of 2 minutes (120000 ms) between checks of an empty queue.
	 */
	private Long sleepTime = 2 * 60 * 1000l;
	private static volatile RAEventProcessing instance = null;
	
	private EventCacher incidentCacher = null;
	private EventCacher alertCacher = null;
		
	protected RAEventProcessing(String name, String tmp_Folder, String backup_folder) {
		super(name, tmp_Folder, backup_folder);
	}
	
	/**
	 * Static method to get the instance of RAEventProcessing for data table
	 * 
	 * @return RAEventProcessing object
	 * @throws Exception
	 *             If any arises while creating RAEventProcessing object
	 */
	public static RAEventProcessing getInstance() throws Exception{
		if (instance == null) {
			synchronized (RAEventProcessing.class) {
				if (instance == null) {
					instance = new RAEventProcessing("DumpFileRiskAnalysis", "raTemp", "raTempOld");
					instance.readTempFileList();
					instance.initializeCacher();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Column types come from the JSON schema files under
	 * server.home/conf/DataEngine/engines/xnode/datarepository/schema. Both cachers write to the
	 * temp folder with 300 rows per file, in append mode, and use this instance as their queue, so
	 * their rotated files arrive in process.
	 */
	private void initializeCacher() throws Exception {
		String path = System.getProperty("server.home") + File.separator + "conf" + File.separator + "DataEngine"
				+ File.separator + "engines" + File.separator + "xnode" + File.separator + "datarepository"
				+ File.separator + "schema";
		ArrayList<String> columnTypes = new ArrayList<>();
		columnTypes = getColumnDataTypes(getAsJsonObject(path + File.separator + "RAIncidents_V1.json"));
		incidentCacher = new EventCacher(tmpFolder.getAbsolutePath(), "RAIncidents", 300, columnTypes, true, this);
		columnTypes = getColumnDataTypes(getAsJsonObject(path + File.separator + "RAAlertHistory_V1.json"));
		alertCacher = new EventCacher(tmpFolder.getAbsolutePath(), "RAAlertHistory", 300, columnTypes, true, this);
	}

	public EventCacher getIncidentCacher() {
		return incidentCacher;
	}

	public EventCacher getAlertCacher() {
		return alertCacher;
	}

	@Override
	public void run() {
		try {
			logger.log(Level.INFO, "Starting DumpFileToDE Thread for" + getName());
			// An exception from any step leaves the loop through the outer catch, which ends the
			// thread.
			while (!shutDown) {
				if (isTempFileListEmpty()) {
					// After the wait, the forced rotation queues partly filled files, so rows do
					// not wait for a full 300-row file and later iterations can load them.
					Thread.sleep(sleepTime);
					getFileFromCache();
				} else {
					process();
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Each cacher's rotation queues a file only when its row counter is above zero.
	 */
	private void getFileFromCache() throws Exception {
		getIncidentCacher().moveAndCreateNewCsvWriter();
		getAlertCacher().moveAndCreateNewCsvWriter();
		RAViolationsEventProcessing.getInstance().getViolationCacher().moveAndCreateNewCsvWriter();
	}

	@Override
	protected void process() {
		try {
			if (!isTempFileListEmpty()) {
				Object[] tempFileArray = pollTempFile();
				if (tempFileArray != null) {
					String tempFileName = (String) tempFileArray[0];
					// The table name is the file-name prefix before the first underscore, so
					// RAIncidents_<millis>s3.csv gives RAIncidents. A name with no underscore
					// makes substring throw, and the outer catch handles it.
					String tableName = tempFileName.substring(0, tempFileName.indexOf("_"));
					if (tableName != null) {
						// Any prefix that does not start with RA is loaded into
						// RAViolationRecords.
						if(!tableName.startsWith("RA")) {
							tableName = "RAViolationRecords";
						}
						String dirName = this.tmpFolder.getPath();					
						String tempFilePath =  dirName + File.separator + tempFileName;
						try {
							// Matching old incidents are removed before the new file is added, so
							// reloaded incidents replace their earlier rows.
							if(tableName.equalsIgnoreCase("raincidents")) {
								deleteIncidentEntry(tempFilePath);
							}
							CtlrDataRepository dataRepo = DE.DR().getDataRepository(tableName);
							JSONObject jResp = DE.DR().nodeActions().addData(dataRepo , tempFilePath);
							if (jResp.has("error_count")) {
								// An error_count of 0 or 1 counts as success and the file is
								// deleted, with a warning for 1. A count of 2 or more, or no count
								// at all, moves the file to the backup folder.
								if (jResp.getInt("error_count") <= 1) {
									new File(tempFilePath).delete();
									if (jResp.getInt("error_count") == 1) {
										logger.info("WARNING : Parsing exception while indexing file : " + tempFilePath + ", error line count : " + jResp.getInt("error_count"));
									}
								}else {
									logger.info("WARNING : Parsing exception while indexing file : " + tempFilePath + ", error line count : " + jResp.getInt("error_count"));
									movetoBackupFolder(tempFilePath, tableName);
								}
							} else {
								logger.severe("No ERROR_COUNT parameter found while indexing file : " + tempFilePath);
								movetoBackupFolder(tempFilePath, tableName);
							}
						} catch (Exception ex) {
							// Exceptions with no message, or whose message mentions a file that
							// cannot be found, are neither printed nor backed up.
							if (ex.getMessage() != null && !ex.getMessage().contains("cannot find the file specified")) {
								ex.printStackTrace();
								movetoBackupFolder(tempFilePath, tableName);
							}
						}
						// Runs on every path, whether the file was deleted, backed up or not
						// found.
						deleteFile(tempFilePath);
					}else {
						logger.log(Level.INFO, "Invalid file name",tempFileName);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads the pending file using the incident cacher's column types and finds existing incidents
	 * that match its rows. It then deletes violations before incidents, and removes violations
	 * only for incident ids that are not in the file's first column.
	 */
	private void deleteIncidentEntry(String tempFilePath) throws Exception {
		JSONArray arr = getIncidentCacher().readFile(tempFilePath);
		String incidentQuery = getSearchQueryValueForIncident(arr);
		logger.log(Level.FINE,"Incident serach query is "+incidentQuery);
		
		if(incidentQuery!=null) {
			ArrayList<Long> incidentIds = getIncidentIds(incidentQuery);
			
			String deleteQueryForViolation = getDeleteQueryValueForViolation(incidentIds, arr);
			String deleteQueryForIncident = getDeleteQueryValueForIncident(incidentIds);
			
			logger.log(Level.FINE,"Violation delete query is "+deleteQueryForViolation);
			logger.log(Level.FINE,"Incident delete query is "+deleteQueryForIncident);
			
			if(deleteQueryForViolation!=null) {
				JSONObject violationResult = DECurdOperation.deleteData("RAViolationRecords", deleteQueryForViolation); 
				logger.log(Level.FINE,"Violation delete query result is "+violationResult);
			}else {
				logger.fine("Delete query is Empty for deleting Violations");
			}
			if(deleteQueryForIncident!=null) {
				JSONObject incidentResult = DECurdOperation.deleteData("RAIncidents", deleteQueryForIncident); 
				logger.log(Level.FINE,"Incident delete query result is "+incidentResult);
			}else {
				logger.fine("Delete query is Empty for deleting incidnets");
			}
		}else {
			logger.fine("Incident query is empty for getting incident ids to delete");
		}
		
	}

	/**
	 * Builds one bracketed clause per row, joined by OR, with column 10 choosing the match keys.
	 * Data source 1 or 5 matches on file name (column 1), location (column 3) and policy id
	 * (column 5); any other value matches on server name (column 4), policy id and entity id
	 * (column 20). It returns null for a null or empty array, and the caller then skips the
	 * deletion.
	 */
	private String getSearchQueryValueForIncident(JSONArray arr) throws Exception{
		StringBuilder queryBuilder = new StringBuilder();
		if(arr!=null && arr.length()>=1) {
			for(int index= 0; index<arr.length(); index++) {
				if(index!=0) {
					queryBuilder.append(" OR ");
				}
				JSONArray jArray = arr.getJSONArray(index);
				Long dataSource = jArray.getLong(10);
				if(dataSource.equals(1l) || dataSource.equals(5l)) {
					queryBuilder.append("( ");
					queryBuilder.append(DRQuery.buildSingleQueryClauseStr("FILE_NAME", jArray.get(1).toString(), 1, Boolean.TRUE, Boolean.TRUE));
					queryBuilder.append(" AND ");
					queryBuilder.append(DRQuery.buildSingleQueryClauseStr("LOCATION", jArray.get(3).toString(), 1, Boolean.TRUE, Boolean.TRUE));
					queryBuilder.append(" AND ");
					queryBuilder.append(DRQuery.buildSingleQueryClauseStr("POLICY_ID", jArray.get(5).toString(), 1, Boolean.FALSE, Boolean.TRUE));
					queryBuilder.append(" )");
				}else {
					queryBuilder.append("( ");
					queryBuilder.append(DRQuery.buildSingleQueryClauseStr("SERVER_NAME",  jArray.get(4).toString(), 1, Boolean.TRUE, Boolean.TRUE));
					queryBuilder.append(" AND ");
					queryBuilder.append(DRQuery.buildSingleQueryClauseStr("POLICY_ID", jArray.get(5).toString(), 1, Boolean.FALSE, Boolean.TRUE));
					queryBuilder.append(" AND ");
					queryBuilder.append(DRQuery.buildSingleQueryClauseStr("ENTITY_ID", jArray.get(20).toString(), 1, Boolean.TRUE, Boolean.TRUE));
					queryBuilder.append(" )");
				}
			}
			return (queryBuilder.toString());
		}
		return null;
	}

	/**
	 * Builds "( INCIDENT_ID clause ) OR ..." for each id in list order. It returns null when there
	 * are no ids, which skips the delete.
	 */
	private String getDeleteQueryValueForIncident(ArrayList<Long> incidentIds) throws Exception {
		StringBuilder queryBuilder = new StringBuilder();
		if(incidentIds!=null && incidentIds.size()>=1) {
			Boolean isFirst= true;
			for(int index =0; index< incidentIds.size(); index++) {
				if(!isFirst) {
					queryBuilder.append(" OR ");
				}
				queryBuilder.append("( ");
				queryBuilder.append(DRQuery.buildSingleQueryClauseStr("INCIDENT_ID", incidentIds.get(index).toString(), 1, Boolean.TRUE, Boolean.TRUE));
				queryBuilder.append(" )");
				isFirst = false;
			}
			return (queryBuilder.toString());
		}
		return null;
	}

	/**
	 * A repository id is kept only if no file row holds it in column 0. For example, found ids [7,
	 * 8, 9] and file ids [8] give clauses for 7 and 9 joined by OR. It returns null when no ids
	 * were found or every id is excluded.
	 */
	private String getDeleteQueryValueForViolation(ArrayList<Long> incidentIds, JSONArray arr) throws Exception{
		StringBuilder queryBuilder = new StringBuilder();
		if(incidentIds!=null && incidentIds.size()>=1) {
			if(arr==null) arr=new JSONArray();
			ArrayList<Long> newIncidentIds = new ArrayList<>();
			for(int index =0; index<arr.length(); index++) {
				JSONArray obj = arr.getJSONArray(index);
				newIncidentIds.add(obj.getLong(0));
			}
			
			logger.log(Level.FINE,"Incident Ids from de "+incidentIds);
			logger.log(Level.FINE,"Incident Ids from file "+newIncidentIds);
			Boolean isFirst = true;
			for(int index =0; index<incidentIds.size(); index++) {
				if(!newIncidentIds.contains(incidentIds.get(index))) {
					if(!isFirst) {
						queryBuilder.append(" OR ");
					}
					queryBuilder.append("( ");
					queryBuilder.append(DRQuery.buildSingleQueryClauseStr("INCIDENT_ID", incidentIds.get(index).toString(), 1, Boolean.TRUE, Boolean.TRUE));
					queryBuilder.append(" )");
					isFirst= false;
				}
			}
			String result = queryBuilder.toString(); 
			if(result!=null && !result.trim().equals("")) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Searches RAIncidents over the full long time range and reads INCIDENT_ID from each row of
	 * reportList. Only the first page is requested, starting at row 1 with page size 2999, so at
	 * most 2999 ids come back.
	 */
	public ArrayList<Long> getIncidentIds(String searchString) throws Exception {
		ArrayList<Long> ids = new ArrayList<>();
		DEParams deParams = new DEParams();
		DRQuery drQuery = DRQuery.build(searchString, null, "RAIncidents");
		deParams.viw.element_id = -1L;
		deParams.viw.range_from = Long.MIN_VALUE;
		deParams.viw.range_to = Long.MAX_VALUE;
		deParams.viw.range_to = Long.MAX_VALUE;
		deParams.viw.query.search_text = searchString;
		deParams.viw.extra_params.put("SELECT_COLUMN", "INCIDNET_ID");
		deParams.viw.query.obj = drQuery;
		deParams.viw.rtable.page_size = 2999;
		deParams.viw.rtable.row_from = 1;
		
		HashMap<String, Object> resultData = DE.reportViewActions().getQueryResult(deParams, FrameworkTableUtil.getColumeNameList(new String[]{"INCIDENT_ID"}));
		logger.log(Level.FINE,"Incident query result is -"+resultData);
		ArrayList<HashMap<String, Object>> result = (ArrayList<HashMap<String, Object>>) resultData.get("reportList");
		for(HashMap<String, Object> map: result){
			ids.add(Long.parseLong(map.get("INCIDENT_ID").toString()));
		}
		return ids;
	}
	
	/**
	 * For each row, column 8 chooses the clause. The value "-" or the other literal listed matches
	 * on NAME (column 0) and LOCATION (column 1); any other value matches on ROOT (column 2) and
	 * that entity id. Clauses are joined by OR, and a null or empty array returns null.
	 */
	private String getDeleteQueryValueForEntity(JSONArray arr) throws Exception {
		StringBuilder queryBuilder = new StringBuilder();
		if(arr!=null && arr.length()>=1) {
			Boolean isFirst = Boolean.TRUE;
			for(int index = 0; index< arr.length(); index++) {
				if(!isFirst) {
					queryBuilder.append(" OR ");
				}
				JSONArray jArray = arr.getJSONArray(index);
				String entityId=jArray.get(8).toString();
				if(entityId.equals("-") || entityId.equals("MSSQL SERVER") ) {
					queryBuilder.append("( ");
					queryBuilder.append(DRQuery.buildSingleQueryClauseStr("NAME", jArray.get(0).toString(), 1, Boolean.TRUE, Boolean.TRUE));
					queryBuilder.append(" AND ");
					queryBuilder.append(DRQuery.buildSingleQueryClauseStr("LOCATION",  jArray.get(1).toString(), 1, Boolean.TRUE, Boolean.TRUE));
					queryBuilder.append(" )");
				}else {
					queryBuilder.append("( ");
					queryBuilder.append(DRQuery.buildSingleQueryClauseStr("ROOT", jArray.get(2).toString(), 1, Boolean.TRUE, Boolean.TRUE));
					queryBuilder.append(" AND ");
					queryBuilder.append(DRQuery.buildSingleQueryClauseStr("ENTITY_ID", entityId, 1, Boolean.TRUE, Boolean.TRUE));
					queryBuilder.append(" )");
				}
				isFirst=Boolean.FALSE;
			}
			return (queryBuilder.toString());
		}
		return null;
	}

}
