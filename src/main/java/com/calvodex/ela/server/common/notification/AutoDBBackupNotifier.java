/*
 * Raises a critical notification when the latest automatic database backup failed and clears it
 * once a later backup succeeds. Each availability check first calls getStatus, which compares the
 * latest backup record with the last failure time seen and updates the shared
 * recurring-notification flag for this name; that flag then decides whether the entry under key
 * "0" is written. This class keeps its own static notifications object, shared by all instances,
 * and getNotification reads only from it.
 */
package com.calvodex.ela.server.common.notification;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ela.server.common.notification.util.ELANotifier;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * <code>AutoDBBackupNotifier</code>
 * this is the notifier class for Backup status
 *
 */
public class AutoDBBackupNotifier extends ELANotifier {
    private static final String AUTOBACKUP_STATUS = "0";
    private static String notificationName = "DBBACKUP_NOTIFIER";
    /**
     * Static, so every instance of this notifier reads and writes the same entry.
     */
    private static JSONObject notifications = new JSONObject();
    /**
     * BACKUP_TIME of the last failure already flagged; it starts empty so the first failure seen
     * is always newer.
     */
    private static String timeCheck = "";
    private static final Logger LOGGER = Logger.getLogger(AutoDBBackupNotifier.class.getName());

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        Boolean isNotificationAvailable = false;
        JSONObject obj = new JSONObject();
        try {
            getStatus();
            if (ELANotificationHander.isRecuringNotificationsAvailable(notificationName)) {
                obj.put("ICON", NotificationConstants.Icon.CRITICAL);
                // MESSAGE and ACTION_TEXT hold resource keys, not resolved text.
                obj.put("MESSAGE", "ads.notification_center.autobackup_fail");
                obj.put("ACTION_TEXT", "ads.notification_center.ember_know_more");
                obj.put("ACTION", "configureDatabaseBackup");
                obj.put("NOTIFICATION_NAME", notificationName);
                obj.put("NOTIFICATION_ID", Integer.parseInt(AUTOBACKUP_STATUS));
                obj.put("IS_ENABLED", true);
                obj.put("IS_DISMISSABLE", true);
                isNotificationAvailable = true;
                notifications.put(AUTOBACKUP_STATUS, obj);
            }
            LOGGER.log(Level.INFO, "Backup nofifier");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Error in backup notifier ", e);
        }
        return isNotificationAvailable;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        // getJSONObject throws if no entry has been stored under "0", which is the case until a
        // failure has been flagged once.
        if (notifications.getJSONObject(AUTOBACKUP_STATUS).optBoolean("IS_ENABLED")) {
            arr.put(notifications.getJSONObject(AUTOBACKUP_STATUS));
        }
        return arr;
    }

    private void getStatus() {


        JSONObject backupHistory = AutoBackupHandler.getBackupHistory();
        if (backupHistory.has("LATEST_BACKUP")) {
            JSONObject latestBackup = backupHistory.getJSONObject("LATEST_BACKUP");
            if (latestBackup.has("STATUS") && latestBackup.has("BACKUP_TIME") && latestBackup.optString("STATUS").equals("ads.admin.autobackup.status.failed")) {
                // A failure is flagged only once per backup time: failed at "T1" adds the flag and
                // records "T1"; another poll still at "T1" adds nothing.
                if (!latestBackup.optString("BACKUP_TIME").equals(timeCheck)) {
                    ELANotificationHander.addRecuringNotificationsToShow(notificationName);
                    timeCheck = latestBackup.optString("BACKUP_TIME");
                }
            } else if (latestBackup.has("STATUS") && latestBackup.optString("STATUS").equals("ads.admin.autobackup.status.success")) {
                if (ELANotificationHander.isRecuringNotificationsAvailable(notificationName))
                    ELANotificationHander.removeRecuringNotificationsToShow(notificationName);
            }
        }
    }
}
