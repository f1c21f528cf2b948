/*
 * Implements the ExtendedGroupActionAdapter methods for device groups. The technician access
 * methods delegate to TechnicianUtil or ELARoleInfoUtil. The others read group IDs from
 * ELAViewGroupMapping rows and set the group on log collection alerts. After a group add, edit or
 * delete, handleArchiveConfigChanges gathers the affected devices, rebuilds DeviceGroupUtil's
 * group-to-host cache and schedules an archive file closer for those devices.
 */
package com.calvodex.ela.server.logsource.device.group;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.archive.config.DeviceSwitchHandler;
import com.calvodex.ela.server.archive.scheduler.ArchiveScheduler;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.delegation.info.ELARoleInfoUtil;
import com.calvodex.itsf.common.database.actions.DataBaseReqestProcessor;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.settings.devicegroup.actions.Actions;
import com.calvodex.itsf.common.settings.devicegroup.adapter.ExtendedGroupActionAdapter;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupProperties;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class OPExtndGrpActionImpl implements ExtendedGroupActionAdapter {

	private static final Logger LOGGER=Logger.getLogger(OPExtndGrpActionImpl.class.getName());

	public void updateLogCollectionAlerts(Long groupID, Long[] modifiedIDList) {
		try {
			// Sets GROUPID to groupID on LogCollectionAlert rows selected by HOST_ID against
			// modifiedIDList. Failures are printed and swallowed, so callers never see them.
			Criteria modifiedCriteria =new Criteria(Column.getColumn("LogCollectionAlert", "HOST_ID"), modifiedIDList, 8);
			DataBaseReqestProcessor.executeUpdateQuery("LogCollectionAlert", "GROUPID", groupID, modifiedCriteria);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	public void handleNewGroupUpdateFromGrpMgmnt(UserAccessResource userResource, Long... groupID)
			throws DataAccessException, JSONException, BaseStatusCode {
		TechnicianUtil.handleNewGroupUpdateFromGrpMgmnt(userResource, groupID);
	}

	public void handleDeleteGroupFromGroupMgmnt(DataObject dObj, Long... groupID)
			throws DataAccessException, JSONException, BaseStatusCode {
		TechnicianUtil.handleDeleteGroupFromGroupMgmnt(dObj, groupID);
	}

	public Long[] checkOtherTechnicianAndgetValidgroups(DataObject dObj, Long... groupID) throws DataAccessException {
		return TechnicianUtil.checkOtherTechnicianAndgetValidgroups(dObj, groupID);
	}

	public DataObject getTechnicianCustomAccessGroupMapping() throws DataAccessException {
		return ELARoleInfoUtil.getTechnicianCustomAccessGroupMapping();
	}

	public void setGroupRoleInfoDataSet(DataObject dObj, Set<Long> tempSet) throws DataAccessException {
		// tempSet belongs to the caller and is only added to, never cleared. Each row's GROUP_ID
		// goes into it, and duplicates collapse.
		Iterator<?> itr = dObj.getRows("ELAViewGroupMapping");
		while(itr.hasNext()) {
			Row row = (Row)itr.next();
			tempSet.add((Long)row.get("GROUP_ID"));
		}
	}

	public boolean isDynamicGroupMappingPresent(DataObject dObj) throws DataAccessException {
		// Reports whether the table is present in the DataObject, not whether it has rows.
		return dObj.containsTable("ELAViewGroupMapping");
	}

	public void handleArchiveConfigChanges(DeviceGroupProperties groupProperties,
			com.calvodex.itsf.common.settings.devicegroup.actions.Actions operationMode) {
		Set<Long> devicesWithGroupChange = new HashSet<Long>();
		JSONArray selectedDevices = groupProperties.getSelectedDeviceIds();
		switch(operationMode) {
		// ADD and EDIT gather the same thing: the device IDs in the current selection, when there
		// is one.
		case ADD:	if(selectedDevices != null) {
						devicesWithGroupChange.addAll(JSONUtil.convertJSONArrayToSet(selectedDevices));
					}
					break;
		case EDIT: 	if(selectedDevices != null) {
						Set<Long> selectedDevicesSet = JSONUtil.convertJSONArrayToSet(selectedDevices);
						devicesWithGroupChange.addAll(selectedDevicesSet);
					}
					break;
		// DELETE reads old memberships from the cache instead, so it runs before the rebuild below
		// replaces that cache.
		case DELETE: Long[] groupIDs = groupProperties.getGroupIDs();
					 for(Long eachGroupID : groupIDs) {
						 Set<Long> oldSelectedDevices = DeviceGroupUtil.getHostIDsInAGroup(eachGroupID);
						 if(oldSelectedDevices != null) {
							 devicesWithGroupChange.addAll(oldSelectedDevices);
						 }
					 }
					 break;
		default:break;
		}
		// Nothing is rebuilt or scheduled when no device is affected, for example an ADD with no
		// selected devices.
		if(!devicesWithGroupChange.isEmpty()) {
			DeviceGroupUtil.handleGroupUpdate();
			// The closer gets every collected device ID, whatever the operation mode that produced
			// it.
			ArchiveScheduler.getInstance().scheduleFileCloser(new DeviceSwitchHandler(devicesWithGroupChange), false, true);
		}

	}

}
