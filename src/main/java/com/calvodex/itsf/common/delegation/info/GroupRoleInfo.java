/*
 * Holds the set of group IDs a role may use, together with a DeviceRoleInfo for the devices in
 * those groups, and checks requested group IDs against the set. get(DataObject) reads both sets
 * from the DataObject when it has a dynamic group mapping, and otherwise makes both empty.
 * get(Set, Set) wraps sets that are already known.
 */
package com.calvodex.itsf.common.delegation.info;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.google.common.collect.ImmutableSet;
import com.calvodex.itsf.common.settings.devicegroup.actions.ExtendedGroupAction;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class GroupRoleInfo extends BaseRoleValidatorImpl<Long> {
    private DeviceRoleInfo deviceInfo = null;

    /**
     * Without a mapping, both groups and devices are empty, so isValid accepts only an empty
     * array.
     */
    private GroupRoleInfo() throws DataAccessException {
        setGroupID(ImmutableSet.of());
        deviceInfo  = DeviceRoleInfo.getFromGroupList();
    }

    private GroupRoleInfo(Set<Long> groupInfo, Set<Long> devicesInfo) {
        setGroupID(groupInfo);
        deviceInfo = DeviceRoleInfo.getFromGroupList(devicesInfo);
    }

    /**
     * Group IDs are filled first through ExtendedGroupAction, then the devices come from the
     * HostGroupMapping rows of the same DataObject.
     */
    private GroupRoleInfo(DataObject dobj) throws DataAccessException {
        initGroupContainer(dobj);
        initChildContainers(dobj);
    }

    static GroupRoleInfo get(DataObject dobj) throws DataAccessException {
        if(ExtendedGroupAction.isDynamicGroupMappingPresent(dobj)) {
            return new GroupRoleInfo(dobj);
        }
        return new GroupRoleInfo();
    }

    static GroupRoleInfo get(Set<Long> groupIds, Set<Long> deviceInfo) {
        return new GroupRoleInfo(groupIds, deviceInfo);
    }

    private void initChildContainers(DataObject dobj) throws DataAccessException {
        deviceInfo = DeviceRoleInfo.getFromGroupList(dobj);
    }
    
    private void initGroupContainer(DataObject dobj) throws DataAccessException {
        Set<Long> tempSet = new HashSet<>();
        ExtendedGroupAction.setGroupRoleInfoDataSet(dobj, tempSet);
        // The copy makes the stored group set immutable; the set constructor instead keeps the
        // caller's set as given.
        setGroupID(ImmutableSet.copyOf(tempSet));
    }

    public DeviceRoleInfo getDeviceInfo() {
        return deviceInfo;
    }

    public Set<Long> getGroupID() {
        return dataSet;
    }

    private void setGroupID(Set<Long> groupID) {
        this.dataSet = groupID;
    }

    @Override
    public boolean isValid(JSONArray data) throws JSONException {
        // Example: with groups {5, 9}, [9] returns true and [5, 7] returns false; an empty array
        // returns true.
        for(int index=0; index<data.length(); index++){
            if(!dataSet.contains(data.getLong(index))){
                return false;
            }
        }
        return true;
    }
}
