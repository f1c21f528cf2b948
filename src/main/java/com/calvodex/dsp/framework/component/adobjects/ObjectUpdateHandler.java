/*
 * Drives object update runs: it looks up a report row in DspObjectReports, creates the
 * ObjectUpdateTask class named in that row's CLASS_NAME column by reflection, initialises it with
 * the row, and calls executeTask once for each matching configured source. It also records each
 * run in DspObjectGenerationDetails, and it writes and counts each run's object GUIDs in a result
 * table named by the caller. After a batch of reports it may start background threads that refresh
 * server and group lists, and then it resets the object cache. Most methods catch their own
 * exceptions and print them, so on failure callers get null or nothing rather than an exception.
 */
package com.calvodex.dsp.framework.component.adobjects;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.framework.component.adobjects.cache.FAPObjectCacheAPI;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.domain.DomainHandler;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.component.technician.TechnicianHandler;
import com.calvodex.dsp.framework.utils.SchedulerUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.riskanalysis.component.server.RAFileServerManager;
import com.calvodex.fap.common.server.sql.RecordWriter;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Object Update happens in the following Way
 * AD Objects Updation.. 
 * Unique Identification String (GUID) is used
 * runDailyReport(sourceID, loginId) -- Runs the reports configured in the daily schedule
 * runDailyReport(ArrayList reportList) -- Runs the passed report ID arraylist...insteadof fetching it from Scheduler params
 * runReport(sourceId,listener,reportID) -- sourceID - is the source to genereate the report, reportID -- required report, listener should be an object of class implement ObjectUpdateTask interfacce
 * 
 */
public class ObjectUpdateHandler {
	/**
	 * The logger name matches the one in ObjectUpdateQueue, so java.util.logging hands both
	 * classes the same ReportLogger instance.
	 */
	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	/**
	 * The Integer id is widened to Long for the criteria. If reportId is null or the lookup
	 * throws, the exception is printed and null is returned.
	 */
	public static DataObject getReportDetails(Integer reportId) {
		DataObject dataObj = null;
		try {
			Column col = Column.getColumn("DspObjectReports", "REPORT_ID");
			Criteria criteria = new Criteria(col, Long.valueOf(reportId), 0);
			dataObj = CommonUtil.getPersistence().get("DspObjectReports", criteria);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dataObj;
	}

	/**
	 * Records a new run with status 0 by delegating to the four-argument overload.
	 */
	public static Long addReportGenerationDetails(Integer reportId, String desc, Long loginId) {
		return addReportGenerationDetails(reportId, Long.valueOf(0L), desc, loginId);
	}

	/**
	 * Inserts one run row stamped with the current time in milliseconds, with a readable Date
	 * string as its name. REPORT_GENERATION_ID is read from the row only after the add call, so it
	 * holds whatever the persistence layer left in that column. Null is returned if anything
	 * throws.
	 */
	public static Long addReportGenerationDetails(Integer reportId, Long status, String desc, Long loginId) {
		Long ret = null;
		try {
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			Row r = new Row("DspObjectGenerationDetails");
			r.set("LOGIN_ID", loginId);
			r.set("REPORT_ID", reportId);
			r.set("CREATION_TIME", Long.valueOf(System.currentTimeMillis()));
			r.set("STATUS", status);
			r.set("REPORT_GENERATION_NAME", new Date().toString());
			r.set("DESCRIPTION", desc);
			dataObj.addRow(r);
			CommonUtil.getPersistence().add(dataObj);
			ret = (Long) r.get("REPORT_GENERATION_ID");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Loads the run row by generation id and overwrites STATUS, DESCRIPTION and LOGIN_ID. The int
	 * status is boxed to Long to match the type that addReportGenerationDetails writes. Failures
	 * are printed and swallowed, so the caller cannot tell whether the status was saved.
	 */
	public static void updateReportGenerationDetails(Long generationId, int status, String desc, Long loginId) {
		try {
			Column col = Column.getColumn("DspObjectGenerationDetails", "REPORT_GENERATION_ID");
			Criteria criteria = new Criteria(col, generationId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("DspObjectGenerationDetails", criteria);
			Row r = dataObj.getRow("DspObjectGenerationDetails");
			r.set("STATUS", Long.valueOf(status));
			r.set("DESCRIPTION", desc);
			r.set("LOGIN_ID", loginId);
			dataObj.updateRow(r);
			CommonUtil.getPersistence().update(dataObj);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the newest run's generation id for this report and login. Rows are sorted by
	 * CREATION_TIME with ascending set to false, and the first row of the result is taken. Returns
	 * null when no run exists or the query fails.
	 */
	public static Long getRecentlyGeneratedReports(Integer reportId, Long loginId) {
		Long ret = null;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("DspObjectGenerationDetails"));
			sq.addSelectColumn(Column.getColumn("DspObjectGenerationDetails", "REPORT_GENERATION_ID"));
			Column col = Column.getColumn("DspObjectGenerationDetails", "REPORT_ID");
			Criteria criteria = new Criteria(col, reportId, 0);
			Column col1 = Column.getColumn("DspObjectGenerationDetails", "LOGIN_ID");
			criteria = criteria.and(new Criteria(col1, loginId, 0));
			Column column = Column.getColumn("DspObjectGenerationDetails", "CREATION_TIME");
			SortColumn sortCol = new SortColumn(column, false);
			sq.addSortColumn(sortCol);
			sq.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			if (!(dataObj.isEmpty())) {
				Row r = dataObj.getRow("DspObjectGenerationDetails");
				ret = (Long) r.get("REPORT_GENERATION_ID");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Appends every given GUID for the run through RecordWriter without checking for existing
	 * rows. Unlike the other methods here, it does not catch exceptions from the writer.
	 */
	public static void addSIDReportResult(Long generationId, String resultTableName, ArrayList guids) {
		RecordWriter writer = new RecordWriter(resultTableName);
		writer.writeData(generationId, guids);
		writer.flush();
	}

	/**
	 * Adds only the GUIDs not yet stored for this run. It loads the existing rows that match the
	 * generation id and the GUID array in one query, then searches that loaded object for each
	 * GUID and adds a row when none is found. For example, with guids [a, b, c] and a already
	 * stored, only b and c get new rows.
	 */
	public static void checkAndAddSIDReportResult(Long generationId, String resultTableName, ArrayList guids) {
		DataObject dataObject = null;
		Connection connection = null;
		try {
			// The criteria needs an array of values. Any element that is not a String fails this
			// cast, and the whole call ends in the catch with nothing stored.
			String[] objectIds = new String[guids.size()];
			for (int i = 0; i < guids.size(); i++) {
				objectIds[i] = (String) guids.get(i);
			}
			Criteria crit = new Criteria(Column.getColumn(resultTableName, "OBJECT_GUID"), objectIds, 8);
			Criteria c = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
			c = c.and(crit);

			dataObject = CommonUtil.getPersistence().get(resultTableName, c);
			for (int j = 0; j < guids.size(); j++) {
				String guid = (String) guids.get(j);
				Row r = dataObject.getRow(resultTableName, new Criteria(Column.getColumn(resultTableName, "OBJECT_GUID"), guid, 0));
				if (r == null) {
					Row row = new Row(resultTableName);
					row.set("REPORT_GENERATION_ID", generationId);
					row.set("OBJECT_GUID", guid);
					dataObject.addRow(row);
				}
			}
			// A single update call persists all the rows added in the loop.
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			e.printStackTrace();
			reportLogger.log(Level.INFO, " Error while updating the SID Report Result : " + e.getMessage());
		}
	}

	/**
	 * Counts every result row of the run, with no extra filter.
	 */
	public static Integer getSIDReportCount(Long generationId, String resultTableName) {
		return getSIDReportCount(generationId, resultTableName, null);
	}

	/**
	 * Runs COUNT(*) on the result table, filtered by generation id and, when c is given, by c
	 * joined with AND. It takes a raw connection from RelationalAPI and closes it in finally, even
	 * on failure. Returns null on error.
	 */
	public static Integer getSIDReportCount(Long generationId, String resultTableName, Criteria c) {
		Connection connection = null;
		Integer ret = null;
		try {
			Column countColumn = Column.getColumn(null, "*");
			Criteria crit = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);

			if (c != null) {
				crit = crit.and(c);
			}
			SelectQuery sq = new SelectQueryImpl(Table.getTable(resultTableName));
			sq.addSelectColumn(countColumn.count());
			sq.setCriteria(crit);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			DataSet dataSet = relationalAPI.executeQuery(sq, connection);

			// A count query yields one row. The loop keeps the last value, and the cast expects
			// the driver to return the count as an Integer.
			while (dataSet.next()) {
				ret = (Integer) dataSet.getValue(1);
			}
			dataSet.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException se) {
				se.printStackTrace();
			}

		}

		return ret;
	}

	/**
	 * Runs the given reports for every source, with login id 1 and no params.
	 */
	public static void runDailyReport(ArrayList reportIds) {
		runDailyReport(null, Long.valueOf(1L), reportIds, null);
	}

	/**
	 * Takes the report list from the scheduler entry whose id is resolved from the key
	 * Schedule:schedule_id:FW_1. If that entry has no reportIDS, null reaches the main overload,
	 * fails at reportIds.size(), and is caught there, so no report runs.
	 */
	public static void runDailyReport(Long sourceID,Long loginId) {
		long scheduleID = DBObjectUtil.getUVHValues("Schedule", "Schedule:schedule_id:FW_1");
		
		Hashtable getScheduledReportsDetails = SchedulerUtil.getScheduledReportsDetails(scheduleID);
		ArrayList reportIDS = (ArrayList) getScheduledReportsDetails.get("reportIDS");
		
		runDailyReport(sourceID,loginId, reportIDS, false,null,null,null, null);
	}

	/**
	 * Runs Daily Script
	 * 
	 * @param reportIds --
	 *            ArrayList containing Hashtable with report id and unique id
	 */
	public static void runDailyReport(Long sourceID,Long loginId, ArrayList reportIds, Hashtable props) {
		runDailyReport(sourceID,loginId, reportIds, false,null,null,null, props);
	}

	/**
	 * Turns the ids into report inputs, skipping zeros, and runs them across all sources.
	 */
	public static void runSelectedReport(Long sourceID,Long loginId,int[] reportIds) {
                ArrayList report_id = getReportInputs(reportIds);
				runDailyReport(sourceID,loginId, report_id, true,null,null,null, null);
	}

	/**
	 * The ids must be stored under actionList as an int[], or the cast throws out of this method.
	 */
	public static void runSelectedReport(Long sourceID,Long loginId,Hashtable props) {
	    int[] selectedUpdates = (int[]) (int[]) props.get("actionList");
		ArrayList report_id = getReportInputs(selectedUpdates);
		runDailyReport(sourceID,loginId, report_id, false,null,null,null,null);
	}

	/**
	 * Builds the list the runner expects: one Hashtable per non-zero id, holding report_id boxed
	 * as an Integer and unique_id as 0L. For example, {3, 0, 7} gives two entries, for 3 and 7.
	 */
	public static ArrayList getReportInputs(int[] reportIds){
		ArrayList report_id = new ArrayList();
		for (int i = 0; i < reportIds.length; i++) {
			if (reportIds[i] != 0) {
				Hashtable hash = new Hashtable();
				hash.put("report_id", reportIds[i]);
				hash.put("unique_id", 0L);
				report_id.add(hash);
			}
		}
		return report_id;
	}
	/**
	 * Runs Daily Script
	 * 
	 * @param reportIds --
	 *            ArrayList containing Hashtable with report id and unique id
	 */
	public static void runDailyReport(Long sourceID,Long loginId, ArrayList reportIds,boolean updated, ArrayList mailIdList,Long schedule_id,String schedule_Name,Hashtable params) {
		// For each report entry, this loads the report row, creates its task, and calls
		// executeTask once for each chosen source whose SOURCE_ID equals sourceID, or for every
		// source when sourceID is null. The same task instance serves all sources of one report.
		try {
			reportLogger.log(Level.INFO, "  The reports ID list For Object Updation...." + reportIds + "   the sourceID is  " + sourceID);
			for (int i = 0; i < reportIds.size(); i++) {
				Hashtable inputs = (Hashtable) reportIds.get(i);
				Integer reportId = (Integer) inputs.get("report_id");
				// A report id of 0 is skipped, and -1 runs report 1.
				if (reportId != 0) // report ID is 0 , Do Nothing
				{
					if (reportId == -1) {
						reportId = 1;
					}
					ObjectUpdateTask listener = null;
					DataObject obj = getReportDetails(reportId);
					Row r = obj.getFirstRow("DspObjectReports");
					String className = (String) r.get("CLASS_NAME");
					// A missing or unloadable class throws here, outside the per-source try. That
					// aborts the remaining reports and also skips the cache refresh below.
					Class classToInvoke = java.lang.Class.forName(className.trim());
					listener = (ObjectUpdateTask) classToInvoke.newInstance();
					listener.init(r);
					JSONArray updateData = new JSONArray();
					ArrayList inputParams = new ArrayList();
					
					// A SERVER_NAME param selects all sources and tags each one with that name.
					// Each of the two schedule names selects workgroup or domain sources, and
					// anything else selects all sources.
					String serverName = null;
					if(params!=null && params.containsKey("SERVER_NAME"))
					{
						serverName = (String) params.get("SERVER_NAME");
						updateData = DspSourceManager.getInstance().getAllConfiguredSource();
					}
					else if(schedule_Name!=null && schedule_Name.equalsIgnoreCase("DspDailyServerReportScheduler"))
					{
						updateData = DspSourceManager.getInstance().getAllConfiguredWorkgroupSource();
					}
					else if(schedule_Name!=null && schedule_Name.equalsIgnoreCase("DspDailyDomainServerLocalUserReportScheduler"))
					{
						updateData = DspSourceManager.getInstance().getAllConfiguredDomainSource();
					}
					else
					{
				        updateData = DspSourceManager.getInstance().getAllConfiguredSource();
					}
					for (int index = 0; index < updateData.length(); index++) {
						try {
							JSONObject sourceDetail = updateData.getJSONObject(index);
							Long tempSourceId = sourceDetail.getLong("SOURCE_ID");
							if (sourceID == null || sourceID.equals(tempSourceId)) {
								// inputParams is created once per report. With a server name, each
								// matching source is appended, so a later source's call sees the
								// earlier ones too. Without a server name the list stays empty.
								if(serverName!=null)
								{
									sourceDetail.put("DOMAIN_NAME",serverName);
									inputParams.add(sourceDetail);
								}
								ArrayList containerList = new ArrayList();
								containerList.add(tempSourceId);
								reportLogger.log(Level.INFO, "Generating the Report for the ID :" + reportId + ", Source :" + tempSourceId+", for server: "+ serverName);
								listener.executeTask(containerList, inputParams);
							}
							else
							{
								reportLogger.log(Level.INFO," the source is not null  came inside");
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
			
			try
			{
				// After all reports, the ids are scanned for 210, and for 109 or 701, to decide
				// which refresh threads to start. Since equals is given an int literal, it
				// compares against an Integer, so an id stored as a Long would not match.
				Boolean isContainComputer = Boolean.FALSE, isContainGroupOrOU = Boolean.FALSE;
				if(reportIds!=null){
					for(int index = 0; index < reportIds.size(); index++){
						Hashtable reportTable = (Hashtable)reportIds.get(index);
						if(reportTable.get("report_id").equals(210))	{
							isContainComputer = Boolean.TRUE;
						}
						if( reportTable.get("report_id").equals(109)  || reportTable.get("report_id").equals(701))	{
							isContainGroupOrOU = Boolean.TRUE;
						}
					}
				}

				if(isContainComputer)
				{
					// This runs on its own thread after a 10 second pause, so the caller does not
					// wait for it. Each refresh has its own try, so one failure does not stop the
					// next.
					new Thread(new Runnable() {
		
						@Override
						public void run() 
						{
							reportLogger.log(Level.INFO,"Started server name cache update thread");
							try {
								Thread.sleep(10000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							
							try {
								AgentManager.getInstance().updateAgentMsiTable();
							} catch (Exception e) {
								e.printStackTrace();
							}
		
							try {
								FileServerManager.getInstance().updateAuditServerTable();
							} catch (Exception e) {
								e.printStackTrace();
							}
		
							try {
								FileAnalysisServerManager.getInstance().syncServerConfigTable();
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								RAFileServerManager.getInstance().syncServerConfigTable();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							reportLogger.log(Level.INFO,"Ended server name cache update thread");
						}
						
					}).start();
				}
				if(isContainGroupOrOU)
				{
					// This runs on a separate thread, likewise after a 10 second pause.
					new Thread(new Runnable() {
			
						@Override
						public void run() 
						{
							reportLogger.log(Level.INFO,"Started group/OU name cache update thread");
							
							try {
								Thread.sleep(10000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							
							try {
								TechnicianHandler.loadUserLists();
							} catch (Exception e) {
								e.printStackTrace();
							}
		
							reportLogger.log(Level.INFO,"Ended group/OU name cache update thread");
						}
					}).start();
				}
				// This runs right away on the calling thread and does not wait for the refresh
				// threads.
				FAPObjectCacheAPI.getInstance().resetADObjectCache();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs an already created task for one report over the configured domains. The task is
	 * initialised with the report row, then executeTask is called for each domain whose SOURCE_ID
	 * matches sourceID, or for every domain when sourceID is null. The container list carries the
	 * sourceID argument itself.
	 */
	public static void runReport(Long sourceID, ObjectUpdateTask listener, Integer reportId) {
		try {
			Long generationId = 0L;

			ArrayList generationIdList = new ArrayList();

			DataObject obj = getReportDetails(reportId);
			Row r = obj.getFirstRow("DspObjectReports");
			listener.init(r);
			HashMap domains = DomainHandler.getConfiguredDomains();
			reportLogger.log(Level.INFO, " the domains list is  " + domains);
			String reportName = null;
			Long tempSourceID = null;
			Iterator itr = domains.keySet().iterator();
			reportLogger.log(Level.INFO, " the set came the domainsSize is  " + domains.size());
			while (itr.hasNext()) {
				try {
					Long dn = (Long) itr.next();
					Properties temp = (Properties) domains.get(dn);
					tempSourceID = (Long) temp.get("SOURCE_ID");
					if (sourceID == null || sourceID.equals(tempSourceID)) {
						ArrayList containerList = new ArrayList();
						containerList.add(sourceID);
						ArrayList inputParams = new ArrayList();
						reportLogger.log(Level.INFO, "Generating the Report for the ID :" + reportId + ", Source: " + sourceID + ", Source :" + tempSourceID + ", inputParams: " + inputParams);
						listener.executeTask(containerList, inputParams);
						listener.getResultCount();
						reportName = (String) r.get("REPORT_NAME");
						generationIdList.add(listener.getGenerationId());
						generationId = listener.getGenerationId();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// The queue is shut down once, after all domains, so it stays open across them. It
			// still runs if a domain fails, but not if init or the domain lookup throws.
			listener.shutDownQueue();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
