/*
 * Warns, as a critical non-dismissable notification, when the product with the tag name shown is
 * integrated and some ES nodes are down, naming the inactive nodes. Each call stores an entry
 * under key "0" of the inherited notifications. That entry is the full warning when both
 * conditions hold; otherwise it is an object with only IS_ENABLED false, which replaces any
 * earlier warning.
 */
package com.calvodex.ela.server.common.notification;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.zoho.za.dae.escluster.nodehandler.ESNodeDetails;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class ESDataMissingNotifier extends ELANotifier {
    private static final String NOT_CONFIGURED = "0";
    private static Logger logger = Logger.getLogger(ESDataMissingNotifier.class.getName());
    private static String notificationName = "ES_DATA_MISSING_NOTIFIER";  // No I18N
    /**
     * The bundle is taken once per instance at construction, with no per-user locale.
     */
    ADSResourceBundle rb = I18N.getInstance().getBundle();
    public ESDataMissingNotifier() throws Exception {

    }
    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        Boolean isNotificationAvailable = false;
        JSONObject obj = new JSONObject();
        // Demo mode or the admin server, each set by a system property equal to "true", skips both
        // checks and stores the disabled entry.
        if(!"true".equals(System.getProperty("demo")) && !"true".equals(System.getProperty("isAdminServer"))) {
            if (CommonUtil.isProductIntegrated(CommonUtil.getProductIdByTagName("Log360")) && ESNodeDetails.isNodeDown()) {
                // Node names are joined with commas, then followed by a space and the localized
                // text. For example, inactive nodes node1 and node2 give "node1,node2 " followed
                // by that text.
                String notification = ESNodeDetails.getInactiveNodes().stream().collect(Collectors.joining(",")) + " " + rb.handleGetObject("ela.notification_center.esdatamissing");
                logger.log(Level.INFO, "Notication called - " + notificationName);
                obj.put(ICON, NotificationConstants.Icon.CRITICAL);
                obj.put(MESSAGE, notification);
                obj.put(ACTION_TEXT, "ember_troubleshoot");
                obj.put(ACTION, "redirectToLog360Helpdoc");// No I18N
                obj.put(NOTIFICATION_NAME, notificationName);
                obj.put(NOTIFICATION_ID, Integer.parseInt(NOT_CONFIGURED));
                obj.put(IS_DISMISSABLE, false);
                obj.put(IS_ENABLED, true);
                obj.put(IS_CRITICAL, true);
                isNotificationAvailable = true;
                notifications.put(NOT_CONFIGURED, obj);
            } else
                notifications.put(NOT_CONFIGURED, new JSONObject().put(IS_ENABLED, false));
        }
        else
            notifications.put(NOT_CONFIGURED, new JSONObject().put(IS_ENABLED, false));
        return isNotificationAvailable;
    }
}
