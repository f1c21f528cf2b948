/*
 * Builds notifications describing a bulk alert edit or delete that is still running and any queued
 * bulk jobs, for users allowed to view alerts and only outside demo mode. Each call to
 * isNotificationAvailable reads the current modification status and queue, then replaces the
 * notifications object with a fresh one: key "0" holds the running-operation entry and keys "1"
 * upward hold one entry per queued job. The static queue counter is shared by every instance and
 * is reset after each pass.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.alerts.AlertEditAndUpdateHandler;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * This is the notifier class which shows the status of alert delete and update operations
 *
 */
public class AlertDeleteAndUpdateStatusNotifier extends ELANotifier {
    private static final String ALERT_DELETE_AND_UPDATE_STATUS = "0";
    /**
     * Next key and NOTIFICATION_ID for a queued-job entry, starting at 1 so it never takes key
     * "0", which belongs to the running-operation entry.
     */
    private static int notificationQueueCount = 1;
    private static String notificationName = "ALERT_DELETE_AND_UPDATE_STATUS_NOTIFIER";

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        Boolean isNotificationAvailable = Boolean.FALSE;
        UserAccessResource userAccessResource = UserAccessResource.getUserAccessResource(userId);
        Boolean hasAccessToViewNotification = userAccessResource.isValidAction("VIEW_GENERATED_ALERTS")
                || userAccessResource.isValidAction("VIEW_ALL_ALERTS");
        // Either permission is enough; without one, or in demo mode, the method returns false and
        // leaves the previous notifications untouched.
        if(!CommonUtil.isDemo() && hasAccessToViewNotification) {
            JSONObject status = AlertEditAndUpdateHandler.getAlertModificationStatus();
            ArrayList<String> notificationQueue = AlertEditAndUpdateHandler.getAlertBulkProcessNotificationQueue();
            if (status.optBoolean("STATUS") || !notificationQueue.isEmpty()) {
                ADSResourceBundle resourceBundle =  I18N.getInstance().getBundle(userId);
                // The object is replaced only when something is to be shown, so entries from an
                // earlier call are dropped rather than merged.
                notifications = new JSONObject();
                JSONObject obj = new JSONObject();

                obj.put("ICON", NotificationConstants.Icon.NORMAL);
                obj.put("ACTION", "");
                obj.put("NOTIFICATION_NAME", notificationName);
                obj.put("IS_DISMISSABLE", Boolean.FALSE);
                obj.put("DISABLE_IF_EXIST", Boolean.TRUE);
                obj.put("IS_ENABLED",Boolean.TRUE);

                isNotificationAvailable = Boolean.TRUE;

                if (status.optBoolean("STATUS")) {
                    // The operation name picks the message key, e.g. OPERATION "DELETE" reads
                    // "ela.alert.notification_status.delete"; MODIFIED_COUNT fills {0} and
                    // TOTAL_COUNT fills {1}, so "3" and "10" appear in that order.
                    String statusMessage = resourceBundle.getString("ela.alert.notification_status." + status.optString("OPERATION").toLowerCase());
                    obj.put("MESSAGE", MessageFormat.format(statusMessage, status.optString("MODIFIED_COUNT"), status.optString("TOTAL_COUNT")));
                    obj.put("NOTIFICATION_ID", Integer.parseInt(ALERT_DELETE_AND_UPDATE_STATUS));
                    notifications.put(ALERT_DELETE_AND_UPDATE_STATUS, obj);
                }
                if(!notificationQueue.isEmpty()){
                    // Inside this loop the name refers to the queued job, not the static notifier
                    // name.
                    for(String notificationName : notificationQueue){
                        // The copy goes through a string so each queued entry is a separate
                        // object; if the running-operation entry was built, its MESSAGE and
                        // NOTIFICATION_ID are overwritten next. With STATUS true and queue
                        // ["DELETE", "UPDATE"], keys end as "0", "1" and "2".
                        JSONObject queue = new JSONObject(obj.toString());
                        String statusMessage = resourceBundle.getString("ela.alert.notification_status.queue." + notificationName.toLowerCase());
                        queue.put("MESSAGE", statusMessage);
                        queue.put("NOTIFICATION_ID", notificationQueueCount);
                        notifications.put(String.valueOf(notificationQueueCount++), queue);
                    }
                    notificationQueueCount = 1;
                }
            }
        }
        return isNotificationAvailable;

    }
}
