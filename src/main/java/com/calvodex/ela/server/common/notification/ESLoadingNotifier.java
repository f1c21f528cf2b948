/*
 * Shows an informational status message while ES recovery is still in progress on a server that is
 * not the admin server, and pushes or removes that message when recovery reports. The constructor
 * seeds key "0" of the inherited notifications. isNotificationAvailable either replaces that entry
 * with the full status entry or disables the existing one. sendPushNotification runs that check
 * first, then either sends the result of getNotification or removes the entry by name and
 * component ID.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.notification.pushnotification.PushNotificationUtil;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.zoho.za.dae.elastic.ESRecoveryNotifier;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ESLoadingNotifier extends ELANotifier implements ESRecoveryNotifier {

    private static final String IS_ES_LOADING = "0";
    private static final Logger LOGGER = Logger.getLogger(ESLoadingNotifier.class.getName());
    private static String notificationName = "ES_LOADING_NOTIFIER"; //No I18N

    public ESLoadingNotifier(){
        try{
            notifications.put(IS_ES_LOADING, new JSONObject());
        }catch(Exception e){
            LOGGER.log(Level.INFO, "Exception in instantiating class: ESLoadingNotifier " +e.getMessage());
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        Boolean isNotificationAvailable = false;
        JSONObject obj = new JSONObject();
        if(!ElasticUtils.isESRecoveryDone() && !ServerDetailsBean.getInstance().isAdminServer()) {
            obj.put(ICON, NotificationConstants.Icon.NORMAL);
            // The text comes from the product bundle's default resources, not from the user's
            // locale.
            obj.put(MESSAGE, ProductBundle.getInstance().getBundle().getString("ela.notification_center.es_starting")); //No I18N
            // Empty action and action text, so the message has no button.
            obj.put(ACTION_TEXT, "");
            obj.put(ACTION, "");// No I18N
            obj.put(NOTIFICATION_NAME, notificationName);
            obj.put(NOTIFICATION_ID, Integer.parseInt(IS_ES_LOADING));
            obj.put(NotificationConstants.IS_DISMISSABLE, Boolean.TRUE);
            obj.put(NotificationConstants.IS_ENABLED, Boolean.TRUE);

            obj.put(NotificationConstants.IS_STATUS_MESSAGE, Boolean.TRUE);
            // Not auto-closed: the message stays until removed, which sendPushNotification does
            // once the check reports no notification.
            obj.put(NotificationConstants.SET_AUTO_CLOSE, Boolean.FALSE);
            obj.put(NotificationConstants.NOTIFICATION_TYPE, "info");
            obj.put(NotificationConstants.CLASS_NAME, "fw-zi-1003");
            obj.put(NotificationConstants.CUSTOM_IMAGE_CLASS, "icon-loading-sm");
            // The same component ID is passed to removeNotification below, so the two must stay in
            // step.
            obj.put(NotificationConstants.COMPONENT_ID, "ES_RECOVERY_CUSTOM_FORM_STATUS");
            obj.put(NotificationConstants.SIZE, "md");
            isNotificationAvailable = true;
            notifications.put(IS_ES_LOADING, obj);
        }
        else {
            // Relies on the entry seeded by the constructor. The status-message flag is kept true
            // alongside the disabled flag.
            notifications.getJSONObject(IS_ES_LOADING).put(NotificationConstants.IS_ENABLED, Boolean.FALSE).put(NotificationConstants.IS_STATUS_MESSAGE, Boolean.TRUE);
        }
        return isNotificationAvailable;
    }

    public static String getNotificationName(){
        return notificationName;
    }

    @Override
    public boolean sendPushNotification() {
        boolean status = false;
        try{
            if(isNotificationAvailable(null)){
                status = PushNotificationUtil.sendNotification(getNotification(null));
            } else {
                status = PushNotificationUtil.removeNotification(notificationName, Boolean.TRUE, "ES_RECOVERY_CUSTOM_FORM_STATUS"); // No I18N
            }
        }catch (Exception e){
            LOGGER.log(Level.WARNING, "Error occurred while sending push notification", e);
        }
        return status;
    }

}
