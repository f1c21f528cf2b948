/*
 * Shows a critical, non-dismissable notification while the upload filter has no devices, outside
 * demo mode, with text that depends on whether the user is an administrator. Each check either
 * replaces entry "0" in the inherited notifications map with a populated object or disables the
 * entry already there.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.sa.server.lc.upload.UploadFilterImpl;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.notification.util.ELANotifier;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LogUploadFilterNotifier extends ELANotifier {

    private static final String FILTER_DEVICE_STATUS = "0";
    private static Logger logger = Logger.getLogger(LogUploadFilterNotifier.class.getName());
    private static String notificationName = "LOG_UPLOAD_FILTER_NOTIFIER";

    public LogUploadFilterNotifier() {
        try {
            notifications.put(FILTER_DEVICE_STATUS, new JSONObject());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: LogUploadFilterNotifier " + e.getMessage());
        }
    }

    public Boolean isNotificationAvailable(Long userId) throws Exception {
        Boolean isNotificationAvailable = false;
        // The demo property is checked first, so in demo mode the filter's device state is never
        // queried.
        if (!"true".equals(System.getProperty("demo")) && UploadFilterImpl.getInstance().isDeviceEmpty()) {
            JSONObject obj = new JSONObject();
            obj.put("ICON", NotificationConstants.Icon.CRITICAL);
            // Administrators get the admin message and a configure action text; every other user
            // gets the operator message and an empty action text.
            if (TechnicianUtil.isAdministrator(userId)) {
                obj.put("MESSAGE", "ela.notification_center.filter_device_empty_admin");
                obj.put("ACTION_TEXT", "ela.notification_center.configure_now");

            } else {
                obj.put("MESSAGE", "ela.notification_center.filter_device_empty_operator");
                obj.put("ACTION_TEXT", "");
            }
            // The same action name is stored for both roles, even though operators get no action
            // text.
            obj.put("ACTION", "logFilterEmpty");
            obj.put("NOTIFICATION_NAME", notificationName);
            obj.put("NOTIFICATION_ID", (Integer.parseInt(FILTER_DEVICE_STATUS)));
            // Unlike the other notifiers here, this one cannot be dismissed; it is only switched
            // off when a later check finds devices and disables the entry.
            obj.put("IS_DISMISSABLE", false);
            obj.put("IS_ENABLED", true);
            obj.put("IS_CRITICAL", true);
            isNotificationAvailable = true;
            notifications.put(FILTER_DEVICE_STATUS, obj);
        } else {
            notifications.getJSONObject(FILTER_DEVICE_STATUS).put("IS_ENABLED", false);
        }
        return isNotificationAvailable;
    }
}
