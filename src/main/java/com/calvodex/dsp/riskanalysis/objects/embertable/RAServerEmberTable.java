/*
 * Supplies the rows and the total count for a paged table of servers configured for risk analysis.
 * getData first counts share mappings per server in one grouped query. It then reads one page of
 * server config rows, filtered by getSearchCriteria and sorted and ranged from the table request.
 * For each listed row it builds a map with names, status, schedule details, a localized machine
 * type label, a remarks message and the share count. getCount uses the same getSearchCriteria
 * filter, and getInstance hands out one shared instance.
 */
package com.calvodex.dsp.riskanalysis.objects.embertable;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.constants.LoggerConstants;
import com.calvodex.dsp.framework.objects.embertable.DefaultEmberTable;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.dsp.riskanalysis.RaParams;
import com.calvodex.dsp.riskanalysis.component.server.shares.RASharesHandler;
import com.calvodex.fap.common.server.FAPConstants;
import com.calvodex.fap.common.server.dlp.DLPScheduleUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RAServerEmberTable implements DefaultEmberTable {
	/**
	 * Volatile so that a thread which sees a non-null value in the unlocked check in getInstance
	 * also sees a fully built object.
	 */
	private static volatile RAServerEmberTable instance = null;
	private static Logger logger = Logger.getLogger(LoggerConstants.RISK_ANALYSIS_LOGGER.getValue());

	/**
	 * Double-checked locking: the second null check inside the lock stops two threads that both
	 * passed the first check from each creating an instance.
	 */
	public static RAServerEmberTable getInstance() {
		if (instance == null) {
			synchronized (RAServerEmberTable.class) {
				if (instance == null) {
					instance = new RAServerEmberTable();
				}
			}
		}
		return instance;
	}
	@Override
	public ArrayList<HashMap<String, Object>> getData(EmberTable emberTableObject) throws Exception {

		JSONObject jsonData = emberTableObject.getClientInput();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		ArrayList<HashMap<String, Object>> serversList = new ArrayList<HashMap<String, Object>>();
		// Maps server id to its number of mapped shares; a server with no mapping rows has no key,
		// so its SHARE_COUNT below ends up null.
		HashMap<Long, Long> shareCountMap = new HashMap<Long, Long>();
		SelectQuery shareCountQuery = new SelectQueryImpl(Table.getTable("RAServerFoldersMapping"));
		shareCountQuery.addSelectColumn(Column.getColumn("RAServerFoldersMapping", "SERVER_ID"));
		shareCountQuery.addSelectColumn(new Column("RAServerFoldersMapping", "SHARE_ID").count());
		ArrayList<Column> groupColumns = new ArrayList<>();
		groupColumns.add(Column.getColumn("RAServerFoldersMapping", "SERVER_ID"));
		// Grouping by SERVER_ID makes the count per server, and the count is read back below under
		// the name COUNT.
		GroupByClause gc = new GroupByClause(groupColumns);
		shareCountQuery.setGroupByClause(gc);
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		try (Connection connection = relationalAPI.getConnection();
				DataSet shareCountDataSet = relationalAPI.executeQuery(shareCountQuery, connection)) {
			while (shareCountDataSet.next()) {
				shareCountMap.put(shareCountDataSet.getAsLong("SERVER_ID"), shareCountDataSet.getAsLong("COUNT"));
			}
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "Exception occured while getting share count for RA configured servers", e);
		}
		try {
			SelectQuery configuredServerQuery = new SelectQueryImpl(Table.getTable("RAServerConfig"));
			// May be null when neither a domain filter nor a table search filter applies.
			Criteria searchCriteria = getSearchCriteria(jsonData, emberTableObject);
			configuredServerQuery.setCriteria(searchCriteria);

			// - Sorting
			SortColumn sortColumn = emberTableObject.getSortColumn("RAServerConfig");
			if (sortColumn != null) {
				configuredServerQuery.addSortColumn(sortColumn);
			}
			// - Pagination
			configuredServerQuery.setRange(emberTableObject.getRange());

			configuredServerQuery.addSelectColumn(Column.getColumn("RAServerConfig", "*"));
			DataObject fileServerObj = CommonUtil.getPersistence().get(configuredServerQuery);
			Iterator<Row> fileServerObjIter = fileServerObj.getRows("RAServerConfig");
			while (fileServerObjIter.hasNext()) {
				Row serverRow = fileServerObjIter.next();
				HashMap<String, Object> serverMap = new HashMap<>();

				serverMap.put("SERVER_NAME", serverRow.get("SERVER_NAME"));
				serverMap.put("FILE_SERVER_ID", serverRow.get("FILE_SERVER_ID"));
				serverMap.put("OBJECT_GUID", serverRow.get("OBJECT_GUID"));
				serverMap.put("STATUS", serverRow.get("STATUS"));
				serverMap.put("IS_ENABLED", serverRow.get("IS_ENABLED"));
				
				//execution history

				if(!RaParams.isScheduleConfigEnabled()) {
					Long scheduleId = (Long) serverRow.get("SCHEDULE_ID");
					if (scheduleId != null) {
						serverMap.put("EXECUTION_HISTORY", scheduleId);
						// EXECUTION_SCHEDULE_ID is copied only when the status map holds it, while
						// LAST_SCHEDULE_STATUS is always put, possibly as null.
						HashMap<String, Object> scheduleStatus = DLPScheduleUtil.getScheduleStatus(scheduleId);
						if (scheduleStatus.containsKey("EXECUTION_SCHEDULE_ID"))
						{
							serverMap.put("EXECUTION_SCHEDULE_ID", scheduleStatus.get("EXECUTION_SCHEDULE_ID"));
						}
						serverMap.put("LAST_SCHEDULE_STATUS", scheduleStatus.get("LAST_SCHEDULE_STATUS"));
					} else {
						// Without a schedule id the row gets zero ids and the localized failed
						// message as its status.
						serverMap.put("EXECUTION_HISTORY", 0L);
						serverMap.put("EXECUTION_SCHEDULE_ID", 0L);
						serverMap.put("LAST_SCHEDULE_STATUS", rb.getString("dsp.risk_analysis.configuration.schedule.failed"));
					}
				}
				Integer currentMachineType = (Integer) serverRow.get("MACHINE_TYPE");
				String machineType = null;
				// Only machine types that are multiples of 2, 7 or 11 are listed. For example,
				// type 5 gives remainders 1, 5 and 5, so that row is not added. Type 7 gives 7 % 7
				// = 0, so it is kept and labelled a workgroup server.
				if(currentMachineType % 2 == 0 || currentMachineType %7 == 0 || currentMachineType %11 == 0) {
					if ((int) serverRow.get("MACHINE_TYPE") == 2) {
						machineType = rb.getString("fap.config.server.machine_type.file_server");
					} else if ((int) serverRow.get("MACHINE_TYPE") == 3) {
						machineType =  rb.getString("fap.config.server.machine_type.cluster_node");
						continue;
					} else if ((int) serverRow.get("MACHINE_TYPE") == 5) {
						machineType =  rb.getString("fap.config.server.machine_type.cluster_server");
					} else if ((int) serverRow.get("MACHINE_TYPE") == 7) {
						machineType =  rb.getString("fap.config.server.machine_type.workgroup_server");
					} else if ((int) serverRow.get("MACHINE_TYPE") == 11) {
						machineType =  rb.getString("fap.config.server.machine_type.workstation");
					} 
					// An even type other than 2 matches none of the labels and is put with a null
					// MACHINE_TYPE.
					serverMap.put("MACHINE_TYPE",machineType);
					Long serverId = (Long) serverRow.get("FILE_SERVER_ID");
					serverMap.put("REMARKS", RASharesHandler.getServerStatusMessage(serverId));
					// Uses FILE_SERVER_ID to read the map that the grouped query keyed by
					// SERVER_ID.
					serverMap.put("SHARE_COUNT", shareCountMap.get(serverId));
					serversList.add(serverMap);
				}
				
			}
		} catch (DataAccessException e) {
			// Logs and returns the list as far as it was filled, which is empty if the query
			// itself failed.
			logger.log(Level.SEVERE, "Exception occured while getting RA configured servers", e);
		}
		return serversList;
	}

	@Override
	public int getCount(EmberTable emberTableObject) throws Exception {
		JSONObject jsonData = emberTableObject.getClientInput();
		SelectQuery configuredServerQuery = new SelectQueryImpl(Table.getTable("RAServerConfig"));
		Criteria searchCriteria = getSearchCriteria(jsonData, emberTableObject);
		configuredServerQuery.setCriteria(searchCriteria);
		// Counts FILE_SERVER_ID under the same filter as getData, but with no range and no machine
		// type check.
		configuredServerQuery.addSelectColumn(new Column("RAServerConfig", "FILE_SERVER_ID").count());
		int count = QueryUtil.getCount(configuredServerQuery);
		return count;
	}
	
	private Criteria getSearchCriteria(JSONObject jsonData, EmberTable emberTableObject) throws Exception {
		// Workgroup devices filter by machine type, all devices add no filter, any other id filters by source id.
		Criteria customCriteria = null;
		Long domainId = null;
		// SOURCE_ID wins when both keys are present; DOMAIN_ID is read only when SOURCE_ID is
		// absent.
		if(jsonData.has("SOURCE_ID")) {
			domainId = jsonData.getLong("SOURCE_ID");
		}
		// For domain search
		else if(jsonData.has("DOMAIN_ID")) {
			domainId = jsonData.getLong("DOMAIN_ID");
		}

		if (domainId != null) {
			if (domainId.equals(FAPConstants.WORKGROUP_DEVICES)) {
				// Workgroup devices are matched by machine type 7, the type that getData labels as
				// a workgroup server.
				customCriteria = new Criteria(Column.getColumn("RAServerConfig", "MACHINE_TYPE"), 7, QueryConstants.EQUAL);
			} else if (!domainId.equals(FAPConstants.ALL_DEVICES)) {
				customCriteria = new Criteria(Column.getColumn("RAServerConfig", "SOURCE_ID"), domainId, QueryConstants.EQUAL);
			}
		}
		Criteria searchCriteria = emberTableObject.getSearchCriteria("RAServerConfig");
		// The table's own search criteria are ANDed with the domain filter; either one alone is
		// returned as is, and null means no filter.
		if (searchCriteria != null && customCriteria != null) {
			customCriteria = customCriteria.and(searchCriteria);
		} else if (searchCriteria != null) {
			customCriteria = searchCriteria;
		}
		return customCriteria;
	}

}
