/*
 * Surfaces a low-CPU alert whose state lives in ELACPUListener. isNotificationAvailable reports
 * the alert while the listener's low-CPU flag is set, and notificationAction clears that flag.
 * After that, the next check takes the branch that disables entry "0" in the inherited
 * notifications map.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.calvodex.ela.server.performance.cpu.ELACPUListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LowCPUNotifier extends ELANotifier {

    private static Logger logger = Logger.getLogger(LowCPUNotifier.class.getName());
    private static final String LOW_CPU_ALERT = "0";

    /**
     * Taken from the listener, so the stored object and getNotificationName carry the listener's
     * name.
     */
    private static String notificationName = ELACPUListener.getNotificationName();
    /**
     * Fixed reply returned by notificationAction. The static block falls back to an empty object
     * if building it throws.
     */
    private static JSONObject successObject;

    static {
        try {
            successObject = new JSONObject().put("sSTATUS", "SUCCESS");
        } catch (Exception ex) {
            ex.printStackTrace();
            successObject = new JSONObject();
        }
    }


    public LowCPUNotifier() {
        try {
            notifications.put(LOW_CPU_ALERT, new JSONObject());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: LowCPUNotifier " + e.getMessage());
        }
    }


    public Boolean isNotificationAvailable(Long userId) throws Exception {
        Boolean isNotificationAvailable = false;
        JSONObject obj = new JSONObject();
        if (ELACPUListener.getIsLowCPU()) {
            obj.put("ICON", NotificationConstants.Icon.CRITICAL);
            // MESSAGE is resolved to text from the resource bundle, while ACTION_TEXT is stored as
            // a raw key.
            obj.put("MESSAGE", ProductBundle.getInstance().getBundle().getString("ela.notification_center.low_cpu"));
            obj.put("ACTION_TEXT", "ads.notification_center.ember_know_more");
            obj.put("ACTION", "lowCPU");
            obj.put("NOTIFICATION_NAME", notificationName);
            obj.put("NOTIFICATION_ID", (Integer.parseInt(LOW_CPU_ALERT)));
            obj.put("IS_DISMISSABLE", true);
            // The object is stored even when the listener says not to show it, and the method
            // still returns true.
            obj.put("IS_ENABLED", ELACPUListener.showNotification());
            obj.put("IS_CRITICAL", true);
            isNotificationAvailable = true;
            notifications.put(LOW_CPU_ALERT, obj);
        } else {
            notifications.getJSONObject(LOW_CPU_ALERT).put("IS_ENABLED", false);
        }
        return isNotificationAvailable;
    }

    public static String getNotificationName() {
        return notificationName;
    }
    @Override
    public JSONObject notificationAction(JSONObject jsonObject) throws Exception {
        // Clearing the flag makes the next isNotificationAvailable call disable the entry; the
        // same success object is returned on every call.
        ELACPUListener.setIsLowCPU(false);
        return successObject;
    }

}
