/*
 * Builds persistence queries over FIM_Template, its FIM_TemplateRequest locations and their
 * FIM_TemplateExclude entries, optionally narrowed to one agent through FIM_AgentTemplateMapping,
 * and turns the fetched DataObject into JSON. Each public method picks a query builder, adds any
 * criteria, and fetches through PersistenceDBUtil. It then passes the DataObject either to
 * FIMUtil.getLocations or to getLocationGroupJSON, which emits one group object per template row.
 * Failures are printed rather than thrown, so callers get empty, partial or null results instead
 * of exceptions. No state is kept between calls.
 */
package com.calvodex.ela.server.fim.providers;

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
import com.adventnet.sa.server.agent.AgentUtil;
import com.calvodex.ela.server.fim.util.FIMUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.fim.constants.FIMPlatforms;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FIMTemplateDataProvider {

	/**
	 * Joins each template to its request locations by TEMPL_ID and each request to its exclusions
	 * by LOC_ID, with no criteria, so callers set their own filter before running it.
	 */
	private static SelectQuery getTemplateLocationsQuery() {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FIM_Template"));
		query.addSelectColumn(Column.getColumn("FIM_Template", "*"));
		query.addSelectColumn(Column.getColumn("FIM_TemplateRequest", "*"));		
		query.addSelectColumn(Column.getColumn("FIM_TemplateExclude", "*"));
		query.addJoin(new Join("FIM_Template", "FIM_TemplateRequest", new String[]{"TEMPL_ID"},new String[] {"TEMPL_ID"}, 1));			
		query.addJoin(new Join("FIM_TemplateRequest", "FIM_TemplateExclude", new String[]{"LOC_ID"},new String[] {"LOC_ID"}, 1));			
		return query;		
	}
	
	/**
	 * Same join chain but rooted at FIM_AgentTemplateMapping, so only templates mapped to agent
	 * slid come back, together with their mapping rows.
	 */
	private static SelectQuery getTemplateLocationsQuery(long slid) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("FIM_AgentTemplateMapping"));
		query.addSelectColumn(Column.getColumn("FIM_AgentTemplateMapping", "*"));		
		query.addSelectColumn(Column.getColumn("FIM_Template", "*"));		
		query.addSelectColumn(Column.getColumn("FIM_TemplateRequest", "*"));		
		query.addSelectColumn(Column.getColumn("FIM_TemplateExclude", "*"));
		query.addJoin(new Join("FIM_AgentTemplateMapping", "FIM_Template", new String[]{"TEMPL_ID"},new String[] {"TEMPL_ID"}, 1));		
		query.addJoin(new Join("FIM_Template", "FIM_TemplateRequest", new String[]{"TEMPL_ID"},new String[] {"TEMPL_ID"}, 1));			
		query.addJoin(new Join("FIM_TemplateRequest", "FIM_TemplateExclude", new String[]{"LOC_ID"},new String[] {"LOC_ID"}, 1));
		Criteria agentIdCriteria = new Criteria(Column.getColumn("FIM_AgentTemplateMapping", "AGENT_ID"), slid, 0);
	    query.setCriteria(agentIdCriteria);
		return query;		
	}
	
	/**
	 * Filters templates on the PLATFORM_ID resolved from the platform name; if that lookup throws,
	 * the trace is printed and the query is returned without any criteria, so it matches every
	 * template.
	 */
	private static SelectQuery getTemplateLocationsQuery(String platform){
		SelectQuery query = new SelectQueryImpl(Table.getTable("FIM_Template"));
		query.addSelectColumn(Column.getColumn("FIM_Template", "*"));
		query.addSelectColumn(Column.getColumn("FIM_TemplateRequest", "*"));		
		query.addSelectColumn(Column.getColumn("FIM_TemplateExclude", "*"));
		query.addJoin(new Join("FIM_Template", "FIM_TemplateRequest", new String[]{"TEMPL_ID"},new String[] {"TEMPL_ID"}, 1));			
		query.addJoin(new Join("FIM_TemplateRequest", "FIM_TemplateExclude", new String[]{"LOC_ID"},new String[] {"LOC_ID"}, 1));
		try {
			long platformId = FIMPlatforms.getPlatformId(platform);			
			Criteria platformCriteria = new Criteria(Column.getColumn("FIM_Template", "PLATFORM_ID"), platformId, 0);
			query.setCriteria(platformCriteria);
		} catch (Exception e) {
			e.printStackTrace();
		}    
		return query;	
	}
	
	/**
	 * Builds one object per FIM_Template row in the DataObject, shaped {"locations": [...],
	 * "value": TEMPL_ID, "title": TEMPL_NAME}; for example, a template row with id 7 gives value 7
	 * plus the locations that FIMUtil.getLocations picks out of fimDo for that template.
	 */
	private static JSONArray getLocationGroupJSON(DataObject fimDo)
	{
		JSONArray locationGroups = new JSONArray();
		try {
			Iterator templatesItr = fimDo.getRows("FIM_Template");
			while(templatesItr.hasNext())
			{
				JSONObject locationGroup = new JSONObject();
				Row templateRow = (Row)templatesItr.next();
				long templateid = (Long)templateRow.get("TEMPL_ID");
				// Restricts FIMUtil.getLocations to this template's rows, since fimDo may hold
				// request and exclude rows for several templates.
				Criteria templateCriteria = new Criteria(Column.getColumn("FIM_Template", "TEMPL_ID"), templateid, 0);	  
				// The platform is looked up separately for each template rather than read from
				// templateRow, and its name tells FIMUtil which platform the locations belong to.
				long platformID = FIMUtil.getTemplatePlatform(templateid);
				JSONArray locations = FIMUtil.getLocations(fimDo, "FIM_TemplateRequest", "FIM_TemplateExclude", templateCriteria, FIMPlatforms.getFIMPlatform(Long.valueOf(platformID)).getPlatFormName());
				locationGroup.put("locations", locations);
				locationGroup.put("value", templateid);
				locationGroup.put("title", templateRow.get("TEMPL_NAME"));
				locationGroups.put(locationGroup);
			}			
		} catch (DataAccessException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return locationGroups;
	}
	
	/**
	 * Returns only the TEMPL_ID of each FIM_Template row, in iteration order, as a flat array.
	 */
	private static JSONArray getLocationGroupIDs(DataObject fimDo)
	{
		JSONArray locationGroups = new JSONArray();
		try {
			Iterator templatesItr = fimDo.getRows("FIM_Template");
			while(templatesItr.hasNext())
			{
				JSONObject locationGroup = new JSONObject();
				Row templateRow = (Row)templatesItr.next();
				long templateid = (Long)templateRow.get("TEMPL_ID");
	
				locationGroups.put(templateid);
			}			
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return locationGroups;
	}
	
	/**
	 * Reads every location of every template mapped to the agent and hands them to FIMUtil with
	 * the agent's own platform, taken from AgentUtil rather than from the templates. The null
	 * criteria lets FIMUtil use all rows, and isAgentRequest is passed through unchanged. Returns
	 * null if the read throws DataAccessException.
	 */
	public static JSONArray getTemplateLocations(long slid, boolean isAgentRequest)
	{
		SelectQuery query = getTemplateLocationsQuery(slid);
		DataObject fimDO = null;
		JSONArray locations = null;
		try 
		{
			fimDO = PersistenceDBUtil.getPersistence().get(query);
			String platform = AgentUtil.getAgentPlatform(slid);
			locations = FIMUtil.getLocations(fimDO, "FIM_TemplateRequest", "FIM_TemplateExclude", null, LCPlatforms.getPlatform(platform).getPlatFormName(), isAgentRequest);
		} 
		catch (DataAccessException e) {
			e.printStackTrace();
		}
		return locations;
	}
	
	
	/**
	 * One group object per template mapped to the agent, as built by getLocationGroupJSON.
	 */
	public static JSONArray getTemplateLocationGroups(long slid)
	{
		SelectQuery query = getTemplateLocationsQuery(slid);
		DataObject fimDo = null;
		try
		{
			fimDo = PersistenceDBUtil.getPersistence().get(query);
		}
		catch(DataAccessException e)
		{
			e.printStackTrace();
		}
		
		return getLocationGroupJSON(fimDo);
		
	}
			
	/**
	 * Returns the group object for template id, or an empty object when nothing matches, because
	 * get(0) on an empty array throws and the catch keeps the initial value.
	 */
	public static JSONObject getTemplateLocationDetail(long id)
	{
		JSONObject fimData = new JSONObject();
		try {
			SelectQuery query = getTemplateLocationsQuery();
			// The filter is on the request table's TEMPL_ID, so templates are reached through
			// their request rows.
			query.setCriteria(new Criteria(Column.getColumn("FIM_TemplateRequest", "TEMPL_ID"), id, 0));
			DataObject fimDo = PersistenceDBUtil.getPersistence().get(query);
			JSONArray locationGroups = getLocationGroupJSON(fimDo);
			fimData = (JSONObject)locationGroups.get(0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return fimData;
	}
	

	/**
	 * Wraps the groups of every template on the named platform under "LOCATION_GROUPS"; any
	 * failure leaves the object empty.
	 */
	public static JSONObject getTemplateLocationGroups(String platform)
	{
		JSONObject fimData = new JSONObject();
		try {  
			Long id = FIMPlatforms.getPlatformId(platform);
			SelectQuery query = getTemplateLocationsQuery();
			query.setCriteria(new Criteria(Column.getColumn("FIM_Template", "PLATFORM_ID"), id, 0));
			DataObject fimDo = PersistenceDBUtil.getPersistence().get(query);
			
			JSONArray locationGroups = getLocationGroupJSON(fimDo);
			fimData.put("LOCATION_GROUPS", locationGroups);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return fimData;
	}
	
	/**
	 * Same wrapper as the platform variant but without a filter, so it covers all templates.
	 */
	public static JSONObject getTemplateLocationGroups()
	{
		JSONObject fimData = new JSONObject();
		try {
			SelectQuery query = getTemplateLocationsQuery();
			DataObject fimDo = PersistenceDBUtil.getPersistence().get(query);
			JSONArray locationGroups = getLocationGroupJSON(fimDo);
			fimData.put("LOCATION_GROUPS", locationGroups);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return fimData;
	}
	
	/**
	 * TEMPL_IDs of the templates mapped to agent slid, built from the same agent query as the
	 * group methods.
	 */
	public static JSONArray getLocationGroupIDs(long slid)
	{
		SelectQuery query = getTemplateLocationsQuery(slid);
		DataObject fimDo = null;
		try
		{
			fimDo = PersistenceDBUtil.getPersistence().get(query);
		}
		catch(DataAccessException e)
		{
			e.printStackTrace();
		}
		
		return getLocationGroupIDs(fimDo);
		
	}
	/**
	 * Lists the raw INCL_LOC strings of a template's request rows only; exclusions and platform
	 * handling are not applied here.
	 */
	public static JSONArray getTemplateLocationSummary(long id)
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("FIM_TemplateRequest"));
		
		query.addSelectColumn(Column.getColumn("FIM_TemplateRequest", "*"));		
		query.setCriteria(new Criteria(Column.getColumn("FIM_TemplateRequest", "TEMPL_ID"), id, 0));
		JSONArray locationGroups = new JSONArray();
		try
		{
				DataObject fimDo = PersistenceDBUtil.getPersistence().get(query);
				Iterator templatesItr = fimDo.getRows("FIM_TemplateRequest");
				
				while(templatesItr.hasNext())
				{
					Row templateRow = (Row)templatesItr.next();
					String location = (String)templateRow.get("INCL_LOC");
					locationGroups.put(location);
				}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return locationGroups;
		
	}
	
	/**
	 * Resolves a template to node names in three steps. Mapping rows are selected by TEMPL_ID,
	 * joined to ELALogCollectors by AGENT_ID to COLLECTOR_ID, then to ELANetworkNodeInfo by
	 * MACHINE_IDENTITY to NODE_INFO_ID. Only the NAME column of the node rows is read.
	 */
	public static JSONArray getTemplateDevicesForTemplate(long id)
	{		

		SelectQuery query = new SelectQueryImpl(Table.getTable("FIM_AgentTemplateMapping"));
		query.addJoin(new Join("FIM_AgentTemplateMapping", "ELALogCollectors", new String[]{"AGENT_ID"},new String[] {"COLLECTOR_ID"}, 1));
		query.addJoin(new Join("ELALogCollectors", "ELANetworkNodeInfo", new String[]{"MACHINE_IDENTITY"},new String[] {"NODE_INFO_ID"}, 2));
		query.addSelectColumn(Column.getColumn("ELALogCollectors", "*"));
		query.addSelectColumn(Column.getColumn("ELANetworkNodeInfo", "*"));
		
		query.setCriteria(new Criteria(Column.getColumn("FIM_AgentTemplateMapping", "TEMPL_ID"), id, 0));
		JSONArray devices = new JSONArray();
		try
		{
				DataObject fimDo = PersistenceDBUtil.getPersistence().get(query);
				Iterator templatesItr = fimDo.getRows("ELANetworkNodeInfo");
				
				while(templatesItr.hasNext())
				{
					Row templateRow = (Row)templatesItr.next();
					String device = (String)templateRow.get("NAME");
					devices.put(device);
				}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return devices;
		
	}

}
