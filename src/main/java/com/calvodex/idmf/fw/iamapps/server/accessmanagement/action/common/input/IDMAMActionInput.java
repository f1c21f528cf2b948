/*
 * Gathers the identifiers and JSON value maps that describe one action call on one app entity.
 * Constructors take either an entity and action name or ready IDs. build() turns the names into
 * IDs when appEntityActionId is unset, then looks up the linked API URL id. builderId, executorId
 * and parserId are set only through setters. The executor bean's build() reads executorId to
 * choose the executor class.
 */
package com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.common.input;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.idmf.fw.iamapps.server.accessmanagement.action.IDMAccessManagementActionsUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class IDMAMActionInput implements Serializable
{
	private Long appId = null;
	private Long appConfigId = null;
	private String entityName = null;
	private String actionName = null;
	/**
	 * Filled by build() when the input was built from names.
	 */
	private Long appEntityActionId = null;
	private Long appActionExecutionId = null;

	private JSONObject urlValues = null;
	private JSONObject headerValues = null;
	private JSONObject paramValues = null;
	/**
	 * The DB fetch executor reads MAPPING_VALUE from this map.
	 */
	private JSONObject properties = null;

	/**
	 * Set either by the ID constructor or by build().
	 */
	private Long appEntityId = null;
	/**
	 * Set by build() only when an API URL row is linked to the action.
	 */
	private Long urlId = null;
	private Long builderId = null;
	private Long executorId = null;
	private Long parserId = null;

	public IDMAMActionInput()
	{
	}

	/**
	 * Name-based input: build() must run to resolve appEntityActionId, appEntityId and
	 * appActionExecutionId.
	 */
	public IDMAMActionInput(Long appId, Long appConfigId, String entityName, String actionName)
	{
		this.appId = appId;
		this.appConfigId = appConfigId;
		this.entityName = entityName;
		this.actionName = actionName;
	}

	/**
	 * ID-based input: entityName and actionName stay null, so build() skips the name lookup and
	 * only reads the URL id.
	 */
	public IDMAMActionInput(Long appId, Long appConfigId, Long appEntityActionId, Long appEntityId, Long appActionExecutionId)
	{
		this.appId = appId;
		this.appConfigId = appConfigId;
		this.appEntityActionId = appEntityActionId;
		this.appEntityId = appEntityId;
		this.appActionExecutionId = appActionExecutionId;
	}

	public IDMAMActionInput(Long appId, Long appConfigId, String entityName, String actionName, JSONObject properties)
	{
		this.appId = appId;
		this.appConfigId = appConfigId;
		this.entityName = entityName;
		this.actionName = actionName;
		this.properties = properties;
	}

	public IDMAMActionInput(Long appId, Long appConfigId, String entityName, String actionName, JSONObject urlValues, JSONObject properties)
	{
		this.appId = appId;
		this.appConfigId = appConfigId;
		this.entityName = entityName;
		this.actionName = actionName;
		this.urlValues = urlValues;
		this.properties = properties;
	}


	public IDMAMActionInput(Long appId, Long appConfigId, String entityName, String actionName, JSONObject urlValues, JSONObject headerValues, JSONObject properties)
	{
		this.appId = appId;
		this.appConfigId = appConfigId;
		this.entityName = entityName;
		this.actionName = actionName;
		this.urlValues = urlValues;
		this.headerValues = headerValues;
		this.properties = properties;
	}

	/**
	 * Overloads differ only in which value maps they take; any map not passed stays null.
	 */
	public IDMAMActionInput(Long appId, Long appConfigId, String entityName, String actionName, JSONObject urlValues, JSONObject headerValues, JSONObject paramValues, JSONObject properties)
	{
		this.appId = appId;
		this.appConfigId = appConfigId;
		this.entityName = entityName;
		this.actionName = actionName;
		this.urlValues = urlValues;
		this.headerValues = headerValues;
		this.paramValues = paramValues;
		this.properties = properties;
	}

	/**
	 * Returns this so calls can be chained after construction.
	 */
	public IDMAMActionInput build() throws Exception
	{
		// Only appEntityActionId decides the lookup. If a caller set it by setter but left
		// appEntityId unset, appEntityId stays null. A second build() call skips the lookup,
		// because the first call filled this id.
		if(this.appEntityActionId == null)
		{
			// The action row is found by appId, entityName and actionName, which must match a
			// stored action.
			Row appEntityActionRow = IDMAccessManagementActionsUtil.getAppEntityActionRow(this.appId, this.entityName, this.actionName);
			this.appEntityActionId = (Long)appEntityActionRow.get("APP_ENTITY_ACTION_ID");
			this.appEntityId = (Long)appEntityActionRow.get("APP_ENTITY_ID");
			this.appActionExecutionId = (Long)appEntityActionRow.get("ACTION_EXECUTION_ID");
		}
		Row appEntityActionAPIRow = (Row)DBUtil.getRowFromTable("APPFwEntityActionsVsAPIURLs", "APP_ENTITY_ACTION_ID",  this.appEntityActionId);
		// A missing row means no API URL is linked, and urlId keeps its earlier value: null unless
		// setURLId was called.
		if(appEntityActionAPIRow != null)
		{
			this.urlId = (Long)appEntityActionAPIRow.get("URL_ID");
		}
		return this;
	}

	public void setAppId(Long appId)
	{
		this.appId = appId;
	}

	public void setAppConfigId(Long appConfigId)
	{
		this.appConfigId = appConfigId;
	}

	public void setActionName(String actionName)
	{
		this.actionName = actionName;
	}

	public void setEntityName(String entityName)
	{
		this.entityName = entityName;
	}

	/**
	 * Setting this before build() makes build() skip the name lookup.
	 */
	public void setAppEntityActionId(Long appEntityActionId)
	{
		this.appEntityActionId = appEntityActionId;
	}

	public void setAppEntityId(Long appEntityId)
	{
		this.appEntityId = appEntityId;
	}

	public void setAppActionExecutionId(Long appActionExecutionId)
	{
		this.appActionExecutionId =appActionExecutionId;
	}

	public void setURLValues(JSONObject urlValues)
	{
		this.urlValues = urlValues;
	}

	public void setParamValues(JSONObject paramValues)
	{
		this.paramValues = paramValues;
	}

	public void setHeaderValues(JSONObject headerValues)
	{
		this.headerValues = headerValues;
	}

	public void setProperties(JSONObject properties)
	{
		this.properties = properties;
	}

	/**
	 * build() overwrites this whenever a URL mapping row exists.
	 */
	public void setURLId(Long urlId)
	{
		this.urlId = urlId;
	}

	public void setBuilderId(Long builderId)
	{
		this.builderId = builderId;
	}

	/**
	 * Must be set before the executor bean's build(), which looks up the executor class by this
	 * id.
	 */
	public void setExecutorId(Long executorId)
	{
		this.executorId = executorId;
	}

	public void setParserId(Long parserId)
	{
		this.parserId = parserId;
	}

	public Long getAppId()
	{
		return this.appId;
	}

	public Long getAppConfigId()
	{
		return this.appConfigId;
	}

	public String getActionName()
	{
		return this.actionName;
	}

	public String getEntityName()
	{
		return this.entityName;
	}

	public Long getAppEntityActionId()
	{
		return this.appEntityActionId;
	}

	public Long getAppEntityId()
	{
		return this.appEntityId;
	}

	public Long getAppActionExecutionId() 
	{
		return this.appActionExecutionId;
	}
	
	public JSONObject getURLValues()
	{
		return this.urlValues;
	}

	public JSONObject getParamValues()
	{
		return this.paramValues;
	}

	public JSONObject getHeaderValues()
	{
		return this.headerValues;
	}

	public JSONObject getProperties()
	{
		return this.properties;
	}

	public Long getURLId()
	{
		return this.urlId;
	}

	public Long getBuilderId()
	{
		return this.builderId;
	}

	public Long getExecutorId()
	{
		return this.executorId;
	}

	public Long getParserId()
	{
		return this.parserId;
	}
}
