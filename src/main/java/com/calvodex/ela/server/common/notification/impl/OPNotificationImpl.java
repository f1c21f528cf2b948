/*
 * Implements NotificationAdapter by forwarding the device and profile calls to the
 * NotificationManager singleton, fetched on every call. Push sending is handed to a new
 * AgentDownNotifier each time. No state is kept here.
 */
package com.calvodex.ela.server.common.notification.impl;

import com.adventnet.sa.server.nf.NotificationManager;
import com.calvodex.ela.server.common.notification.AgentDownNotifier;
import com.calvodex.itsf.common.settings.logsourceconfig.adapter.NotificationAdapter;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.LogSourceInfo;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;

public class OPNotificationImpl implements NotificationAdapter {

    @Override
    public void addNewDeviceToNotificationManager(LogSourceInfo logSourceInfo, DeviceCategory deviceCategory) {
        NotificationManager.getInstance().addNewDeviceToNotificationManager(logSourceInfo, deviceCategory);
    }

    /**
     * Both overloads pass the category with either a batch of resource IDs or a single host ID.
     * Their exceptions reach the caller.
     */
    @Override
    public void addHostToProfileBasedOnDeviceType(String deviceCategory, Long[] allResourceIDs) throws Exception {
        NotificationManager.getInstance().addHostToProfileBasedOnDeviceType(deviceCategory, allResourceIDs);
    }

    @Override
    public void addHostToProfileBasedOnDeviceType(String deviceCategory, Long hostId) throws Exception {
        NotificationManager.getInstance().addHostToProfileBasedOnDeviceType(deviceCategory, hostId);
    }

    @Override
    public void removeAutoAddedFIMDevice(String[] deletedResource) {
        NotificationManager.getInstance().removeAutoAddedFIMDevice(deletedResource);
    }

    @Override
    public boolean sendPushNotification() {
        return new AgentDownNotifier().sendPushNotification();
    }
}
