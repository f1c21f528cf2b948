/*
 * Warns about the VirusTotal threat analytics integration when its plugin is available but not
 * usable. A missing auth token yields a critical notification, and a disabled server yields a
 * warning. Both link to the advanced threat analytics action. Admin servers, a missing plugin and
 * a fully set-up integration all return false without writing an entry.
 */
package com.calvodex.ela.server.common.notification;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.common.notification.util.ELANotifier;
import com.calvodex.ela.server.threat.analytics.ThreatIntegrationDataHandler;
import com.calvodex.itsf.onpremise.threat.analytics.virustotal.configuration.OnPremVirusTotalConfigHandler;

import org.json.JSONObject;

public class VirusTotalThreatAnalyticsNotifier extends ELANotifier {

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {

        if (ServerDetailsBean.getInstance().isAdminServer()) {
            return false;
        }
        // These fields are common to both outcomes, and each branch adds its own icon, message and
        // action before storing the object.
        JSONObject obj=new JSONObject();
        obj.put("NOTIFICATION_NAME", "VIRUS_TOTAL_THREAT_ANALYTICS_NOTIFIER");
        obj.put("NOTIFICATION_ID",Integer.parseInt("0"));
        obj.put("IS_DISMISSABLE",true);
        obj.put("IS_ENABLED",true);
        if (ThreatIntegrationDataHandler.isPluginAvailable()) {
            OnPremVirusTotalConfigHandler virusTotalConfigHandler = new OnPremVirusTotalConfigHandler();
            // The token is checked before the server state, so when both problems exist only the
            // critical missing-token message is stored.
            if (!virusTotalConfigHandler.isAuthTokenAvailable()) {
                obj.put("ICON", NotificationConstants.Icon.CRITICAL);
                obj.put("MESSAGE", "ela.notification_center.virustotal_not_configured");
                obj.put("ACTION_TEXT", "ads.common.text.configure_now");
                obj.put("ACTION", "advancedThreatAnalytics");
                // The entry is stored under "0", matching NOTIFICATION_ID 0, and replaces any
                // previous entry in the inherited map.
                this.notifications.put("0", obj);
                return true;
            }
            // This is reached only when a token exists, so the warning means the integration is
            // configured but switched off.
            if(!virusTotalConfigHandler.isServerEnabled()) {
                obj.put("ICON", NotificationConstants.Icon.WARNING);
                obj.put("MESSAGE","ela.notification_center.virustotal_disabled");
                obj.put("ACTION_TEXT", "ember_enable_selected_schedule");
                obj.put("ACTION", "advancedThreatAnalytics");
                this.notifications.put("0", obj);
                return true;
            }
        }
        return false;
    }
}
