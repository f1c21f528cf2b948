/*
 * Raises a low-disk-space alert whose text comes straight from
 * DiskSpaceMonitor.checkCustomMinDiskSpace, which returns "-" when there is nothing to report.
 * isNotificationAvailable refreshes the msg field through isDiskSpaceLow, then either disables or
 * replaces the entry under key "0". getNotification returns every entry whose IS_ENABLED is true.
 * The notifications object used here is a static field declared in this class, so all instances
 * share it.
 */
package com.calvodex.ela.server.common.notification;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.notifications.impl.FreeSpaceNotifier;
import com.calvodex.ela.server.common.schedule.monitor.DiskSpaceMonitor;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiskSpaceNotifier extends FreeSpaceNotifier {
    private static Logger logger = Logger.getLogger(DiskSpaceNotifier.class.getName());
    private static final String LOW_SPACE_ALERT = "0";
    /**
     * Because this field is static, every instance shares one set of entries, and each constructor
     * call reseeds key "0" with an empty object.
     */
    private static JSONObject notifications = new JSONObject();
    private static String notificationName = "DISK_SPACE_NOTIFIER";
    /**
     * Holds the last message from the monitor; "-" means no low-space condition.
     */
    private String msg = "-";

    public DiskSpaceNotifier() {
        try {
            notifications.put(LOW_SPACE_ALERT, new JSONObject());
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: FreeSpaceNotifier " + e.getMessage());
        }
    }

    public Boolean isNotificationAvailable(Long userId) throws Exception {
        Boolean isNotificationAvailable = false;
        JSONObject obj = new JSONObject();
        try {
            // The disk check runs before the demo test, so msg is refreshed even in demo mode.
            isNotificationAvailable = isDiskSpaceLow();
            if("true".equals(System.getProperty("demo")) || !isNotificationAvailable ){
                notifications.getJSONObject(LOW_SPACE_ALERT).put("IS_ENABLED",false);
                return isNotificationAvailable;
            }
            obj.put("ICON", NotificationConstants.Icon.CRITICAL);
            obj.put("MESSAGE",msg);
            obj.put("ACTION_TEXT","");
            obj.put("ACTION","");
            obj.put("NOTIFICATION_NAME", notificationName);
            obj.put("NOTIFICATION_ID",Integer.parseInt(LOW_SPACE_ALERT));
            // These replace the empty ACTION_TEXT and ACTION values put just above.
            obj.put("ACTION_TEXT", "ads.notification_center.ember_know_more");
            obj.put("ACTION", "lowDiskSpace");
            obj.put("IS_ENABLED", true);
            obj.put("IS_CRITICAL", true);
            obj.put("DISABLE_MSG_ENCODE", true);
            obj.put("IS_DISMISSABLE", true);
            isNotificationAvailable = true;
            notifications.put(LOW_SPACE_ALERT,obj);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return isNotificationAvailable;
    }

    /**
     * Walks every key and keeps only enabled entries, so a disabled key "0" yields an empty array;
     * userId is not used.
     */
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        Iterator it = notifications.keys();
        while(it.hasNext()) {
            JSONObject obj=notifications.getJSONObject((String)it.next());
            if (obj.optBoolean("IS_ENABLED")) {
                arr.put(obj);
            }
        }
        return arr;
    }

    /**
     * Neither this method nor notificationAction changes any state.
     */
    public Boolean setNotification(JSONObject obj) throws Exception {
        return null;
    }

    public JSONObject notificationAction(JSONObject jsonObject) throws Exception {
        return null;
    }

    /**
     * Stores the monitor result in msg as a side effect, so the message and the boolean agree for
     * the same call.
     */
    private boolean isDiskSpaceLow(){
        msg=DiskSpaceMonitor.checkCustomMinDiskSpace();
        return !msg.equals("-");
    }
}
