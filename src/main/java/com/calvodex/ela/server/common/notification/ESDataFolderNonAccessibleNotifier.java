/*
 * Raises a critical, non-dismissable notification when the ES data-folder flag in ElasticUtils is
 * set, with a troubleshooting action. Outside demo mode and off the admin server, each call stores
 * either the full entry or a disabled one under key "0" of the inherited notifications. In demo
 * mode or on the admin server nothing is stored.
 */
package com.calvodex.ela.server.common.notification;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.zoho.za.dae.elastic.ESErrorCodes;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.logging.Logger;

import org.json.JSONObject;

public class ESDataFolderNonAccessibleNotifier extends ELANotifier {

    private static final String IS_ES_DATA_FOLDER_NON_ACCESSIBLE = "0";
    private static final Logger LOGGER = Logger.getLogger(ESDataFolderNonAccessibleNotifier.class.getName());
    private static String notificationName = "ES_DATA_FOLDER_NON_ACCESSIBLE"; //No I18N

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        JSONObject obj = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        if(!"true".equals(System.getProperty("demo")) && !"true".equals(System.getProperty("isAdminServer"))) {
            if(ElasticUtils.isEsDataFolderNonAccessible.get()) {
                obj.put(ICON, NotificationConstants.Icon.CRITICAL);
                // The error code is mapped to a resource key, and that key is looked up in the
                // default bundle to get the message text.
                obj.put(MESSAGE, rb.getString(ESErrorCodes.getErrorMessage(ESErrorCodes.ErrorCode.DATA_PATH_NON_ACCESSIBLE)));
                obj.put(ACTION_TEXT,"ember_troubleshoot");
                obj.put(ACTION, "redirectToESTroubleshootingDoc");// No I18N
                obj.put(NOTIFICATION_NAME, notificationName);
                obj.put(NOTIFICATION_ID, Integer.parseInt(IS_ES_DATA_FOLDER_NON_ACCESSIBLE));
                obj.put(IS_DISMISSABLE, false);
                obj.put(IS_ENABLED, true);
                obj.put(IS_CRITICAL, true);
                LOGGER.info("Sending Notification to user as Data Folder is not accessible");
            } else {
                obj.put(IS_ENABLED, false);
            }
            notifications.put(IS_ES_DATA_FOLDER_NON_ACCESSIBLE, obj);
        }
        // Reads the flag again, so the result follows the flag even in demo mode or on the admin
        // server, where no entry was stored.
        return ElasticUtils.isEsDataFolderNonAccessible.get();
    }
}
