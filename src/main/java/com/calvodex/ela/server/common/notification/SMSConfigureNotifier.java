/*
 * Builds a notification prompting the user to configure an SMS server whenever the SMS handler
 * reports that it is not configured. Each call rewrites the entry under key "0" in the inherited
 * notifications object, so that key always holds either a full notification or a stub whose only
 * field is IS_ENABLED set to false. Demo and admin servers are detected through the "demo" and
 * "isAdminServer" system properties and always get the disabled stub.
 */
package com.calvodex.ela.server.common.notification;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.sms.SMSHandler;
import com.calvodex.ela.server.common.notification.util.ELANotifier;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Notifier of SMS configuration
 */
public class SMSConfigureNotifier extends ELANotifier {

    /**
     * One constant serves as both the map key and, after Integer.parseInt, the numeric
     * NOTIFICATION_ID 0.
     */
    private static final String NOT_CONFIGURED = "0";
    private static Logger logger = Logger.getLogger(SMSConfigureNotifier.class.getName());
    private static String notificationName = "SMS_SERVER_NOTIFIER";

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        Boolean isNotificationAvailable = false;
        JSONObject obj=new JSONObject();
        // A property that is not set reads as null, and "true".equals(null) is false, so an unset
        // property counts as not demo and not admin.
        if(!(("true").equals(System.getProperty("demo"))) && !(("true").equals(System.getProperty("isAdminServer"))) ){
        if (!SMSHandler.isSMSConfigured()){
            obj.put("ICON",NotificationConstants.Icon.NORMAL);
            obj.put("MESSAGE","ela.notification_center.sms_server_configure");
            obj.put("ACTION_TEXT","ela.notification_center.configure_now");
            obj.put("ACTION","configureSms");
            obj.put("NOTIFICATION_NAME",notificationName);
            obj.put("NOTIFICATION_ID", Integer.parseInt(NOT_CONFIGURED));
            obj.put("IS_DISMISSABLE", true);
            obj.put("IS_ENABLED", true);
            isNotificationAvailable = true;
            notifications.put(NOT_CONFIGURED,obj);
        } else {
            // The stub replaces any earlier full entry under the same key, so a message built on
            // an earlier call is dropped once SMS is configured.
            notifications.put(NOT_CONFIGURED, new JSONObject().put("IS_ENABLED", false));
        }
        }else{
                notifications.put(NOT_CONFIGURED,new JSONObject().put("IS_ENABLED", false));
        }
        return isNotificationAvailable;
    }
}
