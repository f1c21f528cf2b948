/*
 * Helpers used while running event-driven actions: finding a node in a tree of success and failure
 * branches, checking in the database whether an event group's actions are finished, queueing
 * sub-actions together with their stored inputs, and filling an action's input maps from
 * configured parameter rows. constructEventActionInput drives the mapping. It reads each
 * APFEventsVsActionInputParams row's source and destination codes, compares them with the nested
 * SOURCE_LOCATION and DESTINATION_LOCATION constants, and hands the copy to setValues.
 * addEventActionExecutionInQueue relies on APFActionEngineUtil returning executable action ids in
 * the same order as the property maps it receives.
 */
package com.calvodex.wsmfw.apf.acf.event.execution;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.action.APFActionsTree;
import com.calvodex.wsmfw.apf.acf.action.execution.APFActionEngineUtil;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueBean;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;

import org.apache.commons.lang3.SerializationUtils;

public class APFEventEngineUtil {
	public static final String EVENT_CALLBACK_LOCK_KEY = "EVENT_CALLBACK_LOCK_KEY";
	public static final String SKIPPED_UNIQUE_IDS = "SKIPPED_UNIQUE_IDS";
	public static final String SCHEDULED_UNIQUE_IDS = "SCHEDULED_UNIQUE_IDS";
	public APFEventEngineUtil() {
		
	}
	/**
	 * Returns the action tree object which equals the given execution action and tree representation of event actions.
	 * Returns null if the given action isn't equal to any action.
	 * 
	 * @param actionTree
	 *            Tree representation of the execution actions.
	 * @param action
	 *            The action which is need to be checked and got action tree.
	 * @return
	 *            APFActionsTree returns the action tree of given action, else null.
	 */
	public static APFActionsTree getActionTree(APFActionsTree actionTree, APFActionBean action) {
		// The raw LinkedList serves as a FIFO queue, so the tree is searched breadth-first, level
		// by level.
		@SuppressWarnings("rawtypes")
		Queue<APFActionsTree> queue = new LinkedList();
		queue.add(actionTree);
		while(!queue.isEmpty())
		{
			// Only the root is checked when it is polled; children are checked before they are
			// enqueued, so a matching child is returned without waiting for its own level to be
			// dequeued.
			APFActionsTree currentNode = queue.poll();
			ArrayList<APFActionsTree> successActionsTrees = currentNode.getSuccessActionNodes();
			ArrayList<APFActionsTree> failureActionsTrees = currentNode.getFailureActionNodes();
			// Nodes are matched by eventVsActionId through Objects.equals, so two null ids count
			// as a match; every node and the given action are expected to be non-null and to carry
			// an action bean.
			if(Objects.equals(currentNode.getActionBean().getEventVsActionId(), action.getEventVsActionId()))
			{
				return currentNode;
			}
			// A null child list marks a leaf; under any one node, success children are scanned
			// before failure children, so the success node wins when both branches hold the id.
			if(successActionsTrees != null)
			{
				for(APFActionsTree successActionsTree : successActionsTrees)
				{
					if(Objects.equals(successActionsTree.getActionBean().getEventVsActionId(), action.getEventVsActionId()))
					{
						return successActionsTree;
					}
					queue.add(successActionsTree);
				}
			}
			if(failureActionsTrees != null)
			{
				for(APFActionsTree failureActionsTree : failureActionsTrees)
				{
					if(Objects.equals(failureActionsTree.getActionBean().getEventVsActionId(), action.getEventVsActionId()))
					{
						return failureActionsTree;
					}
					queue.add(failureActionsTree);
				}
			}
		}
		// Reached only after every node has been visited without a match.
		return null;
	}
	
	/**
	 * This will return true, if executable event is completed or failed to execute. Will return false if event is not yet executed.
	 * 
	 * @param executableEventGroupId
	 *            the executable event group id
	 * @return true, if executable event is completed or failed to execute. if event is not yet executed returns false.
	 * @throws Exception
	 *            if any error occurs while querying the executable actions
	 */
	public static boolean isEventCompleted(Long executableEventGroupId) throws Exception {
		// Limits the query to the action groups of the given event group, using comparator 0 on
		// the group id.
		Criteria executableActionManagerCriteria = new Criteria(Column.getColumn("APFExecutableActionGroup", "EXECUTABLE_EVENT_GROUP_ID"), executableEventGroupId, 0);
		// Adds a condition on the audit status with the codes 3, 4, 5 and 6 under comparator 9;
		// only executable actions whose audit row meets it are returned.
		executableActionManagerCriteria = executableActionManagerCriteria.and(new Criteria(Column.getColumn("APFActionExecutionAudit", "EXECUTED_STATUS"), new int[] { 3, 4, 5, 6 }, 9));
		SelectQuery executableEventQuery = DBUtil.getJoinQuery("APFExecutableActionGroup", "APFExecutableActionManager", "EXECUTABLE_ACTION_GROUP_ID", "EXECUTABLE_ACTION_GROUP_ID", 2, executableActionManagerCriteria);
		// The second join reaches each action's audit row through EXECUTABLE_ACTION_ID; only the
		// action id is selected because only the presence of rows matters.
		executableEventQuery.addJoin(new Join("APFExecutableActionManager", "APFActionExecutionAudit", new String[] { "EXECUTABLE_ACTION_ID" }, new String[] { "EXECUTABLE_ACTION_ID" }, 2));
		executableEventQuery.addSelectColumn(Column.getColumn("APFExecutableActionManager", "EXECUTABLE_ACTION_ID"));
		DataObject executableActionsDO = CommonUtil.getPersistence().get(executableEventQuery);
		// Completion means the result holds no APFExecutableActionManager rows, so an event group
		// with no executable actions at all also reports true.
		return !executableActionsDO.containsTable("APFExecutableActionManager");
	}
	/**
	 * Queues the sub-actions of one group in a single call, then stores each property map as the
	 * serialized input of the executable action at the same position; propertiesGroup must hold no
	 * more maps than the ids returned, or get throws IndexOutOfBoundsException.
	 */
	protected static void addEventActionExecutionInQueue(APFActionQueueBean queue, DataObject executableActionsDO, Row executableActionGroupRow, ArrayList<HashMap<Object, Object>> propertiesGroup, ArrayList<APFActionBean> subActionGroup) throws Exception {
		int actionIndex = 0;
		// The trailing 1 is passed through unchanged to APFActionEngineUtil; the returned ids are
		// read by position alongside propertiesGroup.
		ArrayList<Long> executableActionIds = APFActionEngineUtil.addActionExecutionInQueue(executableActionGroupRow, subActionGroup, executableActionsDO, queue, 1);
		for (HashMap<Object, Object> properties : propertiesGroup) {
			// Map i is stored under id i plus "_INPUT", for example ids 101 and 102 give 101_INPUT
			// and 102_INPUT; try-with-resources closes each stream even when the write fails, and
			// the exception then propagates to the caller.
			try (OutputStream outputStream = APFDataStorageUtil.getOutputStream(executableActionIds.get(actionIndex) + "_INPUT")) {
				outputStream.write(SerializationUtils.serialize(properties));
			}
			actionIndex++;
		}
	}
	/**
	 * This method will set the inputs to the execution actions of specific event action.
	 * @param inputParamsDO
	 * 				Input parameters DO. Could be configured one or more APFEventsVsActionInputParams
	 * @param actionInput
	 * 				Action Input bean object which is need to be set the inputs.
	 * @throws Exception
	 * 				throws if any error occurs.
	 */
	protected static void constructEventActionInput(DataObject inputParamsDO, APFActionInput actionInput, HashMap<Object, Object> properties, HashMap<Object, Object> previousActionResult) throws Exception {
		// Maps already on the bean are reused and added to, so earlier values survive unless a row
		// writes the same destination name; absent maps start empty.
		HashMap<Object, Object> urlValues = actionInput.getURLValues() == null ? new HashMap<>() : actionInput.getURLValues();
		HashMap<Object, Object> paramValues = actionInput.getParamValues() == null ? new HashMap<>() : actionInput.getParamValues();
		HashMap<Object, Object> headerValues = actionInput.getHeaderValues() == null ? new HashMap<>() : actionInput.getHeaderValues();
		HashMap<Object, Object> actionProperties = actionInput.getProperties() == null ? new HashMap<>() : actionInput.getProperties();
		Iterator<Row> inputParamsDOItr = inputParamsDO.getRows("APFEventsVsActionInputParams");
		while (inputParamsDOItr.hasNext()) {
			Row inputParamRow = inputParamsDOItr.next();
			// The column value is unboxed to int, so it must hold an Integer; a row whose code
			// matches none of the three branches is skipped.
			int sourceLocation = (int)inputParamRow.get("SOURCE_LOCATION");
			if(sourceLocation == APFEventEngineUtil.SOURCE_LOCATION.EVENT_PROPERTIES){
				setValues(properties, urlValues, paramValues, headerValues, actionProperties, inputParamRow);
			}
			else if(sourceLocation == APFEventEngineUtil.SOURCE_LOCATION.PREV_ACTION_RESULT){
				setValues(previousActionResult, urlValues, paramValues, headerValues, actionProperties, inputParamRow);
			}
			else if(sourceLocation == APFEventEngineUtil.SOURCE_LOCATION.PREV_ACTION_RESULT_TO_EVENT_PROPERTIES){
				// This case writes into the caller's event properties map instead of the action
				// input, and only when the destination is ACTION_PROPERTIES. Rows run in order, so
				// a later EVENT_PROPERTIES row can read the copied value, for example result key
				// id copied to event key ticketId and then into the URL values.
				if((int)inputParamRow.get("DESTINATION_LOCATION") == APFEventEngineUtil.DESTINATION_LOCATION.ACTION_PROPERTIES){
					properties.put(inputParamRow.get("DESTINATION_PARAM_NAME"), previousActionResult.get(inputParamRow.get("SOURCE_PARAM_NAME")));
				}
			}
		}
		// Maps left empty are stored as null rather than empty, so callers see null when no row
		// produced a value.
		actionInput.setProperties(actionProperties.isEmpty()?null:actionProperties);
		actionInput.setURLValues(urlValues.isEmpty()?null:urlValues);
		actionInput.setParamValues(paramValues.isEmpty()?null:paramValues);
		actionInput.setHeaderValues(headerValues.isEmpty()?null:headerValues);
	}
	
	/**
	 * Copies one source value into the map chosen by DESTINATION_LOCATION under
	 * DESTINATION_PARAM_NAME. Nothing is copied when the source map is null or lacks the key,
	 * while a key present with a null value is copied as null. An unknown destination code is
	 * ignored, and a repeated destination name keeps the last value written.
	 */
	private static void setValues(HashMap<Object, Object> properties,
			HashMap<Object, Object> urlValues, HashMap<Object, Object> paramValues,
			HashMap<Object, Object> headerValues, HashMap<Object, Object> actionProperties, Row inputParamRow) {
		Object sourceParamName = inputParamRow.get("SOURCE_PARAM_NAME");
		if(properties != null && properties.containsKey(sourceParamName)){
			int destLocation = (int) inputParamRow.get("DESTINATION_LOCATION");
			if(destLocation == APFEventEngineUtil.DESTINATION_LOCATION.ACTION_PROPERTIES){
				actionProperties.put(inputParamRow.get("DESTINATION_PARAM_NAME"), properties.get(sourceParamName));
			}
			else if(destLocation == APFEventEngineUtil.DESTINATION_LOCATION.URL_VALUES){
				urlValues.put(inputParamRow.get("DESTINATION_PARAM_NAME"), properties.get(sourceParamName));
			}
			else if(destLocation == APFEventEngineUtil.DESTINATION_LOCATION.PARAM_VALUES){
				paramValues.put(inputParamRow.get("DESTINATION_PARAM_NAME"), properties.get(sourceParamName));
			}
			else if(destLocation == APFEventEngineUtil.DESTINATION_LOCATION.HEADER_VALUES){
				headerValues.put(inputParamRow.get("DESTINATION_PARAM_NAME"), properties.get(sourceParamName));
			}
		}
	}
	/**
	 * Codes read from the SOURCE_LOCATION column telling constructEventActionInput where a
	 * parameter value comes from.
	 */
	public static class SOURCE_LOCATION{
		public static final int EVENT_PROPERTIES = 1;
		public static final int PREV_ACTION_RESULT = 2;
		public static final int PREV_ACTION_RESULT_TO_EVENT_PROPERTIES = 3;
	}
	/**
	 * Codes read from DESTINATION_LOCATION choosing which input map receives a value; setValues
	 * handles all four, while source code 3 acts only on ACTION_PROPERTIES.
	 */
	public static class DESTINATION_LOCATION{
		public static final int ACTION_PROPERTIES = 1;
		public static final int URL_VALUES = 2;
		public static final int PARAM_VALUES = 3;
		public static final int HEADER_VALUES = 4;
		
	}
}
