/*
 * Loads the actions configured for one named event of an app configuration and runs them. The
 * constructor reads the event, its action mappings and their entity actions in one query.
 * buildChildNodes then walks that result recursively: top-level mappings go under the key
 * "INITIAL", and each mapping's success and failure follow-ups go under keys made of its
 * MAPPING_ID plus "S" or "F". All these maps collect in actionsTree, which execute walks and then
 * empties, so later calls to execute do nothing.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.event;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.IDMAccessManagementAction;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.input.IDMAMActionInput;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.result.IDMAMActionResult;
import com.calvodex.idmf.fw.iamapps.server.handler.IDMAppHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class IDMAccessManagementEvent implements Serializable 
{	
	private Long appId = null;
	private Long appConfigId = null;
	private Long eventId = null;
	private String eventName = null;
	
	/**
	 * Each map holds lists keyed "INITIAL" or MAPPING_ID plus "S"/"F"; follow-up maps are appended
	 * during recursion, before the map holding their parent, so the "INITIAL" map ends up last.
	 */
	private ArrayList<HashMap<String, ArrayList<IDMAccessManagementAction>>> actionsTree = new ArrayList<HashMap<String, ArrayList<IDMAccessManagementAction>>>();
	
	/**
	 * Leaves all ids null and actionsTree empty; the setters fill the fields afterwards.
	 */
	public IDMAccessManagementEvent() {}
	
	public IDMAccessManagementEvent(Long appConfigId, String eventName) throws Exception
	{
		this.appConfigId = appConfigId;
		
		// Events are looked up by the app's APP_ID, not by the configuration id itself.
		this.appId = (Long) IDMAppHandler.getAppConfigProperty(appConfigId, "APP_ID");
		
		Criteria eventCriteria = new Criteria(Column.getColumn("APPFwEvents", "APP_ID"), this.appId, 0);
		eventCriteria = eventCriteria.and(new Criteria(Column.getColumn("APPFwEvents", "EVENT_NAME"), eventName, 0, false));
		
		SelectQuery eventQuery = DBUtil.getJoinQuery("APPFwEvents", "APPFwEventsVsActions", "EVENT_ID", "EVENT_ID", 2, eventCriteria);
		eventQuery.addJoin(new Join("APPFwEventsVsActions", "APPFwEntityActions", new String[]{"APP_ENTITY_ACTION_ID"}, new String[]{"APP_ENTITY_ACTION_ID"}, 2));
		eventQuery.addSortColumn(new SortColumn(Column.getColumn("APPFwEventsVsActions", "PRIORITY"), true));
		
		eventQuery.addSelectColumn(Column.getColumn("APPFwEvents", "*"));
		eventQuery.addSelectColumn(Column.getColumn("APPFwEventsVsActions", "*"));
		// Only the three entity action columns that buildChildNodes reads are fetched.
		eventQuery.addSelectColumn(Column.getColumn("APPFwEntityActions", "APP_ENTITY_ACTION_ID"));
		eventQuery.addSelectColumn(Column.getColumn("APPFwEntityActions", "APP_ENTITY_ID"));
		eventQuery.addSelectColumn(Column.getColumn("APPFwEntityActions", "ACTION_EXECUTION_ID"));
		DataObject eventDO = CommonUtil.getPersistence().get(eventQuery);
		
		Row eventRow = eventDO.getFirstRow("APPFwEvents");
		
		// If the app has no event of that name, eventId and eventName stay null and actionsTree
		// stays empty, so execute does nothing.
		if(eventRow != null)
		{
			this.eventId = (Long) eventRow.get("EVENT_ID");
			this.eventName = (String) eventRow.get("EVENT_NAME");
			
			// Top-level mappings are those with neither a success parent nor a failure parent.
			Criteria adCriteria = new Criteria(Column.getColumn("APPFwEventsVsActions", "SUCCESS_OF_ENTITY_ACTION_ID"), null, 0);
			adCriteria = adCriteria.and(new Criteria(Column.getColumn("APPFwEventsVsActions", "FAILURE_OF_ENTITY_ACTION_ID"), null, 0));
			
			HashMap<String, ArrayList<IDMAccessManagementAction>> initActions = new HashMap<String, ArrayList<IDMAccessManagementAction>>();
			
			// buildChildNodes adds every follow-up map to actionsTree before this put, so this map
			// is added after them.
			initActions.put("INITIAL", buildChildNodes(eventDO, adCriteria));
			
			this.actionsTree.add(initActions);
		}
	}
	
	/**
	 * Builds one action per mapping row matching adCriteria, then recurses for each mapping's
	 * follow-ups. It returns only this level's actions and appends non-empty follow-up maps to
	 * actionsTree as a side effect. Recursion stops at mappings that no row names as a success or
	 * failure parent.
	 */
	public ArrayList<IDMAccessManagementAction> buildChildNodes(DataObject eventDO, Criteria adCriteria) throws Exception
	{
		ArrayList<IDMAccessManagementAction> actions = new ArrayList<IDMAccessManagementAction>();
		
		Iterator<Row> eventEntityActionsItr = eventDO.getRows("APPFwEventsVsActions", adCriteria);
		
		while(eventEntityActionsItr.hasNext())
		{
			Row eventEntityActionRow = eventEntityActionsItr.next();
					
			// The entity action row is taken from the already loaded DataObject rather than
			// fetched by a new query.
			Row entityActionRow = eventDO.getRow("APPFwEntityActions", new Criteria(Column.getColumn("APPFwEntityActions", "APP_ENTITY_ACTION_ID"), eventEntityActionRow.get("APP_ENTITY_ACTION_ID"), 0));
			
			actions.add(new IDMAccessManagementAction((Long) eventEntityActionRow.get("MAPPING_ID")
													, (Long) entityActionRow.get("ACTION_EXECUTION_ID")
													, new IDMAMActionInput(this.appId, this.appConfigId, (Long) entityActionRow.get("APP_ENTITY_ACTION_ID"), (Long) entityActionRow.get("APP_ENTITY_ID"), (Long) entityActionRow.get("ACTION_EXECUTION_ID")).build()
													, new IDMAMActionResult(this.appConfigId, (Long) entityActionRow.get("APP_ENTITY_ACTION_ID"))).build());
			
			HashMap<String, ArrayList<IDMAccessManagementAction>> childActions = new HashMap<String, ArrayList<IDMAccessManagementAction>>();
			
			ArrayList<IDMAccessManagementAction> successActions = buildSuccessChildNodes((Long) eventEntityActionRow.get("MAPPING_ID"), eventDO);
			
			if(!successActions.isEmpty())
			{
				// For MAPPING_ID 12 the success list is keyed "12S", and the failure list below it
				// "12F".
				childActions.put(eventEntityActionRow.get("MAPPING_ID").toString()+"S", successActions);
			}
			
			ArrayList<IDMAccessManagementAction> failureActions = buildFailureChildNodes((Long)eventEntityActionRow.get("MAPPING_ID"), eventDO);
			
			if(!failureActions.isEmpty())
			{
				childActions.put(eventEntityActionRow.get("MAPPING_ID").toString()+"F", failureActions);
			}
			
			// A map is added only when at least one branch exists, so actions without follow-ups
			// add nothing to actionsTree.
			if(!childActions.isEmpty())
			{
				this.actionsTree.add(childActions);
			}
		}
		
		return actions;
	}
	
	/**
	 * The parameter receives a MAPPING_ID, which is matched against the
	 * SUCCESS_OF_ENTITY_ACTION_ID of other mappings.
	 */
	public ArrayList<IDMAccessManagementAction> buildSuccessChildNodes(Long entityActionId, DataObject eventDO) throws Exception
	{
		return buildChildNodes(eventDO, new Criteria(Column.getColumn("APPFwEventsVsActions", "SUCCESS_OF_ENTITY_ACTION_ID"), entityActionId, 0));
	}
	
	/**
	 * As above, but the MAPPING_ID is matched against FAILURE_OF_ENTITY_ACTION_ID.
	 */
	public ArrayList<IDMAccessManagementAction> buildFailureChildNodes(Long entityActionId, DataObject eventDO) throws Exception
	{
		return buildChildNodes(eventDO, new Criteria(Column.getColumn("APPFwEventsVsActions", "FAILURE_OF_ENTITY_ACTION_ID"), entityActionId, 0));
	}
	
	/**
	 * Each map is entered at the key "INITIAL", so executeChildActions passes over maps without
	 * that key.
	 */
	public void execute() throws Exception
	{
		for (HashMap<String, ArrayList<IDMAccessManagementAction>> actionTree : this.actionsTree) 
		{
			executeChildActions(actionTree, "INITIAL");
		}
		
		this.actionsTree.clear();
	}
	
	/**
	 * Runs each action in the list under id in order. It then looks up, in the same map, the
	 * branch key chosen by that action's result status and recurses; a missing key ends that
	 * branch.
	 */
	public void executeChildActions(HashMap<String, ArrayList<IDMAccessManagementAction>> actionTree, String id) throws Exception
	{
		if(actionTree.containsKey(id))
		{
			ArrayList<IDMAccessManagementAction> eventActions = actionTree.get(id);
			
			for (IDMAccessManagementAction eventAction : eventActions) 
			{
				eventAction.execute();
			
				// Follow the success ("S") or failure ("F") branch of this action
				executeChildActions(actionTree, eventAction.getEventVsActionId().toString() + (eventAction.getActionResult().getResultStatus() ? "S" : "F"));
			}
			
			// This empties the list held in the map, so those actions cannot run again from this
			// tree.
			eventActions.clear();
		}
	}

	public void setAppId(Long appId) {
		this.appId = appId;
	}

	public void setAppConfigId(Long appConfigId) {
		this.appConfigId = appConfigId;
	}

	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	/**
	 * The list passed in is kept as is, and execute will later clear it.
	 */
	public void setActionsTree(ArrayList<HashMap<String, ArrayList<IDMAccessManagementAction>>> actionsTree) {
		this.actionsTree = actionsTree;
	}

	public Long getAppId() {
		return appId;
	}

	public Long getAppConfigId() {
		return appConfigId;
	}

	public Long getEventId() {
		return eventId;
	}

	public String getEventName() {
		return eventName;
	}

	/**
	 * Returns the live list, which execute empties.
	 */
	public ArrayList<HashMap<String, ArrayList<IDMAccessManagementAction>>> getActionsTree() {
		return actionsTree;
	}
}
