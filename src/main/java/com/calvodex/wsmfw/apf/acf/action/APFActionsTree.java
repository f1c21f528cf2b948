package com.calvodex.wsmfw.apf.acf.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * One action of an event and the actions that follow it: the success nodes run after it
 * succeeds, the failure nodes after it fails. A follow-up row names its parent's MAPPING_ID in
 * SUCCESS_OF_ENTITY_ACTION_ID or FAILURE_OF_ENTITY_ACTION_ID. Trees are cached, so they must be
 * serializable.
 */
public class APFActionsTree implements Serializable {

	private static final long serialVersionUID = 1L;

	private APFActionBean actionBean = null;
	private String paramsCriteria = null;
	private Long delayDuration = null;
	private ArrayList<APFActionsTree> successActionNodes = new ArrayList<>();
	private ArrayList<APFActionsTree> failureActionNodes = new ArrayList<>();

	public static APFActionsTree getInstance() {
		return new APFActionsTree();
	}

	/**
	 * Builds the node for the APFEventsVsActions row and, recursively, its follow-ups from the same
	 * data object, in the data object's row order. The links must form a tree.
	 */
	public APFActionsTree createActionTree(Long appId, DataObject eventDO, Row eventEntityActionRow) throws Exception {
		Long mappingId = (Long) eventEntityActionRow.get("MAPPING_ID");
		Row entityActionRow = eventDO.getRow("APFEntityActions", new Criteria(Column.getColumn("APFEntityActions", "APP_ENTITY_ACTION_ID"), eventEntityActionRow.get("APP_ENTITY_ACTION_ID"), 0));
		Long appEntityActionId = (Long) entityActionRow.get("APP_ENTITY_ACTION_ID");
		Long actionExecutionId = (Long) entityActionRow.get("ACTION_EXECUTION_ID");
		APFActionInput actionInput = new APFActionInput(appId, appEntityActionId, (Long) entityActionRow.get("APP_ENTITY_ID"), actionExecutionId).build();
		this.actionBean = new APFActionBean(mappingId, actionExecutionId, actionInput, new APFActionResult(appEntityActionId)).build();
		this.paramsCriteria = (String) eventEntityActionRow.get("PARAMS_CRITERIA");
		Object delay = eventEntityActionRow.get("DELAY_DURATION");
		this.delayDuration = delay == null ? null : ((Number) delay).longValue();
		this.successActionNodes = buildChildren(appId, eventDO, "SUCCESS_OF_ENTITY_ACTION_ID", mappingId);
		this.failureActionNodes = buildChildren(appId, eventDO, "FAILURE_OF_ENTITY_ACTION_ID", mappingId);
		return this;
	}

	private static ArrayList<APFActionsTree> buildChildren(Long appId, DataObject eventDO, String parentColumn, Long mappingId) throws Exception {
		ArrayList<APFActionsTree> children = new ArrayList<>();
		Iterator<Row> rows = eventDO.getRows("APFEventsVsActions", new Criteria(Column.getColumn("APFEventsVsActions", parentColumn), mappingId, 0));
		while (rows.hasNext()) {
			children.add(getInstance().createActionTree(appId, eventDO, rows.next()));
		}
		return children;
	}

	public APFActionBean getActionBean() {
		return actionBean;
	}

	public String getParamsCriteria() {
		return paramsCriteria;
	}

	public Long getDelayDuration() {
		return delayDuration;
	}

	public ArrayList<APFActionsTree> getSuccessActionNodes() {
		return successActionNodes;
	}

	public ArrayList<APFActionsTree> getFailureActionNodes() {
		return failureActionNodes;
	}
}
