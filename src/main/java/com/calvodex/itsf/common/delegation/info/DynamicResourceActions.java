/*
 * Static facade that fetches the dynamic-resource adapter from ImplProvider on every call and
 * forwards arguments and results unchanged, so code in this package needs no adapter reference.
 * getTechnicianDynamicResource loads the DataObject that the other methods then read.
 */
package com.calvodex.itsf.common.delegation.info;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.itsf.common.provider.ImplProvider;

import java.util.Set;

public class DynamicResourceActions {
    public static DataObject getTechnicianDynamicResource(Long userID, Long viewID) throws DataAccessException {
        return ImplProvider.getDynamicResourceImpl().getTechnicianDynamicResource(userID, viewID);
    }

    public static boolean isDynamicViewConfigPresent(DataObject dObj) throws DataAccessException {
        return ImplProvider.getDynamicResourceImpl().isDynamicViewConfigPresent(dObj);
    }

    public static Row getRole(DataObject dobj) throws DataAccessException {
        return ImplProvider.getDynamicResourceImpl().getRole(dobj);
    }

    public static Long getViewID(final DataObject dObj) throws DataAccessException {
        return ImplProvider.getDynamicResourceImpl().getViewID(dObj);
    }

    /**
     * Fills the caller's set in place, as DeviceRoleInfo relies on.
     */
    public static void setDeviceRoleInfoDataSet(DataObject dObj, Set<Long> deviceIDs) throws DataAccessException {
        ImplProvider.getDynamicResourceImpl().setDeviceRoleInfoDataSet(dObj, deviceIDs);
    }
}
