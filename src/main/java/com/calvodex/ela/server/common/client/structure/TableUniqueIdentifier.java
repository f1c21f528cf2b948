/*
 * Wraps a client table request JSON and derives the key under which ClientTableStructure caches
 * structures and handlers. That key is CUSTOM_STRUCTURE.UNIQUE_ID when a CUSTOM_STRUCTURE object
 * is present, and the TABLE_ID as text otherwise.
 */
package com.calvodex.ela.server.common.client.structure;

import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to uniquely identify the table based on the tableid and the embercustomization(if any) 
 */
public class TableUniqueIdentifier {

	private Integer tableId = null;
	/**
	 * Null when CUSTOM_STRUCTURE lacks UNIQUE_ID or when parsing failed before this field was set.
	 */
	private String uniqueId = null;
	private JSONObject customStructureRequest = null;
	private Locale locale = null;
	private JSONObject request = null;
	private UserAccessResource userAccessResource = null;
	
	
	public TableUniqueIdentifier(JSONObject request, Locale loc) 
	{
		try
		{
			this.request = request;
			// Throws when TABLE_ID is missing or not a number; the catch leaves tableId and
			// uniqueId null while request is already set.
			this.tableId = request.getInt(ClientTableStructure.TABLE_ID);
			if(request.has("CUSTOM_STRUCTURE"))
			{
				this.uniqueId = request.getJSONObject(("CUSTOM_STRUCTURE")).optString("UNIQUE_ID", null);
				if(request.getJSONObject(("CUSTOM_STRUCTURE")).has("REQUEST_PARAMS"))
					this.customStructureRequest = request.getJSONObject(("CUSTOM_STRUCTURE")).getJSONObject("REQUEST_PARAMS");
			}
			else
			{
				// For example, {"TABLE_ID":5} gives unique id "5", so every plain request for
				// table 5 shares one cache entry.
				this.uniqueId = this.tableId.toString();
			}
			this.locale = loc;
			this.request = request;	
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	public TableUniqueIdentifier(JSONObject request, Locale loc, UserAccessResource userAccessResource) 
	{
		this(request,loc);
		// Set after the delegated constructor has run, so it is assigned even when that
		// constructor swallowed a parse error.
		this.userAccessResource = userAccessResource;
	}
	
	public UserAccessResource getUserAccessResource() {
		return this.userAccessResource;
	}

	public Integer getTableId()
	{
		return tableId;
	}

	public String getUniqueId()
	{
		return uniqueId;
	}

	public JSONObject getCustomStructureRequest()
	{
		return customStructureRequest;
	}

	public Locale getLocale()
	{
		return locale;
	}

	public JSONObject getRequest()
	{
		return request;
	}
	
	
}
