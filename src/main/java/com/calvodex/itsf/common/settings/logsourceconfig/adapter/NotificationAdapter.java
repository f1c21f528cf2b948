package com.calvodex.itsf.common.settings.logsourceconfig.adapter;

import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

public interface NotificationAdapter {
    /**
     * to check if an already added device or not
     *
     * @param helper
     * @param deviceCategory
     */
    void addNewDeviceToNotificationManager(LogSourceInfo helper, DeviceCategory deviceCategory);

    /**
     * to add new device based on given device type to default critical notification profile
     *
     * @param deviceType
     * @param resourceIds
     * @throws Exception
     */
    void addHostToProfileBasedOnDeviceType(String deviceType, Long[] resourceIds) throws Exception;

    /**
     * Single-ID overload of the array form above. It also declares a plain Exception.
     */
    void addHostToProfileBasedOnDeviceType(String deviceType, Long resourceId) throws Exception;

    /**
     * Takes host strings rather than resource IDs.
     */
    void removeAutoAddedFIMDevice(String[] queryHosts);

    /**
     * Takes no arguments, so the boolean result is the only signal back to callers.
     */
    boolean sendPushNotification();
}
