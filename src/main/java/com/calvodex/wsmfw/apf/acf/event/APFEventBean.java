package com.calvodex.wsmfw.apf.acf.event;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionsTree;
import com.calvodex.wsmfw.apf.acf.event.execution.APFEventEngine;
import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;

/**
 * Bean for constructing event and actions for processing
 */
public class APFEventBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long appId = null;
	private Long appConfigId = null;
	private HashMap<Object, Object> properties = null;
	private APFEventActionCallbackInterface eventCallback = null;

	private Long eventId = null;
	private String eventName = null;

	private Long executableEventGroupId = null;
	private boolean isInstantEventExecution;

	{
		// Runs for both constructors, so every bean starts outside instant mode until
		// instantExecute or the setter changes it.
		isInstantEventExecution = false;
	}

	/**
	 * Default construction class
	 */
	public APFEventBean() {}

	/**
	 * Constructs Event Bean
	 *
	 * @param appConfigId 	: AppConfigId
	 * @param eventName 	: Event Name
	 * @param input 		: Additional Properties
	 * @param eventCallback : Callback Interface
	 *
	 * @throws Exception
	 */
	public APFEventBean(Long appConfigId, String eventName, HashMap<Object, Object> input, APFEventActionCallbackInterface eventCallback) throws Exception {
		this.appConfigId = appConfigId;
		// The app id is resolved from the config here because build filters APFEvents by APP_ID,
		// not by config id.
		this.appId = (Long) APFAppHandler.getAppConfigProperty(appConfigId, "APP_ID");
		this.properties = input;
		this.eventCallback = eventCallback;
		this.eventName = eventName;
	}

	/**
	 * Constructs Event Actions
	 */
	public APFEventBean build() throws Exception {

		// construct query to fetch event actions
		Criteria criteria = new Criteria(Column.getColumn("APFEvents", "APP_ID"), this.appId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("APFEvents", "EVENT_NAME"), this.eventName, 0, false));
		SelectQuery query = DBUtil.getJoinQuery("APFEvents", "APFEventsVsActions", "EVENT_ID", "EVENT_ID", 2, criteria);
		query.addJoin(new Join("APFEventsVsActions", "APFEntityActions", new String[]{"APP_ENTITY_ACTION_ID"}, new String[]{"APP_ENTITY_ACTION_ID"}, 2));
		// Rows come back ordered by PRIORITY, so the trees are built and cached in that order.
		// Execution later walks them in the same order.
		query.addSortColumn(new SortColumn(Column.getColumn("APFEventsVsActions", "PRIORITY"), true));
		query.addSelectColumn(Column.getColumn("APFEvents", "*"));
		query.addSelectColumn(Column.getColumn("APFEventsVsActions", "*"));
		query.addSelectColumn(Column.getColumn("APFEntityActions", "APP_ENTITY_ACTION_ID"));
		query.addSelectColumn(Column.getColumn("APFEntityActions", "APP_ENTITY_ID"));
		query.addSelectColumn(Column.getColumn("APFEntityActions", "ACTION_EXECUTION_ID"));
		DataObject eventDO = CommonUtil.getPersistence().get(query);

		// Only the first matching event row is used. If there is none, eventId stays null and
		// nothing is cached.
		Row eventRow = eventDO.getFirstRow("APFEvents");
		if (eventRow != null) {
			this.eventId = (Long) eventRow.get("EVENT_ID");
			ArrayList<APFActionsTree> actionsTrees = APFEventsUtil.getActionsTreesFromCache(this.appId, this.eventId);
			// Trees are built only on a cache miss. This method never rebuilds an existing entry,
			// so a cached tree stays in use until it is replaced.
			if (actionsTrees == null) {
				buildActionsTree(eventDO);
			}
		}
		return this;
	}

	/**
	 * Constructs action tree with parent action and their corresponding dependants
	 *
	 * @param eventDO : Data object of an event
	 * @throws Exception
	 */
	private void buildActionsTree(DataObject eventDO) throws Exception {
		ArrayList<APFActionsTree> actionTree = new ArrayList<>();
		// Rows with neither a success nor a failure parent are the root actions. createActionTree
		// picks up their dependants from the same data object.
		Criteria criteria = new Criteria(Column.getColumn("APFEventsVsActions", "SUCCESS_OF_ENTITY_ACTION_ID"), null, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("APFEventsVsActions", "FAILURE_OF_ENTITY_ACTION_ID"), null, 0));
		Iterator<Row> eventEntityActionRows = eventDO.getRows("APFEventsVsActions", criteria);

		// iterates till parent actions of the event
		while (eventEntityActionRows.hasNext()) {
			Row eventEntityActionRow = eventEntityActionRows.next();
			actionTree.add(APFActionsTree.getInstance().createActionTree(appId, eventDO, eventEntityActionRow));
		}

		// store action tree in cache
		APFEventsUtil.storeActionsTreesInCache(this.appId, this.eventId, actionTree);
	}

	/**
	 * Instantly executes the event
	 *
	 * @return List of group ids
	 *
	 * @throws Exception
	 */
	public JSONArray instantExecute() throws Exception {

		// Set before preprocessing so the engine already sees instant mode through
		// isInstanceEvent.
		isInstantEventExecution = true;
		boolean isAnyActionExecuted = false;

		APFEventEngine.doPreProcess(this);

		// Relies on build having set eventId and cached the trees for this app and event.
		ArrayList<APFActionsTree> actionsTree = APFEventsUtil.getActionsTreesFromCache(this.appId, this.eventId);

		for (APFActionsTree action: actionsTree) {
			boolean isGroupActionExecuted = APFEventEngine.executeInstantEventActions(action, this);
			if (isGroupActionExecuted) {
				isAnyActionExecuted = true;
			}
		}
		// Returns group ids only if at least one root group executed and the bean is still in
		// instant mode. Otherwise it returns null.
		return isInstanceEvent() && isAnyActionExecuted ? APFEventEngine.getActionGroupIds(executableEventGroupId) : null;
	}

	/**
	 * Executes the event with all its actions
	 *
	 * @return List of HashMap result which contains actions to be scheduled
	 *
	 * @throws Exception
	 */
	public ArrayList<HashMap<String, ArrayList<Object>>> execute() throws Exception {
		// Holds one schedule map per root tree, in the cached priority order.
		ArrayList<HashMap<String, ArrayList<Object>>> eventScheduleResultArray = new ArrayList<>();

		APFEventEngine.doPreProcess(this);

		ArrayList<APFActionsTree> actionsTree = APFEventsUtil.getActionsTreesFromCache(this.appId, this.eventId);
		for (APFActionsTree action : actionsTree) {
			eventScheduleResultArray.add(APFEventEngine.executeEventActions(action, this));
		}
		return eventScheduleResultArray;
	}

	public void setInstantEventExecution(boolean isInstantEventExecution){
		this.isInstantEventExecution=isInstantEventExecution;
	}

	/**
	 * APP ID
	 *
	 * @param appId : Application ID
	 */
	public void setAppId(Long appId) {
		this.appId = appId;
	}

	/**
	 * App Config Id
	 *
	 * @param appConfigId : InstanceID
	 */
	public void setAppConfigId(Long appConfigId) {
		this.appConfigId = appConfigId;
	}

	/**
	 * Event ID
	 *
	 * @param eventId : Event Id
	 */
	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}

	/**
	 * Event Name
	 *
	 * @param eventName : Event Name
	 */
	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	/**
	 * Executable Event Group Id
	 *
	 * @param executableEventGroupId : Event Group Id
	 */
	public void setExecutableEventGroupId(Long executableEventGroupId){
		this.executableEventGroupId = executableEventGroupId;
	}

	/**
	 * Event Callback
	 *
	 * @param eventCallback : Callback Interface
	 */
	public void setEventCallback(APFEventActionCallbackInterface eventCallback) {
		this.eventCallback = eventCallback;
	}

	/**
	 * Reports the instant-execution flag set by instantExecute or setInstantEventExecution.
	 */
	public boolean isInstanceEvent(){
		return isInstantEventExecution;
	}

	/**
	 * Returns App ID
	 *
	 * @return App Id
	 */
	public Long getAppId() {
		return appId;
	}

	/**
	 * Returns App Config Id
	 *
	 * @return AppConfigId InstanceID
	 */
	public Long getAppConfigId() {
		return appConfigId;
	}

	/**
	 * Returns Event Id
	 *
	 * @return Event Id
	 */
	public Long getEventId() {
		return eventId;
	}

	/**
	 * Returns Event Name
	 *
	 * @return Event Name
	 */
	public String getEventName() {
		return eventName;
	}

	/**
	 * Returns Executable Event Group Id
	 *
	 * @return Event Group Id
	 */
	public Long getExecutableEventGroupId(){
		return executableEventGroupId;
	}

	/**
	 * Returns Event Properties
	 *
	 * @return Event Properties
	 */
	public HashMap<Object, Object> getProperties() {
		return properties;
	}

	/**
	 * Returns Event Callback
	 *
	 * @return Callback Interface
	 */
	public APFEventActionCallbackInterface getEventCallback() {
		return eventCallback;
	}
}
