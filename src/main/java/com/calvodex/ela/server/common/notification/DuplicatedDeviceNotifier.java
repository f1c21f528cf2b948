/*
 * Builds notifications about duplicated devices and about a disabled duplicated device, driven by
 * two static fields that the send methods set. sendPushNotificationForDeletedDevice records the
 * device names, and sendPushNotificationForDisabledDevice sets a flag. Each then calls
 * isNotificationAvailable, which builds entry "0" for the names and entry "1" for the flag, and
 * pushes the result of getNotification through PushNotificationUtil. Nothing in the class clears
 * either field, so later checks keep reporting earlier state.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.notification.pushnotification.PushNotificationUtil;
import com.calvodex.ela.server.common.notification.util.ELANotifier;

import java.util.Set;

import org.json.JSONObject;

public class DuplicatedDeviceNotifier extends ELANotifier{

    private static String notificationName = "DUPLICATE_DEVICE_NOTIFIER";
    private static Set<String> devices = null;
    private static boolean isDuplicatedDeviceDisabled = false;
    /**
     * Incremented for every entry built and never reset, so NOTIFICATION_ID keeps growing across
     * calls: the first entry gets 0, the next gets 1, and so on.
     */
    private static int count = 0;
    private static DuplicatedDeviceNotifier instance = null;

    public synchronized static DuplicatedDeviceNotifier getInstance(){
        if(instance == null){
            instance = new DuplicatedDeviceNotifier();
        }
        return instance;
    }

    public Boolean isNotificationAvailable(Long userId) throws Exception {
        Boolean isNotificationAvailable = false;
        // Returns false in demo mode, or when neither the device set nor the disabled flag has
        // been set yet.
        if("true".equals(System.getProperty("demo")) || (devices == null && !isDuplicatedDeviceDisabled)){
            return isNotificationAvailable;
        }
        if(devices != null) {
            StringBuilder message = new StringBuilder();
            message.append(ProductBundle.getInstance().getBundle().getString("ela.notification_center.device_duplicated"));
            for (String name : devices) {
                message.append(name + ", ");
            }
            // Each name is followed by ", " and the last two characters are then cut. For example,
            // names a and b give the bundle text followed by "a, b, ", trimmed to "a, b".
            JSONObject obj = createNotificationJsonObj(message.subSequence(0, message.length() - 2).toString());
            notifications.put("0", obj);
        }
        if(isDuplicatedDeviceDisabled){
            JSONObject obj = createNotificationJsonObj(ProductBundle.getInstance().getBundle().getString("ela.notification_center.device_disabled"));
            notifications.put("1", obj);
        }
        isNotificationAvailable = true;
        return isNotificationAvailable;
    }

    public boolean sendPushNotificationForDeletedDevice(Set<String> devices) {
        try {
            // An empty set is ignored, so this method only ever replaces devices with a non-empty
            // set, and the trim above never cuts into the bundle text.
            if(devices.size() != 0) {
                DuplicatedDeviceNotifier.devices = devices;
                if(isNotificationAvailable(null)) {
                    PushNotificationUtil.sendNotification(getNotification(1L));
                }
            }
            // Returns false whether or not a notification was sent; the disabled-device method
            // below does the same.
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    public boolean sendPushNotificationForDisabledDevice() {
        try {
            // The flag stays set from here on, so every later check also rebuilds entry "1".
            isDuplicatedDeviceDisabled = true;
            if(isNotificationAvailable(null)) {
                PushNotificationUtil.sendNotification(getNotification(1L));
            }
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private JSONObject createNotificationJsonObj(String messageToDisplay) {
        JSONObject obj = new JSONObject();
        obj.put("ICON", NotificationConstants.Icon.CRITICAL);
        obj.put("MESSAGE", messageToDisplay);
        obj.put("NOTIFICATION_NAME",notificationName);
        obj.put("NOTIFICATION_ID", count++);
        obj.put("ACTION_TEXT","ember_troubleshoot");
        obj.put("ACTION","deviceDuplication");
        obj.put("IS_DISMISSABLE", true);
        obj.put("IS_ENABLED", true);
        return obj;
    }
}
