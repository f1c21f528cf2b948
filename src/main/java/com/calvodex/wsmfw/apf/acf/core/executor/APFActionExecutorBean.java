/*
 * Carries one action run through its executor: the builder input, the executor instance, the
 * response, a next token and any exception. build() must be called before execute(). It looks up
 * the APFActionExecutors row whose EXECUTOR_ID is the builder input's executor id and instantiates
 * the class named in EXECUTOR_CLASS, which must implement APFActionExecutorInterface. execute()
 * passes this bean to that instance, which reports back through setActionResponse and setException
 * rather than by a return value.
 */
package com.calvodex.wsmfw.apf.acf.core.executor;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;

import java.io.Serializable;

public class APFActionExecutorBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private APFActionBuilderBean actionBuilderBean = null;
	private APFActionExecutorInterface executorClass = null;
	private Object actionResponse = null;

	private String nextToken = null;
	private Exception exception = null;

	public APFActionExecutorBean() {

	}

	public APFActionExecutorBean(APFActionBuilderBean actionBuilderBean) {
		this.actionBuilderBean = actionBuilderBean;
	}

	public APFActionExecutorBean build() throws Exception {
		Row executorRow = (Row) DBUtil.getRowFromTable("APFActionExecutors", "EXECUTOR_ID", actionBuilderBean.getActionInput().getExecutorId());
		executorClass = (APFActionExecutorInterface) Class.forName((String) executorRow.get("EXECUTOR_CLASS")).newInstance();
		return this;
	}

	public void execute() throws Exception {
		executorClass.doExecute(this);
	}
	
	/**
	 * True once a non-null next token has been set; executors use it to decide whether to rewrite
	 * the request before sending.
	 */
	public boolean hasNext() {
		return nextToken != null;
	}

	public void setActionBuilderBean(APFActionBuilderBean actionBuilderBean) {
		this.actionBuilderBean = actionBuilderBean;
	}

	public void setActionResponse(Object actionResponse) {
		this.actionResponse = actionResponse;
	}

	public void setNextToken(String nextToken) {
		this.nextToken = nextToken;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public APFActionBuilderBean getActionBuilderBean() {
		return actionBuilderBean;
	}

	public Object getActionResponse() {
		return actionResponse;
	}
	
	public String getNextToken() {
		return nextToken;
	}

	public Exception getException() {
		return exception;
	}

}
