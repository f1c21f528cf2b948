/*
 * Reads and writes per-user dashboard graph settings for two scopes, domain-wide and per-server,
 * through the shared persistence layer. The two read methods join each graph table to its position
 * table, keep one entry per VIEW_ID and attach time-period details from DashBoardInputManager. The
 * add and delete methods look up an existing graph row and either update it or insert a new one,
 * reporting the outcome in a status map. Server graph results are stored separately, one row per
 * server, view and time period. DataAccessException is caught in each method, printed, and turned
 * into an empty result or a false status instead of being thrown.
 */
package com.calvodex.dsp.fileaudit.component.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.dsp.framework.component.reports.DashBoardInputManager;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class DashBoardUtil {

	private static Logger logger = Logger.getLogger(DashBoardUtil.class.getName());

	/**
	 * Collects visible domain graphs for a user. The criteria are (USER_ID = userId OR USER_ID is
	 * null) AND, when dashBoardId is given, DOMAIN_DASHBOARD_ID = dashBoardId, so shared rows with
	 * no user come back with the user's own. Each map holds every column of the graph row plus the
	 * time-period fields. If the query fails with DataAccessException, whatever was collected so
	 * far is returned. Other exceptions propagate to the caller.
	 */
	protected static ArrayList<HashMap<String, Object>> getDomainDashBoardDataFromDb(Long userId, Long dashBoardId) throws Exception
	{
		ArrayList<HashMap<String, Object>> domainData = new ArrayList<>();
		// VIEW_IDs already handled, whether kept or skipped, so only the first row per view in
		// iteration order can produce an entry.
		ArrayList<Long> reportGraphIds = new ArrayList<>();
		try
		{
			Join join = new Join("DspDomainDashboardGraph", "DspDomainDashboardGraphPosition", new String[] { "DOMAIN_DASHBOARD_ID" }, new String[] { "DOMAIN_DASHBOARD_ID" }, 1);
			List<SortColumn> sortColumns = new ArrayList<>();
			// Rows are ordered first by IS_DELETED (flag false) and then by POSITION (flag true),
			// and this order decides which row per VIEW_ID is seen first.
			sortColumns.add(new SortColumn(Column.getColumn("DspDomainDashboardGraph", "IS_DELETED"), false));
			sortColumns.add(new SortColumn(Column.getColumn("DspDomainDashboardGraphPosition", "POSITION"), true));
			Column column = Column.getColumn(null, "*");
			Criteria criteria = new Criteria(Column.getColumn("DspDomainDashboardGraph", "USER_ID"), userId, QueryConstants.EQUAL);
			criteria = criteria.or(new Criteria(Column.getColumn("DspDomainDashboardGraph", "USER_ID"), null, QueryConstants.EQUAL));
			if (dashBoardId != null)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("DspDomainDashboardGraph", "DOMAIN_DASHBOARD_ID"), dashBoardId, QueryConstants.EQUAL));
			}
			SelectQuery selectQuery = new SelectQueryImpl(new Table("DspDomainDashboardGraph"));
			selectQuery.addJoin(join);
			selectQuery.setCriteria(criteria);
			selectQuery.addSortColumns(sortColumns);
			selectQuery.addSelectColumn(column);
			DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
			if (!dObj.isEmpty())
			{
				Iterator iter = dObj.getRows("DspDomainDashboardGraph");
				while (iter.hasNext())
				{
					HashMap<String, Object> domainGraphDetail = new HashMap<>();
					Row row = (Row) iter.next();
					// A row counts as visible only when IS_DELETED is present and false. Example:
					// if the rows for view 7 come back as (deleted, not deleted), the first row
					// records 7 and the second is skipped, so view 7 is left out entirely.
					if (row.get("IS_DELETED") != null && !(Boolean) row.get("IS_DELETED") && !reportGraphIds.contains(row.get("VIEW_ID")))
					{
						Iterator columnsIter = row.getColumns().iterator();
						while (columnsIter.hasNext())
						{
							Object columnName = (Object) columnsIter.next();
							domainGraphDetail.put((String) columnName, row.get((String) columnName));
						}
						// Look up the name and period fields for the row's time-period id and copy
						// five of them into the entry.
						HashMap<String, Object> timePeriodDetails = DashBoardInputManager.getInstance().getDashBoardTimePeriod((Long) row.get("DASHBOARD_TIMEPERIOD_ID"));
						domainGraphDetail.put("TIMEPERIOD_NAME", timePeriodDetails.get("TIMEPERIOD_NAME"));
						domainGraphDetail.put("TIME_PERIOD_ID_1", timePeriodDetails.get("TIME_PERIOD_ID_1"));
						domainGraphDetail.put("TIME_PERIOD_ID_2", timePeriodDetails.get("TIME_PERIOD_ID_2"));
						domainGraphDetail.put("timePeriod2", timePeriodDetails.get("timePeriod2"));
						domainGraphDetail.put("timePeriod1", timePeriodDetails.get("timePeriod1"));

						Criteria referenceCriteria = new Criteria(
								Column.getColumn("DspDomainDashboardGraphPosition", "DOMAIN_DASHBOARD_ID"), row.get("DOMAIN_DASHBOARD_ID"), QueryConstants.EQUAL);
						// POSITION is added only when this lookup in the already fetched result
						// finds a row for the graph's dashboard id.
						Row referenceRow = dObj.getRow("POSITION", referenceCriteria);
						if (referenceRow != null)
						{
							domainGraphDetail.put("POSITION", row.get("POSITION"));
						}

						domainData.add(domainGraphDetail);
						reportGraphIds.add((Long) row.get("VIEW_ID"));
					}
					else
					{
						// Invisible rows still record their VIEW_ID so that later rows for the
						// same view are suppressed.
						reportGraphIds.add((Long) row.get("VIEW_ID"));
					}
				}
			}
		}
		catch (DataAccessException e)
		{
			e.printStackTrace();
		}
		return domainData;
	}

	/**
	 * Server counterpart of getDomainDashBoardDataFromDb. SERVER_ID must equal serverID and is
	 * ANDed with the (user OR no user) group, plus SERVER_DASHBOARD_ID when dashBoardId is given.
	 * Output maps have the same shape as the domain version, but entries are deduplicated on
	 * VIEW_ID as a string.
	 */
	protected static ArrayList<HashMap<String, Object>> getServerDashBoardDataFromDb(Long serverID, Long userId, Long dashBoardId) throws Exception
	{
		ArrayList<HashMap<String, Object>> serverData = new ArrayList<>();
		ArrayList<String> reportGraphIds = new ArrayList<>();
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(new Table("DspServerDashboardGraph"));

			Join join = new Join("DspServerDashboardGraph", "DspServerDashboardGraphPosition", new String[] { "SERVER_DASHBOARD_ID" },
					new String[] { "SERVER_DASHBOARD_ID" }, 1);

			Criteria criteria = new Criteria(Column.getColumn("DspServerDashboardGraph", "SERVER_ID"), serverID, QueryConstants.EQUAL);
			Criteria userCriteria = new Criteria(Column.getColumn("DspServerDashboardGraph", "USER_ID"), userId, QueryConstants.EQUAL);
			userCriteria = userCriteria.or(new Criteria(Column.getColumn("DspServerDashboardGraph", "USER_ID"), null, QueryConstants.EQUAL));
			criteria = criteria.and(userCriteria);
			
			if (dashBoardId != null)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("DspServerDashboardGraph", "SERVER_DASHBOARD_ID"), dashBoardId, QueryConstants.EQUAL));
			}

			List<SortColumn> sortColumns = new ArrayList<>();
			sortColumns.add(new SortColumn(Column.getColumn("DspServerDashboardGraph", "IS_DELETED"), false));
			sortColumns.add(new SortColumn(Column.getColumn("DspServerDashboardGraphPosition", "POSITION"), true));

			Column column = Column.getColumn(null, "*");
			selectQuery.addJoin(join);
			selectQuery.addSortColumns(sortColumns);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(column);

			DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
			if (!dObj.isEmpty())
			{
				Iterator iter = dObj.getRows("DspServerDashboardGraph");
				while (iter.hasNext())
				{
					HashMap<String, Object> domainGraphDetail = new HashMap<>();
					Row row = (Row) iter.next();
					// VIEW_ID is converted to text before the membership test, so every row is
					// expected to carry one.
					Long reportGraphId = (Long) row.get("VIEW_ID");
					String id = reportGraphId.toString();
					// Same visibility and first-row-wins rule as the domain read: a deleted or
					// null-flag row for a view hides later rows for that view.
					if (row.get("IS_DELETED") != null && !(Boolean) row.get("IS_DELETED") && !reportGraphIds.contains(id))
					{
						Iterator columnsIter = row.getColumns().iterator();
						while (columnsIter.hasNext())
						{
							Object columnName = (Object) columnsIter.next();
							domainGraphDetail.put((String) columnName, row.get((String) columnName));
						}
						
						HashMap<String, Object> timePeriodDetails = DashBoardInputManager.getInstance().getDashBoardTimePeriod((Long) row.get("DASHBOARD_TIMEPERIOD_ID"));
						
						domainGraphDetail.put("TIMEPERIOD_NAME", timePeriodDetails.get("TIMEPERIOD_NAME"));
						domainGraphDetail.put("TIME_PERIOD_ID_1", timePeriodDetails.get("TIME_PERIOD_ID_1"));
						domainGraphDetail.put("TIME_PERIOD_ID_2", timePeriodDetails.get("TIME_PERIOD_ID_2"));
						domainGraphDetail.put("timePeriod2", timePeriodDetails.get("timePeriod2"));
						domainGraphDetail.put("timePeriod1", timePeriodDetails.get("timePeriod1"));
						

						Criteria referenceCriteria = new Criteria(Column.getColumn("DspServerDashboardGraphPosition", "SERVER_DASHBOARD_ID"),
								row.get("SERVER_DASHBOARD_ID"), QueryConstants.EQUAL);
						// As in the domain read, POSITION is only added when this lookup finds a
						// matching row.
						Row referenceRow = dObj.getRow("POSITION", referenceCriteria);

						if (referenceRow != null)
						{
							domainGraphDetail.put("POSITION", row.get("POSITION"));
						}
						serverData.add(domainGraphDetail);
						reportGraphIds.add(id);
					}
					else
					{
						reportGraphIds.add(id);
					}
				}
			}
		}
		catch (DataAccessException e)
		{
			e.printStackTrace();
		}
		return serverData;
	}

	/**
	 * Inserts or updates the stored graph result keyed by server, view and time period. An
	 * existing row gets new GRAPH_DATA, QUERY_STATUS and the current epoch millis as
	 * QUERY_END_TIME. Otherwise a new row is inserted with the three key columns as well. It
	 * returns FALSE only when persistence throws DataAccessException.
	 */
	protected static Boolean UpdateServerGraphDataInDB(Long serverID, Long timePeriodId, Long viewID, String graphData, Long status)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("DspServerDashboardGraphData", "SERVER_ID"), serverID, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("DspServerDashboardGraphData", "VIEW_ID"), viewID, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("DspServerDashboardGraphData", "TIME_PERIOD_ID"), timePeriodId, QueryConstants.EQUAL));

			DataObject dObj = CommonUtil.getPersistence().get("DspServerDashboardGraphData", criteria);
			if (!dObj.isEmpty())
			{
				// When the criteria match several rows, only the one returned here is updated.
				Row row = dObj.getRow("DspServerDashboardGraphData");
				row.set("GRAPH_DATA", graphData);
				row.set("QUERY_END_TIME", System.currentTimeMillis());
				row.set("QUERY_STATUS", status);
				dObj.updateRow(row);
				CommonUtil.getPersistence().update(dObj);
			}
			else
			{
				dObj = new WritableDataObject();
				Row row = new Row("DspServerDashboardGraphData");
				row.set("GRAPH_DATA", graphData);
				row.set("QUERY_END_TIME", System.currentTimeMillis());
				row.set("QUERY_STATUS", status);
				row.set("VIEW_ID", viewID);
				row.set("SERVER_ID", serverID);
				row.set("TIME_PERIOD_ID", timePeriodId);
				dObj.addRow(row);
				CommonUtil.getPersistence().add(dObj);
			}
		}
		catch (DataAccessException e)
		{
			e.printStackTrace();
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * Hides a server graph for a user by setting IS_DELETED true on the row with this dashboard id
	 * and user. If there is none, a new row is inserted already marked deleted, with
	 * DASHBOARD_TIMEPERIOD_ID 1, for the given server, user and view. The map returns STATUS,
	 * DASHBOARD_ID (the existing or generated id, or -1 if neither was reached) and IS_ADDED,
	 * which is true only when a row was inserted.
	 */
	protected static HashMap<String, Object> deleteServerDashBoard(Long serverId, Long viewID, Long userID, Long dashBoardID)
	{
		HashMap<String, Object> statusMap = new HashMap<>();
		try
		{
			statusMap.put("STATUS", Boolean.TRUE);
			statusMap.put("DASHBOARD_ID", -1L);
			Criteria criteria = new Criteria(Column.getColumn("DspServerDashboardGraph", "SERVER_DASHBOARD_ID"), dashBoardID, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("DspServerDashboardGraph", "USER_ID"), userID, QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("DspServerDashboardGraph", criteria);
			if (dataObj.isEmpty())
			{
				DataObject dObj = new WritableDataObject();
				Row row = new Row("DspServerDashboardGraph");
				// On a new row the id column holds a UniqueValueHolder, and its generated value is
				// read only after add() has run.
				UniqueValueHolder unique_columnconf_id = (UniqueValueHolder) row.get("SERVER_DASHBOARD_ID");
				row.set("SERVER_ID", serverId);
				row.set("IS_DELETED", Boolean.TRUE);
				row.set("DASHBOARD_TIMEPERIOD_ID", 1L);
				row.set("USER_ID", userID);
				row.set("VIEW_ID", viewID);
				dObj.addRow(row);
				CommonUtil.getPersistence().add(dObj);
				statusMap.put("DASHBOARD_ID", (Long) unique_columnconf_id.getValue());
				statusMap.put("IS_ADDED", Boolean.TRUE);
			}
			else
			{
				Row row = dataObj.getRow("DspServerDashboardGraph");
				row.set("IS_DELETED", Boolean.TRUE);
				statusMap.put("DASHBOARD_ID", (Long) row.get("SERVER_DASHBOARD_ID"));
				statusMap.put("IS_ADDED", Boolean.FALSE);
				dataObj.updateRow(row);
				CommonUtil.getPersistence().update(dataObj);
			}
		}
		catch (DataAccessException e)
		{
			statusMap.put("STATUS", Boolean.FALSE);
			e.printStackTrace();
		}
		return statusMap;
	}

	/**
	 * Shows a server graph for a user. It looks up a row by view, user and server, not by
	 * dashboard id. An existing row is un-deleted and gets the new time period and ADDITION_INFO.
	 * Otherwise a visible row is inserted. The status map has the same keys and meaning as in
	 * deleteServerDashBoard, so a failed add reports STATUS false and DASHBOARD_ID -1 unless the
	 * id was already set.
	 */
	protected static HashMap<String, Object> addServerDashBoard(Long serverId, Long viewID, Long userID, Long timePeriodID, String additionalData)
	{
		HashMap<String, Object> statusMap = new HashMap<>();
		try
		{
			statusMap.put("STATUS", Boolean.TRUE);
			statusMap.put("DASHBOARD_ID", -1L);
			Criteria criteria = new Criteria(Column.getColumn("DspServerDashboardGraph", "VIEW_ID"), viewID, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("DspServerDashboardGraph", "USER_ID"), userID, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("DspServerDashboardGraph", "SERVER_ID"), serverId, QueryConstants.EQUAL));

			DataObject dataObj = CommonUtil.getPersistence().get("DspServerDashboardGraph", criteria);

			if (dataObj.isEmpty())
			{
				DataObject dObj = new WritableDataObject();
				Row row = new Row("DspServerDashboardGraph");
				UniqueValueHolder unique_columnconf_id = (UniqueValueHolder) row.get("SERVER_DASHBOARD_ID");
				row.set("SERVER_ID", serverId);
				row.set("IS_DELETED", Boolean.FALSE);
				row.set("DASHBOARD_TIMEPERIOD_ID", timePeriodID);
				row.set("USER_ID", userID);
				row.set("VIEW_ID", viewID);
				row.set("ADDITION_INFO", additionalData);
				dObj.addRow(row);
				CommonUtil.getPersistence().add(dObj);
				statusMap.put("DASHBOARD_ID", (Long) unique_columnconf_id.getValue());
				statusMap.put("IS_ADDED", Boolean.TRUE);
			}
			else
			{
				Row row = dataObj.getRow("DspServerDashboardGraph");
				row.set("IS_DELETED", Boolean.FALSE);
				row.set("DASHBOARD_TIMEPERIOD_ID", timePeriodID);
				row.set("ADDITION_INFO", additionalData);
				statusMap.put("DASHBOARD_ID", (Long) row.get("SERVER_DASHBOARD_ID"));
				statusMap.put("IS_ADDED", Boolean.FALSE);
				dataObj.updateRow(row);
				CommonUtil.getPersistence().update(dataObj);
			}
		}
		catch (DataAccessException e)
		{
			statusMap.put("STATUS", Boolean.FALSE);
			e.printStackTrace();
		}
		return statusMap;
	}

	/**
	 * Domain version of deleteServerDashBoard. It matches on dashboard id and user, flags an
	 * existing row deleted, or inserts a deleted row with time period 1 and no SERVER_ID. The
	 * returned map has STATUS, DASHBOARD_ID and IS_ADDED.
	 */
	protected static HashMap<String, Object> deleteDomainDashBoard(Long dashBoardID, Long viewID, Long userID)
	{
		HashMap<String, Object> statusMap = new HashMap<>();
		try
		{
			statusMap.put("STATUS", Boolean.TRUE);
			statusMap.put("DASHBOARD_ID", -1L);
			Criteria criteria = new Criteria(Column.getColumn("DspDomainDashboardGraph", "DOMAIN_DASHBOARD_ID"), dashBoardID, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("DspDomainDashboardGraph", "USER_ID"), userID, QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("DspDomainDashboardGraph", criteria);
			if (dataObj.isEmpty())
			{
				DataObject dObj = new WritableDataObject();
				Row row = new Row("DspDomainDashboardGraph");
				UniqueValueHolder unique_columnconf_id = (UniqueValueHolder) row.get("DOMAIN_DASHBOARD_ID");
				row.set("IS_DELETED", Boolean.TRUE);
				row.set("DASHBOARD_TIMEPERIOD_ID", 1L);
				row.set("USER_ID", userID);
				row.set("VIEW_ID", viewID);
				dObj.addRow(row);
				CommonUtil.getPersistence().add(dObj);
				statusMap.put("DASHBOARD_ID", (Long) unique_columnconf_id.getValue());
				statusMap.put("IS_ADDED", Boolean.TRUE);
			}
			else
			{
				Row row = dataObj.getRow("DspDomainDashboardGraph");
				row.set("IS_DELETED", Boolean.TRUE);
				statusMap.put("DASHBOARD_ID", (Long) row.get("DOMAIN_DASHBOARD_ID"));
				statusMap.put("IS_ADDED", Boolean.FALSE);
				dataObj.updateRow(row);
				CommonUtil.getPersistence().update(dataObj);
			}

		}
		catch (DataAccessException e)
		{
			statusMap.put("STATUS", Boolean.FALSE);
			e.printStackTrace();
		}
		return statusMap;
	}

	/**
	 * Domain version of addServerDashBoard, keyed by view and user only. An existing row is made
	 * visible again with the new time period, and if none exists a new visible row is inserted.
	 * The status map keys match the other add and delete methods.
	 */
	protected static HashMap<String, Object> addDomainDashBoard(Long viewID, Long userID, Long timePeriodID)
	{
		HashMap<String, Object> statusMap = new HashMap<>();
		try
		{
			statusMap.put("STATUS", Boolean.TRUE);
			statusMap.put("DASHBOARD_ID", -1L);
			Criteria criteria = new Criteria(Column.getColumn("DspDomainDashboardGraph", "VIEW_ID"), viewID, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("DspDomainDashboardGraph", "USER_ID"), userID, QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("DspDomainDashboardGraph", criteria);
			if (dataObj.isEmpty())
			{
				DataObject dObj = new WritableDataObject();
				Row row = new Row("DspDomainDashboardGraph");
				UniqueValueHolder unique_columnconf_id = (UniqueValueHolder) row.get("DOMAIN_DASHBOARD_ID");
				row.set("IS_DELETED", Boolean.FALSE);
				row.set("DASHBOARD_TIMEPERIOD_ID", timePeriodID);
				row.set("USER_ID", userID);
				row.set("VIEW_ID", viewID);
				dObj.addRow(row);
				CommonUtil.getPersistence().add(dObj);
				statusMap.put("DASHBOARD_ID", (Long) unique_columnconf_id.getValue());
				statusMap.put("IS_ADDED", Boolean.TRUE);
			}
			else
			{
				Row row = dataObj.getRow("DspDomainDashboardGraph");
				// The existing id is put in the map as returned by the row, while the insert
				// branch reads it from the generated value holder.
				statusMap.put("DASHBOARD_ID", row.get("DOMAIN_DASHBOARD_ID"));
				statusMap.put("IS_ADDED", Boolean.FALSE);
				row.set("DASHBOARD_TIMEPERIOD_ID", timePeriodID);
				row.set("IS_DELETED", Boolean.FALSE);
				dataObj.updateRow(row);
				CommonUtil.getPersistence().update(dataObj);
			}

		}
		catch (DataAccessException e)
		{
			e.printStackTrace();
			statusMap.put("STATUS", Boolean.FALSE);
		}
		return statusMap;
	}

	/**
	 * Deletes every domain graph row whose USER_ID equals userID, which removes that user's add
	 * and delete markers. It returns FALSE only when the delete throws DataAccessException.
	 */
	protected static Boolean resetDomainDashboard(Long userID)
	{
		Criteria criteria = new Criteria(Column.getColumn("DspDomainDashboardGraph", "USER_ID"), userID, QueryConstants.EQUAL);
		DeleteQuery deleteQuery = new DeleteQueryImpl("DspDomainDashboardGraph");
		deleteQuery.setCriteria(criteria);
		try
		{
			CommonUtil.getPersistence().delete(deleteQuery);
		}
		catch (DataAccessException e)
		{
			e.printStackTrace();
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
}
