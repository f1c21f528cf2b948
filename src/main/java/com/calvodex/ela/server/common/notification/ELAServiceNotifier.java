/*
 * Shows a critical notification asking the user to install the product as a service. It appears
 * only when the product runs neither in demo mode nor as an installed service.
 * isNotificationAvailable builds the entry and stores it under key "0" in a static JSON object,
 * and getNotification then returns that entry if it is enabled.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.sa.server.util.WrapperUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.notifications.impl.ServiceNotifier;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELAServiceNotifier extends ServiceNotifier {

    private static final String SERVICE_INSTALLATION = "0";
    private static String notificationName = "SERVICE_NOTIFIER";  // No I18N
    private static JSONObject notification = new JSONObject();

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        JSONObject obj = new JSONObject();
        // Demo mode means the system property demo is exactly "true"; any other value, or none,
        // counts as not demo.
        if (!"true".equals(System.getProperty("demo")) && !WrapperUtil.isInstalledAsService()) {
            obj.put(ICON, NotificationConstants.Icon.CRITICAL);
            obj.put(MESSAGE, "ads.notification_center.service_installation");
            obj.put(ACTION_TEXT, "ads.notification_center.install");
            obj.put(ACTION, "ServiceInstallation");
            obj.put(NOTIFICATION_NAME, notificationName);
            obj.put(NOTIFICATION_ID, Integer.parseInt(SERVICE_INSTALLATION));
            obj.put(IS_ENABLED, true);
            obj.put(IS_DISMISSABLE, true);
            notification.put(SERVICE_INSTALLATION, obj);
            return true;
        }
        return false;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        // Must follow a call to isNotificationAvailable that stored the entry, because
        // getJSONObject throws when key "0" is absent.
        if (notification.getJSONObject(SERVICE_INSTALLATION).optBoolean(IS_ENABLED)) {
            arr.put(notification.getJSONObject(SERVICE_INSTALLATION));
        }
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        // Stores nothing and returns null.
        return null;
    }

    @Override
    public JSONObject notificationAction(JSONObject jsonObject) throws Exception {
        return null;
    }
}
