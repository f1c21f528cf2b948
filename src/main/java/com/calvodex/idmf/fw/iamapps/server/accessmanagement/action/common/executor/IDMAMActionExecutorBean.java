/*
 * Holds the run state of one action: the builder bean that carries its input, the executor chosen
 * for it, the response and a paging token. Call build() first. It reads EXECUTOR_CLASS for the
 * input's executor id from APPFwActionExecutors and creates that class by reflection. execute()
 * then hands this bean to the executor, which stores its response here and may store a next token
 * that hasNext() reports.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.executor;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.builder.IDMAMActionBuilderBean;

import java.io.Serializable;

public class IDMAMActionExecutorBean implements Serializable
{
	private IDMAMActionBuilderBean actionBuilderBean = null;
	private IDMAMActionExecutorInterface executorClass = null;
	private Object actionResponse = null;
	private String nextToken = null;

	public IDMAMActionExecutorBean()
	{
	}

	public IDMAMActionExecutorBean(IDMAMActionBuilderBean actionBuilderBean)
	{
		this.actionBuilderBean = actionBuilderBean;
	}

	public IDMAMActionExecutorBean build() throws Exception
	{
		// actionBuilderBean must be set, by constructor or setter, before build, because the
		// executor id comes from its input.
		Row executorRow = (Row)DBUtil.getRowFromTable("APPFwActionExecutors", "EXECUTOR_ID", this.actionBuilderBean.getActionInput().getExecutorId());
		// The named class needs a no-arg constructor and must implement
		// IDMAMActionExecutorInterface, or the cast throws ClassCastException.
		executorClass = (IDMAMActionExecutorInterface)Class.forName((String)executorRow.get("EXECUTOR_CLASS")).newInstance();
		return this;
	}

	public void execute() throws Exception
	{
		// build() must have run first, since executorClass stays null until then.
		executorClass.doExecute(this);
	}

	public boolean hasNext()
	{
		// Stays true until setNextToken(null) is called.
		return nextToken != null;
	}

	public void setActionBuilderBean(IDMAMActionBuilderBean actionBuilderBean)
	{
		this.actionBuilderBean = actionBuilderBean;
	}

	public void setActionResponse(Object actionResponse)
	{
		this.actionResponse = actionResponse;
	}

	public void setNextToken(String nextToken)
	{
		this.nextToken = nextToken;
	}

	public IDMAMActionBuilderBean getActionBuilderBean()
	{
		return this.actionBuilderBean;
	}

	public Object getActionResponse()
	{
		return this.actionResponse;
	}

	public String getNextToken()
	{
		return this.nextToken;
	}
}
