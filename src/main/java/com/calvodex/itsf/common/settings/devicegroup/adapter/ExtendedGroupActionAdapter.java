/*
 * Declares the hooks a device-group implementation supplies. They cover alert updates for a
 * group's device ids, handling newly created and deleted groups, and narrowing varargs group ids
 * against a DataObject into a Long array. They also cover reading and filling group mapping data,
 * checking a DataObject for dynamic mappings, and reacting to DeviceGroupProperties for an Actions
 * value.
 */
package com.calvodex.itsf.common.settings.devicegroup.adapter;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.settings.devicegroup.actions.Actions;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupProperties;

import java.util.Set;

import org.json.JSONException;

public interface ExtendedGroupActionAdapter
{
	void updateLogCollectionAlerts (Long groupId, Long[] deviceIds);

	void handleNewGroupUpdateFromGrpMgmnt (UserAccessResource userAccessResource, Long... grpIds) throws DataAccessException, BaseStatusCode;

	void handleDeleteGroupFromGroupMgmnt (DataObject dataObject, Long... grpIds) throws DataAccessException, JSONException, BaseStatusCode;

	Long[] checkOtherTechnicianAndgetValidgroups (DataObject dataObject, Long... grpId) throws DataAccessException;

	DataObject getTechnicianCustomAccessGroupMapping () throws DataAccessException;

	void setGroupRoleInfoDataSet (DataObject dataObject, Set<Long> grpIds) throws DataAccessException;

	boolean isDynamicGroupMappingPresent (DataObject dataObject) throws DataAccessException;

	void handleArchiveConfigChanges (DeviceGroupProperties deviceGrpProperties, Actions action);
}
