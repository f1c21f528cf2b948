/*
 * Describes one access-management action and runs it. The execution ID points to a row in
 * APPFwActionExecutions. build() reads that row to set the method name and the builder, executor
 * and parser IDs on the input. execute() then calls that method by reflection on the configured
 * execution service, passing the input and the result. build() must run before execute(), because
 * execute() needs the method name that only build() or its setter sets.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.action;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.IDMAMExecutionService;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.input.IDMAMActionInput;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.result.IDMAMActionResult;

import java.io.Serializable;
import java.lang.reflect.Method;

public class IDMAccessManagementAction implements Serializable {

	/**
	 * Only stored and returned here; neither build() nor execute() uses it.
	 */
	private Long eventVsActionId = null;

	private Long actionExecutionId = null;

	private String actionExecutionMethod = null;

	private IDMAMActionInput actionInput = null;

	private IDMAMActionResult actionResult = null;

	public IDMAccessManagementAction() {}

	/**
	 * Leaves eventVsActionId null.
	 */
	public IDMAccessManagementAction(Long actionExecutionId, IDMAMActionInput actionInput, IDMAMActionResult actionResult) {
		this.actionExecutionId = actionExecutionId;
		this.actionInput = actionInput;
		this.actionResult = actionResult;
	}

	public IDMAccessManagementAction(Long eventVsActionId, Long actionExecutionId, IDMAMActionInput actionInput, IDMAMActionResult actionResult) {
		this.eventVsActionId = eventVsActionId;
		this.actionExecutionId = actionExecutionId;
		this.actionInput = actionInput;
		this.actionResult = actionResult;
	}


	/**
	 * Requires actionExecutionId to match a row and actionInput to be non-null. The IDs are
	 * written into the input object that is shared with the caller. It returns this object, so a
	 * call can be chained straight after the constructor.
	 */
	public IDMAccessManagementAction build() throws Exception {
		Row appEntityActionRow = (Row) DBUtil.getRowFromTable("APPFwActionExecutions", "ACTION_EXECUTION_ID", this.actionExecutionId);
		this.actionExecutionMethod = (String)appEntityActionRow.get("ACTION_EXECUTION_METHOD");

		this.actionInput.setBuilderId((Long) appEntityActionRow.get("BUILDER_ID"));
		this.actionInput.setExecutorId((Long) appEntityActionRow.get("EXECUTOR_ID"));
		this.actionInput.setParserId((Long) appEntityActionRow.get("PARSER_ID"));

		return this;
	}


	/**
	 * The service class comes from the AMF_ACTION_EXECUTION_SERVICE property, with
	 * IDMAMExecutionService as the default, and a fresh instance is made on each call. The method
	 * must be public and take exactly (IDMAMActionInput, IDMAMActionResult). Exceptions the method
	 * throws arrive wrapped in InvocationTargetException.
	 */
	public void execute() throws Exception {
		Object classHandler=Class.forName(IDMAPIFactory.getProperty(IDMAccessManagementActionsHandler.AMF_ACTION_EXECUTION_SERVICE, IDMAMExecutionService.class.getName())).newInstance();
		Method method = classHandler.getClass().getMethod(this.actionExecutionMethod, IDMAMActionInput.class, IDMAMActionResult.class);
		method.invoke(classHandler, this.actionInput, this.actionResult);
	}

	public void setEventVsActionId(Long eventVsActionId) {
		this.eventVsActionId = eventVsActionId;
	}

	public void setActionExecutionId(Long actionExecutionId) {
		this.actionExecutionId = actionExecutionId;
	}

	public void setActionExecutionMethod(String actionExecutionMethod) {
		this.actionExecutionMethod = actionExecutionMethod;
	}

	public void setActionInput(IDMAMActionInput actionInput) {
		this.actionInput = actionInput;
	}

	public void setActionResult(IDMAMActionResult actionResult) {
		this.actionResult = actionResult;
	}

	public Long getEventVsActionId() {
		return eventVsActionId;
	}

	public Long getActionExecutionId() {
		return actionExecutionId;
	}

	public String getActionExecutionMethod() {
		return actionExecutionMethod;
	}

	public IDMAMActionInput getActionInput() {
		return actionInput;
	}

	public IDMAMActionResult getActionResult() {
		return actionResult;
	}
}
