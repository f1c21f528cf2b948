/*
 * Post-processing hooks for creating, editing and deleting device groups, exposed as static
 * methods. Every method but one passes its arguments unchanged to the object from
 * ImplProvider.getGroupActionImpl(), so what each hook does depends on that provider.
 * AddOrUpdateDeviceGroup loads the technician access mapping first and hands that same DataObject
 * to both the technician check and the delete handler.
 */
package com.calvodex.itsf.common.settings.devicegroup.actions;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupProperties;

import java.util.Set;

import org.json.JSONException;

/**
 *  any kind of post processing action for group crud must implemented in this class
*/

public class ExtendedGroupAction {
    
    /**
     * Ignores its argument and clears the whole UserAccessResource cache, so access data is
     * rebuilt for every user after a group change, not only for the affected devices.
     */
    public static void handleDeviceIDDelegationHistory(DeviceGroupProperties groupDetails) {
        UserAccessResource.removeAllCache();
    }
    
    /**
     * AddOrUpdateDeviceGroup passes the default group id here both when it moves devices into a
     * group and when it sends removed devices back.
     */
    public static void updateLogCollectionAlerts(Long groupID, Long[] modifiedIDList) {
        ImplProvider.getGroupActionImpl().updateLogCollectionAlerts(groupID, modifiedIDList);
    }
    
    public static void handleNewGroupUpdateFromGrpMgmnt(UserAccessResource userResource, Long... groupID) throws DataAccessException, JSONException, BaseStatusCode {
        ImplProvider.getGroupActionImpl().handleNewGroupUpdateFromGrpMgmnt(userResource, groupID);
    }
    
    public static void handleDeleteGroupFromGroupMgmnt(DataObject dobj, Long... groupID) throws DataAccessException, JSONException, BaseStatusCode {
        ImplProvider.getGroupActionImpl().handleDeleteGroupFromGroupMgmnt(dobj, groupID);
    }
    
    /**
     * Returns the requested ids that may be deleted; AddOrUpdateDeviceGroup treats an empty result
     * as failure 7947 and a shorter result as a partial deletion.
     */
    public static Long[] checkOtherTechnicianAndgetValidgroups(DataObject existingResource , Long... requestedGrp) throws DataAccessException {
        return ImplProvider.getGroupActionImpl().checkOtherTechnicianAndgetValidgroups(existingResource, requestedGrp);
    }
    
    public static DataObject getTechnicianCustomAccessGroupMapping() throws DataAccessException {
        return ImplProvider.getGroupActionImpl().getTechnicianCustomAccessGroupMapping();
    }
    
    public static void setGroupRoleInfoDataSet(DataObject dObj , Set<Long> tempSet) throws DataAccessException {
        ImplProvider.getGroupActionImpl().setGroupRoleInfoDataSet(dObj, tempSet);
    }
    
    public static boolean isDynamicGroupMappingPresent(DataObject dObj ) throws DataAccessException {
        return ImplProvider.getGroupActionImpl().isDynamicGroupMappingPresent(dObj);
    }
    
    public static void handleArchiveConfigChanges(DeviceGroupProperties groupProperties, Actions operationMode) {
        ImplProvider.getGroupActionImpl().handleArchiveConfigChanges(groupProperties, operationMode);
    }

}
