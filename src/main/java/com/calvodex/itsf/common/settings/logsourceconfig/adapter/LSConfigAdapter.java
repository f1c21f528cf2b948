package com.calvodex.itsf.common.settings.logsourceconfig.adapter;

import java.util.List;

/**
 * resourceId is a String in findDeviceType but a primitive long in confgAndUpdateRegKeys. The
 * device type comes back as an int.
 */
public interface LSConfigAdapter {
    /**
     * to find device type based on the given device details
     * @param resourceName
     * @param networkNodeInfo
     * @param resourceId
     * @return
     */
    int findDeviceType(String resourceName, String networkNodeInfo,String resourceId);

    /**
     * to update registry keys assigning to log source and clear registry keys which unassigned to corresponding log source
     *
     * @param resourceId
     * @param addKey
     * @param deletedKey
     */
     void confgAndUpdateRegKeys(long resourceId, List<String> addKey, List<String> deletedKey);
}
