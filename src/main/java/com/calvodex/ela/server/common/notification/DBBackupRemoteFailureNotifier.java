/*
 * Raises a critical, dismissable notification for a failed database backup to a remote location,
 * stored under key "0". Whether it appears depends only on the shared recurring-notification flag
 * for DBBACKUP_REMOTE_LOCATION_NOTIFIER, which this class reads but never sets or clears. It keeps
 * its own static notifications object, shared by all instances, which getNotification reads.
 */
package com.calvodex.ela.server.common.notification;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.notification.util.ELANotifier;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * <code>DBBackupRemoteFailureNotifier</code>
 * this is the notifier class for Backup Remote Location status
 *
 */
public class DBBackupRemoteFailureNotifier extends ELANotifier {
    private static final String REMOTEFAILURE_STATUS = "0";
    /**
     * Static, so every instance shares one stored entry.
     */
    private static JSONObject notifications = new JSONObject();
    private static final Logger LOGGER = Logger.getLogger(DBBackupRemoteFailureNotifier.class.getName());

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        Boolean isNotificationAvailable = false;
        JSONObject obj = new JSONObject();
        try {
            if (ELANotificationHander.isRecuringNotificationsAvailable("DBBACKUP_REMOTE_LOCATION_NOTIFIER")) {
                obj.put("ICON", NotificationConstants.Icon.CRITICAL);
                // MESSAGE and ACTION_TEXT hold resource keys, not resolved text.
                obj.put("MESSAGE", "ads.notification_center.dbbackup_remote_location_fail");
                obj.put("ACTION_TEXT", "ads.notification_center.ember_know_more");
                obj.put("ACTION", "configureDatabaseBackup");
                obj.put("NOTIFICATION_NAME", "DBBACKUP_REMOTE_LOCATION_NOTIFIER");
                obj.put("NOTIFICATION_ID", Integer.parseInt(REMOTEFAILURE_STATUS));
                obj.put("IS_ENABLED", true);
                obj.put("IS_DISMISSABLE", true);
                isNotificationAvailable = true;
                notifications.put(REMOTEFAILURE_STATUS, obj);
            }
            LOGGER.log(Level.INFO, "DB backup remote location failure notification");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in backup remote failure notifier ", e);
        }
        return isNotificationAvailable;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        // getJSONObject throws when nothing has been stored under "0", that is, before the flag
        // has been seen set once.
        if(notifications.getJSONObject(REMOTEFAILURE_STATUS).optBoolean("IS_ENABLED")){
            arr.put(notifications.getJSONObject(REMOTEFAILURE_STATUS));
        }
        return arr;
    }

}
