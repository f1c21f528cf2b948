/*
 * Warns that the MSSQL database is not supported when the server runs on mssql without premium
 * features, outside demo mode. In that case the single entry "0" in the inherited notifications
 * map is replaced with a populated object; otherwise that entry is disabled.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.sa.server.EAService;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.notification.util.ELANotifier;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSSQLDataBaseNotifier extends ELANotifier {

    private static Logger logger = Logger.getLogger(MSSQLDataBaseNotifier.class.getName());
    private static String notificationName = "MSSQL_DATABASE_NOTIFIER";
    private static final String MSSQL_STATUS = "0";

    public MSSQLDataBaseNotifier() {
        try {
            notifications.put(MSSQL_STATUS, new JSONObject());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: MSSQLDataBaseNotifier " + e.getMessage());
        }
    }


    public Boolean isNotificationAvailable(Long userId) throws Exception {
        Boolean isNotificationAvailable = false;
        JSONObject obj = new JSONObject();
        // Without a DBType property the type defaults to mysql, so the alert stays off.
        String DBType = System.getProperty("DBType", "mysql");
        if (!"true".equals(System.getProperty("demo")) && "mssql".equals(DBType) && !EAService.showPremiumFeatures()) {
            obj.put("ICON", NotificationConstants.Icon.CRITICAL);
            // MESSAGE is a resource key, not resolved text, and both action fields are empty, so
            // no action is attached.
            obj.put("MESSAGE", "ela.notification_center.mssql_notsupported");
            obj.put("ACTION_TEXT", "");
            obj.put("ACTION", "");
            obj.put("NOTIFICATION_NAME", notificationName);
            obj.put("NOTIFICATION_ID", (Integer.parseInt(MSSQL_STATUS)));
            obj.put("IS_DISMISSABLE", true);
            obj.put("IS_ENABLED", true);
            obj.put("IS_CRITICAL", true);
            isNotificationAvailable = true;
            notifications.put(MSSQL_STATUS, obj);
        } else {
            notifications.getJSONObject(MSSQL_STATUS).put("IS_ENABLED", false);
        }
        return isNotificationAvailable;
    }
}
