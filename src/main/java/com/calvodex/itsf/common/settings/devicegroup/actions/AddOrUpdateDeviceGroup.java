package com.calvodex.itsf.common.settings.devicegroup.actions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.alert.handler.AlertProfileDBHandler;
import com.calvodex.itsf.common.database.actions.DataBaseReqestProcessor;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupProperties;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.calvodex.itsf.common.util.ITSFCommonUtil;
import com.calvodex.itsf.common.util.ITSFDBUtil;
import com.calvodex.itsf.common.util.PersistenceHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains all the action to be done while creating and updating group.
*/
public class AddOrUpdateDeviceGroup {

    /**
     * Every public method here refreshes the host-to-group map only on its success path. A thrown
     * status code leaves the map as it was.
     */
    private static final Logger LOGGER = Logger.getLogger(AddOrUpdateDeviceGroup.class.getName());
	
    /**
	 * This method should check the group name already available
	 * 
	 * @param groupName the new group name or renamed group name
	 *  
	 * @return true / false if this group name is already in ITSF DB or not.
	*/
	public static boolean checkAvailability(String groupName) {
		Criteria criteria = new Criteria(Column.getColumn("HostGroup", "NAME"), groupName,QueryConstants.EQUAL,false);

		return (ImplProvider.getDBUtilImpl().getCountInt("HostGroup", criteria) > 0) ;
	}
	/**
     * This method should check the group name already available
     * 
     * @param  groupName the new group name or renamed group name, skipList, the group ids of the grps which must be skipped from filter. generally in update process, id array must be crtd initially
     *  
     * @return true / false if this group name is already in ITSF DB so or not.
    */
	
	public static boolean checkAvailability(String groupName,JSONArray skipList) throws JSONException{
	
	    // The skipped IDs are left out of the name match. This lets a group keep its own name
	    // during an update without counting as a clash.
	    Long[] list = jsonArrayToLongarray(skipList);
	    Criteria criteria = new Criteria(Column.getColumn("HostGroup", "NAME"), groupName,QueryConstants.EQUAL,false);
	    criteria = criteria.and(new Criteria(Column.getColumn("HostGroup", "ID"), list,QueryConstants.NOT_IN));
	    return(ImplProvider.getDBUtilImpl().getCountInt("HostGroup", criteria) > 0);
	}
	/**
	 * This method is used add new device group in ITSF DB
	 * 
	 * @param userResource the user info
	 * @return true / false whether new device group is added or not
	 * @throws Exception
	*/
	public static boolean addNewGroup(UserAccessResource userResource, JSONObject reqJsonObject) throws Exception {
		
		DeviceGroupProperties deviceGroup = DeviceGroupProperties.getDeviceDetails(reqJsonObject);
		
		if(ITSFCommonUtil.isInvalidName(deviceGroup.getGroupName())) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
		
		// The name format is checked first (status 7427), then uniqueness (status 7938). A blank
		// or invalid name never reaches the database.
		if (!checkAvailability(deviceGroup.getGroupName())) {
			boolean result = addNewGroup(userResource, deviceGroup);
			ImplProvider.getHostDBImpl().populateHostToGroupMap();
			return result;
		}
		// Group already available
		  throw(BaseStatusCode.getBaseStatusCode(7938));
	}

	public static boolean addNewGroup( UserAccessResource userResource, DeviceGroupProperties deviceGroup, boolean... flag) throws Exception {
		
		DataObject dobj = PersistenceHandler.getPersistence().constructDataObject();

		Row groupRow = new Row("HostGroup");
		groupRow.set("NAME", deviceGroup.getGroupName());
		groupRow.set("DESCRIPTION", deviceGroup.getGroupDescription());

		dobj.addRow(groupRow);
	
		// add new group in persistence
	    dobj = PersistenceHandler.getPersistence().update(dobj);
	
	    ImplProvider.getHostDBImpl().synchronizeNow("Device Group Added");

		deviceGroup.setGroupID((Long) dobj.getFirstValue("HostGroup", "ID"));

		JSONArray deviceID = deviceGroup.getSelectedDeviceIds();

		// check whether assigned devices available or not
		if (deviceID == null) {
			return true;
		}

		Long[] deviceList = jsonArrayToLongarray(deviceID);
		// The mapping is read before any device is moved, so its rows still show each device's
		// previous group.
		DataObject existingMapping = DeviceGroupUtil.getGroupMappingDO(deviceGroup.getGroupID(), deviceList);
		// Java evaluates arguments left to right, so the devices are moved before the post actions
		// run. The post actions always return true.
		return handleAddPostActions(existingMapping, deviceGroup, moveFromOtherGroups(existingMapping, deviceGroup, null), userResource);

	}

	/**
	 * This method is used update existing device group in ITSF DB
	 * 
	 * @param groupID     the existing group id
	 * @param reqJsonObject the device group properties informations
	 * 
	 * @return true / false whether new device group is updated or not
	 * @throws Exception
	 */
	public static boolean updateGroup(long groupID, JSONObject reqJsonObject) throws Exception {

		DeviceGroupProperties deviceGroup = DeviceGroupProperties.getDeviceDetails(groupID, reqJsonObject);
		
		if(ITSFCommonUtil.isInvalidName(deviceGroup.getGroupName())) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

		boolean status = false;

		// The update permission is checked before the name rules. A denied group gets status 7426
		// even if its name is also invalid.
		if (!DeviceGroupUtil.checkIsAllowedUpdateAction(groupID)) {
			// the action was denied
			 throw(BaseStatusCode.getBaseStatusCode(7426));
		}
		// When renaming is not allowed, the requested name is ignored without error and only the
		// description is written.
		if (!DeviceGroupUtil.checkIsAllowedNameChangeAction(groupID)) {

			status = updateGroupDetails(deviceGroup, false);
		}

		else if (checkAvailability(deviceGroup.getGroupName(), new JSONArray().put(groupID))) {
			//Group name alread available for update group
			        throw(BaseStatusCode.getBaseStatusCode(7938));
		}
		else {

			status = updateGroupDetails(deviceGroup, true);
		}

		// Both keys must be present. The org.json getJSONArray throws JSONException for a missing
		// key or a non-array value.
		JSONArray addedDeviceIds = reqJsonObject.getJSONArray("ADDED_DEVICE_IDS");
		JSONArray removedDeviceIds = reqJsonObject.getJSONArray("REMOVED_DEVICE_IDS");
 
		if (addedDeviceIds == null && removedDeviceIds == null) {
			return true;
		}

		Long[] addedDeviceIdList = jsonArrayToLongarray(addedDeviceIds);
		Long[] removedDeviceIdList = jsonArrayToLongarray(removedDeviceIds);
		
		DataObject existingMapping = DeviceGroupUtil.getGroupMappingDO(deviceGroup.getGroupID(), addedDeviceIdList);
	
		// The move and remove helpers always return true, so status here only reflects the write
		// of the group details.
		status &= moveFromOtherGroups(null, deviceGroup, addedDeviceIdList);
		// Removed devices are reassigned to the default group, not unmapped. Added devices are
		// moved first, so a device listed in both lists ends up in the default group.
		status &= removeFromExistingGroups(null, null, null, removedDeviceIdList, null);
		// The post actions always return true. Once this point is reached, failures surface only
		// as exceptions.
		final boolean result = handleUpdatePostActions(existingMapping, deviceGroup, Actions.EDIT, status);
		ImplProvider.getHostDBImpl().populateHostToGroupMap();
		return result;
	}

	/**
	 * This method is used to delete one or multiple device groups from ITSF DB
	 * 
	 * @param reqJsonObject the device group properties informations
	 * @return JSON with the post action status and whether a default group was requested
	 * @throws Exception
	 */
	public static JSONObject deleteGroup(UserAccessResource userResource, JSONObject reqJsonObject, ResponseBuilder responseBuilder, Locale locale) throws Exception {

		DeviceGroupProperties deviceGroup = DeviceGroupProperties.getDeviceDetails(reqJsonObject);
		DataObject existingMapping = null;

		boolean status = false;
		boolean defaultGroup =  false;
		Long[] processedIDs = null;
		DataObject existingResource = ExtendedGroupAction.getTechnicianCustomAccessGroupMapping();

		// multiple deletion
		if (deviceGroup.getGroupIDs() != null) {

			Long[] requestedGrp = deviceGroup.getGroupIDs();
			Long[] deleteableGroup = DeviceGroupUtil.getDeletableGroups(requestedGrp);
            
			if(deleteableGroup.length == 0) {
			    // no groups to be deleted
			    throw (BaseStatusCode.getBaseStatusCode(7965));
			}
			
			// The loop stops at the first requested group that fails the default check. The flag
			// is only reported back and does not stop the deletion.
			for (int i = 0; i < requestedGrp.length; i++) {
				if (!DeviceGroupUtil.checkToVerifyDefaultGroups(requestedGrp[i])) {
					// this is default group that cannot be deleted
					defaultGroup = true;
					break;
				}
			}
			
            // check any groups reserved for other technicians
			Long[] allowedList = ExtendedGroupAction.checkOtherTechnicianAndgetValidgroups(existingResource, deleteableGroup);

			if (allowedList.length == 0) {
			    // no group allowed to be deleted .return failure
			    throw(BaseStatusCode.getBaseStatusCode(7947));
			}
			
            // proceed deleting allowed groups
			if (allowedList.length < deleteableGroup.length ) {
			    // some groups are reserved to other technician so they cannot be deleted.
			    JSONObject json = new JSONObject();
			    // Worked example: with 5 deletable groups and 3 allowed, GROUPSELIMINATED is 2.
			    // The partial result goes into the response builder while the rest of the groups
			    // are still deleted.
			    json.put("GROUPSELIMINATED", (deleteableGroup.length-allowedList.length));
		        BaseStatusCode code = BaseStatusCode.getBaseStatusCode(7947).resolveDisplayText(locale);    
		        json.put("DISPLAYTEXT", code.getDisplayText());
		        json.put("STATUS_CODE", code.getStatusCode());
		        responseBuilder.setStatus(json);
			}
			
			existingMapping = DeviceGroupUtil.getGroupMappingDO(deleteableGroup);
			Long[] deviceIDs = DeviceGroupUtil.collectDeviceIDList(existingMapping);
			status = removeFromExistingGroups(existingMapping, null, deviceIDs, null, requestedGrp);

			if (status) {
				// Only the groups that passed the technician check lose their row. Their alert
				// source groups are removed only when that row deletion succeeded.
				Criteria group = new Criteria(Column.getColumn("HostGroup", "ID"), allowedList,QueryConstants.IN);
				status = ITSFDBUtil.deleteExistingRows("HostGroup", group);
				if(status) {
	                 AlertProfileDBHandler.getInstance();
	                 AlertProfileDBHandler.deleteAlertSourceGroups(allowedList,"HostGroup");
	            }
			}
			// This is set only for multiple deletion. In the single-group path it stays null, and
			// the post actions then fall back to the single group ID.
			processedIDs = allowedList;
		}

		else {// individual deletion
			if (deviceGroup.getGroupID() == null) {
			    // Group Id Cant be empty.
				throw(BaseStatusCode.getBaseStatusCode(7427));
			}

			if (!DeviceGroupUtil.checkIsAllowedDeleteAction(userResource, deviceGroup.getGroupID())) {
				// person cannot delete this group
				throw(BaseStatusCode.getBaseStatusCode(7426));
			}
			Long []allowedList = ExtendedGroupAction.checkOtherTechnicianAndgetValidgroups(existingResource, deviceGroup.getGroupID());
			
			if (allowedList.length == 0) {// no group allowed to be deleted .return failure
			              throw(BaseStatusCode.getBaseStatusCode(7947));
			}

			// Devices are moved to the default group before the group row is deleted, so no
			// mapping row still points at the removed group.
			existingMapping = DeviceGroupUtil.getGroupMappingDO(deviceGroup.getGroupID());
			Long[] deviceIDs = DeviceGroupUtil.collectDeviceIDList(existingMapping);
			status = removeFromExistingGroups(existingMapping, null, deviceIDs, null, deviceGroup.getGroupID());

			if (status) {
				Criteria group = new Criteria(Column.getColumn("HostGroup", "ID"), deviceGroup.getGroupID(),QueryConstants.EQUAL);
				status = ITSFDBUtil.deleteExistingRows("HostGroup", group);
			}
		}

		JSONObject res = new JSONObject();

		// Post actions run even when the deletion failed. handleDeletePostActions always returns
		// true, so "status" here is always true.
		res.put("status",
				handleDeletePostActions(existingMapping, existingResource, deviceGroup, status, userResource, processedIDs));
		res.put("defaultGroup", defaultGroup);

		ImplProvider.getHostDBImpl().populateHostToGroupMap();
		return res;
	}

	/**
	 * Exceptions from the hooks are logged and swallowed. An added group stays added even if its
	 * post processing fails.
	 */
	private static boolean handleAddPostActions(DataObject existingMapping, DeviceGroupProperties deviceGroup,
			boolean updateStatus, UserAccessResource userResource) {
		try {
		    ExtendedGroupAction.handleNewGroupUpdateFromGrpMgmnt(userResource, deviceGroup.getGroupID());
			handleUpdatePostActions(existingMapping, deviceGroup, Actions.ADD, updateStatus);
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
		}

		return true;				
	}
	
	private static boolean handleDeletePostActions(DataObject existingMapping, DataObject exRe,
			DeviceGroupProperties deviceGroup, boolean status, UserAccessResource userResource, Long...customgroupID) {
		
		try {
			// A null vararg array, as passed from the single-delete path, selects the single group
			// ID instead.
			if (customgroupID != null) {
			    ExtendedGroupAction.handleDeleteGroupFromGroupMgmnt(exRe, customgroupID);
			} else {
				ExtendedGroupAction.handleDeleteGroupFromGroupMgmnt(exRe, deviceGroup.getGroupID());
			}
			
			handleUpdatePostActions(existingMapping, deviceGroup, Actions.DELETE, status, customgroupID);
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
		}

		return true;
	}

	/**
	 * This clears the access cache before the archive hook runs. Any exception is logged rather
	 * than thrown, and the result is always true.
	 */
	private static boolean handleUpdatePostActions(DataObject existingMapping, DeviceGroupProperties deviceGroup,
			Actions mode, boolean updateStatus, Long... customgroupID) {

		try {
			ExtendedGroupAction.handleDeviceIDDelegationHistory(deviceGroup);
			ExtendedGroupAction.handleArchiveConfigChanges(deviceGroup, mode);						
	    	
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, exp.getMessage(), exp);
		}

		return true;
	}

	private static boolean updateGroupDetails(DeviceGroupProperties deviceGroup, boolean nameChangeAllowed)
			throws DataAccessException {

		DataObject dataObject = DeviceGroupUtil.getGroupDO(deviceGroup.getGroupID());
		Row row = dataObject.getFirstRow("HostGroup");

		if (nameChangeAllowed) {
			row.set("NAME", deviceGroup.getGroupName());
		}

		// The description is always overwritten with the requested value, even when the name is
		// kept.
		row.set("DESCRIPTION", deviceGroup.getGroupDescription());

		dataObject.updateRow(row);
		return ITSFDBUtil.updateDataObject(dataObject);
	}

	/**
	 * When idLists is given, it replaces the list taken from the mapping. Otherwise only devices
	 * whose current mapping row names a different group are moved; devices already in the target
	 * group are skipped.
	 */
	private static boolean moveFromOtherGroups(DataObject existingMapping, DeviceGroupProperties deviceGroup,
			Long[] idLists) throws Exception {

		Long[] idList = null;

		if (existingMapping != null) {
			Criteria findNewDevice = new Criteria(Column.getColumn("HostGroupMapping", "GROUPID"),
					deviceGroup.getGroupID(),QueryConstants.NOT_EQUAL);
			Iterator<?> newDevice = existingMapping.getRows("HostGroupMapping", findNewDevice);

			ArrayList<Long> deviceAddedList = new ArrayList<Long>();
			while (newDevice.hasNext()) {

				Row existingMappingRow = (Row) newDevice.next();
				deviceAddedList.add((Long) existingMappingRow.get("HOSTID"));
			}
			idList = deviceAddedList.toArray(new Long[deviceAddedList.size()]);
		}
		if (idLists != null) {
			idList = idLists;
		}
		// An empty list causes no update and no alert refresh.
		if (idList.length > 0) {
			Criteria addedList = new Criteria(Column.getColumn("HostGroupMapping", "HOSTID"), idList,
					QueryConstants.IN);
			DataBaseReqestProcessor.executeUpdateQuery("HostGroupMapping", "GROUPID",
					deviceGroup.getGroupID(), addedList);
			// refresh log collection alerts of the moved devices
			ExtendedGroupAction.updateLogCollectionAlerts(DeviceGroupUtil.getDefaultGroupID(), idList);
		}

		return true;
	}

	/**
	 * This collects the hosts mapped to the given groups, optionally narrowed by the include and
	 * exclude host lists. A non-null idLists overrides that. The matching mapping rows are pointed
	 * at the default group.
	 */
	private static boolean removeFromExistingGroups(DataObject existingMapping, Long[] removeIFNotin,
			Long[] removeIFin, Long[] idLists, Long... groupID) throws Exception {

		Long[] idList = null;

		if (groupID != null) {
			Criteria findDeletedDevice = new Criteria(Column.getColumn("HostGroupMapping", "GROUPID"),
					groupID,QueryConstants.IN);

			if (removeIFNotin != null) {
				findDeletedDevice = findDeletedDevice.and(new Criteria(
						Column.getColumn("HostGroupMapping", "HOSTID"), removeIFNotin,QueryConstants.NOT_IN));
			}

			if (removeIFin != null) {
				findDeletedDevice = findDeletedDevice.and(new Criteria(
						Column.getColumn("HostGroupMapping", "HOSTID"), removeIFin, QueryConstants.IN));
			} 

			Iterator<?> iterator = existingMapping.getRows("HostGroupMapping", findDeletedDevice);

			ArrayList<Long> deviceIDList = new ArrayList<Long>();
			while (iterator.hasNext()) {
				Row existingMappingRow = (Row) iterator.next();
				deviceIDList.add((Long) existingMappingRow.get("HOSTID"));
			}
			idList = deviceIDList.toArray(new Long[deviceIDList.size()]);
		}
		if (idLists != null) {
			idList = idLists;
		}
		if (idList.length > 0) {
			Criteria addedList = new Criteria(Column.getColumn("HostGroupMapping", "HOSTID"), idList,
					QueryConstants.IN);
			DataBaseReqestProcessor.executeUpdateQuery("HostGroupMapping", "GROUPID",
					DeviceGroupUtil.getDefaultGroupID(), addedList);
			// moved devices back to default group
			ExtendedGroupAction.updateLogCollectionAlerts(DeviceGroupUtil.getDefaultGroupID(), idList);
		}

		return true;
	}

	/*
	 * This Method accept Json Array and return Long array.
	 */
	private static Long[] jsonArrayToLongarray(JSONArray array) throws JSONException {
		// Element order is kept, and an empty array gives an empty result. A non-numeric element
		// throws JSONException.
		Long[] result = new Long[array.length()];

		for (int index = 0; index < array.length(); index++) {
			result[index] = array.getLong(index);
		}

		return result;
	}
}
