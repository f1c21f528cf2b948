/*
 * Checks the threat analytics integration and shows one notification under key "0" for the first
 * problem found, in a fixed order. The order is a missing auth token (critical, configure action),
 * then a disabled server (warning, enable action), then a failed sync (critical, troubleshoot
 * action). Nothing is checked on admin servers or when the plugin is unavailable. When no problem
 * applies, the method returns false without writing to notifications.
 */
package com.calvodex.ela.server.common.notification;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.calvodex.ela.server.threat.analytics.ThreatIntegrationDataHandler;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.handler.L3CThreatAnalyticsConfigHandler;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.utils.L3CThreatAnalyticsUtils;

import org.json.JSONObject;

public class L3CThreatAnalyticsNotifier extends ELANotifier {
    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        if (ServerDetailsBean.getInstance().isAdminServer()) {
            return false;
        }
        // The shared fields are filled first. Each branch then adds ICON, MESSAGE, ACTION_TEXT and
        // ACTION before storing the object.
        JSONObject obj = new JSONObject();
        obj.put("NOTIFICATION_NAME", "L3C_THREAT_ANALYTICS_NOTIFIER");
        obj.put("NOTIFICATION_ID", 0);
        obj.put("IS_DISMISSABLE", true);
        obj.put("IS_ENABLED", true);
            // Without the plugin, none of the later checks run.
            if (ThreatIntegrationDataHandler.isPluginAvailable()) {
                if (!L3CThreatAnalyticsConfigHandler.isAuthTokenAvailable()) {
                    obj.put("ICON", NotificationConstants.Icon.CRITICAL);
                    obj.put("MESSAGE", "ela.notification_center.log360cloud_threat_analytics_not_configured");
                    obj.put("ACTION_TEXT", "ads.common.text.configure_now");
                    obj.put("ACTION", "advancedThreatAnalytics");
                    notifications.put("0", obj);
                    return true;
                } else if (!L3CThreatAnalyticsUtils.isServerEnabled()) {
                    obj.put("ICON", NotificationConstants.Icon.WARNING);
                    obj.put("MESSAGE", "ela.notification_center.log360cloud_threat_analytics_disabled");
                    obj.put("ACTION_TEXT", "ember_enable_selected_schedule");
                    obj.put("ACTION", "advancedThreatAnalytics");
                    notifications.put("0", obj);
                    return true;
                } else if (L3CThreatAnalyticsConfigHandler.isSyncFailed()) {
                    obj.put("ICON", NotificationConstants.Icon.CRITICAL);
                    // A license-issue result of 11 selects the license message; any other result
                    // gets the generic sync-failure message.
                    if(ThreatIntegrationDataHandler.isLicenseIssue() == 11) {
                        obj.put("MESSAGE", "ela.notification_center.log360cloud_threat_analytics_feed_license_failed");
                    } else {
                        obj.put("MESSAGE", "ela.notification_center.log360cloud_threat_analytics_feed_sync_failed");
                    }
                    obj.put("ACTION_TEXT", "ember_troubleshoot");
                    // The sync-failure branch uses a different action from the other two branches.
                    obj.put("ACTION", "advancedThreatFeedSync");
                    notifications.put("0", obj);
                    return true;
                }
            }
        return false;
    }
}
