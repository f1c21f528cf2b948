/*
 * Shows a critical notification while the log collector process is not running. Its message,
 * action text and action come from the status details for the collector's current status. Every
 * call rewrites entry "0" of the inherited notifications map: it stores a populated object when
 * the alert applies, and otherwise disables the existing entry.
 */
package com.calvodex.ela.server.common.notification;

import com.adventnet.sa.server.logcollector.LCStatusDetails;
import com.adventnet.sa.server.logcollector.LogCollectorProcess;
import com.adventnet.sa.server.logcollector.LogCollectorStatus;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ela.server.common.notification.util.ELANotifier;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LogCollectorDownNotifier extends ELANotifier {

    private static final String LOG_COLLECTOR_STATUS = "0";
    private static Logger logger = Logger.getLogger(LogCollectorDownNotifier.class.getName());
    private static String notificationName = "LOG_COLLECTOR_DOWN_NOTIFIER";

    public LogCollectorDownNotifier() {
        try {
            notifications.put(LOG_COLLECTOR_STATUS, new JSONObject());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: LogCollectorDownNotifier " + e.getMessage());
        }
    }


    public Boolean isNotificationAvailable(Long userId) throws Exception {
        // The return value is the collector's own show-notification flag, not whether an object
        // was stored. In demo mode or on an admin server it can be true while the entry is
        // disabled.
        Boolean isNotificationAvailable = LogCollectorProcess.isShowUInotif();
        LogCollectorStatus logCollectorStatus = LogCollectorProcess.getCurLogCollectorStatus();
        // All four conditions must hold: not demo, not an admin server, collector not running, and
        // the show flag set.
        if (!"true".equals(System.getProperty("demo")) && !"true".equals(System.getProperty("isAdminServer")) && !LogCollectorProcess.getInstance().isLogCollectorRunning() && isNotificationAvailable) {
            JSONObject obj = new JSONObject();
            obj.put("ICON", NotificationConstants.Icon.CRITICAL);
            // The status-to-details lookup is repeated for each field, and all three texts come
            // from the same current status.
            obj.put("MESSAGE", LCStatusDetails.getInstance().getLCStatusToDetailsProp(logCollectorStatus).getUiNotifMsg());
            obj.put("ACTION_TEXT", LCStatusDetails.getInstance().getLCStatusToDetailsProp(logCollectorStatus).getUiNotifActionText());
            obj.put("ACTION",  LCStatusDetails.getInstance().getLCStatusToDetailsProp(logCollectorStatus).getUiNotifAction());
            obj.put("NOTIFICATION_NAME", notificationName);
            obj.put("NOTIFICATION_ID", (Integer.parseInt(LOG_COLLECTOR_STATUS)));
            obj.put("IS_DISMISSABLE", true);
            obj.put("IS_ENABLED", true);
            obj.put("IS_CRITICAL", true);
            notifications.put(LOG_COLLECTOR_STATUS, obj);

        } else {
            notifications.getJSONObject(LOG_COLLECTOR_STATUS).put("IS_ENABLED", false);
        }
        return isNotificationAvailable;
    }
}
