/*
 * Adds a dismissable, non-critical warning when ESLowHeapAllocatedNotification reports a
 * notification, using the message it builds and a know-more action. The entry goes under key "0"
 * of the inherited notifications.
 */
package com.calvodex.ela.server.common.notification;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.zoho.za.dae.escluster.notifications.ESLowHeapAllocatedNotification;

import org.json.JSONObject;

public class ESLowHeapAllocationNotifier extends ELANotifier {

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {

        // On the admin server the method returns false before anything is stored.
        if (ServerDetailsBean.getInstance().isAdminServer()) {
            return false;
        }
        if (ESLowHeapAllocatedNotification.isNotificationAvailable()) {
            JSONObject obj = new JSONObject();
            obj.put(NotificationConstants.NOTIFICATION_NAME, "ES_LOW_ES_ALLOCATION_NOTIFIER"); //No I18N
            obj.put(NotificationConstants.NOTIFICATION_ID, 0);
            obj.put(NotificationConstants.IS_DISMISSABLE, true);
            obj.put(NotificationConstants.IS_ENABLED, true);
            obj.put(NotificationConstants.ICON, NotificationConstants.Icon.WARNING);
            obj.put(NotificationConstants.IS_CRITICAL, false);
            obj.put(NotificationConstants.MESSAGE, ESLowHeapAllocatedNotification.buildAndGetNotificationMessage());
            obj.put(NotificationConstants.ACTION_TEXT, "ember_knowMore");
            obj.put(NotificationConstants.ACTION, "redirectToBestPracticesDoc");
            notifications.put("0", obj);
            return true;
        }
        // Nothing is written here, so an entry stored under key "0" by an earlier call stays in
        // the inherited notifications.
        return false;
    }
}
