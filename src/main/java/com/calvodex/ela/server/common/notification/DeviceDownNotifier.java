/*
 * Reports hosts whose log collection has failed, joining new and repeated failures from
 * LogCollectionFailureAlert into one message. getInstance lazily creates a shared instance without
 * synchronization, though the public constructor still allows separate instances. Each check
 * rebuilds the entry under key "0". Demo mode or the isAdminServer system property disables the
 * entry instead.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.calvodex.ela.server.logcollection.logcollector.schedule.LogCollectionFailureAlert;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DeviceDownNotifier extends ELANotifier{

    private static final String DEVICE_DOWN_STATUS = "0";
    private static Logger logger = Logger.getLogger(DeviceDownNotifier.class.getName());
    private static String notificationName = "DEVICE_DOWN_NOTIFIER";
    private static DeviceDownNotifier instance = null;

    public static DeviceDownNotifier getInstance() {
        if(instance == null) {
            instance = new DeviceDownNotifier();
        }
        return instance;
    }

    public DeviceDownNotifier() {
        try {
            notifications.put(DEVICE_DOWN_STATUS, new JSONObject());
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: DeviceDownNotifier " + e.getMessage());
        }
    }

    public Boolean isNotificationAvailable(Long userId) throws Exception {
        ArrayList<String> devicesDown = new ArrayList<>();
        Boolean isNotificationAvailable = false;
        // Either property set to the string "true" disables the entry and returns false before any
        // host lists are read.
        if("true".equals(System.getProperty("demo")) || "true".equals(System.getProperty("isAdminServer")) ){
            notifications.getJSONObject(DEVICE_DOWN_STATUS).put("IS_ENABLED",false);
            return isNotificationAvailable;
        }
        String notifMsg = "";
        // New failures come first, then repeated ones; a host that is in both lists appears twice.
        devicesDown.addAll(LogCollectionFailureAlert.getNewFailedHosts());
        devicesDown.addAll(LogCollectionFailureAlert.getRepeatedFailedHosts());
        isNotificationAvailable = devicesDown.size() > 0;
        if(isNotificationAvailable) {
            // For example, failures on hostA and hostB give the suffix "hostA, hostB" after the
            // bundle text; with no failures the suffix stays empty.
            notifMsg = String.join(", ", devicesDown);
        }
        JSONObject obj = new JSONObject();
        obj.put("ICON", NotificationConstants.Icon.CRITICAL);
        obj.put("MESSAGE", ProductBundle.getInstance().getBundle().getString("ela.notification_center.device_down") + notifMsg);
        obj.put("ACTION_TEXT", "ela.notification_center.check_now");
        obj.put("ACTION", "deviceDown");
        obj.put("NOTIFICATION_NAME", notificationName);
        obj.put("NOTIFICATION_ID", Integer.parseInt(DEVICE_DOWN_STATUS));
        obj.put("IS_DISMISSABLE", true);
        obj.put("IS_ENABLED", true);
        // The entry is stored with IS_ENABLED true on every call that gets this far, so only the
        // return value tells whether any host failed.
        notifications.put(DEVICE_DOWN_STATUS,obj);
        return isNotificationAvailable;
    }
}
