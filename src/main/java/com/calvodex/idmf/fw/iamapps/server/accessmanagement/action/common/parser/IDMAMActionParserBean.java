/*
 * Holds the state of one parse step: the executor bean that ran an action, a parser instantiated
 * by reflection, and the result and status that parser writes back. The bean is given its executor
 * bean through the constructor or setter, build() loads the parser class, and parse() then hands
 * this same bean to that parser's doParse. Callers read getResult and getResultStatus only after
 * parse returns.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.parser;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.executor.IDMAMActionExecutorBean;

import java.io.Serializable;

public class IDMAMActionParserBean implements Serializable
{
	private IDMAMActionExecutorBean actionExecutorBean = null;
	private IDMAMActionParserInterface parserClass = null;
	private Object result = null;
	/**
	 * Stays false until a parser sets it.
	 */
	private boolean resultStatus = false;
	
	public IDMAMActionParserBean()
	{
		
	}
	
	public IDMAMActionParserBean(IDMAMActionExecutorBean actionExecutorBean)
	{
		this.actionExecutorBean = actionExecutorBean;
	}
	
	/**
	 * Finds the APPFwActionParsers row whose PARSER_ID equals the action input's parser id and
	 * creates the class named in PARSER_CLASS through its no-argument constructor. It returns this
	 * so that build().parse() can be chained.
	 */
	public IDMAMActionParserBean build() throws Exception
	{
		Row parserRow = (Row) DBUtil.getRowFromTable("APPFwActionParsers","PARSER_ID",actionExecutorBean.getActionBuilderBean().getActionInput().getParserId());
		parserClass = (IDMAMActionParserInterface) Class.forName((String) parserRow.get("PARSER_CLASS")).newInstance();
		return this;
	}
	
	/**
	 * Needs build() first; otherwise parserClass is null and this throws a NullPointerException.
	 */
	public void parse() throws Exception
	{
		parserClass.doParse(this);
	}
	
	public void setActionExecutorBean(IDMAMActionExecutorBean actionExecutorBean)
	{
		this.actionExecutorBean = actionExecutorBean;
	}
	
	public void setResult(Object result)
	{
		this.result = result;
	}
	
	public void setResultStatus(boolean resultStatus)
	{
		this.resultStatus = resultStatus;
	}
	
	public IDMAMActionExecutorBean getActionExecutorBean()
	{
		return actionExecutorBean;
	}
	
	public Object getResult()
	{
		return result;
	}
	
	public boolean getResultStatus()
	{
		return resultStatus;
	}
}
