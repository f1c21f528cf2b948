/*
 * Raises a critical, dismissable notification when this server runs as a managed server and the
 * admin server is reported down. The notification is kept in the inherited notifications map under
 * key "0", which the constructor seeds with an empty object. isNotificationAvailable fills that
 * entry when the condition holds. setNotification lets callers replace entries by their
 * NOTIFICATION_ID.
 */
package com.calvodex.ela.server.common.notification;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.calvodex.ela.server.distributed.DistributedSystemParameters;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AdminServerDownNotifier extends ELANotifier {

    private static String notificationName="ADMIN_SERVER_DOWN_NOTIFIER";
    private static final String ADMIN_SERVER_DOWN_STATUS = "0"; //NO I18N
    private static Logger logger = Logger.getLogger(AdminServerDownNotifier.class.getName());

    public AdminServerDownNotifier() {
        try {
            // Seeding key "0" means the entry exists before the first availability check runs.
            notifications.put(ADMIN_SERVER_DOWN_STATUS, new JSONObject());

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: AdminServerDownNotifier " + e.getMessage());    //NO I18N
        }

    }

    @Override
    public  Boolean isNotificationAvailable(Long userId) throws Exception {

        Boolean isNotificationAvailable = false;
        // Both conditions must hold. When they don't, the entry under "0" is left untouched, so it
        // keeps whatever was stored last.
        if (DistributedSystemProperties.getInstance().isManagedServer() && DistributedSystemParameters.isAdminServerDown()) {
            isNotificationAvailable = true;
            JSONObject notificationDetails = new JSONObject();
            notificationDetails.put("ICON", NotificationConstants.Icon.CRITICAL); //NO I18N
            // MESSAGE holds a resource key, not resolved text.
            notificationDetails.put("MESSAGE", "ela.notification_center.admin_server_down"); //NO I18N
            notificationDetails.put("NOTIFICATION_NAME", notificationName); //NO I18N
            notificationDetails.put("IS_ENABLED", true); //NO I18N
            notificationDetails.put("IS_DISMISSABLE", true); //NO I18N
            notifications.put(ADMIN_SERVER_DOWN_STATUS, notificationDetails);
        }
        return isNotificationAvailable;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {

        String notificationId = obj.optString("NOTIFICATION_ID", null);
        // Stores the caller's object as given, replacing any entry already held under the same id.
        notifications.put(notificationId, obj);
        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
       throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
