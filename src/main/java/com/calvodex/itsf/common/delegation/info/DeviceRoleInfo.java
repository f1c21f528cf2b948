/*
 * Holds the set of device IDs a role may use and checks requested IDs against it. Static factories
 * choose the source: the role's DataObject through the dynamic-resource adapter, the
 * HostGroupMapping rows of a group DataObject, a given set, or an empty set. The set sits in the
 * inherited dataSet field, and isValid accepts a JSON array only when every ID in it is in that
 * set.
 */
package com.calvodex.itsf.common.delegation.info;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class DeviceRoleInfo extends BaseRoleValidatorImpl<Long>{

    private DeviceRoleInfo () {
        // With the empty set, isValid rejects any non-empty array and accepts only an empty one.
        setDeviceID(ImmutableSet.of());
    }

    private DeviceRoleInfo (Set<Long> deviceInfo) {
        // Stores the given set as it is, without copying, so later changes to that set show here.
        setDeviceID(deviceInfo);
    }
    
    private DeviceRoleInfo (DataObject dobj, boolean isGroupSource) throws DataAccessException {
        Set<Long> tempSet = new HashSet<>();
        if(isGroupSource) {
            Iterator<?> itr = dobj.getRows("HostGroupMapping");
            while(itr.hasNext()) {
                tempSet.add((Long) ((Row)itr.next()).get("HOSTID"));
            }
        }
        else {
            // The adapter adds into tempSet; the copy below then fixes the contents as an
            // immutable set.
            DynamicResourceActions.setDeviceRoleInfoDataSet(dobj, tempSet);
        }
        setDeviceID(ImmutableSet.copyOf(tempSet));
    }

    static DeviceRoleInfo get(DataObject dobj) throws DataAccessException {
        return new DeviceRoleInfo(dobj, false);
    }

    /**
     * Same construction as getFromGroupList(Set); only the caller's intent differs.
     */
    static DeviceRoleInfo get(Set<Long> deviceIds) {
        return new DeviceRoleInfo(deviceIds);
    }

    static DeviceRoleInfo getFromGroupList(Set<Long> deviceInfo) {
        return new DeviceRoleInfo(deviceInfo);
    }
    
    static DeviceRoleInfo getFromGroupList(DataObject dobj) throws DataAccessException {
        return new DeviceRoleInfo(dobj,true);
    }
    
    static DeviceRoleInfo getFromGroupList() throws DataAccessException {
        return new DeviceRoleInfo();
    }

    @Override
    public boolean isValid(JSONArray data) throws JSONException {
        // Example: with dataSet {1, 2}, [1, 3] returns false at index 1 and [] returns true. A
        // non-numeric entry makes getLong throw JSONException.
        for(int index=0; index<data.length(); index++) {
            if(!dataSet.contains(data.getLong(index))){
                return false;
            }
        }
        return true;
    }

    public Set<Long> getDeviceID() {
        return dataSet;
    }

    private void setDeviceID(Set<Long> deviceIDList) {
        this.dataSet = deviceIDList;
    }
}
