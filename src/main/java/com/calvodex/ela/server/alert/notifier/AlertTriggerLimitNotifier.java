/*
 * Raises a dashboard warning when alert profiles have hit their daily trigger limit.
 * isNotificationAvailable asks NotificationManager for the profiles that reached the limit and
 * builds one notification entry from them. It stores that entry under key "0" in a static JSON
 * object that all instances share. getNotification later reads from that shared object and returns
 * only entries marked enabled. isNotificationAvailable must therefore run first, or
 * getNotification has nothing current to return.
 */
package com.calvodex.ela.server.alert.notifier;

import com.adventnet.la.util.ProductBundle;
import com.adventnet.sa.server.nf.NotificationManager;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertTriggerLimitNotifier implements NotificationInterface, NotificationConstants {

    /**
     * Shared by every instance and every user, keyed by notification id, and holding at most the
     * one entry under "0".
     */
    private static JSONObject notifications = new JSONObject();
    private static final Logger LOGGER = Logger.getLogger(AlertTriggerLimitNotifier.class.getName());
    private static String notificationName = "ALERT_TRIGGER_LIMIT_NOTIFIER";

    /**
     * @param userId Pass userID of the user who triggers the event
     * @return Returns a boolean value that specifies if your notification can be raised or not
     * @throws Exception
     */
    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        Boolean isNotificationAvailable = false;
        // Demo mode and the admin server never show this warning.
        if (!CommonUtil.isDemo() && !ServerDetailsBean.getInstance().isAdminServer()) {
            ArrayList<String> limitReachedProfileNames = NotificationManager.getInstance().getTriggerLimitReachedProfiles();
            int count = 0;
            StringBuilder alertProfileNames = new StringBuilder();
            // The names are joined with commas and no spaces, so ["A", "B"] becomes "A,B" in the
            // message.
            if (!limitReachedProfileNames.isEmpty()) {
                limitReachedProfileNames.forEach(limitReachedProfileName -> {
                    if (alertProfileNames.length() > 0) {
                        alertProfileNames.append(",");
                    }
                    alertProfileNames.append(limitReachedProfileName);
                });
                isNotificationAvailable = true;
            }
            if (isNotificationAvailable) {
                JSONObject notificationObj = new JSONObject();
                notificationObj.put("ICON", Icon.WARNING);
                // Placeholder 0 of the bundle text receives the daily maximum and placeholder 1
                // receives the joined profile names.
                notificationObj.put("MESSAGE", MessageFormat.format(ProductBundle.getInstance().getBundle().getString("ela.alert.profile.trigger_limit_reached"), NotificationManager.getInstance().getMaximumAlertsCanBeTriggeredPerDay(), alertProfileNames));
                notificationObj.put("ACTION_TEXT", "");
                notificationObj.put("ACTION", "");
                notificationObj.put("NOTIFICATION_NAME", notificationName);
                // count is never changed after it is set, so the id is always 0.
                notificationObj.put("NOTIFICATION_ID", count);
                notificationObj.put("IS_DISMISSABLE", true);
                notificationObj.put("IS_ENABLED", true);
                notifications.put("0", notificationObj);
            }
        } else {
            // A disabled placeholder replaces any earlier entry, so getNotification returns an
            // empty array on these servers.
            notifications.put("0", new JSONObject().put("IS_ENABLED", false));
        }
        return isNotificationAvailable;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        // Every stored entry whose IS_ENABLED is missing or false is skipped, because optBoolean
        // returns false for an absent key. The userId argument is not used.
        JSONArray arr = new JSONArray();
        Iterator it = notifications.keys();
        while (it.hasNext()) {
            JSONObject obj = notifications.getJSONObject((String) it.next());
            if (obj.optBoolean("IS_ENABLED")) {
                arr.put(obj);
            }
        }
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject jsonObject) throws Exception {
        return null;
    }

    @Override
    public JSONObject notificationAction(JSONObject jsonObject) throws Exception {
        return null;
    }
}
