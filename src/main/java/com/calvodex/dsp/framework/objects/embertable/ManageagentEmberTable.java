/*
 * Builds the rows and the total count for a paged table of installed agents. Each row combines the
 * agent record, its computer's name, role and operating system, its HTTP health-check sync time
 * and its live status from AgentManager. getData and getCount both start from agent records whose
 * CAN_DELETE is false and pass through statusCriteria. statusCriteria narrows by the client's
 * STATUS_ID, either with plain column tests or, for statuses read from each agent's live status,
 * through noHttpNoregSyncCriteria, which returns an id list. getData sorts, fetches every match,
 * may re-sort in memory, then cuts out the requested page using getCount as the upper bound.
 */
package com.calvodex.dsp.framework.objects.embertable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.agent.AgentAndDriverStatus;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.constants.RegistryErrorStatus;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.objects.agent.AgentStatus;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ManageagentEmberTable implements DefaultEmberTable
{
	
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built instance
	 * to other threads.
	 */
	private static volatile ManageagentEmberTable instance = null ;
	private static Logger logger = Logger.getLogger(ManageagentEmberTable.class.getName());

	/**
	 * Creates the shared instance lazily; the second null check inside the lock stops two threads
	 * that both passed the first check from each building one.
	 */
	public static ManageagentEmberTable getInstance()
	{
		if( instance==null )
		{
			synchronized(ManageagentEmberTable.class)
			{
				if(instance==null)
				{
					instance = new ManageagentEmberTable () ;
				}
			}
		}
		return instance;
	}
	

	/**
	 * Returns one map per matching agent for the requested page. With SORT_DATA absent, rows are
	 * ordered by computer name ascending; with column_value AGENT_NAME, by computer name in the
	 * direction given by isAscSorted; with LAST_SYNC_TIME, by the table's own sort column and
	 * again in memory afterwards; any other column leaves the query unsorted. Any exception is
	 * printed and the list built so far is returned, which may be empty or not yet cut to the
	 * page.
	 */
	@Override
	public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception 
	{
		ResourceBundleMgr.getInstance().getBundle();
		ArrayList<HashMap<String, Object>> serversList = new ArrayList<HashMap<String, Object>>();
		try
		{
			SelectQuery configuredServerQuery = new SelectQueryImpl(Table.getTable("DspAgentMSIDetails"));
			Join join = new Join("DspAgentMSIDetails", "DspAgentHealthCheckDetails", new String[] { "AGENT_MSI_ID" },
					new String[] { "AGENT_MSI_ID" }, 1);
			Join computerJoin = new Join("DspAgentMSIDetails", "DspComputerGeneralDetails", new String[] { "OBJECT_GUID" },
					new String[] { "OBJECT_GUID" }, 2);

			SortColumn sortColumn = null;
			if(emberTable.getClientInput().has("SORT_DATA"))
			{
				JSONObject sortObject = (JSONObject) emberTable.getClientInput().getJSONObject("SORT_DATA");
				String sortColumnName = sortObject.get("column_value").toString();
				if(sortColumnName.equalsIgnoreCase("LAST_SYNC_TIME")) {
					sortColumn = emberTable.getSortColumn("DspAgentHealthCheckDetails");
					
				} else if (sortColumnName.equalsIgnoreCase("AGENT_NAME")) {
					sortColumn = new SortColumn(Column.getColumn("DspComputerGeneralDetails", "NAME"), (boolean) sortObject.getBoolean("isAscSorted"));
				} 
			} else {
				sortColumn = new SortColumn(Column.getColumn("DspComputerGeneralDetails", "NAME"), true);
			}
			
			if (sortColumn != null) {
				configuredServerQuery.addSortColumn(sortColumn);
			}
			
			emberTable.getSearchCriteria("DspAgentMSIDetails");
			Criteria searchCriteria = null;
			if (emberTable.getClientInput().has("SEARCH_DATA"))
			{
				JSONObject searchData = (JSONObject) emberTable.getClientInput().getJSONObject("SEARCH_DATA");
				JSONObject newSearchData = new JSONObject();
				// The client's AGENT_NAME search value is renamed to NAME so the shared search
				// helper matches it against the computer name column of DspComputerGeneralDetails.
				newSearchData.put("NAME",  (Object) searchData.get("AGENT_NAME"));
				searchCriteria = FrameworkTableUtil.getSearchCriteria(newSearchData, "DspComputerGeneralDetails");
			}
			
			// Deletable agent records are excluded whether or not a search was given.
			if (searchCriteria != null) {
				searchCriteria = searchCriteria.and(getDefaultCriteria());
			} else {
				searchCriteria = getDefaultCriteria();
			}
			
			// Adds the STATUS_ID filter, if any, on top of the search and default criteria.
			searchCriteria = statusCriteria(emberTable, configuredServerQuery, searchCriteria, join, false);
			configuredServerQuery.setCriteria(searchCriteria);
		
			// Selecting all columns loads the joined computer and health-check rows into the same
			// DataObject, so the loop below looks them up by criteria without further queries.
			configuredServerQuery.addSelectColumn(Column.getColumn(null, "*"));
			configuredServerQuery.addJoin(computerJoin);
			configuredServerQuery.addJoin(join);
		
			DataObject fsObj = CommonUtil.getPersistence().get(configuredServerQuery);
			Iterator<?> rowIterator = fsObj.getRows("DspAgentMSIDetails");
			while (rowIterator.hasNext()) 
			{
				Row serverRow = (Row) rowIterator.next();
				HashMap<String, Object> serverMap = new HashMap<String, Object>();
				// The computer row is found by the agent's OBJECT_GUID within the fetched
				// DataObject.
				Criteria computerCriteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), serverRow.get("OBJECT_GUID"), QueryConstants.EQUAL);
				Row computerRow = fsObj.getRow("DspComputerGeneralDetails" , computerCriteria);
				
				/*Set the agent details to the hashMap*/
				serverMap.put("AGENT_MSI_ID",  (Object) serverRow.get("AGENT_MSI_ID"));
				serverMap.put("AGENT_NAME",  (Object) computerRow.get("NAME"));
				serverMap.put("OBJECT_GUID",  (Object) serverRow.get("OBJECT_GUID"));
				serverMap.put("IS_ENABLED",  (Object) serverRow.get("IS_ENABLED"));
				// These three keys start as null so every map carries them even when no computer
				// or health-check row matches.
				serverMap.put("MACHINE_TYPE", null);
				serverMap.put("OS",  null);
				serverMap.put("LAST_SYNC_TIME",  null);
				
				// Status and severity come from the agent object held by AgentManager, not from
				// the database row.
				AgentObject agentObject = AgentManager.getInstance().getAgentObject((Long) serverMap.get("AGENT_MSI_ID"));
				AgentStatus agentStatus = agentObject.getStatus();
				serverMap.put("AGENT_INFO", agentStatus.getStatus());
				serverMap.put("SEVERITY", agentStatus.getSeverity());
				
				
				/* Get the details from the mapping table for corresponding the agent */
				Criteria agentMapping = new Criteria(Column.getColumn("DspAgentHealthCheckDetails", "AGENT_MSI_ID"), (Long) serverRow.get("AGENT_MSI_ID"), QueryConstants.EQUAL);
				// Only the health-check row whose HEALTH_CHECK_ID equals HTTP_HEALTH_CHECK_ID
				// supplies LAST_SYNC_TIME; other health-check rows of the same agent are ignored.
				agentMapping = agentMapping.and(Column.getColumn("DspAgentHealthCheckDetails", "HEALTH_CHECK_ID"), AgentObject.HTTP_HEALTH_CHECK_ID, QueryConstants.EQUAL);
				Row mappingRow = fsObj.getRow("DspAgentHealthCheckDetails", agentMapping);
				if(mappingRow != null) {
					serverMap.put("LAST_SYNC_TIME", (Object) mappingRow.get("LAST_SYNC_TIME"));
				}
				
				if(computerRow != null)
				{
					String machineType = (String) computerRow.get("ROLE");
					// A missing ROLE is shown as the fixed text "WorkStation or Server".
					if(machineType == null) {
						serverMap.put("MACHINE_TYPE",  "WorkStation or Server");
					}  
					else 
					{
						serverMap.put("MACHINE_TYPE",  machineType);
					}
					
					serverMap.put("OS",  (Object) computerRow.get("OPERATING_SYSTEM"));
				}
				
				serversList.add(serverMap);
			}		
			
			// For LAST_SYNC_TIME the built list is sorted again in memory on the values copied
			// into the maps, with the direction taken from the table's sort column. A missing time
			// counts as -1, so times 500, null, 200 sort ascending to null, 200, 500 and
			// descending to 500, 200, null.
			if(emberTable.getClientInput().has("SORT_DATA"))
			{
				JSONObject sortObject = (JSONObject) emberTable.getClientInput().getJSONObject("SORT_DATA");
				String sortColumnName = sortObject.get("column_value").toString();
				if(sortColumnName.equalsIgnoreCase("LAST_SYNC_TIME")) {
					SortColumn tempSortColumn = emberTable.getSortColumn("DspAgentHealthCheckDetails");
					serversList.sort((map1, map2) -> {
						Long columnIndex1 = (map1.get("LAST_SYNC_TIME") != null) ? (Long) map1.get("LAST_SYNC_TIME"):-1l;
						Long columnIndex2 = (map2.get("LAST_SYNC_TIME") != null) ? (Long) map2.get("LAST_SYNC_TIME"):-1l;
										
						int result;
						if(tempSortColumn.isAscending()) {
							if (columnIndex1 > columnIndex2) {
								result = 1;
							} else if (columnIndex1 < columnIndex2 ) {
								result = -1;
							} else {
								result = 0;
							}
						} else {
							if (columnIndex2 > columnIndex1) {
								result = 1;
							} else if (columnIndex2 < columnIndex1) {
								result = -1;
							} else {
								result = 0;
							}
						}
						return result;
					});
				} 
			}
			
			// startIndex is 1-based. Example: startIndex 11, 10 objects per page and count 25 give
			// endValue 20 and subList(10, 20), rows 11 to 20; with count 15, endValue is 15 and
			// subList(10, 15).
			Range range = emberTable.getRange();
			int startIndex = range.getStartIndex();
			int startRangeValue = range.getNumberOfObjects();
			// The page bound comes from getCount's separate count query, not from the size of
			// serversList.
			int count = this.getCount(emberTable);
			int endValue;
			if (count <= (startIndex - 1) + startRangeValue)
				endValue = count;
			else {
				endValue = (startIndex - 1) + startRangeValue;
			}	
			
			// With a count of 0 no slicing is done and the list is returned whole.
			if(count != 0) {
				serversList = new ArrayList<HashMap<String, Object>>(serversList.subList((startIndex - 1), endValue));
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		logger.log(Level.SEVERE, serversList+"");
		return serversList;
	}
	
	
	/**
	 * Counts agents for paging using the CAN_DELETE default, the table's own search criteria on
	 * DspAgentMSIDetails and the same STATUS_ID filter as getData. On any exception the error is
	 * printed and 0 is returned.
	 */
	@Override
	public int getCount(EmberTable emberTable) throws Exception 
	{
		try
		{
			SelectQuery configuredServerQuery = new SelectQueryImpl(Table.getTable("DspAgentMSIDetails"));
			configuredServerQuery.addSelectColumn((new Column("DspAgentMSIDetails", "AGENT_MSI_ID")).count());
			Join join = new Join("DspAgentMSIDetails", "DspAgentHealthCheckDetails", new String[] { "AGENT_MSI_ID" },
					new String[] { "AGENT_MSI_ID" }, 1);
			Criteria searchCriteria = emberTable.getSearchCriteria("DspAgentMSIDetails");
			
			if (searchCriteria != null) 
			{
				searchCriteria = searchCriteria.and(getDefaultCriteria());
			} else {
				searchCriteria = getDefaultCriteria();
			}
			
			searchCriteria = statusCriteria(emberTable, configuredServerQuery, searchCriteria, join, true);
			configuredServerQuery.setCriteria(searchCriteria);	
			int count = QueryUtil.getCount(configuredServerQuery);
			return count;
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Limits every query in this class to agent records whose CAN_DELETE is false.
	 */
	private Criteria getDefaultCriteria() {
		return new Criteria(Column.getColumn("DspAgentMSIDetails",  "CAN_DELETE"), Boolean.FALSE, QueryConstants.EQUAL);		
	}
	
	/**
	 * Returns searchCriteria unchanged when STATUS_ID is absent or equals 100. Status 101,
	 * AGENT_RUNNING or an id known to RegistryErrorStatus are matched against each agent's live
	 * status through noHttpNoregSyncCriteria. AGENT_STOPPED and ACCESS_DENIED compare the stored
	 * AGENT_STATUS column, as a string, on installed agents. AGENT_NOT_INSTALLED selects
	 * IS_INSTALLED false.
	 */
	private Criteria statusCriteria(EmberTable emberTable, SelectQuery configuredServerQuery,
			Criteria searchCriteria, Join join, Boolean forAgentCount) {
		if (emberTable.getClientInput().has("STATUS_ID")) 
		{
			Criteria statusCriteria = null;
			Integer statusID = emberTable.getClientInput().getInt("STATUS_ID");
			if(statusID != 100)
			{
				if(statusID == 101 || (statusID == AgentAndDriverStatus.AGENT_RUNNING.toValue().intValue()) || RegistryErrorStatus.hasRegId(statusID)) 
				{
					statusCriteria = noHttpNoregSyncCriteria(statusCriteria, statusID, Column.getColumn(null, "*"));					
				} else if(statusID == AgentAndDriverStatus.AGENT_STOPPED.toValue().intValue() || statusID == AgentAndDriverStatus.ACCESS_DENIED.toValue().intValue()) {
					statusCriteria = new Criteria(Column.getColumn("DspAgentMSIDetails", "AGENT_STATUS"), String.valueOf(statusID), QueryConstants.EQUAL);
					statusCriteria = statusCriteria.and(new Criteria(Column.getColumn("DspAgentMSIDetails", "IS_INSTALLED"), Boolean.valueOf(true), QueryConstants.EQUAL));
				} else if(statusID == AgentAndDriverStatus.AGENT_NOT_INSTALLED.toValue().intValue()) {
					statusCriteria = new Criteria(Column.getColumn("DspAgentMSIDetails", "IS_INSTALLED"), Boolean.valueOf(false), QueryConstants.EQUAL);
				} 
				searchCriteria = searchCriteria.and(statusCriteria);
			}
		}
		return searchCriteria;
	}
	
	/**
	 * Runs its own query over all non-deletable agents, ignoring search and paging, and collects
	 * ids whose live status text equals the resource-bundle text for the requested status. That
	 * text is the AGENT_RUNNING text, the HTTP communication warning text for 101, or a
	 * RegistryErrorStatus entry for that id and text. The statusCriteria argument is replaced, not
	 * extended.
	 */
	private Criteria noHttpNoregSyncCriteria (Criteria statusCriteria, long statusId, Column column) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		Set <Long> agentIdSet = new HashSet<Long>();
		try 
		{
			SelectQuery configuredServerQuery = new SelectQueryImpl(Table.getTable("DspAgentMSIDetails"));
			Join join = new Join("DspAgentMSIDetails", "DspAgentHealthCheckDetails", new String[] { "AGENT_MSI_ID" },
					new String[] { "AGENT_MSI_ID" }, 1);
			configuredServerQuery.addJoin(join);
			
			configuredServerQuery.addSelectColumn(column);
			configuredServerQuery.setCriteria(getDefaultCriteria());
			DataObject fsObj = CommonUtil.getPersistence().get(configuredServerQuery);
			Iterator<?> rowIterator = fsObj.getRows("DspAgentMSIDetails");
			while(rowIterator.hasNext()) 
			{
				Row serverRow = (Row) rowIterator.next();
				long agentId = (long) serverRow.get("AGENT_MSI_ID");
				AgentObject agentObject = AgentManager.getInstance().getAgentObject(agentId);
				AgentStatus agentStatus = agentObject.getStatus();
				String status = agentStatus.getStatus();
				// Objects.equals lets a null status simply not match here.
				if(statusId == AgentAndDriverStatus.AGENT_RUNNING.toValue() && Objects.equals(status, rb.getString(AgentAndDriverStatus.AGENT_RUNNING.toString()))) 
				{
					agentIdSet.add(agentId);
				} else if(statusId == 101l && status.equals(rb.getString("fap.config.manage_agent.warning.agent_HTTP_communication"))) 
				{
					agentIdSet.add(agentId);
				} else if(RegistryErrorStatus.hasIdAndStatus((int)statusId, status)){
					agentIdSet.add(agentId);
				}
			}
			
		} catch (Exception e) {
			// A failure is printed and whatever ids were collected before it are still used below.
			e.printStackTrace();
		}
		// Found ids become an IN criterion; with none, an equality test against null is used in
		// place of an IN with an empty array.
		if(!agentIdSet.isEmpty()) 
		{
			Long [] arr =  agentIdSet.toArray(new Long[agentIdSet.size()]); 
			Criteria criteria = new Criteria(Column.getColumn("DspAgentMSIDetails", "AGENT_MSI_ID"), (Object) arr, QueryConstants.IN);
			statusCriteria = criteria;
		} else {
			Criteria criteria = new Criteria(Column.getColumn("DspAgentMSIDetails", "AGENT_MSI_ID"), null, QueryConstants.EQUAL);
			statusCriteria = criteria;
		}	
		return statusCriteria;
	}	
}
