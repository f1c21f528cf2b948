/*
 * Declares the lookups that DynamicResourceActions forwards to. One loads a technician's per-view
 * resource DataObject, and the others read from it whether a view configuration exists, its role
 * row, its view ID and its device IDs.
 */
package com.calvodex.itsf.common.delegation.adapter;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Set;

public interface DynamicResourceAdapter {
    public DataObject getTechnicianDynamicResource(Long userID, Long viewID) throws DataAccessException;

    public boolean isDynamicViewConfigPresent(DataObject dObj) throws DataAccessException;

    public Row getRole(DataObject dobj) throws DataAccessException;

    public Long getViewID(final DataObject dObj) throws DataAccessException;

    /**
     * Adds into the set the caller supplies instead of returning a new one; DeviceRoleInfo passes
     * an empty HashSet and copies it afterwards.
     */
    public void setDeviceRoleInfoDataSet(DataObject dObj, Set<Long> deviceIDs) throws DataAccessException;
}
