package com.calvodex.wsmfw.apf.acf.action;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.action.execution.APFActionEngine;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.APFExecutionService;
import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * One executable action: its input, its result, and the APFExecutionService method named by its
 * APFActionExecutions row. Batches of these beans are stored serialized while they wait in the
 * queue, together with the ids of the rows that track them.
 */
public class APFActionBean implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private Long eventVsActionId = null;
	private Long actionExecutionId = null;
	private String actionExecutionMethod = null;
	private APFActionInput actionInput = null;
	private APFActionResult actionResult = null;
	private APFEventActionCallbackInterface actionCallback = null;
	private Long executableEventGroupId = null;
	private Long executableActionGroupId = null;
	private Long executableActionId = null;
	private String dfsRefName = null;
	private long groupIndex = 0L;

	public APFActionBean() {
	}

	public APFActionBean(Long actionExecutionId, APFActionInput actionInput, APFActionResult actionResult) {
		this.actionExecutionId = actionExecutionId;
		this.actionInput = actionInput;
		this.actionResult = actionResult;
	}

	public APFActionBean(Long eventVsActionId, Long actionExecutionId, APFActionInput actionInput, APFActionResult actionResult) {
		this(actionExecutionId, actionInput, actionResult);
		this.eventVsActionId = eventVsActionId;
	}

	/**
	 * Reads the execution method and stamps the builder, executor and parser ids onto the input.
	 * Must run before the action is executed.
	 */
	public APFActionBean build() throws Exception {
		Row executionRow = (Row) DBUtil.getRowFromTable("APFActionExecutions", "ACTION_EXECUTION_ID", this.actionExecutionId);
		if (executionRow == null) {
			throw new Exception("No action execution found for id :: " + this.actionExecutionId);
		}
		this.actionExecutionMethod = (String) executionRow.get("ACTION_EXECUTION_METHOD");
		this.actionInput.setBuilderId((Long) executionRow.get("BUILDER_ID"));
		this.actionInput.setExecutorId((Long) executionRow.get("EXECUTOR_ID"));
		this.actionInput.setParserId((Long) executionRow.get("PARSER_ID"));
		return this;
	}

	/**
	 * A BULK input goes through the action queue in batches; any other input runs at once on the
	 * calling thread, so its result is filled when this returns.
	 */
	public void execute() throws Exception {
		HashMap<Object, Object> properties = actionInput.getProperties();
		if (properties != null && properties.containsKey("BULK")) {
			APFActionEngine.doPreProcess(this);
		} else {
			executeProcess();
		}
	}

	/**
	 * Calls the execution service method with the input and the result; the method writes into
	 * the result. An exception thrown inside the method is rethrown as it is.
	 */
	public void executeProcess() throws Exception {
		if (actionExecutionMethod == null) {
			throw new Exception("Action is not built :: " + actionExecutionId);
		}
		Method method = APFExecutionService.class.getMethod(actionExecutionMethod, APFActionInput.class, APFActionResult.class);
		try {
			method.invoke(null, actionInput, actionResult);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			throw e;
		}
	}

	/**
	 * Input and result are copied, so the copy can carry its own values; the callback is shared.
	 */
	@Override
	public APFActionBean clone() throws CloneNotSupportedException {
		APFActionBean action = (APFActionBean) super.clone();
		action.actionInput = actionInput != null ? actionInput.clone() : null;
		action.actionResult = actionResult != null ? actionResult.clone() : null;
		return action;
	}

	public void setActionResult(APFActionResult actionResult) {
		this.actionResult = actionResult;
	}

	public void setActionCallback(APFEventActionCallbackInterface actionCallback) {
		this.actionCallback = actionCallback;
	}

	public void setExecutableEventGroupId(Long executableEventGroupId) {
		this.executableEventGroupId = executableEventGroupId;
	}

	public void setExecutableActionGroupId(Long executableActionGroupId) {
		this.executableActionGroupId = executableActionGroupId;
	}

	public void setExecutableActionId(Long executableActionId) {
		this.executableActionId = executableActionId;
	}

	public void setDFSRefName(String dfsRefName) {
		this.dfsRefName = dfsRefName;
	}

	public void setGroupIndex(long groupIndex) {
		this.groupIndex = groupIndex;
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

	public APFActionInput getActionInput() {
		return actionInput;
	}

	public APFActionResult getActionResult() {
		return actionResult;
	}

	public APFEventActionCallbackInterface getActionCallback() {
		return actionCallback;
	}

	public Long getExecutableEventGroupId() {
		return executableEventGroupId;
	}

	public Long getExecutableActionGroupId() {
		return executableActionGroupId;
	}

	public Long getExecutableActionId() {
		return executableActionId;
	}

	public String getDFSRefName() {
		return dfsRefName;
	}

	public long getGroupIndex() {
		return groupIndex;
	}
}
