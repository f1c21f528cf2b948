/*
 * Shows a critical notification when the cached record limit is exceeded, outside demo mode and
 * away from an admin server. Callers set the exceeded flag and the message severity through the
 * setters; the flags are static, so every instance, including the lazily built shared one, sees
 * the same values. Each check either writes a full entry under key "0" or disables the one stored
 * there, and the action clears the flag and empties that entry.
 */
package com.calvodex.ela.server.common.notification;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.zoho.za.ela.alerts.AlertUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This is the notifier class which reports when the cached record limit is exceeded
 *
 */
public class CachedRecordNotifier extends ELANotifier {
    private static final String CACHED_RECORD_STATUS = "0";
    private static Logger logger = Logger.getLogger(CachedRecordNotifier.class.getName());
    private static String notificationName = "CACHED_RECORD_NOTIFIER";
    private static boolean cachedRecordLimitExceeded = false;
    private static boolean setSevereMessage = false;
    /**
     * Created on first call to getInstance and reused afterwards.
     */
    private static CachedRecordNotifier instance = null;

    public CachedRecordNotifier() {
        try {
            // Seeds key "0" so the disabling branch always finds an object to update.
            notifications.put(CACHED_RECORD_STATUS, new JSONObject());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: CachedRecordNotifier " + e.getMessage());
        }
    }

    public static CachedRecordNotifier getInstance() {
        if(instance == null){
            instance = new CachedRecordNotifier();
        }
        return instance;
    }

    /**
     * Sets the status of the cached Records limit and enables notification
     */
    public void setCachedRecordLimitStatus(boolean status) {
        // Although written through this, the field is static, so the value applies to all
        // instances.
        this.cachedRecordLimitExceeded = status;
    }

    /**
     * Switches the notification to the severe message
     */
    public void setCachedRecordMessageSeverity(boolean isSevere){
        this.setSevereMessage = isSevere;
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        Boolean isNotificationAvailable = false;
        JSONObject obj = new JSONObject();
        if (!"true".equals(System.getProperty("demo")) && !"true".equals(System.getProperty("isAdminServer")) && cachedRecordLimitExceeded) {
            obj.put("ICON", NotificationConstants.Icon.CRITICAL);
            String message = "ela.notification_center.cached_record_limit_exceeded";
            // Severity only chooses between two message keys; the icon is critical in both cases.
            if(setSevereMessage) {
                message = "ela.notification_center.cached_record_limit_exceeded_severe";
            }
            // The chosen key is passed through AlertUtils, and its result becomes the MESSAGE
            // value.
            message = AlertUtils.getAlertProfileErrorMsg(message);
            obj.put("MESSAGE", message);
            obj.put("ACTION_TEXT", "");
            obj.put("ACTION", "");
            obj.put("NOTIFICATION_NAME", notificationName);
            obj.put("NOTIFICATION_ID", Integer.parseInt(CACHED_RECORD_STATUS));
            obj.put("IS_DISMISSABLE", true);
            obj.put("IS_ENABLED", true);
            isNotificationAvailable = true;
            notifications.put(CACHED_RECORD_STATUS, obj);
        }else{
            // Leaves the rest of any earlier entry in place and only turns it off.
            notifications.getJSONObject(CACHED_RECORD_STATUS).put("IS_ENABLED", false);
        }
        return isNotificationAvailable;
    }

    @Override
    public JSONObject notificationAction(JSONObject jsonObject) throws Exception {
        // After this reset, the next check takes the else branch and marks the empty entry
        // disabled, until a caller sets the flag again.
        cachedRecordLimitExceeded = false;
        notifications.put(CACHED_RECORD_STATUS, new JSONObject());
        return notifications;
    }


}
