/*
 * Holds a device group's name, description, selected device ids and one or many group ids, filled
 * from a request JSON by two factories. The first reads GROUP_ID as either a single id or an
 * array. The second takes the id directly and picks between the added and removed device lists.
 */
package com.calvodex.itsf.common.settings.devicegroup.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceGroupProperties
{
	private String groupName = null;
	private String groupDescription = null;
	private JSONArray selectedDeviceIds = null;
	private Long groupID = null;
	private Long[] groupIDs = null;

	public static DeviceGroupProperties getDeviceDetails (JSONObject reqJsonObject) throws JSONException
	{
		DeviceGroupProperties deviceGroupProperties = new DeviceGroupProperties ();
		deviceGroupProperties.setGroupDescription (reqJsonObject.isNull ("GROUP_DESCRIPTION") ? null :
					reqJsonObject.optString ("GROUP_DESCRIPTION",null));
		// isNull is true for a missing key as well as JSON null, so both leave the ids unset; an
		// array fills groupIDs, while any other value becomes groupID, e.g. "12" or Integer 12
		// gives 12L, and non-numeric text throws NumberFormatException.
		Object grpId = reqJsonObject.isNull ("GROUP_ID") ? null : reqJsonObject.get ("GROUP_ID");
		if (grpId != null)
		{
			if (grpId instanceof JSONArray)
			{
				deviceGroupProperties.setGroupIDs (reqJsonObject.getJSONArray ("GROUP_ID"));
			}
			else if (grpId instanceof Long)
			{
				deviceGroupProperties.setGroupID ((Long)grpId);
			}
			else
			{
				deviceGroupProperties.setGroupID (Long.parseLong (grpId.toString ()));
			}
		}
		deviceGroupProperties.setGroupName (reqJsonObject.isNull ("GROUP_NAME") ? null : reqJsonObject.optString ("GROUP_NAME",null));
		// A present DEVICE_ID must be a JSON array, or getJSONArray throws JSONException.
		deviceGroupProperties.setSelectedDeviceIds (reqJsonObject.isNull ("DEVICE_ID") ? null : reqJsonObject.getJSONArray ("DEVICE_ID"));
		return deviceGroupProperties;
	}

	public static DeviceGroupProperties getDeviceDetails (long groupID, JSONObject reqJsonObject) throws JSONException
	{
		DeviceGroupProperties deviceGroupProperties = new DeviceGroupProperties ();
		deviceGroupProperties.setGroupDescription (reqJsonObject.isNull ("GROUP_DESCRIPTION") ? null : reqJsonObject.optString
										("GROUP_DESCRIPTION",null));
		deviceGroupProperties.setGroupID (groupID);
		deviceGroupProperties.setGroupName (reqJsonObject.isNull ("GROUP_NAME") ? null : reqJsonObject.optString ("GROUP_NAME",null));
		// ADDED_DEVICE_IDS must exist; when it is empty REMOVED_DEVICE_IDS is used and must exist
		// too, e.g. added [] with removed [4] gives [4], while added [2] ignores the removed list.
		deviceGroupProperties.setSelectedDeviceIds (reqJsonObject.getJSONArray ("ADDED_DEVICE_IDS").length() == 0 ? reqJsonObject
											.getJSONArray ("REMOVED_DEVICE_IDS")
											: reqJsonObject.getJSONArray ("ADDED_DEVICE_IDS"));
		return deviceGroupProperties;
	}

	public String getGroupName ()
	{
		return groupName;
	}

	public void setGroupName (String groupName)
	{
		this.groupName = groupName;
	}

	public String getGroupDescription ()
	{
		return groupDescription;
	}

	public void setGroupDescription (String groupDescription)
	{
		this.groupDescription = groupDescription;
	}

	public JSONArray getSelectedDeviceIds ()
	{
		return selectedDeviceIds;
	}

	public void setSelectedDeviceIds (JSONArray selectedDeviceIds)
	{
		this.selectedDeviceIds = selectedDeviceIds;
	}

	public Long getGroupID ()
	{
		return groupID;
	}

	public void setGroupID (Long groupID)
	{
		this.groupID = groupID;
	}

	public Long[] getGroupIDs ()
	{
		return groupIDs;
	}

	public void setGroupIDs (JSONArray groupIDs) throws JSONException
	{
		// A null or empty array leaves groupIDs as it was, which is null on a new object; each
		// element must be readable as a long.
		if (groupIDs != null && groupIDs.length () > 0)
		{
			this.groupIDs = new Long[groupIDs.length ()];
			for (int i = 0; i < groupIDs.length (); i++)
			{
				this.groupIDs[i] = groupIDs.getLong (i);
			}
		}
	}
}
