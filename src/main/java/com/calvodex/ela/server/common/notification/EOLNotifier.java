/*
 * Shows a warning built from the end-of-life details that EOLNotificationHandler returns, with an
 * action button only when a link is available. Entries are kept in this class's static JSON object
 * under key "0". isNotificationAvailable writes that key and getNotification returns every enabled
 * entry.
 */
package com.calvodex.ela.server.common.notification;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.notification.eolnotification.EOLNotificationHandler;
import com.calvodex.ela.server.common.notification.util.ELANotifier;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EOLNotifier extends ELANotifier {

    private static String notificationName = "EOL_NOTIFIER";  // No I18N
    private static final String EOL_NOTIFIER = "0";
    private static JSONObject notifications = new JSONObject();
    private static final Logger LOGGER = Logger.getLogger(EOLNotifier.class.getName());


    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        boolean isNotificationAvailable = false;
        JSONObject obj = new JSONObject();
        try {
            // Any exception here, including a missing IS_NOTIFICATION_AVAILABLE, MESSAGE or
            // BUTTON_NAME key, is logged. The result then stays false and no entry is stored.
            JSONObject params = EOLNotificationHandler.getEOLNotification();
            if (params.getBoolean("IS_NOTIFICATION_AVAILABLE")) {
                obj.put(ICON, NotificationConstants.Icon.WARNING);
                obj.put(MESSAGE, params.getString("MESSAGE"));
                // Without a link, ACTION_TEXT and ACTION are left out, so the entry has a message
                // but no button.
                if (params.getBoolean("IS_LINK_AVAILABLE")) {
                    obj.put(ACTION_TEXT, params.getString("BUTTON_NAME"));
                    obj.put(ACTION, "eolNotifications");
                }
                obj.put(NOTIFICATION_NAME, notificationName);
                obj.put(NOTIFICATION_ID, Integer.parseInt(EOL_NOTIFIER));
                obj.put(IS_ENABLED, true);
                obj.put(IS_DISMISSABLE, true);
                isNotificationAvailable = true;
                // Written only when a notification is available. If the handler later reports
                // none, the earlier entry under "0" is left in place.
                notifications.put(EOL_NOTIFIER, obj);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage());
        }
        return isNotificationAvailable;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        Iterator it = notifications.keys();
        while (it.hasNext()) {
            JSONObject obj = notifications.getJSONObject((String) it.next());
            // Entries without IS_ENABLED are skipped, since optBoolean defaults to false.
            if (obj.optBoolean(IS_ENABLED)) {
                arr.put(obj);
            }
        }
        return arr;
    }
}
