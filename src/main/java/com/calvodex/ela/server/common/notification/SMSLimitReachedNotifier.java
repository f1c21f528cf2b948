/*
 * Raises a critical notification when the notifier utility reports that the daily SMS limit has
 * been reached, and pushes or withdraws it on demand. The constructor seeds an empty object under
 * SMS_LIMIT_NOTIFICATION, and isNotificationAvailable then either replaces that entry with a full
 * notification or sets only its IS_ENABLED flag to false. sendPushNotification runs the check and
 * then sends the inherited getNotification result, or removes the pushed notification by name.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.la.util.ProductBundle;
import com.adventnet.sa.server.nf.NotifierUtil;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.notification.pushnotification.PushNotificationUtil;
import com.calvodex.ela.server.common.notification.util.ELANotifier;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SMSLimitReachedNotifier extends ELANotifier {

    /**
     * The map key differs from the notification id: entries are stored under
     * "SMS_LIMIT_NOTIFICATION", while NOTIFICATION_ID is "0" parsed to 0.
     */
    private static final String SMS_LIMIT_REACHED = "SMS_LIMIT_NOTIFICATION";
    private static final String SMS_LIMIT_REACHED_ID = "0";
    private static Logger logger = Logger.getLogger(SMSLimitReachedNotifier.class.getName());
    private static String notificationName = "SMS_LIMIT_REACHED";

    public SMSLimitReachedNotifier(){
        try{
            // This placeholder must exist before isNotificationAvailable runs, because the disable
            // paths call getJSONObject on this key, and that call throws if the key is absent.
            notifications.put(SMS_LIMIT_REACHED,new JSONObject());
        } catch(Exception e){
            logger.log(Level.INFO,"Exception in instantiating class: SMSLimitReached "+e.getMessage());
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {

        Boolean isNotificationAvailable = false;
        // Demo or admin servers never show the notification. They only clear the flag on whatever
        // entry is already stored and return false.
        if((CommonUtil.isDemo()) || (ServerDetailsBean.getInstance().isAdminServer())){
            notifications.getJSONObject(SMS_LIMIT_REACHED).put("IS_ENABLED", false);
            return isNotificationAvailable;
        }

        if(NotifierUtil.getInstance().isDailySmsLimitReached()){
            JSONObject obj = new JSONObject();
            obj.put("ICON",NotificationConstants.Icon.CRITICAL);
            // The message is resolved to text from the default product bundle when the
            // notification is built, while ACTION_TEXT is still passed as a bundle key.
            obj.put("MESSAGE", ProductBundle.getInstance().getBundle().getString("ela.notification_center.sms_limit_reached"));
            obj.put("ACTION_TEXT","ela.notification_center.check_now");
            obj.put("ACTION","smsLimitReached");
            obj.put("NOTIFICATION_NAME",notificationName);
            obj.put("NOTIFICATION_ID", Integer.parseInt(SMS_LIMIT_REACHED_ID));
            obj.put("IS_DISMISSABLE", true);
            obj.put("IS_ENABLED", true);
            isNotificationAvailable = true;
            notifications.put(SMS_LIMIT_REACHED,obj);
        } else {
            // Only the flag changes here, so the fields of an earlier full notification stay in
            // the entry but are marked disabled.
            notifications.getJSONObject(SMS_LIMIT_REACHED).put("IS_ENABLED", false);
        }

        return isNotificationAvailable;
    }

    public boolean sendPushNotification(){
        try {
            // User id 1 is fixed here. Both the availability check and the notification fetch use
            // it, and the method returns false on every path.
            if (isNotificationAvailable(1L)) {
                PushNotificationUtil.sendNotification(getNotification(1L));
            } else {
                PushNotificationUtil.removeNotification(notificationName);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

}
