/*
 * Serializable holder that pairs an app config id and an entity action id with an action's result
 * and success flag.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.result;

import java.io.Serializable;

import org.json.JSONObject;

public class IDMAMActionResult implements Serializable
{
	private Long appConfigId = null;
	private Long appEntityActionId = null;
	private Object result = null;
	/**
	 * Stays false until set.
	 */
	private boolean resultStatus = false;

	public IDMAMActionResult()
	{

	}

	public IDMAMActionResult(Long appConfigId, Long appEntityActionId)
	{
		this.appConfigId = appConfigId;
		this.appEntityActionId = appEntityActionId;
	}

	public void setAppConfigId(Long appConfigId)
	{
		this.appConfigId = appConfigId;
	}

	/**
	 * The EntityActionId accessors read and write the appEntityActionId field.
	 */
	public void setEntityActionId(Long appEntityActionId)
	{
		this.appEntityActionId = appEntityActionId;
	}
	
	public void setResult(Object result)
	{
		this.result = result;
	}
	
	public void setResultStatus(boolean resultStatus)
	{
		this.resultStatus = resultStatus;
	}

	public Long getAppConfigId()
	{
		return appConfigId;
	}

	public Long getEntityActionId()
	{
		return appEntityActionId;
	}

	public Object getResult()
	{
		return result;
	}
	
	public boolean getResultStatus()
	{
		return resultStatus;
	}
	
	/**
	 * Casts without checking, so a JSONArray result throws a ClassCastException and a null result
	 * returns null.
	 */
	public JSONObject getResultAsJSON()
	{
		return (JSONObject) result;
	}
}
