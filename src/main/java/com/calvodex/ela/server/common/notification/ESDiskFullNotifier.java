/*
 * Reports the disk state of the ES indexer: a warning when the last node is nearly full, and a
 * critical notification with a restart action once indexing is disabled. The constructor seeds key
 * "0" of the inherited notifications, so the else branch can always read that key. Each check
 * either replaces the entry or sets its IS_ENABLED to false.
 */
package com.calvodex.ela.server.common.notification;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.zoho.za.dae.elastic.ESDiskWatermarkMonitor;
import com.zoho.za.dae.elastic.LogIndexer;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ESDiskFullNotifier extends ELANotifier {

    private static Logger logger = Logger.getLogger(ESDiskFullNotifier.class.getName());

    private static String notificationName = "DISK_FULL_NOTIFIER"; //No I18N

    public ESDiskFullNotifier() {
        try{
            notifications.put("0", new JSONObject());
        }catch(Exception e){
            logger.log(Level.INFO, "Exception in instantiating class: ESDiskFullNotifier " +e.getMessage());
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        boolean isIndexingStopped = LogIndexer.isIndexingDisabled();
        boolean isIndexingToBeStopped = ESDiskWatermarkMonitor.isLastNodeNearlyFull();
        // Either flag makes the result true. It is returned even in demo mode or on the admin
        // server, where no entry is stored.
        boolean isNotificationAvailable = isIndexingStopped || isIndexingToBeStopped;
        if(!"true".equals(System.getProperty("demo")) && !"true".equals(System.getProperty("isAdminServer")) && isNotificationAvailable) {
            JSONObject obj = new JSONObject();
            obj.put(NOTIFICATION_NAME,notificationName);
            obj.put(NOTIFICATION_ID, 0);
            obj.put(IS_DISMISSABLE, false);
            obj.put(IS_ENABLED, true);

            // Message text uses the requesting user's locale.
            ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(userId)));

            if(isIndexingToBeStopped){
                obj.put(ICON, NotificationConstants.Icon.WARNING);
                obj.put(MESSAGE, rb.getString("ela.notification_center.indexerwillbedisabled"));
            }

            // Applied after the warning branch, so with both flags true the critical icon and the
            // indexerdisabled message overwrite the warning ones. With only the nearly-full flag,
            // the entry is a warning with no action button.
            if(isIndexingStopped){
                obj.put(ICON, NotificationConstants.Icon.CRITICAL);
                obj.put(IS_CRITICAL, true);
                obj.put(MESSAGE, rb.getString("ela.notification_center.indexerdisabled"));
                obj.put(ACTION_TEXT, "ember_restart_indexer");
                obj.put(ACTION, "indexerDownES");
            }
            notifications.put("0", obj);
        }
        else
            notifications.getJSONObject("0").put(IS_ENABLED, false);

        return isNotificationAvailable;
    }
}
