/*
 * Describes one technician's access within one view: a full-access flag, the view ID, the allowed
 * groups with their devices, and the allowed devices. getRole builds it from the technician's
 * resource DataObject, and RoleInfoCacheHandler keeps the results per user and view. Custom
 * serialization writes only the flag, the view ID and three ID sets, and rebuilds the child
 * objects when read.
 */
package com.calvodex.itsf.common.delegation.info;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Set;

class DynamicResourceInfo implements Serializable {

    private boolean isFullAccess = false;
    private Long viewID = null;
    private GroupRoleInfo groupInfo = null;
    private DeviceRoleInfo deviceRoleInfo = null;

    /**
     * Default access: every host and every group, under RoleInfoUtil.DEFAULT_VIEW_ID.
     */
    private DynamicResourceInfo() throws DataAccessException {
        isFullAccess = true;
        deviceRoleInfo = DeviceRoleInfo.get(DeviceUtil.getAllHostsIDs());
        // getAllHostsIDs is called a second time here for the devices inside the group info, apart
        // from the device set above.
        groupInfo = GroupRoleInfo.get(DeviceGroupUtil.getAllGroupsIDs(), DeviceUtil.getAllHostsIDs());
        setViewID(RoleInfoUtil.DEFAULT_VIEW_ID);
    }

    /**
     * Group and device sets still come from the DataObject even when flag is true; the flag is
     * stored alongside them.
     */
    private DynamicResourceInfo(DataObject dobj, boolean flag) throws DataAccessException {
        isFullAccess = flag;
        initChildContainer(dobj);
        setViewID(DynamicResourceActions.getViewID(dobj));
    }

    private void initChildContainer(DataObject dobj) throws DataAccessException {
        groupInfo = GroupRoleInfo.get(dobj);
        deviceRoleInfo = DeviceRoleInfo.get(dobj);
    }

    static DynamicResourceInfo getRole(DataObject dobj) throws DataAccessException {
        // Four cases: a configuration with a role row gives full access; a configuration without
        // one gives configured access; no configuration and a null DataObject gives default access
        // to everything; no configuration and a non-null DataObject returns null.
        if (DynamicResourceActions.isDynamicViewConfigPresent(dobj)) {
            Row row = DynamicResourceActions.getRole(dobj);
            if (row != null) {
                return new DynamicResourceInfo(dobj, true); // full access
            }
            return new DynamicResourceInfo(dobj, false); // configured access
        }
        if(dobj == null){
            return new DynamicResourceInfo();   //default access
        }
        return null;
    }

    boolean isFullAccess() {
        return this.isFullAccess;
    }

    GroupRoleInfo getGroupInfo() {
        return groupInfo;
    }

    void setGroupInfo(GroupRoleInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    DeviceRoleInfo getDeviceRoleInfo() {
        return deviceRoleInfo;
    }

    void setDeviceRoleInfo(DeviceRoleInfo deviceRoleInfo) {
        this.deviceRoleInfo = deviceRoleInfo;
    }

    Long getViewID() {
        return viewID;
    }

    void setViewID(Long viewID) {
        this.viewID = viewID;
    }

    private void writeObject(ObjectOutputStream outputStream) throws IOException {
        outputStream.writeBoolean(isFullAccess);
        // writeLong unboxes viewID, so a null view ID throws NullPointerException here; null group
        // or device info throws too.
        outputStream.writeLong(viewID);
        // Write order must match readObject: group IDs, devices inside the groups, then devices.
        outputStream.writeObject(getGroupInfo().getGroupID());
        outputStream.writeObject(getGroupInfo().getDeviceInfo().getDeviceID());
        outputStream.writeObject(getDeviceRoleInfo().getDeviceID());
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream inputStream) throws ClassNotFoundException, IOException {
        this.isFullAccess = inputStream.readBoolean();
        // readLong always yields a value, so a deserialized view ID is never null.
        this.viewID = inputStream.readLong();
        // Java evaluates arguments left to right, so the first readObject gets the group IDs and
        // the second the group devices, matching writeObject.
        this.groupInfo = GroupRoleInfo.get((Set<Long>) inputStream.readObject(), (Set<Long>) inputStream.readObject());
        this.deviceRoleInfo = DeviceRoleInfo.get((Set<Long>) inputStream.readObject());
    }
}
