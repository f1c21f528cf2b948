/*
 * Helpers for report handling: one fills a host-selection JSON with display names and per-group
 * host counts read from the persistence layer, two choose a row's display name with a fallback
 * column, and one adds working-hour and working-day script filters to a bool query.
 */
package com.calvodex.ela.server.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.reports.export.jasper.SearchQueryParams;
import com.zoho.za.dae.elastic.retriever.Utils;

import java.util.Iterator;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.Script;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsUtil {

	public static final String SEVERITY = "SEVERITY";
	public static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Reads the selectedGroups and selectedDevices arrays (a missing key throws JSONException) and
	 * writes back deviceDisplayText and groupEditCount.
	 */
	public static void setHostViewDetails(JSONObject hostDetailsJson) throws JSONException,DataAccessException{
		JSONArray groups = (JSONArray)hostDetailsJson.getJSONArray("selectedGroups");
		String[] groupsList = new String[groups.length()];
		for (int i=0 ; i < groups.length() ; i++) {
			groupsList[i] = String.valueOf(groups.get(i));
		}

		JSONArray devices = (JSONArray)hostDetailsJson.getJSONArray("selectedDevices");
		String[] deviceList = new String[devices.length()];
		for (int i=0 ; i < devices.length() ; i++) {
			deviceList[i] = String.valueOf(devices.get(i));
		}
		JSONObject groupBasedHostJSONObject = new JSONObject();
		JSONArray hostDisplayTextArray = new JSONArray();
		
		// Group names go into deviceDisplayText first; host display names are appended after them
		// in the same array.
		DataObject hostGroupDO = PersistenceDBUtil.getPersistence().get("HostGroup",new Criteria(Column.getColumn("HostGroup", "ID"), groupsList, 8));
		Iterator<?> hostGroupItr = hostGroupDO.getRows("HostGroup");
		while(hostGroupItr.hasNext())
		{
			Row hostGroupRow = (Row)hostGroupItr.next();
			hostDisplayTextArray.put((String) hostGroupRow.get("NAME"));
		}
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("Hosts"));
		query.addSelectColumn(Column.getColumn(null,"*"));
		Join join = new Join("Hosts", "HostGroupMapping", new String[] {
		"HOST_ID" }, new String[] { "HOSTID" }, 2);
		Join join1 = new Join("Hosts", "HostDetails", new String[] {
		"HOST_ID" }, new String[] { "HOST_ID" }, 2);
		query.addJoin(join);
		query.addJoin(join1);
		// Only the selected host IDs are loaded, joined to their group mapping and details so both
		// tables come back in one DataObject.
		query.setCriteria(new Criteria(Column.getColumn("Hosts", "HOST_ID"), deviceList, 8));
		DataObject hostDO = PersistenceDBUtil.getPersistence().get(query);
		Iterator<?> hostItr = hostDO.getRows("Hosts");  
		while(hostItr.hasNext()) {
		Row hostRow = (Row)hostItr.next();
		Long hostID = (Long)hostRow.get("HOST_ID");
		// The mapping row is picked out of the already loaded DataObject, not queried again.
		Row hostGroupRow = hostDO.getRow("HostGroupMapping",new Criteria(Column.getColumn("HostGroupMapping", "HOSTID"), hostID, 0));
		String groupID = String.valueOf(hostGroupRow.get("GROUPID"));
		// optInt yields 0 for an unseen group, so two selected hosts in group 5 end as {"5":2}.
		int hostCount = groupBasedHostJSONObject.optInt(groupID);
		hostCount++;
		groupBasedHostJSONObject.put(groupID, hostCount);
		hostDisplayTextArray.put((String)hostRow.get("DISPLAY_NAME"));
		}
		hostDetailsJson.put("groupEditCount", groupBasedHostJSONObject);
		hostDetailsJson.put("deviceDisplayText", hostDisplayTextArray);
	}

	/**
	 * DISPLAY_NAME wins when present; only a null falls back to IMP_REPORTNAME.
	 */
	public static String getReportNameValue(Row row) {
		if (row.get("DISPLAY_NAME") == null) {
			return (String) row.get("IMP_REPORTNAME");
		}
		return (String) row.get("DISPLAY_NAME");
	}

	/**
	 * Same fallback rule as for report names, using IMP_GROUP_NAME.
	 */
	public static String getGroupNameValue(Row row) {
		if (row.get("DISPLAY_NAME") == null) {
			return (String) row.get("IMP_GROUP_NAME");
		}
		return (String) row.get("DISPLAY_NAME");
	}

	/**
	 * Each non-null setting adds its own must clause, so a document has to satisfy both when both
	 * are set.
	 */
	public static void addWorkingDayHourFilter(SearchQueryParams sqp, BoolQueryBuilder resultQueryBuilder){
		try {
			String workingHours = sqp.getWorkingHours();
			String[] workingDays = sqp.getWorkingDays();
			if(workingHours != null) {
			    String workHourCriteria = Utils.getWorkingHourQuery(workingHours);
			    JSONObject json = new JSONObject(workHourCriteria);
			    // The helper returns JSON whose script object carries the script source under
			    // "script"; only that source is kept.
			    Script script = new Script(json.getJSONObject("script").optString("script", null));
			    resultQueryBuilder.must(QueryBuilders.scriptQuery(script));
			}
			if(workingDays != null) {
			    String workDayCriteria = Utils.getWeekDaysQuery(sqp.getStartTime(), sqp.getEndTime(), workingDays);
			    JSONObject json = new JSONObject(workDayCriteria);
			    Script script = new Script(json.getJSONObject("script").optString("script", null));
			    resultQueryBuilder.must(QueryBuilders.scriptQuery(script));
			}
		} catch(JSONException e){
			e.printStackTrace();
		}
	}
}
